// Stand-in for JEI's recipe type of game recipes (mezz.jei.api.recipe.types.IRecipeHolderType); inert.
package mezz.jei.api.recipe.types;

import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeType;

/** The JEI recipe type of one game recipe type. */
record RecipeHolderType<R extends Recipe<?>>(RecipeType<R> recipeType) implements IRecipeHolderType<R> {
}
