// Stand-in for the game's 2D draw call collector (net.minecraft.client.gui.GuiGraphicsExtractor).
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;

import org.joml.Matrix3x2fStack;

/** Inert: takes the draw calls of a GUI frame (its pose stack works) and draws nothing. */
public class GuiGraphicsExtractor {
    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    /**
     * This stub ignores all arguments; in the game this call fills the rectangle between the two
     * corners with the colour.
     */
    public void fill(int x0, int y0, int x1, int y1, int color) {}

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v, int width, int height,
                     int textureWidth, int textureHeight) {}

    public void text(Font font, Component text, int x, int y, int color) {}

    public void text(Font font, Component text, int x, int y, int color, boolean shadow) {}

    public void centeredText(Font font, Component text, int x, int y, int color) {}

    public void fakeItem(ItemStack stack, int x, int y) {}

    public void setTooltipForNextFrame(Font font, List<FormattedCharSequence> lines, int x, int y) {}
}
