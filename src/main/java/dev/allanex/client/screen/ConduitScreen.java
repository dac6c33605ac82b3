/*
 * Extends the slot screen for a matter conduit with mode and face buttons, a channel grid of two
 * rows of eight dye-colored squares, and channel and rate labels. The buttons are rebuilt only
 * when menu value 5 (mode) or 7 (face) differs from what seenMode and seenFace recorded at the
 * last rebuild. A click on a square sends CHANNEL_BUTTON plus its index. The square matching value
 * 6 gets a white border, and value 9 equal to 1 replaces the channel label with a warning.
 */
package dev.allanex.client.screen;

import dev.allanex.logistics.MatterConduitBlockEntity;
import dev.allanex.registry.SlotMenu;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.DyeColor;

/**
 * Channel picker — {@code matter_conduit}, a {@link SlotScreen} with a grid of
 * 16 colored squares. Clicking a square selects that channel (buttons 1..16);
 * the two buttons above toggle send/receive (0) and cycle the face (17).
 */
public class ConduitScreen extends SlotScreen {
    private static final int CH_X = 88;   // swatch grid origin, 8 across
    private static final int CH_Y = 52;
    /**
     * Each square is 9 pixels on a 10-pixel pitch, so the 1-pixel borders drawn around neighbors
     * overlap in the gap.
     */
    private static final int CH = 9;

    private int seenMode = -1;
    private int seenFace = -1;

    public ConduitScreen(SlotMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    protected boolean showsStatus() {
        return false;
    }

    @Override
    protected void init() {
        super.init();
        rebuild();
    }

    private void rebuild() {
        clearWidgets();
        // Recorded before the buttons are built, so containerTick compares against what the
        // buttons show.
        seenMode = menu.value(5);
        seenFace = menu.value(7);
        // Any value other than 1 reads as send.
        String mode = seenMode == 1 ? "receive" : "send";
        addRenderableWidget(Button.builder(Component.translatable(
                        "screen.allanex.matter_conduit.mode", Component.translatable("jade.allanex.matter_conduit.mode." + mode)),
                        b -> click(MatterConduitBlockEntity.MODE_BUTTON))
                .bounds(leftPos + 86, topPos + 17, 82, 14).build());
        // Clamped to 0..5 so that, in Direction order, 9 shows EAST and -3 shows DOWN; the
        // lowercase name completes the translation key.
        var face = Direction.values()[Math.clamp(seenFace, 0, 5)];
        addRenderableWidget(Button.builder(Component.translatable(
                        "screen.allanex.matter_conduit.face", Component.translatable("screen.allanex.matter_conduit.face." + face.getName().toLowerCase(Locale.ROOT))),
                        b -> click(MatterConduitBlockEntity.FACE_BUTTON))
                .bounds(leftPos + 86, topPos + 33, 82, 14).build());
    }

    private void click(int button) {
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, button);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        if (menu.value(5) != seenMode
                || menu.value(7) != seenFace) {
            rebuild();
        }
    }

    /**
     * Maps a mouse position to a channel: column c % 8, row c / 8, so channel 11 sits at (118, 62)
     * relative to the screen. Returns -1 outside the squares, including the 1-pixel gaps.
     */
    private int channelAt(double x, double y) {
        for (int c = 0; c < 16; c++) {
            int cx = CH_X + (c % 8) * 10;
            int cy = CH_Y + (c / 8) * 10;
            if (isHovering(cx, cy, CH, CH, x, y)) {
                return c;
            }
        }
        return -1;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        // Square clicks are consumed here, so they never reach the slot handling in super.
        int c = channelAt(event.x(), event.y());
        if (c >= 0) {
            click(MatterConduitBlockEntity.CHANNEL_BUTTON + c);
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        // Value 6 is the selected channel index, compared against 0..15.
        int chosen = menu.value(6);
        for (int c = 0; c < 16; c++) {
            int x = leftPos + CH_X + (c % 8) * 10;
            int y = topPos + CH_Y + (c / 8) * 10;
            graphics.fill(x - 1, y - 1, x + CH + 1, y + CH + 1, c == chosen ? 0xFFFFFFFF : 0xFF202020);
            // The OR forces full alpha onto the dye's color.
            graphics.fill(x, y, x + CH, y + CH, 0xFF000000 | DyeColor.byId(c).getTextureDiffuseColor());
        }
        // The selected square is drawn again last so that no neighbor's border covers its edges.
        if (chosen >= 0 && chosen < 16) {
            int x = leftPos + CH_X + (chosen % 8) * 10;
            int y = topPos + CH_Y + (chosen / 8) * 10;
            graphics.fill(x - 1, y - 1, x + CH + 1, y + CH + 1, 0xFFFFFFFF);
            graphics.fill(x, y, x + CH, y + CH, 0xFF000000 | DyeColor.byId(chosen).getTextureDiffuseColor());
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        super.extractLabels(graphics, mouseX, mouseY);
        // Both labels are right-aligned 8 pixels from the panel's right edge on the title row.
        if (menu.value(9) == 1) {
            var warn = Component.translatable("jade.allanex.matter_conduit.outside");
            graphics.text(font, warn, imageWidth - 8 - font.width(warn), titleLabelY, 0xFFB01818, false);
        } else {
            var chan = Component.translatable("screen.allanex.matter_conduit.channel", menu.value(6));
            graphics.text(font, chan, imageWidth - 8 - font.width(chan), titleLabelY, 0xFF404040, false);
        }
        // Rate is right-aligned on the inventory label row.
        var rate = Component.translatable("jade.allanex.matter_conduit.rate", menu.value(8));
        graphics.text(font, rate, imageWidth - 8 - font.width(rate), inventoryLabelY, 0xFF404040, false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // Reuses channelAt, so the tooltip matches exactly the areas that take clicks.
        int c = channelAt(mouseX, mouseY);
        if (c >= 0) {
            graphics.setTooltipForNextFrame(font, List.of(Component
                    .translatable("jade.allanex.matter_conduit.channel", c, MatterConduitBlockEntity.channelName(c))
                    .getVisualOrderText()), mouseX, mouseY);
        }
    }
}
