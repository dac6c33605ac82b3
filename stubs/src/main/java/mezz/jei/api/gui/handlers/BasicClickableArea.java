// Stand-in for JEI's clickable screen area (mezz.jei.api.gui.handlers.IGuiClickableArea); inert.
package mezz.jei.api.gui.handlers;

import mezz.jei.api.recipe.types.IRecipeType;

/** A rectangle that opens the given recipe types. */
record BasicClickableArea(int x, int y, int width, int height, IRecipeType<?>[] recipeTypes) implements IGuiClickableArea {
}
