package dev.allanex.logistics;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.MachineBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** The capsule network's station block. It has exactly one opening (the mouth, its FACING), which is where a
 *  dev.allanex.logistics.CapsuleTubeBlock attaches. */
public class CapsuleStationBlock extends MachineBlock {
    public CapsuleStationBlock(BlockBehaviour.Properties props) {
        super(props, AllanexBlockEntities.CAPSULE_STATION, true);
    }

    @Override
    protected Facing facingMode() {
        // The placement below can pick UP as the mouth, so this block uses the ALL facing mode
        // rather than a horizontal-only one.
        return Facing.ALL;
    }

    /** The station's one open face, or null for any other block. */
    public static @Nullable Direction mouthOf(BlockState state) {
        return state.getBlock() instanceof CapsuleStationBlock ? state.getValue(FACING) : null;
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        // Point the mouth at a tube: the clicked face first, then the looking directions, otherwise up.
        Direction clicked = ctx.getClickedFace().getOpposite();
        if (dev.allanex.logistics.CapsuleTubeBlock.isTube(level.getBlockState(pos.relative(clicked)))) {
            return defaultBlockState().setValue(FACING, clicked);
        }
        // Looking directions come nearest first, so the first adjacent tube in the player's view
        // wins.
        for (Direction d : ctx.getNearestLookingDirections()) {
            if (dev.allanex.logistics.CapsuleTubeBlock.isTube(level.getBlockState(pos.relative(d)))) return defaultBlockState().setValue(FACING, d);
        }
        // With no adjacent tube the mouth defaults to UP.
        return defaultBlockState().setValue(FACING, Direction.UP);
    }

    /** A new station, or one whose mouth turned, changes the capsule network topology. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        super.onPlace(state, level, pos, old, moved);
        // Only a new station or a changed mouth bumps the server. A state change that keeps FACING
        // leaves the topology as it is.
        if (level instanceof ServerLevel && (!old.is(this) || old.getValue(FACING) != state.getValue(FACING))) {
            CapsuleNetworks.bump(level);
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
        super.affectNeighborsAfterRemoval(state, level, pos, moved);
        // Removal always bumps, whatever the old facing was.
        CapsuleNetworks.bump(level);
    }
}
