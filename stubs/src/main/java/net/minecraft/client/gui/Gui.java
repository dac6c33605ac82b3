// Stand-in for the game's in-game GUI and screen holder (net.minecraft.client.gui.Gui).
package net.minecraft.client.gui;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Overlay;
import net.minecraft.client.gui.screens.Screen;

import org.jspecify.annotations.Nullable;

/**
 * Holds the open screen (opening one initialises it at the GUI size, closing one calls its
 * {@code removed()}), the loading overlay (never shown here) and the HUD visibility.
 */
public class Gui {
    /** The GUI size of the default 854x480 window at scale 2. */
    public static final int GUI_WIDTH = 427;
    public static final int GUI_HEIGHT = 240;

    public final Hud hud = new Hud();
    private final Minecraft minecraft;
    private @Nullable Screen screen;

    public Gui(Minecraft minecraft) {
        this.minecraft = minecraft;
    }

    public @Nullable Screen screen() {
        return screen;
    }

    /** No loading overlay is ever shown by the stand-in. */
    public @Nullable Overlay overlay() {
        return null;
    }

    public void setScreen(@Nullable Screen screen) {
        Screen old = this.screen;
        if (old != null && old != screen) old.removed();
        this.screen = screen;
        if (screen != null && screen != old) screen.init(GUI_WIDTH, GUI_HEIGHT);
    }

    /** The client tick of the open screen. */
    public void tick() {
        if (screen != null) screen.tick();
    }

    /** Whether the HUD is hidden (the game's F1). */
    public static final class Hud {
        private boolean hidden;

        public boolean isHidden() {
            return hidden;
        }

        public void toggle() {
            hidden = !hidden;
        }
    }
}
