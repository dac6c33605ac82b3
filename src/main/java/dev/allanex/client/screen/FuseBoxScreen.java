/*
 * Shows a fuse box whose state, trip count, span count and open-state argument come from menu
 * values 0 to 3. The background paints a coloured light for value 0. The labels show the matching
 * status text beside it. A single reset button sends button id 0 for this container to the game
 * mode and changes nothing on the client itself.
 */
package dev.allanex.client.screen;

import dev.allanex.Allanex;
import dev.allanex.registry.SlotMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

/** The fuse box: a state light painted in code, status lines and a
 *  manual reset button. */
public class FuseBoxScreen extends AbstractContainerScreen<SlotMenu> {
    private static final Identifier BACKGROUND =
        Allanex.id("textures/gui/fuse_box.png");

    /**
     * The panel is fixed at 176×166, which matches the texture size passed to blit.
     */
    public FuseBoxScreen(SlotMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 176, 166);
        // Puts the "Inventory" label 11 px above the menu layout's inventory slot row.
        inventoryLabelY = menu.layout.invY() - 11;
    }

    @Override
    protected void init() {
        super.init();
        // Clicking sends inventory button id 0 with this menu's container id; the local light and
        // text change only when the menu values do.
        addRenderableWidget(Button.builder(
                Component.translatable("screen.allanex.fuse.reset"),
                b -> minecraft.gameMode.handleInventoryButtonClick(
                    menu.containerId, 0))
            .bounds(leftPos + 108, topPos + 50, 60, 16).build());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        // The whole texture is stretched 1:1 over the panel, since the texture size and draw size
        // are both imageWidth×imageHeight.
        super.extractBackground(g, mouseX, mouseY, a);
        g.blit(RenderPipelines.GUI_TEXTURED, BACKGROUND, leftPos, topPos,
            0f, 0f, imageWidth, imageHeight, imageWidth, imageHeight);
        // State light: green closed, yellow open, red locked.
        int state = menu.value(0);
        // Only 0 and 1 get green or yellow; every other value, not just 2, is drawn red.
        int color = state == 0 ? 0xFF3FA040 : state == 1 ? 0xFFE0A020 : 0xFFD03030;
        // Paints a 12×12 dark frame, then a 10×10 coloured square inset by one pixel, so a 1 px
        // border shows around the light.
        g.fill(leftPos + 8, topPos + 20, leftPos + 20, topPos + 32, 0xFF202020);
        g.fill(leftPos + 9, topPos + 21, leftPos + 19, topPos + 31, color);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int xm, int ym) {
        super.extractLabels(g, xm, ym);
        int state = menu.value(0);
        // Value 2 picks the locked text, 1 the open text with menu value 2 as its argument, and
        // any other value the closed text.
        Component line = state == 2
            ? Component.translatable("jade.allanex.fuse.locked")
            : state == 1
                ? Component.translatable("jade.allanex.fuse.open", menu.value(2))
                : Component.translatable("jade.allanex.fuse.closed");
        g.text(font, line, 24, 22, 0xFF404040, false);
        g.text(font, Component.translatable("screen.allanex.fuse.trips", menu.value(1)),
            8, 40, 0xFF404040, false);
        g.text(font, Component.translatable("screen.allanex.fuse.spans", menu.value(3)),
            8, 54, 0xFF404040, false);
    }
}
