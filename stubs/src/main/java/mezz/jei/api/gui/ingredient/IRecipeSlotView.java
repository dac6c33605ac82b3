// Stand-in for JEI's view of a recipe slot (mezz.jei.api.gui.ingredient.IRecipeSlotView); inert.
package mezz.jei.api.gui.ingredient;

/** A slot of a shown recipe. */
public interface IRecipeSlotView {
}
