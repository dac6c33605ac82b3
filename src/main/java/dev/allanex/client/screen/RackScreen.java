/*
 * Draws a rack's load and selection and turns its buttons into container button clicks. The
 * constructor picks the texture from the menu's position count, and init adds one open button per
 * position whose id is the position index. The background draws a load bar from value 0 (load)
 * over value 1 (rating), a white mark at 100% and a marker above the selected position from value
 * 5. The labels show the numbers, plus a countdown from value 3 when status value 2 is 3.
 */
package dev.allanex.client.screen;

import dev.allanex.Allanex;
import dev.allanex.storage.RackMenu;

import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

/**
 * The rack screen; the background texture is chosen by the menu's position count.
 */
public class RackScreen extends AbstractContainerScreen<RackMenu> {

    private static final int BAR_X = 8;
    private static final int BAR_Y = 40;
    private static final int BAR_W = 160;

    /**
     * The path is built once in the constructor. For example, 3 positions selects rack_3.png.
     */
    private final Identifier background;

    public RackScreen(RackMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, 176, 216);
        this.background = Allanex.id("textures/gui/rack_" + menu.positions + ".png");
        inventoryLabelY = 123;
    }

    @Override
    protected void init() {
        super.init();
        // One open button per position; the button id is the position index.
        for (int i = 0; i < menu.positions; i++) {
            final int id = i;
            // Positions are 40 px apart starting at x 8, and each button sits 18 px to the right
            // of its position; position 2 puts its button at x 106.
            addRenderableWidget(Button.builder(Component.literal("»"),
                            b -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id))
                    .tooltip(Tooltip.create(Component.translatable("screen.allanex.rack.open")))
                    .bounds(leftPos + 8 + i * 40 + 18, topPos + 18, 16, 16).build());
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        g.blit(RenderPipelines.GUI_TEXTURED, background, leftPos, topPos, 0, 0,
                imageWidth, imageHeight, imageWidth, imageHeight);

        int load = menu.value(0);
        // The rating is held to at least 1 so the ratio never divides by zero.
        int rating = Math.max(1, menu.value(1));
        double ratio = (double) load / rating;
        int x = leftPos + BAR_X;
        int y = topPos + BAR_Y;
        g.fill(x - 1, y - 1, x + BAR_W + 1, y + 7, 0xFF373737); // bar frame
        g.fill(x, y, x + BAR_W, y + 6, 0xFF1A1A1A); // bar background
        // The colour is green up to 100% of the rating, yellow up to 120% and red above that.
        int color = ratio <= 1.0 ? 0xFF4FBF4F : ratio <= 1.2 ? 0xFFE0C030 : 0xFFD03030;
        // The ratio is capped at 1.5, so the bar is full at 150% of the rating. Example: a load of
        // 900 on a rating of 1000 gives 160 * 0.9 / 1.5 = 96 px.
        int fill = (int) Math.round((double) BAR_W * Math.min(1.5, ratio) / 1.5);
        g.fill(x, y, x + fill, y + 6, color);
        // The mark sits at 160 / 1.5 = 106.67, rounded to 107 px into the bar.
        int tick = x + (int) Math.round((double) BAR_W / 1.5); // the 100% rating mark
        g.fill(tick, y - 2, tick + 1, y + 8, 0xFFFFFFFF);

        // Marker line above the selected position.
        int sel = menu.value(5);
        // The marker runs from 2 px left of the position's x to 18 px right of it, on the line
        // just above the button row at y 18. Selection 1 spans leftPos + 46 to leftPos + 66.
        int sx = leftPos + 8 + sel * 40 - 1;
        g.fill(sx - 1, topPos + 18 - 2, sx + 19, topPos + 18 - 1, 0xFFF2D3A0);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        // Locale.ROOT fixes the grouping to commas whatever the player's language, so 12345 shows
        // as "12,345".
        g.text(font, Component.translatable("screen.allanex.rack.load",
                String.format(Locale.ROOT, "%,d", menu.value(0)),
                String.format(Locale.ROOT, "%,d", menu.value(1))), 8, 49, 0xFF404040, false);
        if (menu.value(2) == 3) // status 3 shows a countdown
            g.text(font, Component.translatable("screen.allanex.rack.countdown", menu.value(3)),
                    100, 49, 0xFFB01818, false);
    }
}
