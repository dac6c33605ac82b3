// Stand-in for the loader's client payload handler registration (net.neoforged.neoforge.client.network.event.RegisterClientPayloadHandlersEvent).
package net.neoforged.neoforge.client.network.event;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.network.handling.IPayloadHandler;
import net.neoforged.neoforge.network.registration.NetworkRegistry;

/** Fired once on the mod bus (client); clientbound payloads then reach these handlers. */
public class RegisterClientPayloadHandlersEvent extends Event {
    public RegisterClientPayloadHandlersEvent() {}

    public <T extends CustomPacketPayload> void register(CustomPacketPayload.Type<T> type, IPayloadHandler<T> handler) {
        NetworkRegistry.registerClientHandler(type.id(), handler);
    }
}
