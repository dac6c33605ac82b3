package dev.allanex.energy;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.BigMachineBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.nikdo53.tinymultiblocklib.block.IMultiBlock;

/**
 * The treadwheel: a 3x3 wheel standing across its facing, walked from the inside. A click with a
 * leashed animal in tow puts it on the wheel; a click while one walks takes it back on the lead.
 */
public class TreadwheelBlock extends BigMachineBlock {

    public TreadwheelBlock(BlockBehaviour.Properties props) {
        super(props, AllanexBlockEntities.TREADWHEEL, box(-1, 0, 0, 1, 2, 0), true);
    }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Any cell of the wheel answers for the center, which holds the walker.
        if (!(level.getBlockEntity(IMultiBlock.getCenter(level, pos)) instanceof TreadwheelBlockEntity be))
            return InteractionResult.PASS;
        // The walker goes back to the player's lead; with none on the wheel, the player's leashed
        // animal walks in.
        if (!level.isClientSide() && !be.release(player)) be.enter(player);
        return InteractionResult.SUCCESS;
    }
}
