// Stand-in for the loader's client tick events (net.neoforged.neoforge.client.event.ClientTickEvent).
package net.neoforged.neoforge.client.event;

import net.neoforged.bus.api.Event;

public abstract class ClientTickEvent extends Event {
    protected ClientTickEvent() {}

    /** Fired on the game bus after each client tick. */
    public static class Post extends ClientTickEvent {
        public Post() {}
    }
}
