/*
 * Draws the steam turbine panel on top of the shared slot layout: a half-circle dial with a
 * needle, plus three text readouts. Menu value 0 drives both the needle and the rotor label, and
 * values 4 and 5 feed the steam and output labels. The status line of the base screen is turned
 * off.
 */
package dev.allanex.client.screen;

import dev.allanex.registry.SlotMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The steam turbine — a rotor dial plus the steam intake and electric output. */
public class SteamTurbineScreen extends SlotScreen {

    private static final int DIAL_X = 60, DIAL_Y = 52, RADIUS = 26;

    public SteamTurbineScreen(SlotMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override protected boolean showsStatus() { return false; }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        // The dial centre is fixed relative to the panel's top-left corner. Screen y grows
        // downward, so sine terms are subtracted to place points above the centre.
        int cx = leftPos + DIAL_X, cy = topPos + DIAL_Y;
        // Twenty-one ticks run from angle pi (left) to 0 (right) across the upper half. The last
        // three, i = 18 to 20, are drawn red at the right end.
        for (int i = 0; i <= 20; i++) {
            double ang = Math.PI * (1 - i / 20.0);
            int x = cx + (int) Math.round(Math.cos(ang) * RADIUS);
            int y = cy - (int) Math.round(Math.sin(ang) * RADIUS);
            g.fill(x - 1, y - 1, x + 1, y + 1, i >= 18 ? 0xFFD03030 : 0xFF404040);
        }
        // A value of 0 points left and 1000 points right. For example, 500 gives pi/2, straight
        // up.
        double ang = Math.PI * (1 - menu.value(0) / 1000.0);
        // The needle is a line of single pixels 22 long (RADIUS - 4), so it stops short of the
        // ticks.
        for (int s = 0; s < RADIUS - 4; s++) {
            int x = cx + (int) Math.round(Math.cos(ang) * s);
            int y = cy - (int) Math.round(Math.sin(ang) * s);
            g.fill(x, y, x + 1, y + 1, 0xFFB01818);
        }
        g.fill(cx - 2, cy - 2, cx + 2, cy + 2, 0xFF202020);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int xm, int ym) {
        super.extractLabels(g, xm, ym);
        // The rotor label shows value 0 divided by 10, so 500 reads as 50.
        g.text(font, Component.translatable("screen.allanex.turbine.rotor",
                menu.value(0) / 10), 40, DIAL_Y + 6, 0xFF404040, false);
        g.text(font, Component.translatable("screen.allanex.turbine.steam",
                menu.value(4)), 100, 26, 0xFF404040, false);
        g.text(font, Component.translatable("screen.allanex.turbine.output",
                menu.value(5)), 100, 40, 0xFF404040, false);
    }
}
