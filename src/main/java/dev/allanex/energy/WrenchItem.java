/*
 * Handles wrench clicks on the server and acts only on blocks in the "allanex" namespace. It tries
 * handlers in a fixed order: sneaking stops a Singularity Core or else dismantles the block;
 * otherwise it tries phase links, then a Wrenchable block entity, and finally a facing rotation.
 * Each stage that claims the click returns at once. Anything left unhandled returns PASS so other
 * handling can run.
 */
package dev.allanex.energy;

import dev.allanex.registry.MachineBlock;
import dev.allanex.storage.CrateBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Prediction;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.state.BlockState;
import net.nikdo53.tinymultiblocklib.block.IMultiBlock;

/**
 * The wrench: rotates rope pulleys and facing machines, dispatches to phase
 * links and {@link Wrenchable}s; shift-wrench stops a Singularity Core or
 * dismantles the block (a crate keeps its contents).
 */
public class WrenchItem extends Item implements MachineBlock.BlockTool {

    public WrenchItem(Item.Properties props) {
        super(props);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        if (!(ctx.getLevel() instanceof ServerLevel level) || ctx.getPlayer() == null)
            return InteractionResult.SUCCESS;
        Player player = ctx.getPlayer();
        var pos = ctx.getClickedPos();
        var state = level.getBlockState(pos);

        // Blocks outside the "allanex" namespace PASS, so their own handling runs.
        if (!BuiltInRegistries.BLOCK.getKey(state.getBlock())
                .getNamespace().equals("allanex"))
            return InteractionResult.PASS;                 // only this mod's blocks
        // Sneaking never reaches the rotation code: it either stops a Core or picks the block up.
        if (player.isShiftKeyDown())
            return SingularityCoreBlockEntity.wrenchStop(level, pos, player)
                    ? InteractionResult.SUCCESS          // Core stop first
                    : pickUp(level, pos, state, player); // else dismantle
        // A null result means no phase link claimed the click, so dispatch continues.
        InteractionResult phase = PhaseLinks.wrench(
                level, player, ctx.getItemInHand(), pos, ctx.getClickedFace());
        if (phase != null) return phase;                   // a phase face consumed the default wrench

        // The face-aware overload lets a block entity react to which side was hit; a player that
        // is not a ServerPlayer skips this step.
        if (level.getBlockEntity(pos) instanceof Wrenchable w && player instanceof ServerPlayer sp)
            return w.wrench(sp, pos, ctx.getClickedFace());

        // Multiblocks are not rotated.
        if (state.getBlock() instanceof IMultiBlock)
            return InteractionResult.PASS;
        BlockState newState = state;
        // Pulleys step through FACING with nextFacing, while horizontal machines turn clockwise,
        // e.g. NORTH becomes EAST.
        if (state.getBlock() instanceof RopePulleyBlock)
            newState = state.setValue(MachineBlock.FACING,
                    RopePulleyBlock.nextFacing(state.getValue(MachineBlock.FACING)));
        else if (state.hasProperty(MachineBlock.HORIZONTAL_FACING))
            newState = state.setValue(MachineBlock.HORIZONTAL_FACING,
                    state.getValue(MachineBlock.HORIZONTAL_FACING).getClockWise());
        // newState stays the same instance when neither property applies, so blocks that can't
        // rotate PASS without a block update or sound.
        if (newState == state) return InteractionResult.PASS; // core etc: not everything wrenches
        // Flag 3 notifies neighbors and sends the change to clients.
        level.setBlock(pos, newState, 3);
        level.playSound(null, pos, SoundEvents.ITEM_FRAME_ROTATE_ITEM,
                SoundSource.BLOCKS, 0.8f, 1.2f);
        return InteractionResult.SUCCESS;
    }

    /**
     * Dismantles the clicked block for a sneaking player. A crate keeps its inventory in the
     * returned item; any other block is destroyed like a normal break.
     */
    private InteractionResult pickUp(ServerLevel level, BlockPos pos,
                                     BlockState state, Player player) {
        // A crate becomes one item stack holding its contents, and its block is then removed
        // without the usual drops.
        if (level.getBlockEntity(pos)
                instanceof CrateBlockEntity crate) {
            ItemStack stack = crate.pickUp();
            level.removeBlock(pos, false);
            // The stack goes into the inventory, and the inventory method drops any leftover.
            player.getInventory().placeItemBackInInventory(
                    stack, Prediction.SERVER_ONLY);
            player.sendOverlayMessage(Component.translatable("message.allanex.wrench.crate"));
        } else {
            BlockPos center = state.getBlock() instanceof IMultiBlock
                    ? IMultiBlock.getCenter(level, pos) : pos;
            // Multiblocks break from their center; creative gets no drop.
            level.destroyBlock(center,
                    !player.getAbilities().instabuild, player);
        }
        return InteractionResult.SUCCESS;
    }
}
