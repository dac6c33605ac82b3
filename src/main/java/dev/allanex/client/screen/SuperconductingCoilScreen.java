/*
 * Renders the superconducting coil panel: a vertical thermometer bar whose height and colour
 * follow menu value 0, and text lines for charge percent, input/output, and coolant. A quench flag
 * in value 7 replaces the percent line. A tooltip over the bar repeats the temperature alongside
 * value 8.
 */
package dev.allanex.client.screen;

import dev.allanex.registry.SlotMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.player.Inventory;

public class SuperconductingCoilScreen extends SlotScreen {

    private static final int TEMP_X = 134, TEMP_Y = 18;

    public SuperconductingCoilScreen(SlotMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override protected boolean showsStatus() { return false; }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        int temp = menu.value(0);
        // The fill fraction reaches 1 at a value of 1000 and is capped there.
        float t = Math.min(1f, temp / 1000f);
        // The bar is 52 pixels tall and grows up from the bottom. Example: temp 500 gives t = 0.5
        // and h = 26.
        int h = Math.min(52, Math.round(52 * t));
        // Red rises and blue falls as t grows, so the colour goes from blue to red. At t = 0.5,
        // red is 159 and blue is 151, with green fixed at 0x60.
        int r = (int) Mth.lerp(t, 0x40, 0xFF);
        int b = (int) Mth.lerp(t, 0xFF, 0x30);
        int col = 0xFF000000 | (r << 16) | 0x6000 | b;
        g.fill(leftPos + TEMP_X, topPos + TEMP_Y + 52 - h,
                leftPos + TEMP_X + 12, topPos + TEMP_Y + 52, col);
        // A one-pixel white line at half height marks the point a value of 500 reaches.
        g.fill(leftPos + TEMP_X - 1, topPos + TEMP_Y + 26,
                leftPos + TEMP_X + 13, topPos + TEMP_Y + 27, 0xFFFFFFFF);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int xm, int ym) {
        super.extractLabels(g, xm, ym);
        // When value 7 is 1, the quench message takes the place of the charge percentage on the
        // same row.
        if (menu.value(7) == 1) {
            g.text(font, Component.translatable("screen.allanex.coil.quenched"),
                    8, 40, 0xFFB71C1C, false);
        } else {
            // Clamping the capacity to at least 1 avoids dividing by zero. The long arithmetic
            // keeps stored times 100 from overflowing an int. Example: 250 of 1000 gives 25.
            long cap = Math.max(1, menu.value(3));
            g.text(font, Component.translatable("screen.allanex.energy_storage.percent",
                    menu.value(2) * 100L / cap), 8, 40, 0xFF404040, false);
        }
        g.text(font, Component.translatable("screen.allanex.energy_storage.io",
                menu.value(4), menu.value(5)), 8, 50, 0xFF404040, false);
        // Coolant is shown divided by 20, and the text turns red once value 6 is zero or less.
        g.text(font, Component.translatable("screen.allanex.cryo.coolant",
                menu.value(6) / 20), 8, 60, menu.value(6) > 0 ? 0xFF404040 : 0xFFB71C1C, false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // The hover box is given relative to the panel and matches the 12 by 52 bar drawn above.
        if (isHovering(TEMP_X, TEMP_Y, 12, 52, mouseX, mouseY)) {
            g.setTooltipForNextFrame(font, List.of(
                    Component.translatable("tooltip.allanex.coil.temperature",
                            Math.round(menu.value(0) / 10.0), menu.value(8))
                            .getVisualOrderText()), mouseX, mouseY);
        }
    }
}
