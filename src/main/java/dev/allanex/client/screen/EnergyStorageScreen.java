/*
 * Energy storage labels built from synced menu values: 2 is stored energy, 3 capacity, and 4 and 5
 * the input and output. The SlotScreen status line is hidden.
 */
package dev.allanex.client.screen;

import dev.allanex.registry.SlotMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/** Energy storage: the stored amount, how full it is, and the input and output. */
public class EnergyStorageScreen extends SlotScreen {
    public EnergyStorageScreen(SlotMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    protected boolean showsStatus() {
        return false;
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        g.text(font, Component.translatable("screen.allanex.energy_storage.stored",
                        menu.value(2), menu.value(3)), 26, 22, 0xFF404040, false);
        // The percent is computed in long so stored × 100 cannot overflow an int, and it rounds
        // down, so 1500 of 4000 shows 37. A zero capacity shows 0.
        g.text(font, Component.translatable("screen.allanex.energy_storage.percent",
                menu.value(3) == 0 ? 0 : menu.value(2) * 100L / menu.value(3)), 26, 34, 0xFF404040, false);
        g.text(font, Component.translatable("screen.allanex.energy_storage.io",
                        menu.value(4), menu.value(5)), 26, 46, 0xFF404040, false);
    }
}
