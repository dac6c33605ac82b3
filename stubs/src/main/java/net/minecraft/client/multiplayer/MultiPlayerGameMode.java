// Stand-in for the game's client-side interaction handler (net.minecraft.client.multiplayer.MultiPlayerGameMode).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.BlockHitResult;

/**
 * The player's clicks as the client sends them. In the single-player stand-in each one is
 * performed by the server's player at once, as the server would on receiving it.
 */
public class MultiPlayerGameMode {
    private final Minecraft minecraft;
    private final ClientPacketListener connection;

    public MultiPlayerGameMode(Minecraft minecraft, ClientPacketListener connection) {
        this.minecraft = minecraft;
        this.connection = connection;
    }

    /** Right click on a block with the item in the hand. */
    public InteractionResult useItemOn(LocalPlayer player, InteractionHand hand, BlockHitResult hit) {
        ServerPlayer sp = connection.serverPlayer();
        return sp.gameMode.useItemOn(sp, sp.level(), sp.getItemInHand(hand), hand, hit);
    }

    /** Right click into the air with the item in the hand. */
    public InteractionResult useItem(Player player, InteractionHand hand) {
        ServerPlayer sp = connection.serverPlayer();
        return sp.gameMode.useItem(sp, sp.level(), sp.getItemInHand(hand), hand);
    }

    /** A button of the open menu's screen: the server's copy of that menu is told. */
    public void handleInventoryButtonClick(int containerId, int buttonId) {
        ServerPlayer sp = connection.serverPlayer();
        if (sp.containerMenu.containerId == containerId && sp.containerMenu.clickMenuButton(sp, buttonId)) {
            sp.containerMenu.broadcastChanges();
        }
    }
}
