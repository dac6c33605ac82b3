/*
 * Draws a centred, non-pausing panel from one multimeter reading payload, with no other state.
 * Each frame sizes the panel from the reading's connection flag and span count, fills a bordered
 * background, and writes text rows top to bottom while the running y offset `ty` advances one
 * `LINE` per row. A connected reading adds network figures and a service bar. Then come as many
 * span blocks as the screen height allows, plus a count of the spans left out.
 */
package dev.allanex.client.screen;

import dev.allanex.network.MultimeterReadingPayload;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * The multimeter's reading: the node, its network's figures and a block of
 * bars per span.
 */
public class MultimeterScreen extends Screen {
    private static final int PAD = 8;
    /**
     * Height of one text row in pixels; the panel height and every `ty` step count in these rows,
     * and a span block takes three rows plus 4 pixels of gap, 37 pixels in all.
     */
    private static final int LINE = 11;

    private final MultimeterReadingPayload r;

    public MultimeterScreen(MultimeterReadingPayload reading) {
        super(Component.translatable("item.allanex.multimeter"));
        this.r = reading;
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Formats with `Locale.ROOT` so the decimal separator is always a point, e.g. 12.345 becomes
     * "12.3 FE/t".
     */
    private static String fe(float v) {
        return String.format(java.util.Locale.ROOT, "%.1f FE/t", v);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        super.extractRenderState(g, mouseX, mouseY, a);
        int w = 236;

        // Show as many span blocks as fit on screen; the rest are counted in a "more" line.
        int spanRows = r.lines().size();
        // Reserves 120 pixels for the header and margins and fits 37-pixel blocks into the rest,
        // e.g. height 300 gives 180 / 37 = 4 blocks; screens under 120 pixels tall give 0 instead
        // of a negative count.
        int maxRows = Math.max(0, (height - 120) / (LINE * 3 + 4));
        int shown = Math.min(spanRows, maxRows);
        // A connected reading has six header rows (node, network, service, generation/demand,
        // loss/stored, rho) and an unconnected one has two (node, no network); one more row is
        // added only when the "more" line will be drawn.
        int h = PAD * 2 + LINE * (r.connected() ? 6 : 2)
                + shown * (LINE * 3 + 4)
                + (spanRows > shown ? LINE : 0);
        int x = (width - w) / 2, y = (height - h) / 2;
        // The first fill is one pixel larger on every side, so the second fill leaves a one-pixel
        // border.
        g.fill(x - 1, y - 1, x + w + 1, y + h + 1, 0xFF8C5A2B);
        g.fill(x, y, x + w, y + h, 0xF0101418);

        int ty = y + PAD;
        g.text(font, Component.translatable("multimeter.allanex.node",
                r.node().getX(), r.node().getY(), r.node().getZ()), x + PAD, ty, 0xFFF2D3A0);
        ty += LINE;
        if (!r.connected()) {
            g.text(font, Component.translatable("multimeter.allanex.no_network"),
                    x + PAD, ty, 0xFFAAAAAA);
        } else {
            g.text(font, Component.translatable("multimeter.allanex.network",
                    r.networkId(), Component.translatable("tier.allanex." + r.tier().getSerializedName()),
                    r.nodes(), r.spans()), x + PAD, ty, 0xFFDDDDDD);
            ty += LINE;
            g.text(font, Component.translatable("multimeter.allanex.service",
                    Math.round(r.phi() * 100)), x + PAD, ty, 0xFFDDDDDD);
            // The service bar starts 82 pixels into the row, after its label, and spans the rest
            // of the inner width (236 - 16 - 82 = 138 pixels); green from 0.99, yellow from 0.5,
            // red below.
            bar(g, x + PAD + 82, ty + 1, w - PAD * 2 - 82, LINE - 4, r.phi(),
                    r.phi() >= 0.99f ? 0xFF55CC55 : r.phi() >= 0.5f ? 0xFFDDCC33 : 0xFFDD4444);
            ty += LINE;
            int col = (w - PAD * 2) / 2;
            g.text(font, Component.translatable("multimeter.allanex.generation", fe(r.generation())),
                    x + PAD, ty, 0xFF9BE7FF);
            g.text(font, Component.translatable("multimeter.allanex.demand", fe(r.demand())),
                    x + PAD + col, ty, 0xFFFFC27A);
            ty += LINE;
            g.text(font, Component.translatable("multimeter.allanex.loss", fe(r.loss())),
                    x + PAD, ty, 0xFFFF8C8C);
            g.text(font, Component.translatable("multimeter.allanex.stored",
                    r.stored(), r.capacity()), x + PAD + col, ty, 0xFFB8E8D6);
            ty += LINE;
            g.text(font, Component.translatable(r.lagging() ? "multimeter.allanex.rho_lagging"
                            : "multimeter.allanex.rho", String.format(java.util.Locale.ROOT, "%.4f", r.rho())),
                    x + PAD, ty, 0xFF888888);
        }
        // Moves past the last header row so the first span block starts below it.
        ty += LINE;

        for (int i = 0; i < shown; i++) {
            MultimeterReadingPayload.Line l = r.lines().get(i);
            Component title = l.tree()
                    ? Component.translatable("multimeter.allanex.span_flow",
                            l.id(), String.format(java.util.Locale.ROOT, "%.1f", l.length()), fe(l.flow()))
                    : Component.translatable("multimeter.allanex.span_idle",
                            l.id(), String.format(java.util.Locale.ROOT, "%.1f", l.length()));
            g.text(font, title, x + PAD, ty, l.slip() ? 0xFFFF7755 : 0xFFE0E0E0);
            ty += LINE;
            g.text(font, Component.translatable("multimeter.allanex.load"), x + PAD + 4, ty, 0xFFAAAAAA);
            // Load is halved before drawing, so a load of 2 fills the bar and a load of 1 already
            // reaches the yellow threshold of 0.5.
            bar(g, x + PAD + 42, ty + 1, 70, LINE - 4, Math.min(1f, l.load() / 2f), barColor(l.load() / 2f));
            g.text(font, Component.translatable("multimeter.allanex.wear"), x + PAD + 118, ty, 0xFFAAAAAA);
            bar(g, x + PAD + 152, ty + 1, 68, LINE - 4, l.wear(), barColor(l.wear()));
            ty += LINE;
            // The heat bar is drawn only when heat or temperature is above zero, but its row is
            // still skipped below, so every block keeps the 37-pixel height the layout assumed.
            if (l.heat() > 0f || l.temp() > 0f) {
                g.text(font, Component.translatable("multimeter.allanex.heat"), x + PAD + 4, ty, 0xFFAAAAAA);
                bar(g, x + PAD + 42, ty + 1, 70, LINE - 4, l.heat(), barColor(l.heat()));
            }
            ty += LINE + 4;
        }
        if (spanRows > shown) {
            g.text(font, Component.translatable("multimeter.allanex.more", spanRows - shown),
                    x + PAD, ty, 0xFF888888);
        }
    }

    /**
     * Maps a fill fraction to green below 0.5, yellow below 0.8 and red from 0.8 up.
     */
    private static int barColor(float f) {
        return f < 0.5f ? 0xFF55CC55 : f < 0.8f ? 0xFFDDCC33 : 0xFFDD4444;
    }

    /**
     * Draws a dark track of the full width, then a coloured fill whose width is the fraction
     * clamped to [0, 1] and rounded, so out-of-range values never overflow the track.
     */
    private static void bar(GuiGraphicsExtractor g, int x, int y, int w, int h, float f, int color) {
        g.fill(x, y, x + w, y + h, 0xFF2A2A2A);
        g.fill(x, y, x + Math.round(w * Math.max(0f, Math.min(1f, f))), y + h, color);
    }
}
