package dev.allanex.client.hud;

import dev.allanex.config.AllanexConfig;
import dev.allanex.network.AegisStatusPayload;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

import org.jspecify.annotations.Nullable;

/** Two-line HUD entry for the Aegis tether: status icon and label, then Reform
 *  readiness. Fed by AegisStatusPayload. */
public final class AegisHud {
    private static final int GREEN = 0xFF55DD55;
    private static final int AMBER = 0xFFF2C230;
    private static final int RED = 0xFFDD4444;
    private static final int GREY = 0xFF8A8A8A;

    /**
     * Null draws nothing, and handle never stores state 0.
     */
    private static @Nullable AegisStatusPayload status;

    private AegisHud() {}

    public static void handle(AegisStatusPayload p) {
        status = p.state() == AegisStatusPayload.STATE_NONE ? null : p; // state 0 hides the entry
    }

    public static void clear() {
        status = null;
    }

    /** Draws both lines at (x, y); nothing without a status or a level. */
    static void render(GuiGraphicsExtractor g, Minecraft mc, int x, int y) {
        AegisStatusPayload s = status;
        // The level clock is needed below for the cooldown.
        if (s == null || mc.level == null) return;
        // 3 is green, 2 amber, any other stored state red.
        int color = switch (s.state()) {
            case AegisStatusPayload.STATE_GREEN -> GREEN;
            case AegisStatusPayload.STATE_AMBER -> AMBER;
            default -> RED;
        };
        icon(g, x, y, color);
        g.text(mc.font, Component.translatable("hud.allanex.tether"), x + 11, y + 1, color,
                true);

        // Line 2: Reform cooldown or ready; grey when matter is short.
        long left = s.reformReadyAt() - mc.level.getGameTime();
        // Compared against the configured cost at draw time.
        boolean matter = s.matter() >= AllanexConfig.REFORM_MATTER_COST.get();
        // Seconds rounded up: 1..20 ticks left show 1, 21 ticks show 2.
        Component reform = left <= 0
                ? Component.translatable("hud.allanex.reform.ready")
                : Component.translatable("hud.allanex.reform.cooldown",
                        (left + 19) / 20);
        // Grey for short matter overrides both ready and cooldown.
        int rc = !matter ? GREY : left <= 0 ? GREEN : AMBER;
        g.text(mc.font, reform, x, y + 11, rc, true);
    }

    /** Backed glyph of two overlapping rings in the status color. */
    private static void icon(GuiGraphicsExtractor g, int x, int y, int color) {
        // 11x11 backdrop behind both rings.
        g.fill(x - 1, y - 1, x + 10, y + 10, 0xA0101418);
        ring(g, x, y + 2, color);
        // Each ring is 5 px wide, so a 4 px offset shares one column.
        ring(g, x + 4, y + 2, color);
    }

    private static void ring(GuiGraphicsExtractor g, int x, int y, int color) {
        // Outline of a 5x5 box with the corner pixels left out.
        g.fill(x + 1, y, x + 4, y + 1, color);
        g.fill(x + 1, y + 4, x + 4, y + 5, color);
        g.fill(x, y + 1, x + 1, y + 4, color);
        g.fill(x + 4, y + 1, x + 5, y + 4, color);
    }
}
