// Stand-in for the game's frame renderer (net.minecraft.client.renderer.GameRenderer).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderTarget;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Gui;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;

/** Inert: a frame only lets the open screen extract its draw calls, which go nowhere. */
public class GameRenderer {
    private final Minecraft minecraft;
    private final RenderTarget mainRenderTarget = new RenderTarget(854, 480);

    public GameRenderer(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public RenderTarget mainRenderTarget() {
        return mainRenderTarget;
    }

    /** One frame: the open screen extracts its render state with the mouse outside the window. */
    public void render(DeltaTracker deltaTracker, boolean renderLevel) {
        Screen screen = minecraft.gui.screen();
        if (screen == null) return;
        GuiGraphicsExtractor graphics = new GuiGraphicsExtractor(Gui.GUI_WIDTH, Gui.GUI_HEIGHT);
        screen.extractRenderState(graphics, -1, -1, deltaTracker.getGameTimeDeltaPartialTick(false));
    }
}
