// Stand-in for the game's crafting-table recipe (net.minecraft.world.item.crafting.CraftingRecipe).
package net.minecraft.world.item.crafting;

import org.jspecify.annotations.Nullable;

public interface CraftingRecipe extends Recipe<CraftingInput> {
    @Override
    default RecipeType<CraftingRecipe> getType() {
        return RecipeType.CRAFTING;
    }

    @Override
    default @Nullable RecipeBookCategory recipeBookCategory() {
        // Null in this stub; the game maps the recipe's crafting category to a recipe book tab.
        return null;
    }
}
