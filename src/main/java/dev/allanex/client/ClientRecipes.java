package dev.allanex.client;

import net.minecraft.world.item.crafting.RecipeMap;

/** Caches the recipe map the server sends to the client. */
public final class ClientRecipes {
    /**
     * Holds EMPTY until the first RecipesReceivedEvent, so map() never returns null.
     */
    private static RecipeMap map = RecipeMap.EMPTY;

    private ClientRecipes() {
    }

    /**
     * Each call adds one more listener to the game event bus.
     */
    public static void register() {
        net.neoforged.neoforge.common.NeoForge.EVENT_BUS.addListener(
                (net.neoforged.neoforge.client.event.RecipesReceivedEvent e) -> map = e.getRecipeMap());
    }

    public static RecipeMap map() {
        return map;
    }
}
