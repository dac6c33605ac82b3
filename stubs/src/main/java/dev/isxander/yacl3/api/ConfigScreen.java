// Stand-in for YACL's generated config screen (dev.isxander.yacl3.api.YetAnotherConfigLib); inert.
package dev.isxander.yacl3.api;

import net.minecraft.client.gui.screens.Screen;

/** The screen of a config: it keeps the config and the screen to return to. */
public final class ConfigScreen extends Screen {
    private final YetAnotherConfigLib config;
    private final Screen parent;

    ConfigScreen(YetAnotherConfigLib config, Screen parent) {
        super(config.title());
        this.config = config;
        this.parent = parent;
    }

    public YetAnotherConfigLib config() {
        return config;
    }

    public Screen parent() {
        return parent;
    }
}
