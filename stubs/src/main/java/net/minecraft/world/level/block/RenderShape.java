// Stand-in for the game's block render shape (net.minecraft.world.level.block.RenderShape).
package net.minecraft.world.level.block;

public enum RenderShape {
    INVISIBLE,
    MODEL
}
