// Stand-in for the game's block state (net.minecraft.world.level.block.state.BlockState).
package net.minecraft.world.level.block.state;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.properties.Property;

/** One canonical state of a block. Encodes as {Name, Properties} like the game. */
public class BlockState extends BlockBehaviour.BlockStateBase {
    private record Raw(Identifier name, Map<String, String> properties) {}

    private static final Codec<Raw> RAW_CODEC = RecordCodecBuilder.create(i -> i.group(
            Identifier.CODEC.fieldOf("Name").forGetter(Raw::name),
            Codec.unboundedMap(Codec.STRING, Codec.STRING).optionalFieldOf("Properties", Map.of()).forGetter(Raw::properties)
    ).apply(i, Raw::new));

    public static final Codec<BlockState> CODEC = RAW_CODEC.flatXmap(BlockState::fromRaw, s -> DataResult.success(toRaw(s)));

    public BlockState(Block owner, Map<Property<?>, Comparable<?>> values) {
        super(owner, values);
    }

    @Override
    protected BlockState asState() {
        return this;
    }

    /**
     * Unknown property names and unparseable values fail decoding in this stub, whereas the game's
     * codec ignores unknown keys and silently falls back to the default state's value for a
     * missing or bad one.
     */
    private static DataResult<BlockState> fromRaw(Raw raw) {
        Optional<Block> block = BuiltInRegistries.BLOCK.getOptional(raw.name());
        if (block.isEmpty()) return DataResult.error(() -> "Unknown block: " + raw.name());
        BlockState state = block.get().defaultBlockState();
        for (var e : raw.properties().entrySet()) {
            Property<?> p = block.get().getStateDefinition().getProperty(e.getKey());
            if (p == null) return DataResult.error(() -> "Unknown property " + e.getKey() + " of " + raw.name());
            BlockState next = with(state, p, e.getValue());
            if (next == null) return DataResult.error(() -> "Bad value " + e.getValue() + " for " + e.getKey() + " of " + raw.name());
            state = next;
        }
        return DataResult.success(state);
    }

    private static <T extends Comparable<T>> BlockState with(BlockState state, Property<T> p, String value) {
        return p.getValue(value).map(v -> state.setValue(p, v)).orElse(null);
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static Raw toRaw(BlockState s) {
        Map<String, String> props = new LinkedHashMap<>();
        for (var e : s.getValues().entrySet()) props.put(e.getKey().getName(), ((Property) e.getKey()).getName((Comparable) e.getValue()));
        return new Raw(BuiltInRegistries.BLOCK.getKey(s.getBlock()), props);
    }
}
