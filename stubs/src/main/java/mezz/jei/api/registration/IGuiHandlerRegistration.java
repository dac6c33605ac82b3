// Stand-in for JEI's screen handler registration (mezz.jei.api.registration.IGuiHandlerRegistration); inert.
package mezz.jei.api.registration;

import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;

public interface IGuiHandlerRegistration {
    <T extends AbstractContainerScreen<?>> void addGuiContainerHandler(Class<? extends T> guiClass,
                                                                       IGuiContainerHandler<T> guiHandler);

    /** An area of the screen class that opens the recipe types when clicked. */
    <T extends AbstractContainerScreen<?>> void addRecipeClickArea(Class<? extends T> guiContainerClass, int xPos,
                                                                   int yPos, int width, int height,
                                                                   IRecipeType<?>... recipeTypes);
}
