// Stand-in for the loader's ids of the game's HUD layers (net.neoforged.neoforge.client.gui.VanillaGuiLayers).
package net.neoforged.neoforge.client.gui;

import net.minecraft.resources.Identifier;

public final class VanillaGuiLayers {
    public static final Identifier HOTBAR = Identifier.withDefaultNamespace("hotbar");

    private VanillaGuiLayers() {}
}
