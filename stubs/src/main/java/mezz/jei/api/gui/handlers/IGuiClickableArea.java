// Stand-in for JEI's clickable screen area (mezz.jei.api.gui.handlers.IGuiClickableArea); inert.
package mezz.jei.api.gui.handlers;

import mezz.jei.api.recipe.types.IRecipeType;

/** An area of a screen that opens recipe categories when clicked. */
public interface IGuiClickableArea {
    static IGuiClickableArea createBasic(int xPos, int yPos, int width, int height, IRecipeType<?>... recipeTypes) {
        return new BasicClickableArea(xPos, yPos, width, height, recipeTypes.clone());
    }
}
