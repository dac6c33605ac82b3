/*
 * Shows a boiler's state from menu data slots and adds five buttons. The slots used are water (0),
 * steam (1), pressure in hundredths of a bar (2), temperature (3), fire (4) and a venting flag
 * (6). The background draws the water and steam bars and a half-circle pressure dial whose needle
 * eases toward the synced pressure. Labels give the readings as text, and tooltips give the tank
 * amounts. Each button sends its index 0..4 to the server as a container button click.
 */
package dev.allanex.client.screen;

import dev.allanex.energy.BoilerBlockEntity;
import dev.allanex.registry.SlotMenu;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Boiler. Water and steam bars, a pressure dial, and five buttons 0..4 sent to the server as
 * container button clicks.
 */
public class BoilerScreen extends SlotScreen {
    private static final int TANK_Y = 18, TANK_H = 52;
    private static final int WATER_X = 28, STEAM_X = 46, TANK_W = 12;
    private static final int DIAL_X = 88, DIAL_Y = 46, DIAL_R = 22;

    /**
     * Current needle position in bar, kept between frames; it starts at 0, so the dial sweeps up
     * when the screen opens.
     */
    private double needle;

    public BoilerScreen(SlotMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override protected boolean showsStatus() { return false; }

    @Override protected void init() {
        super.init();
        // buttons 0..4, sent as container button clicks
        for (int i = 0; i <= 4; i++) {
            // Copied into an effectively final local so each button's lambda captures its own
            // index.
            int level = i;
            addRenderableWidget(Button.builder(Component.literal(String.valueOf(i)),
                            b -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, level))
                    .bounds(leftPos + 116 + i * 11, topPos + 62, 10, 12).build());
        }
    }

    private double pressure() {
        // Slot 2 is in hundredths of a bar, so 1250 gives 12.5.
        return menu.value(2) / 100.0;
    }

    @Override public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int x = leftPos, y = topPos;

        // water and steam bars from the synced amounts
        int water = Math.min(TANK_H, (int) Math.ceil(TANK_H * (double) menu.value(0) / BoilerBlockEntity.TANK));
        graphics.fill(x + WATER_X, y + TANK_Y + TANK_H - water, x + WATER_X + TANK_W, y + TANK_Y + TANK_H, 0xFF3A6FD8);
        int steam = Math.min(TANK_H, (int) Math.ceil(TANK_H * (double) menu.value(1) / 4800.0));
        graphics.fill(x + STEAM_X, y + TANK_Y + TANK_H - steam, x + STEAM_X + TANK_W, y + TANK_Y + TANK_H, 0xFFE8E8E8);

        // dial (180° arc, 0..12 bar): panel + track segments every 3° + eased needle
        final int cx = x + DIAL_X, cy = y + DIAL_Y, r = DIAL_R;
        graphics.fill(cx - r - 2, cy - r - 2, cx + r + 3, cy + 3, 0xFF2A2A2A);
        for (int deg = 0; deg <= 180; deg += 3) {
            double fraction = deg / 180.0;
            // The 180° arc spans 12 bar, so 9 bar and above is amber and 10 and above is red; deg
            // 150 is 10 bar.
            int color = fraction * 12 >= 10 ? 0xFFD03020 : fraction * 12 >= 9 ? 0xFFE0A030 : 0xFFE0E0D0;
            // 0 bar sits at the left (180°) and 12 bar at the right; y is subtracted because
            // screen y grows downward.
            double a = Math.toRadians(180 - deg);
            // Track drawn four pixels thick, from radius r-3 to r.
            for (int rr = r - 3; rr <= r; rr++) {
                int px = cx + (int) Math.round(Math.cos(a) * rr);
                int py = cy - (int) Math.round(Math.sin(a) * rr);
                graphics.fill(px, py, px + 1, py + 1, color);
            }
        }
        double target = Math.min(12.0, pressure());
        // Moves at most 0.2 bar per frame, so a climb from 0 to 12 takes 60 frames; the 12-bar cap
        // keeps the needle on the arc.
        needle += Math.max(-0.2, Math.min(0.2, target - needle));
        double a = Math.toRadians(180 - needle / 12.0 * 180);
        // The needle stops short of the track's inner edge.
        for (int rr = 0; rr < r - 4; rr++) {
            int px = cx + (int) Math.round(Math.cos(a) * rr);
            int py = cy - (int) Math.round(Math.sin(a) * rr);
            graphics.fill(px, py, px + 1, py + 1, 0xFFFF4020);
        }
        graphics.fill(cx - 1, cy - 1, cx + 2, cy + 2, 0xFF101010); // hub
    }

    @Override protected void extractLabels(GuiGraphicsExtractor graphics, int xm, int ym) {
        super.extractLabels(graphics, xm, ym);

        graphics.text(font, Component.translatable("screen.allanex.boiler.pressure",
                        String.format(Locale.ROOT, "%.1f", pressure())),
                116, 18, pressure() >= 10 ? 0xFFB01818 : 0xFF404040, false);
        graphics.text(font, Component.translatable("screen.allanex.boiler.temperature",
                menu.value(3)), 116, 30, 0xFF404040, false);
        graphics.text(font, Component.translatable("screen.allanex.boiler.fire",
                menu.value(4)), 116, 42, 0xFF404040, false);
        // Any nonzero value in slot 6 shows the venting warning.
        if (menu.value(6) > 0) {
            graphics.text(font, Component.translatable("screen.allanex.boiler.venting"),
                    116, 52, 0xFFB01818, false);
        }
    }

    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        if (isHovering(WATER_X, TANK_Y, TANK_W, TANK_H, mouseX, mouseY)) {
            graphics.setTooltipForNextFrame(font, List.of(Component.translatable("screen.allanex.boiler.water",
                    menu.value(0), BoilerBlockEntity.TANK).getVisualOrderText()), mouseX, mouseY);
        } else if (isHovering(STEAM_X, TANK_Y, TANK_W, TANK_H, mouseX, mouseY)) {
            graphics.setTooltipForNextFrame(font, List.of(Component.translatable("screen.allanex.boiler.steam",
                    menu.value(1)).getVisualOrderText()), mouseX, mouseY);
        }
    }
}
