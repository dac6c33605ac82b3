// Stand-in for the loader's ticket controller registration event (net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent).
package net.neoforged.neoforge.common.world.chunk;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;

/** Fired once on the mod bus; the host keeps the registered controllers (and validates them per level). */
public class RegisterTicketControllersEvent extends Event {
    private final Map<Identifier, TicketController> controllers = new LinkedHashMap<>();

    public RegisterTicketControllersEvent() {}

    public void register(TicketController controller) {
        if (controllers.putIfAbsent(controller.id(), controller) != null) {
            throw new IllegalStateException("Duplicate ticket controller " + controller.id());
        }
    }

    public Map<Identifier, TicketController> getControllers() {
        return Collections.unmodifiableMap(controllers);
    }
}
