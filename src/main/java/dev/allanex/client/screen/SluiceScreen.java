/*
 * Adds a water-state line to the shared slot screen, read from synced data slot 5, the same slot
 * the base class reads as the heat source when the layout has a flame.
 */
package dev.allanex.client.screen;

import dev.allanex.processing.SluiceBlockEntity;
import dev.allanex.registry.SlotMenu;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The sluice adds one sentence the generic screen cannot know: its water state.
 */
public class SluiceScreen extends SlotScreen {

    public SluiceScreen(SlotMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int xm, int ym) {
        super.extractLabels(g, xm, ym);
        // Clamped to 0..2 before indexing, so a value of 5 shows the third water state.
        var w = SluiceBlockEntity.Water.values()[Math.max(0, Math.min(2, menu.value(5)))];
        // Locale.ROOT keeps the key's lowercasing independent of the default locale.
        g.text(font, Component.translatable("jade.allanex.sluice." + w.name().toLowerCase(Locale.ROOT)),
                58, 58, w == SluiceBlockEntity.Water.NONE ? 0xFFB01818 : 0xFF2050A0, false);
    }
}
