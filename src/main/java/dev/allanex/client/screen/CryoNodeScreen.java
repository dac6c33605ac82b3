/*
 * Shows the cryo node's coolant and span loads from synced menu values: 0 is coolant, 1 capacity,
 * 2 a coolant figure shown divided by 20, 3 the span count, and 4 to 7 each span's load in per
 * mille. The status line from SlotScreen is turned off. The background adds a vertical coolant
 * bar, the labels list up to four spans and the coolant line, and hovering the bar shows coolant
 * against capacity.
 */
package dev.allanex.client.screen;

import dev.allanex.registry.SlotMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** The cryo node: coolant on a vertical bar, the load of each span in reach,
 * and the coolant left. */
public class CryoNodeScreen extends SlotScreen {
    private static final int BAR_X = 152;
    private static final int BAR_Y = 18;

    public CryoNodeScreen(SlotMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    protected boolean showsStatus() {
        return false;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        int cap = menu.value(1);
        // The height is ceil(52 × coolant / capacity), capped at 52, so 1 of 1000 still shows 1
        // px; a capacity of zero or less leaves the bar empty.
        int h = cap <= 0 ? 0 : Math.min(52, (int) Math.ceil(52.0 * menu.value(0) / cap));
        // The fill grows upward from the bar's bottom edge at BAR_Y + 52.
        g.fill(leftPos + BAR_X, topPos + BAR_Y + 52 - h,
                leftPos + BAR_X + 12, topPos + BAR_Y + 52, 0xFF7FD3FF);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        // Each span in reach, coloured by its own load.
        int spans = Math.min(4, menu.value(3));
        // With no span in reach, a single placeholder line takes the place of the list.
        if (spans == 0) {
            g.text(font, Component.translatable("screen.allanex.cryo.no_spans"), 84, 20, 0xFF404040, false);
        }
        // At most four rows are drawn, matching the four load values 4 to 7.
        for (int k = 0; k < spans; k++) {
            int milli = menu.value(4 + k); // load in per mille
            // Loads under 300 are blue, under 700 amber, and anything higher red.
            int color = milli < 300 ? 0xFF1F5F99 : milli < 700 ? 0xFF8D6E00 : 0xFFB71C1C;
            // Per mille becomes a rounded percent, so 455 shows as 46.
            g.text(font, Component.translatable("screen.allanex.cryo.span",
                            k + 1, Math.round(milli / 10.0)),
                    84, 20 + 10 * k, color, false);
        }
        // Integer division by 20 drops the remainder, and the line turns red once value 0 reaches
        // zero.
        g.text(font, Component.translatable("screen.allanex.cryo.coolant", menu.value(2) / 20),
                8, 58, menu.value(0) > 0 ? 0xFF404040 : 0xFFB71C1C, false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        if (isHovering(BAR_X, BAR_Y, 12, 52, mouseX, mouseY)) {
            g.setTooltipForNextFrame(font, List.of(Component.translatable("tooltip.allanex.coolant",
                    menu.value(0), menu.value(1)).getVisualOrderText()), mouseX, mouseY);
        }
    }
}
