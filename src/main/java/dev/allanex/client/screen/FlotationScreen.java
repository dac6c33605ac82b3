/*
 * Adds a water gauge for the flotation cell to SlotScreen. Value 5 is the water in the tank and
 * FrothFlotationPlantBlockEntity.TANK is its capacity. The background draws a fill that rises from
 * the bottom with tick marks laid over it, and hovering the tank shows the amounts as a tooltip.
 */
package dev.allanex.client.screen;

import dev.allanex.processing.FrothFlotationPlantBlockEntity;
import dev.allanex.registry.SlotMenu;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The flotation cell, with a gauge for its water tank. */
public class FlotationScreen extends SlotScreen {
    private static final int TANK_X = 152;
    private static final int TANK_Y = 18;
    private static final int TANK_W = 16;
    private static final int TANK_H = 60;

    public FlotationScreen(SlotMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        // The water gauge, out of 8000 mB.
        int x = leftPos + TANK_X;
        int y = topPos + TANK_Y;
        // The height is ceil(60 × water / TANK), capped at 60, so a third of TANK fills 20 px and
        // any water above zero shows at least 1 px.
        int h = Math.min(TANK_H, (int) Math.ceil((double) TANK_H * menu.value(5) / FrothFlotationPlantBlockEntity.TANK));
        g.fill(x, y + TANK_H - h, x + TANK_W, y + TANK_H, 0xFF3A6FD8);
        // A tick every 1000 mB, longer at every 4000 mB.
        for (int mb = 1000; mb < FrothFlotationPlantBlockEntity.TANK; mb += 1000) {
            // Each mark sits at the same fraction of the 60 px as its amount is of TANK, rounded
            // to a whole pixel, and multiples of 4000 get 8 px marks instead of 4.
            int my = y + TANK_H - Math.round(TANK_H * (float) mb / FrothFlotationPlantBlockEntity.TANK);
            g.fill(x, my, x + (mb % 4000 == 0 ? 8 : 4), my + 1, 0xFF1C3F73);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // Both numbers are formatted with grouping separators under Locale.ROOT, so 6500 shows as
        // "6,500".
        if (isHovering(TANK_X, TANK_Y, TANK_W, TANK_H, mouseX, mouseY)) {
            // Reuses the Jade readout's translation key.
            g.setTooltipForNextFrame(font, List.of(Component.translatable("jade.allanex.flotation_water",
                    String.format(Locale.ROOT, "%,d", menu.value(5)),
                    String.format(Locale.ROOT, "%,d", FrothFlotationPlantBlockEntity.TANK))
                    .getVisualOrderText()), mouseX, mouseY);
        }
    }
}
