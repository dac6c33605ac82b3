// Stand-in for the loader's server stopping event (net.neoforged.neoforge.event.server.ServerStoppingEvent).
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Fired on the game bus when the server begins to stop, before the final save. */
public class ServerStoppingEvent extends ServerLifecycleEvent {
    public ServerStoppingEvent(MinecraftServer server) {
        super(server);
    }
}
