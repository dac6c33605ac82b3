/*
 * Labels for the Forge of Ascension, drawn from synced menu values with the SlotScreen status line
 * turned off. Value 4 picks the status, clamped to the enum. While fitting, the screen shows the
 * phase and percent worked out from values 0 and 1, plus value 3. Otherwise it shows the fitted
 * count from value 2 and a hint. A grid line from value 5 is always drawn 30 px below the status.
 */
package dev.allanex.client.screen;

import dev.allanex.equipment.ForgeOfAscensionBlockEntity;
import dev.allanex.registry.SlotMenu;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The Forge of Ascension: its status, the fitting progress and energy while fitting,
 * otherwise the fitted count and a hint, and a grid line below.
 */
public class ForgeScreen extends SlotScreen {
    public ForgeScreen(SlotMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    protected boolean showsStatus() {
        return false;
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        ForgeOfAscensionBlockEntity.Status[] all = ForgeOfAscensionBlockEntity.Status.values();
        // Out-of-range ordinals are clamped to the first or last status, so a bad sync cannot
        // index past the array.
        ForgeOfAscensionBlockEntity.Status st = all[Math.max(0, Math.min(all.length - 1,
                menu.value(4)))];
        int x = 11;
        int y = 79;
        // The key is built from the enum name, so FITTING reads "jade.allanex.forge.fitting".
        g.text(font, Component.translatable("jade.allanex.forge." + st.name().toLowerCase(Locale.ROOT)),
                x, y, 0xFFE8D27A, false);
        if (st == ForgeOfAscensionBlockEntity.Status.FITTING) {
            Component phase = Component.translatable(ForgeOfAscensionBlockEntity.phaseKey(menu.value(0)));
            // The percent uses integer division, so 30 of 120 shows 25, and the max(1, …) keeps a
            // zero total from dividing by zero; the phase key is chosen from the same progress
            // value.
            g.text(font, Component.translatable("jade.allanex.forge.progress", phase,
                    menu.value(0) * 100 / Math.max(1, menu.value(1))),
                    x, y + 10, 0xFFFFFFFF, false);
            g.text(font, Component.translatable("jade.allanex.forge.fe", menu.value(3)),
                    x, y + 20, 0xFF7FFFF0, false);
        } else {
            g.text(font, Component.translatable("jade.allanex.forge.fitted", menu.value(2)),
                    x, y + 10, 0xFFFFFFFF, false);
            g.text(font, Component.translatable("screen.allanex.forge.hint"), x, y + 20, 0xFFBFBFBF, false);
        }
        // The grid line is drawn whatever the status, 30 px below it.
        g.text(font, Component.translatable("screen.allanex.forge.grid", menu.value(5)),
                x, y + 30, 0xFFBFBFBF, false);
    }
}
