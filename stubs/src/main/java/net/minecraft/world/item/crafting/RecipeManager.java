// Stand-in for the game's server recipe manager (net.minecraft.world.item.crafting.RecipeManager).
package net.minecraft.world.item.crafting;

import java.util.Optional;

import net.minecraft.core.HolderLookup;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;

public class RecipeManager implements RecipeAccess {
    private final HolderLookup.Provider registries;
    private RecipeMap recipes = RecipeMap.EMPTY;

    public RecipeManager(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    /**
     * Replaces every loaded recipe (the data loader calls this with the recipes it parsed through
     * {@link Recipe#CODEC}); a new map object each time, as after a reload.
     */
    public void replaceRecipes(Iterable<RecipeHolder<?>> holders) {
        this.recipes = RecipeMap.create(holders);
    }

    public RecipeMap recipeMap() {
        return recipes;
    }

    public HolderLookup.Provider registries() {
        return registries;
    }

    /** The first recipe of this type that matches the input. */
    public <I extends RecipeInput, T extends Recipe<I>> Optional<RecipeHolder<T>> getRecipeFor(RecipeType<T> type, I input, Level level) {
        return recipes.getRecipesFor(type, input, level).findFirst();
    }

    public Optional<RecipeHolder<?>> byKey(ResourceKey<Recipe<?>> key) {
        return Optional.ofNullable(recipes.byKey(key));
    }
}
