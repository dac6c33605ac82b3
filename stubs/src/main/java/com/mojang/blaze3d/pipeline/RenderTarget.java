// Stand-in for the game's frame buffer (com.mojang.blaze3d.pipeline.RenderTarget).
package com.mojang.blaze3d.pipeline;

/** Inert: a frame buffer of a size; it holds no pixels. */
public class RenderTarget {
    public int width;
    public int height;

    public RenderTarget(int width, int height) {
        this.width = width;
        this.height = height;
    }
}
