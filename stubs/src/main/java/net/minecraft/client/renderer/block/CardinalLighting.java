// Stand-in for the game's per-face shading of blocks (net.minecraft.client.renderer.block.CardinalLighting).
package net.minecraft.client.renderer.block;

/** Inert: the shade of each face direction. */
public record CardinalLighting(float down, float up, float north, float south, float west, float east) {
    public static final CardinalLighting DEFAULT = new CardinalLighting(0.5f, 1.0f, 0.8f, 0.8f, 0.6f, 0.6f);
}
