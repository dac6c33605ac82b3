/*
 * Turns a slot menu's synced values into a column of outpost readouts, drawn after the base slot
 * screen's labels. Its own status line is switched off in favour of these rows. Rows sit 10 pixels
 * apart, and link, power and profile values are converted or checked before drawing.
 */
package dev.allanex.client.screen;

import dev.allanex.colony.Colony;
import dev.allanex.registry.SlotMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

public class OutpostScreen extends SlotScreen {
    public OutpostScreen(SlotMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    protected boolean showsStatus() {
        return false;  // this screen draws its own readouts instead
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int xm, int ym) {
        super.extractLabels(g, xm, ym);
        // Clamps the synced link index into the enum's range so a bad value shows the first or
        // last link instead of failing.
        Colony.Link link = Colony.Link.values()[Math.max(0, Math.min(
                Colony.Link.values().length - 1, menu.value(2)))];
        g.text(font, Component.translatable("screen.allanex.outpost.index", menu.value(0), menu.value(1)),
                8, 18, 0xFF404040, false);
        g.text(font, Component.translatable("screen.allanex.outpost.link",
                        Component.translatable("link.allanex." + link.getSerializedName())),
                8, 28, link == Colony.Link.NONE ? 0xFFB01818 : 0xFF404040, false);
        g.text(font, Component.translatable("screen.allanex.outpost.catch_up", menu.value(3)),
                8, 38, 0xFF404040, false);
        // Turns red when the power value is below 100.
        g.text(font, Component.translatable("screen.allanex.outpost.power", menu.value(4)),
                8, 48, menu.value(4) < 100 ? 0xFFB01818 : 0xFF404040, false);
        // Integer division by 60 drops any remainder, e.g. 150 shows as 2.
        g.text(font, Component.translatable("screen.allanex.outpost.profile", menu.value(5) / 60),
                8, 58, 0xFF404040, false);
        g.text(font, Component.translatable("screen.allanex.outpost.buffer", menu.value(6)),
                8, 68, 0xFF404040, false);
    }
}
