// Stand-in for TinyMultiblockLib's shared block state support (net.nikdo53.tinymultiblocklib.block.IMBStateSharer).
package net.nikdo53.tinymultiblocklib.block;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.nikdo53.tinymultiblocklib.components.SharedStatePropertiesBuilder;

/** A multiblock whose cells keep some state properties equal across the whole structure. */
public interface IMBStateSharer {
    /** Declares the shared properties. */
    void createSharedBlockStates(SharedStatePropertiesBuilder builder);

    /**
     * Sets a property at {@code pos}; when the property is shared by the multiblock there, every
     * cell of the structure gets the value.
     */
    static <T extends Comparable<T>> void setBlockState(Level level, BlockPos pos, Property<T> property, T value) {
        BlockPos center = IMultiBlock.getCenter(level, pos);
        BlockState centerState = level.getBlockState(center);
        Block block = centerState.getBlock();
        Set<BlockPos> cells = Set.of(pos.immutable());
        if (block instanceof IMBStateSharer sharer && block instanceof IMultiBlock mb) {
            SharedStatePropertiesBuilder shared = new SharedStatePropertiesBuilder();
            sharer.createSharedBlockStates(shared);
            if (shared.properties().contains(property)) cells = mb.getMultiblockShape(level, center, centerState).getGlobalPositions();
        }
        for (BlockPos p : cells) {
            BlockState s = level.getBlockState(p);
            if (!s.hasProperty(property) || (!p.equals(pos) && !s.is(block))) continue;
            if (!s.getValue(property).equals(value)) level.setBlock(p, s.setValue(property, value), Block.UPDATE_ALL);
        }
    }
}
