// Stand-in for JEI's recipe registration (mezz.jei.api.registration.IRecipeRegistration); inert.
package mezz.jei.api.registration;

import java.util.List;

import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.network.chat.Component;
import net.minecraft.world.level.ItemLike;

public interface IRecipeRegistration {
    <T> void addRecipes(IRecipeType<T> recipeType, List<T> recipes);

    /** An information page for the item. */
    void addIngredientInfo(ItemLike ingredient, Component... descriptionComponents);
}
