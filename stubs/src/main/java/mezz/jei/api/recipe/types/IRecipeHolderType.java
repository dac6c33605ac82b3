// Stand-in for JEI's recipe type of game recipes (mezz.jei.api.recipe.types.IRecipeHolderType); inert.
package mezz.jei.api.recipe.types;

import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;

/** The JEI recipe type of a game recipe type; two made from the same game type are equal. */
public interface IRecipeHolderType<R extends Recipe<?>> extends IRecipeType<RecipeHolder<R>> {
    static <R extends Recipe<?>> IRecipeHolderType<R> create(RecipeType<R> recipeType) {
        return new RecipeHolderType<>(recipeType);
    }
}
