// Stand-in for the loader's generic config screen (net.neoforged.neoforge.client.gui.ConfigurationScreen).
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;

/** Inert: a titled screen for a mod's configs that draws nothing of its own. */
public class ConfigurationScreen extends Screen {
    public static final Component TOOLTIP_CANNOT_EDIT_THIS_WHILE_ONLINE = Component.translatable("neoforge.configuration.uitext.notonline");
    public static final Component TOOLTIP_CANNOT_EDIT_THIS_WHILE_OPEN_TO_LAN = Component.translatable("neoforge.configuration.uitext.notlan");
    public static final Component TOOLTIP_CANNOT_EDIT_NOT_LOADED = Component.translatable("neoforge.configuration.uitext.notloaded");

    private final ModContainer mod;
    private final Screen parent;

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.translatable("neoforge.configuration.uitext.title", mod.getModId()));
        this.mod = mod;
        this.parent = parent;
    }
}
