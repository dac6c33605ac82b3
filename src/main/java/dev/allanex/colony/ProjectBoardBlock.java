/*
 * Opens the colony menu on its board page when a player uses the block bare-handed, but only on
 * the server and only inside an active colony. Anywhere else the player gets an overlay message
 * instead.
 */
package dev.allanex.colony;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.MachineBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;

/** The Project Board: a colony sensor whose screen is the colony menu on its board page. */
public class ProjectBoardBlock extends MachineBlock {

    public ProjectBoardBlock(BlockBehaviour.Properties props) {
        super(props, AllanexBlockEntities.PROJECT_BOARD, false);
    }

    @Override
    protected Facing facingMode() { return Facing.HORIZONTAL; }

    @Override
    protected InteractionResult useWithoutItem(BlockState state, Level level, BlockPos pos,
                                               Player player, BlockHitResult hit) {
        // Only the server looks up the colony and opens the menu; on the client the method falls
        // straight through to the shared result.
        if (player instanceof ServerPlayer sp && level instanceof ServerLevel sl) {
            // The colony lookup is skipped while no colony server is available, which then counts
            // as being outside any colony.
            Colony c = Colonies.server() == null ? null : Colonies.at(sl, pos);
            // A board outside any colony, or in one that has not bloomed yet, shows nothing.
            if (c == null || c.state != Colony.State.ACTIVE) {
                sp.sendOverlayMessage(Component.translatable("message.allanex.board.unlinked"));
            } else {
                ColonyMenu.open(sp, c, ColonyMenu.Mode.BOARD, pos);
            }
        }
        // SUCCESS is returned on both sides and also when only the message is shown, so a
        // bare-hand click on the board is always consumed.
        return InteractionResult.SUCCESS;
    }
}
