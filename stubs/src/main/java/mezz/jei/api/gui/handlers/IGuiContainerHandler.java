// Stand-in for JEI's container screen handler (mezz.jei.api.gui.handlers.IGuiContainerHandler); inert.
package mezz.jei.api.gui.handlers;

import java.util.Collection;
import java.util.List;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

/** Tells JEI about a container screen; the base adds no clickable areas. */
public interface IGuiContainerHandler<T extends AbstractContainerScreen<?>> {
    default Collection<IGuiClickableArea> getGuiClickableAreas(T containerScreen, double guiMouseX, double guiMouseY) {
        return List.of();
    }
}
