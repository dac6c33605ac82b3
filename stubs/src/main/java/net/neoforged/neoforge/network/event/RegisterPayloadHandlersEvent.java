// Stand-in for the loader's payload registration event (net.neoforged.neoforge.network.event.RegisterPayloadHandlersEvent).
package net.neoforged.neoforge.network.event;

import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.registration.PayloadRegistrar;

/** Fired once on the mod bus. */
public class RegisterPayloadHandlersEvent extends Event {
    public RegisterPayloadHandlersEvent() {}

    /** A registrar for payloads of one mod; its version is the given one until versioned() changes it. */
    public PayloadRegistrar registrar(String version) {
        return new PayloadRegistrar(version);
    }
}
