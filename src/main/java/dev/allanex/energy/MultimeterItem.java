/*
 * Lets a player read the grid at a clicked block. The work happens only on the server for a server
 * player. Grid.reading builds the payload, which is sent to that player; if it finds no node, an
 * overlay message tells the player and the use fails.
 */
package dev.allanex.energy;

import dev.allanex.network.AllanexNetwork;
import dev.allanex.network.MultimeterReadingPayload;
import dev.allanex.registry.MachineBlock;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.context.UseOnContext;

/** Reads the grid at the clicked block and sends the reading to the player. */
public class MultimeterItem extends Item implements MachineBlock.BlockTool {
    public MultimeterItem(Properties props) {
        super(props);
    }

    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // The client side just reports success, and the server does the reading.
        if (!(ctx.getLevel() instanceof ServerLevel level)) return InteractionResult.SUCCESS;
        if (!(ctx.getPlayer() instanceof ServerPlayer player)) return InteractionResult.SUCCESS;
        MultimeterReadingPayload reading = Grid.reading(level, ctx.getClickedPos());
        if (reading == null) {
            player.sendOverlayMessage(Component.translatable("message.allanex.multimeter.no_node"));
            return InteractionResult.FAIL;
        }
        AllanexNetwork.toPlayer(player, reading);
        return InteractionResult.SUCCESS;
    }
}
