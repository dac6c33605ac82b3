package dev.allanex.logistics;

import dev.allanex.registry.MachineBlock;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * A mag-rail station: a fixed straight piece of track along its facing, with the sled dock on top
 * (track height 0.25). The line runs out of its back; placing one pulls the rails at its ends
 * toward it, and any change re-traces the lines.
 */
public class MagRailStationBlock extends MachineBlock {

    public MagRailStationBlock(Properties props, Supplier<? extends BlockEntityType<?>> type) {
        // Low deck: 16x4x16, the sled rides at 4/16.
        super(props, type, true, box(0, 0, 0, 16, 4, 16));
    }

    @Override protected Facing facingMode() { return Facing.HORIZONTAL; }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The front faces the way the placer looks, so a station set at the end of a line
        // while walking along it has the track behind it.
        return defaultBlockState().setValue(HORIZONTAL_FACING, ctx.getHorizontalDirection());
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (!(level instanceof ServerLevel)) return;
        // A fresh or turned station pulls the rails at its (new) ends toward it. Other state
        // changes leave the track as it is.
        if (!oldState.is(this) || MachineBlock.front(oldState) != MachineBlock.front(state)) {
            MagRailBlock.attachStation(level, pos, state);
            MagRailLine.changed();
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        MagRailLine.changed();
    }
}
