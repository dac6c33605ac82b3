// Stand-in for the loader's client connection events (net.neoforged.neoforge.client.event.ClientPlayerNetworkEvent).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientPlayerNetworkEvent extends Event {
    protected ClientPlayerNetworkEvent() {}

    /** Fired on the game bus when the client leaves a world or server. */
    public static class LoggingOut extends ClientPlayerNetworkEvent {
        public LoggingOut() {}
    }
}
