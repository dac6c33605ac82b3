// Stand-in for the game's recipe view a level offers (net.minecraft.world.item.crafting.RecipeAccess).
package net.minecraft.world.item.crafting;

public interface RecipeAccess {
}
