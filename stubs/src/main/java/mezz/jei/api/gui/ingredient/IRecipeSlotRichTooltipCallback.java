// Stand-in for JEI's slot tooltip callback (mezz.jei.api.gui.ingredient.IRecipeSlotRichTooltipCallback); inert.
package mezz.jei.api.gui.ingredient;

import mezz.jei.api.gui.builder.ITooltipBuilder;

/** Adds lines to a slot's tooltip. */
@FunctionalInterface
public interface IRecipeSlotRichTooltipCallback {
    void onRichTooltip(IRecipeSlotView recipeSlotView, ITooltipBuilder tooltip);
}
