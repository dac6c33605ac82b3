// Stand-in for the game's full-window overlay (net.minecraft.client.gui.screens.Overlay).
package net.minecraft.client.gui.screens;

/** A layer drawn over everything while resources load; the stand-in never shows one. */
public abstract class Overlay {
    protected Overlay() {}
}
