// Stand-in for the game's client player (net.minecraft.client.player.LocalPlayer).
package net.minecraft.client.player;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.multiplayer.ClientPacketListener;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;

/**
 * The player on the client. It lives in the client level but not in its entity list (which is
 * the server's). The server is the authority here: each tick the player takes the server player's
 * position, rotation and inventory (what the game's packets would carry); its game mode is the
 * server player's, and closing a menu closes the server's copy too.
 */
public class LocalPlayer extends net.minecraft.world.entity.player.Player {
    public final ClientPacketListener connection;
    private final Minecraft minecraft;

    public LocalPlayer(Minecraft minecraft, ClientLevel level, ClientPacketListener connection) {
        super(level, connection.serverPlayer().getGameProfile());
        this.minecraft = minecraft;
        this.connection = connection;
    }

    @Override
    public void tick() {
        super.tick();
        ServerPlayer sp = connection.serverPlayer();
        snapTo(sp.getX(), sp.getY(), sp.getZ(), sp.getYRot(), sp.getXRot());
        setDeltaMovement(sp.getDeltaMovement());
        Inventory from = sp.getInventory();
        Inventory to = getInventory();
        for (int i = 0; i < from.getContainerSize(); i++) {
            if (!ItemStack.matches(to.getItem(i), from.getItem(i))) to.setItem(i, from.getItem(i).copy());
        }
        to.setSelectedSlot(from.getSelectedSlot());
    }

    @Override
    public boolean isCreative() {
        return connection.serverPlayer().isCreative();
    }

    @Override
    public boolean isSpectator() {
        return connection.serverPlayer().isSpectator();
    }

    /** The line above the hotbar is only shown, and nothing is shown here. */
    @Override
    public void sendOverlayMessage(Component message) {}

    @Override
    public void closeContainer() {
        if (connection.serverPlayer().containerMenu != connection.serverPlayer().inventoryMenu) {
            connection.serverPlayer().closeContainer();
        }
        super.closeContainer();
        minecraft.gui.setScreen(null);
    }
}
