/*
 * Serves two menu types: the belt splitter and the sorting chute. Which one applies is fixed in
 * the constructor by comparing the menu type and picks the background. Each button shows one
 * synced mode from values 0 to 3 and sends that value's index as a button id. The screen never
 * flips a mode itself: each tick it packs the four values into one int and rebuilds the buttons
 * when the number changes, so labels change only after the server syncs the new mode.
 */
package dev.allanex.client.screen;

import dev.allanex.Allanex;
import dev.allanex.logistics.FilterMenu;
import dev.allanex.registry.AllanexMenus;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

/** Shared screen for the sorting chute and belt splitter configs: each mode is a button
 * that sends a click to the menu. */
public class FilterScreen extends AbstractContainerScreen<FilterMenu> {
    private final boolean splitter;
    private final Identifier background;
    /**
     * It starts at -1, which packed values from 0/1 modes can never equal, so the first tick
     * always rebuilds.
     */
    private int seen = -1;

    public FilterScreen(FilterMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 176, 166);
        this.splitter = menu.getType() == AllanexMenus.BELT_SPLITTER.get();
        this.background = Allanex.id("textures/gui/" + (splitter ? "belt_splitter" : "sorting_chute") + ".png");
    }

    private void button(int id) {
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    @Override
    protected void init() {
        super.init();
        rebuild();
    }

    private void rebuild() {
        // Clears every widget before adding buttons again; without this, each rebuild would stack
        // new buttons on the old ones.
        clearWidgets();
        int x = leftPos;
        int y = topPos;
        // Only the splitter gets the mode button, so the chute never sends id 0.
        if (splitter) {
            // A value of exactly 1 shows the filter label; any other value shows alternate.
            addRenderableWidget(Button.builder(Component.translatable(
                            menu.value(0) == 1
                                    ? "screen.allanex.filter.mode_filter"
                                    : "screen.allanex.filter.mode_alternate"),
                    b -> button(0)).bounds(x + 8, y + 17, 84, 13).build());
        }
        addRenderableWidget(Button.builder(Component.translatable(
                        menu.value(1) == 1
                                ? "screen.allanex.filter.side_right" : "screen.allanex.filter.side_left"),
                b -> button(1)).bounds(x + 8, y + 31, 84, 13).build());
        addRenderableWidget(Button.builder(Component.translatable(
                        menu.value(2) == 1
                                ? "screen.allanex.filter.whitelist" : "screen.allanex.filter.blacklist"),
                b -> button(2)).bounds(x + 8, y + 45, 84, 13).build());
        addRenderableWidget(Button.builder(Component.translatable(
                        menu.value(3) == 1
                                ? "screen.allanex.filter.components" : "screen.allanex.filter.item_only"),
                b -> button(3)).bounds(x + 8, y + 59, 84, 13).build());
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Rebuild whenever a synced mode changes.
        int now = menu.value(0)
                | menu.value(1) << 1
                | menu.value(2) << 2
                | menu.value(3) << 3;
        // With each value 0 or 1 the packed number is 0 to 15; for example 1, 0, 1, 1 packs to 1 |
        // 4 | 8 = 13.
        if (now != seen) {
            seen = now;
            rebuild();
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        // Draws the whole 176 × 166 texture as one piece at the screen's origin.
        g.blit(RenderPipelines.GUI_TEXTURED, background, leftPos, topPos, 0, 0,
                imageWidth, imageHeight, imageWidth, imageHeight);
    }
}
