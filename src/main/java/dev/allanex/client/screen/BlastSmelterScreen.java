/*
 * Adds a heat bar to the blast smelter screen, filled from menu data slot 5, with a tooltip giving
 * heat against MAX_HEAT.
 */
package dev.allanex.client.screen;

import dev.allanex.processing.BlastSmelterBlockEntity;
import dev.allanex.registry.SlotMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Blast Smelter screen with a heat bar. */
public class BlastSmelterScreen extends SlotScreen {
    private static final int BAR_X = 24, BAR_Y = 18, BAR_H = 52;

    public BlastSmelterScreen(SlotMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);

        int heat = menu.value(5);
        // Scaled against 1000 and capped at full: heat 500 gives round(52 * 0.5) = 26 pixels, and
        // the bar grows up from its bottom edge.
        int fill = Math.round(BAR_H * Math.min(1f, heat / 1000.0F));
        int x = leftPos + BAR_X, y = topPos + BAR_Y;
        graphics.fill(x, y + BAR_H - fill, x + 6, y + BAR_H,
                heat >= BlastSmelterBlockEntity.MAX_HEAT ? 0xFFFF8A20 : 0xFFB04020);
    }

    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        if (isHovering(BAR_X, BAR_Y, 6, BAR_H, mouseX, mouseY)) {
            graphics.setTooltipForNextFrame(font, List.of(Component.translatable("jade.allanex.smelter_heat",
                    menu.value(5), BlastSmelterBlockEntity.MAX_HEAT).getVisualOrderText()), mouseX, mouseY);
        }
    }
}
