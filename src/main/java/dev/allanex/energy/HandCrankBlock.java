package dev.allanex.energy;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.MachineBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The hand crank: every bare-hand click is a turn that runs it for a few ticks. It has no screen. */
public class HandCrankBlock extends MachineBlock {

    public HandCrankBlock(BlockBehaviour.Properties props) {
        super(props, AllanexBlockEntities.HAND_CRANK, true);
    }

    /** The front holds the handle; the other faces take cables and energy. */
    @Override
    protected Facing facingMode() {
        return Facing.HORIZONTAL;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof HandCrankBlockEntity be)) return InteractionResult.PASS;
        // The turn is counted on the server; the cranking player pays for it in food.
        if (!level.isClientSide()) be.crank(player);
        return InteractionResult.SUCCESS;
    }
}
