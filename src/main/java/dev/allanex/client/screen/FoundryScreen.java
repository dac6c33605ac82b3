/*
 * Draws the replicator foundry's status and walker counts on top of the shared slot screen,
 * reading them from the menu's numeric values. Value 4 selects a status name, which picks both a
 * translation key and a colour. Values 5 and 6 fill the walker line on the title row.
 */
package dev.allanex.client.screen;

import dev.allanex.colony.ReplicatorFoundryBlockEntity;
import dev.allanex.registry.SlotMenu;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Replicator foundry screen: the status line from the menu data and a
 *  walker summary. */
public class FoundryScreen extends SlotScreen {
    public FoundryScreen(SlotMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    /**
     * Turns off the base class's status text, since this screen draws its own status line.
     */
    @Override
    protected boolean showsStatus() {
        return false;
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int xm, int ym) {
        super.extractLabels(g, xm, ym);
        ReplicatorFoundryBlockEntity.Status[] all =
            ReplicatorFoundryBlockEntity.Status.values();
        // Clamps the menu value into the enum's index range, so -1 shows the first status and any
        // value past the end shows the last.
        ReplicatorFoundryBlockEntity.Status st =
            all[Math.max(0, Math.min(all.length - 1, menu.value(4)))];
        Component status = Component.translatable(
            "jade.allanex.replicator." + st.name().toLowerCase(Locale.ROOT));
        // The status goes one line below the title and is green only while RUNNING; every other
        // status is amber.
        g.text(font, status, 24, titleLabelY + 10,
            st == ReplicatorFoundryBlockEntity.Status.RUNNING ? 0xFF2E7D32
                : 0xFF6B4F00, false);
        Component walkers = Component.translatable(
            "jade.allanex.replicator.walkers", menu.value(5), menu.value(6));
        // Right-aligned so the walker text ends 8 px inside the panel's right edge, whatever its
        // translated width.
        g.text(font, walkers,
            imageWidth - 8 - font.width(walkers), titleLabelY, 0xFF404040, false);
    }
}
