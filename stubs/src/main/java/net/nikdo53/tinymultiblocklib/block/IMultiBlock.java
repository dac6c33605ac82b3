// Stand-in for TinyMultiblockLib's multiblock interface (net.nikdo53.tinymultiblocklib.block.IMultiBlock).
package net.nikdo53.tinymultiblocklib.block;

import java.util.Set;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.nikdo53.tinymultiblocklib.block.shape.MultiblockShape;
import net.nikdo53.tinymultiblocklib.blockentities.IMultiBlockEntity;

/** A block that occupies several cells around a centre; the centre is found through the cells' block entities. */
public interface IMultiBlock {
    /** The shape of the multiblock whose centre stands at {@code center} with {@code state}. */
    MultiblockShape getMultiblockShape(LevelReader level, BlockPos center, BlockState state);

    /** The centre of the multiblock that {@code pos} belongs to ({@code pos} itself when it is none). */
    static BlockPos getCenter(BlockGetter level, BlockPos pos) {
        return level.getBlockEntity(pos) instanceof IMultiBlockEntity m ? m.getCenter() : pos;
    }

    static boolean isMultiblock(BlockGetter level, BlockPos pos) {
        return level.getBlockState(pos).getBlock() instanceof IMultiBlock;
    }

    /** Every cell of the multiblock that {@code pos} belongs to; just {@code pos} when it is none. */
    static Set<BlockPos> getFullShape(LevelReader level, BlockPos pos) {
        BlockPos center = getCenter(level, pos);
        BlockState state = level.getBlockState(center);
        if (state.getBlock() instanceof IMultiBlock mb) return mb.getMultiblockShape(level, center, state).getGlobalPositions();
        return Set.of(pos.immutable());
    }

    /**
     * How a multiblock faces: the state property holding the facing and how it is chosen when a
     * player places the block.
     */
    record DirectionContext(Property<Direction> property, Function<BlockPlaceContext, Direction> placementDirection) {
    }
}
