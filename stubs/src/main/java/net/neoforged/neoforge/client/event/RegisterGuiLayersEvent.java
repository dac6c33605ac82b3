// Stand-in for the loader's HUD layer registration event (net.neoforged.neoforge.client.event.RegisterGuiLayersEvent).
package net.neoforged.neoforge.client.event;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraft.resources.Identifier;
import net.neoforged.bus.api.Event;
import net.neoforged.neoforge.client.gui.GuiLayer;

/** Fired once on the mod bus (client); each layer is recorded with the layer it is drawn above. */
public class RegisterGuiLayersEvent extends Event {
    public record Layer(Identifier above, Identifier id, GuiLayer layer) {}

    private final List<Layer> layers = new ArrayList<>();

    public RegisterGuiLayersEvent() {}

    public void registerAbove(Identifier other, Identifier id, GuiLayer layer) {
        layers.add(new Layer(other, id, layer));
    }

    public List<Layer> getLayers() {
        return Collections.unmodifiableList(layers);
    }
}
