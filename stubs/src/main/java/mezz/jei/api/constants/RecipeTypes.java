// Stand-in for JEI's built-in recipe types (mezz.jei.api.constants.RecipeTypes); inert.
package mezz.jei.api.constants;

import mezz.jei.api.recipe.types.IRecipeHolderType;

import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SmeltingRecipe;

public final class RecipeTypes {
    public static final IRecipeHolderType<SmeltingRecipe> SMELTING = IRecipeHolderType.create(RecipeType.SMELTING);

    private RecipeTypes() {}
}
