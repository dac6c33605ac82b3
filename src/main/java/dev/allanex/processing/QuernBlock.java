package dev.allanex.processing;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.MachineBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The hand quern. It has no screen: a bare-hand click turns it, a click with something it can
 * grind feeds the held stack into it.
 */
public class QuernBlock extends MachineBlock {

    public QuernBlock(BlockBehaviour.Properties props) {
        // Two low millstones; finished grist pops out on top.
        super(props, AllanexBlockEntities.QUERN, true, Block.box(1, 0, 1, 15, 10, 15));
    }

    /** One turn: the quern works for the next few ticks (see QuernBlockEntity.turn). */
    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        if (!(level.getBlockEntity(pos) instanceof QuernBlockEntity be)) return InteractionResult.PASS;
        if (!level.isClientSide()) be.turn();
        return InteractionResult.SUCCESS;
    }

    @Override
    protected InteractionResult useItemOn(ItemStack stack, BlockState state, Level level, BlockPos pos,
                                          Player player, InteractionHand hand, BlockHitResult hit) {
        // Block tools are passed on, so their own use runs instead of feeding.
        if (stack.getItem() instanceof BlockTool) return InteractionResult.PASS;
        if (!(level.getBlockEntity(pos) instanceof QuernBlockEntity be)) return InteractionResult.TRY_WITH_EMPTY_HAND;
        if (!level.isClientSide()) {
            // The input slot takes what fits; the rest stays in the hand. An item it cannot grind
            // is refused whole, and the click turns the quern instead.
            ItemStack left = be.insert(stack.copy());
            if (left.getCount() == stack.getCount()) be.turn();
            else if (!player.getAbilities().instabuild) player.setItemInHand(hand, left);
        }
        return InteractionResult.SUCCESS;
    }
}
