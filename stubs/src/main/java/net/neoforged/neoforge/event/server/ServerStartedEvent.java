// Stand-in for the loader's server started event (net.neoforged.neoforge.event.server.ServerStartedEvent).
package net.neoforged.neoforge.event.server;

import net.minecraft.server.MinecraftServer;

/** Fired on the game bus once the server has started and its levels exist. */
public class ServerStartedEvent extends ServerLifecycleEvent {
    public ServerStartedEvent(MinecraftServer server) {
        super(server);
    }
}
