// Stand-in for JEI's catalyst registration (mezz.jei.api.registration.IRecipeCatalystRegistration); inert.
package mezz.jei.api.registration;

import mezz.jei.api.recipe.types.IRecipeType;

import net.minecraft.world.level.ItemLike;

public interface IRecipeCatalystRegistration {
    /** The items (workstations) that craft recipes of the type. */
    void addCraftingStation(IRecipeType<?> recipeType, ItemLike... ingredients);
}
