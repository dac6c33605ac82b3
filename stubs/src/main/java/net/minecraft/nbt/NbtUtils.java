// Stand-in for the game's NBT helpers (net.minecraft.nbt.NbtUtils).
package net.minecraft.nbt;

import java.util.Optional;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;

public final class NbtUtils {
    private NbtUtils() {}

    /**
     * A block state from {Name:"ns:id", Properties:{key:"value"...}} (the structure-file form); an
     * unknown block is air, unknown properties or values are left at the default.
     */
    public static BlockState readBlockState(HolderGetter<Block> blocks, CompoundTag tag) {
        Optional<Identifier> id = tag.getString("Name").map(Identifier::tryParse);
        if (id.isEmpty()) return Blocks.AIR.defaultBlockState();
        Optional<? extends net.minecraft.core.Holder<Block>> holder = blocks.get(ResourceKey.create(Registries.BLOCK, id.get()));
        if (holder.isEmpty()) return Blocks.AIR.defaultBlockState();
        Block block = holder.get().value();
        BlockState state = block.defaultBlockState();
        CompoundTag props = tag.getCompoundOrEmpty("Properties");
        for (String key : props.keySet()) {
            Property<?> property = block.getStateDefinition().getProperty(key);
            if (property != null) state = setValue(state, property, props.getStringOr(key, ""));
        }
        return state;
    }

    private static <T extends Comparable<T>> BlockState setValue(BlockState state, Property<T> property, String value) {
        Optional<T> v = property.getValue(value);
        // An unreadable value leaves the state unchanged without any message; the game's NbtUtils
        // logs a warning first.
        return v.isPresent() ? state.setValue(property, v.get()) : state;
    }
}
