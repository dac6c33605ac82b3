/*
 * Builds the client-only config spec once, in the static initializer. It defines three sections:
 * render, hud and fx. Each push opens a section name and its pop closes it, so the keys defined in
 * between nest under that name. The public value handles are assigned only there and then read at
 * runtime by client code.
 */
package dev.allanex.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/** Client-only preferences: render distance, cable particles, HUD, FX. */
public final class AllanexClientConfig {
    public static final ModConfigSpec SPEC;

    // render
    public static final ModConfigSpec.IntValue SPAN_RENDER_DISTANCE;
    public static final ModConfigSpec.BooleanValue CABLE_PARTICLES;
    public static final ModConfigSpec.IntValue CLIENT_NANITE_PARTICLES;
    public static final ModConfigSpec.BooleanValue SHOW_LOAD_TOOLTIP;

    // hud
    public static final ModConfigSpec.BooleanValue HUD_ENABLED;
    public static final ModConfigSpec.DoubleValue HUD_SCALE;

    // fx
    public static final ModConfigSpec.DoubleValue FX_SHAKE_SCALE;

    static {
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        // Every push must be matched by a pop before the next push; otherwise the later sections
        // would nest inside this one.
        b.push("render");
        SPAN_RENDER_DISTANCE = b.defineInRange("spanRenderDistance", 96, 16, 256);
        CABLE_PARTICLES = b.define("cableParticles", true);
        CLIENT_NANITE_PARTICLES = b.defineInRange("clientNaniteParticles", 60, 0, 400);
        SHOW_LOAD_TOOLTIP = b.define("showLoadTooltip", true);
        b.pop();

        b.push("hud");
        HUD_ENABLED = b.define("enabled", true);
        HUD_SCALE = b.defineInRange("scale", 1.0, 0.5, 2.0);
        b.pop();

        b.push("fx");
        FX_SHAKE_SCALE = b.defineInRange("shakeScale", 1.0, 0.0, 2.0);
        b.pop();

        // SPEC is built after every value handle is defined, because the builder only includes
        // keys defined before build.
        SPEC = b.build();
    }

    private AllanexClientConfig() {
    }
}
