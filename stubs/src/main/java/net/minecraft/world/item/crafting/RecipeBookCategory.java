// Stand-in for the game's recipe book tab, a registry entry (net.minecraft.world.item.crafting.RecipeBookCategory).
package net.minecraft.world.item.crafting;

public class RecipeBookCategory {
}
