/*
 * Holds the latest worker debug payload's lines and draws them in a dark box at the top left. show
 * stamps an expiry 200 game ticks ahead, and render draws until that tick passes.
 */
package dev.allanex.client.hud;

import dev.allanex.network.WorkerDebugPayload;

import java.util.List;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;

/** Worker debug lines from WorkerDebugPayload, shown at the top left for 200 ticks. */
public final class WorkerDebugHud {
    private static List<String> lines = List.of();
    private static long until;

    private WorkerDebugHud() {}

    public static void show(WorkerDebugPayload p) {
        Minecraft mc = Minecraft.getInstance();
        lines = p.lines();
        // Without a level the expiry is 0, and render needs a level anyway.
        until = mc.level == null ? 0 : mc.level.getGameTime() + 200;
    }

    public static void render(GuiGraphicsExtractor g, DeltaTracker delta) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || mc.level.getGameTime() > until || lines.isEmpty()
                || mc.gui.hud.isHidden()) return;
        int w = 0;
        // The box width follows the widest line, with a 4px margin and 10px per line.
        for (String l : lines) w = Math.max(w, mc.font.width(l));
        g.fill(4, 4, 12 + w, 8 + lines.size() * 10, 0xC0101418);
        for (int i = 0; i < lines.size(); i++) {
            g.text(mc.font, Component.literal(lines.get(i)), 8, 8 + i * 10,
                    0xFFE0E0E0, false);
        }
    }
}
