// Stand-in for the game's hurt/flash overlay texture (net.minecraft.client.renderer.texture.OverlayTexture).
package net.minecraft.client.renderer.texture;

public final class OverlayTexture {
    /** The overlay coordinates of "no tint": u 0, v 10. */
    public static final int NO_OVERLAY = 10 << 16;

    private OverlayTexture() {}
}
