/*
 * Shows the warehouse panel as five text lines read straight from menu values 0 to 4, stacked 10
 * pixels apart from y = 18. Only the overloaded line changes colour: it turns red while value 2 is
 * above zero. The base screen's status line is turned off.
 */
package dev.allanex.client.screen;

import dev.allanex.registry.SlotMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The warehouse panel. */
public class WarehouseScreen extends SlotScreen {

    public WarehouseScreen(SlotMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override protected boolean showsStatus() { return false; }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int xm, int ym) {
        super.extractLabels(g, xm, ym);
        g.text(font, Component.translatable("screen.allanex.warehouse.racks", menu.value(0)), 8, 18, 0xFF404040, false);
        g.text(font, Component.translatable("screen.allanex.warehouse.fill", menu.value(1)), 8, 28, 0xFF404040, false);
        g.text(font, Component.translatable("screen.allanex.warehouse.overloaded",
                menu.value(2)), 8, 38, menu.value(2) > 0 ? 0xFFB01818 : 0xFF404040, false);
        g.text(font, Component.translatable("screen.allanex.warehouse.requests", menu.value(3)), 8, 48, 0xFF404040, false);
        g.text(font, Component.translatable("screen.allanex.warehouse.free", menu.value(4)), 8, 58, 0xFF404040, false);
    }
}
