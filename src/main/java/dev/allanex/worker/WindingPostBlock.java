package dev.allanex.worker;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.MachineBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The winding post. A worker docks on the tile in front; a bare-hand click puts a hand on the
 * crank, which winds the docked worker for a few ticks when the buffer is empty. It has no screen.
 */
public class WindingPostBlock extends MachineBlock {

    public WindingPostBlock(BlockBehaviour.Properties props) {
        super(props, AllanexBlockEntities.WINDING_POST, true);
    }

    /** The front marks the dock spot. */
    @Override
    protected Facing facingMode() {
        return Facing.HORIZONTAL;
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof WindingPostBlockEntity be)) return InteractionResult.PASS;
        // One click covers about six ticks of winding; keep clicking to keep winding.
        if (!level.isClientSide()) be.handWind();
        return InteractionResult.SUCCESS;
    }
}
