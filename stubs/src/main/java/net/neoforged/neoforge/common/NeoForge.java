// Stand-in for the loader's game event bus holder (net.neoforged.neoforge.common.NeoForge).
package net.neoforged.neoforge.common;

import net.neoforged.bus.api.BusBuilder;
import net.neoforged.bus.api.IEventBus;

public final class NeoForge {
    /** The game bus: a real net.neoforged:bus bus, running from the start. */
    public static final IEventBus EVENT_BUS = BusBuilder.builder().build();

    static {
        EVENT_BUS.start();
    }

    private NeoForge() {}
}
