// Stand-in for the game's client connection handler (net.minecraft.client.multiplayer.ClientPacketListener).
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * The client's end of the connection to the integrated server. With no network in the stand-in,
 * it is bound to the server's player directly: what the client sends reaches that player on the
 * server thread.
 */
public class ClientPacketListener {
    private final Minecraft minecraft;
    private final ServerPlayer serverPlayer;

    public ClientPacketListener(Minecraft minecraft, ServerPlayer serverPlayer) {
        this.minecraft = minecraft;
        this.serverPlayer = serverPlayer;
    }

    /** The server's player this connection belongs to. */
    public ServerPlayer serverPlayer() {
        return serverPlayer;
    }

    /**
     * Joining the world: the client level (a view of the player's server level), the game mode
     * and the local player where the server's player stands.
     */
    public void handleLogin() {
        MinecraftServer server = serverPlayer.getServer();
        minecraft.setSingleplayerServer(server);
        ClientLevel level = new ClientLevel(serverPlayer.level());
        minecraft.level = level;
        minecraft.gameMode = new MultiPlayerGameMode(minecraft, this);
        LocalPlayer player = new LocalPlayer(minecraft, level, this);
        player.snapTo(serverPlayer.getX(), serverPlayer.getY(), serverPlayer.getZ(), serverPlayer.getYRot(), serverPlayer.getXRot());
        minecraft.player = player;
    }

    /** Runs a command line (without the slash) as the player, on the server thread. */
    public void sendCommand(String command) {
        MinecraftServer server = serverPlayer.getServer();
        server.execute(() -> server.getCommands().performPrefixedCommand(serverPlayer.createCommandSourceStack(), command));
    }
}
