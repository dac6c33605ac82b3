/*
 * Shows a matter buffer's stored items as a four-row scrolling list painted over a frame texture,
 * with a storage bar above it and an auto-dissolve toggle button. Rows, capacity and the flag are
 * read live from the block entity at the menu's position on every frame and tick, not from the
 * menu. Every action (toggle, extract, dissolve) only sends a MatterBufferActionPayload to the
 * server, so the screen shows changes once they reach the client block. The row buttons are
 * painted, not widgets, so mouseClicked hit-tests them through rowAt using the same geometry the
 * drawing uses.
 */
package dev.allanex.client.screen;

import dev.allanex.Allanex;
import dev.allanex.network.MatterBufferActionPayload;
import dev.allanex.registry.GuiLayout;
import dev.allanex.registry.GuiLayouts;
import dev.allanex.storage.MatterBufferBlockEntity;
import dev.allanex.storage.MatterBufferMenu;
import dev.allanex.storage.MatterValues;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/**
 * The matter dashboard: the stored items as a scrollable list, one row per
 * item - icon, name, how many are held and the matter each is worth, an
 * EXTRACT that takes one back out, and a DISSOLVE that destroys one for
 * matter. Dissolving needs a second click to confirm.
 *
 * The storage bar, rows and scrollbar are drawn over the frame texture.
 */
public class MatterBufferScreen extends AbstractContainerScreen<MatterBufferMenu> {

    /** Storage-bar geometry. */
    private static final int BAR_X = 8, BAR_Y = 18, BAR_W = 160;

    /** The row list: four rows of twenty. */
    private static final int LIST_X = 8, LIST_Y = 38, ROW_H = 20, ROWS = 4;

    /** Button columns in each row: EXTRACT, then DISSOLVE / CONFIRM. */
    private static final int TAKE_X = 104, TAKE_W = 25;
    /**
     * Offsets are GUI-relative: EXTRACT spans 104 to 129 and DISSOLVE 131 to 163, which keeps both
     * clear of the scrollbar drawn at 165 to 167.
     */
    private static final int DIS_X = 131, DIS_W = 32;

    /** Pixel width the name is cut to. */
    private static final int NAME_W = 74;

    /** How long (in ticks) a confirm stays open before the second click no longer counts. */
    private static final int CONFIRM_TICKS = 60;

    /**
     * Fixed to the matter buffer layout, so the size, texture and label position do not depend on
     * the menu.
     */
    private final GuiLayout layout;
    private final Identifier background;

    /**
     * Index of the first visible entry, kept between 0 and maxScroll().
     */
    private int scroll;

    /** The row whose destruction is pending its second click, and its window. */
    private @Nullable ItemResource confirm;
    /**
     * Counts down in containerTick; zero means no confirm window is open.
     */
    private int confirmTicks;

    /** If the auto-dissolve flag changes underneath us, rebuild the button. */
    private int seenAuto = -1;

    /**
     * The inventory label sits 11 px above the layout's player-inventory row.
     */
    public MatterBufferScreen(MatterBufferMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, GuiLayouts.MATTER_BUFFER.width(), GuiLayouts.MATTER_BUFFER.height());
        this.layout = GuiLayouts.MATTER_BUFFER;
        this.background = Allanex.id("textures/gui/" + layout.name() + ".png");
        this.inventoryLabelY = layout.invY() - 11;
    }

    /**
     * Null when there is no client level, or when the block at the menu's position is not a matter
     * buffer; callers then draw nothing or treat the list as empty.
     */
    private @Nullable MatterBufferBlockEntity buffer() {
        Level level = minecraft == null ? null : minecraft.level;
        return level != null && level.getBlockEntity(menu.pos) instanceof MatterBufferBlockEntity b ? b : null;
    }

    /**
     * The order of entries() defines the indices that scroll, rowAt and the click handling all
     * use.
     */
    private List<MatterBufferBlockEntity.Entry> rows() {
        MatterBufferBlockEntity b = buffer();
        return b == null ? List.of() : b.entries();
    }

    /**
     * The item is a one-count stack naming the resource; AUTO sends an empty stack.
     */
    private void send(int action, ItemStack item) {
        ClientPacketDistributor.sendToServer(new MatterBufferActionPayload(menu.pos, action, item));
    }

    @Override
    protected void init() {
        super.init();
        // A resize reruns init, and the toggle is rebuilt after super.init so it is placed at the
        // new leftPos/topPos.
        rebuild();
    }

    /** The auto-dissolve switch, keyed to the block's current flag. */
    private void rebuild() {
        // Clearing first keeps a rebuild from stacking a second toggle on the first.
        clearWidgets();
        MatterBufferBlockEntity b = buffer();
        boolean on = b != null && b.autoDissolve();
        seenAuto = on ? 1 : 0;
        // The click only asks the server; the label flips when the block's flag changes and
        // containerTick notices it.
        addRenderableWidget(Button.builder(
                Component.translatable(on ? "screen.allanex.matter_buffer.auto_on"
                    : "screen.allanex.matter_buffer.auto_off"),
                btn -> send(MatterBufferActionPayload.AUTO, ItemStack.EMPTY))
            .bounds(leftPos + 104, topPos + 4, 64, 12).build());
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        MatterBufferBlockEntity b = buffer();
        int now = b != null && b.autoDissolve() ? 1 : 0;
        // seenAuto records the flag as 1 or 0, so any change seen here rebuilds the toggle with
        // the other label.
        if (now != seenAuto) {
            rebuild();
        }
        // When the window expires, confirm is cleared, so a late second click arms the row again
        // instead of dissolving it.
        if (confirmTicks > 0 && --confirmTicks == 0) {
            confirm = null;
        }
        // Entries can vanish while the screen is open: with scroll 2 and the list shrinking from 6
        // to 5 entries, maxScroll drops to 1 and scroll becomes 1.
        scroll = Math.min(scroll, maxScroll());
    }

    private int maxScroll() {
        // For example, 7 entries give 3 and any list of four or fewer gives 0.
        return Math.max(0, rows().size() - ROWS);
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        if (isHovering(LIST_X, LIST_Y, BAR_W, ROWS * ROW_H, mouseX, mouseY)) {
            // signum turns each wheel step into exactly one row whatever its size; scrolling up
            // (positive) moves toward row 0.
            scroll = Math.max(0, Math.min(maxScroll(), scroll - (int) Math.signum(scrollY)));
            return true;
        }
        return super.mouseScrolled(mouseX, mouseY, scrollX, scrollY);
    }

    private int rowAt(double mouseX, double mouseY) {
        // isHovering takes GUI-relative coordinates, so only the list area can yield a row.
        if (!isHovering(LIST_X, LIST_Y, BAR_W, ROWS * ROW_H, mouseX, mouseY)) {
            return -1;
        }
        // A pointer 45 px below the list top gives floor(45 / 20) = 2, and with scroll 3 that is
        // entry 5.
        int r = (int) Math.floor((mouseY - topPos - LIST_Y) / (double) ROW_H);
        return r >= 0 && r < ROWS ? scroll + r : -1;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean dbl) {
        int i = rowAt(event.x(), event.y());
        List<MatterBufferBlockEntity.Entry> list = rows();
        // The index can pass the end of the list when fewer than four entries fill the rows.
        if (i >= 0 && i < list.size()) {
            ItemResource res = list.get(i).resource();
            // Row position back in GUI-relative space; the hit boxes below match the 14-px buttons
            // drawn at rowY + 3.
            int rowY = LIST_Y + (i - scroll) * ROW_H;
            if (isHovering(TAKE_X, rowY + 3, TAKE_W, 14, event.x(), event.y())) {
                send(MatterBufferActionPayload.EXTRACT, res.toStack(1));
                return true;
            }
            if (isHovering(DIS_X, rowY + 3, DIS_W, 14, event.x(), event.y())) {
                // A second click on the same resource inside the window dissolves it, while a
                // click on another row's DISSOLVE moves the pending confirm to that row and
                // restarts the countdown.
                if (res.equals(confirm)) {
                    send(MatterBufferActionPayload.DISSOLVE, res.toStack(1));
                    confirm = null;
                    confirmTicks = 0;
                } else {
                    confirm = res;
                    confirmTicks = CONFIRM_TICKS;
                }
                return true;
            }
        }
        // Clicks outside the row buttons fall through to the normal slot handling.
        return super.mouseClicked(event, dbl);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        super.extractBackground(graphics, mouseX, mouseY, partial);
        graphics.blit(RenderPipelines.GUI_TEXTURED, background, leftPos, topPos,
            0, 0, imageWidth, imageHeight, imageWidth, imageHeight);

        MatterBufferBlockEntity b = buffer();
        int x = leftPos + BAR_X, y = topPos + BAR_Y;

        // The bar, filling left: USED, then FREE after it.
        graphics.fill(x - 1, y - 1, x + BAR_W + 1, y + 7, 0xFF373737);
        graphics.fill(x, y, x + BAR_W, y + 6, 0xFF1A1424);
        if (b != null) {
            // Capacity is at least 1, so an empty buffer does not divide by zero.
            double cap = Math.max(1L, b.capacity());
            int used = (int) Math.round(BAR_W * Math.min(1.0, b.used() / cap));
            // The second segment runs from used to used + free: with capacity 1000, used 250 and
            // free 500, USED fills 40 px and FREE reaches 120 px.
            int free = (int) Math.round(BAR_W * Math.min(1.0, (b.used() + b.free()) / cap));
            graphics.fill(x, y, x + used, y + 6, 0xFF8A4FFF);
            // Math.max keeps the FREE fill from running backwards when it rounds below USED.
            graphics.fill(x + used, y, x + Math.max(used, free), y + 6, 0xFF4FD8E0);
        }

        List<MatterBufferBlockEntity.Entry> list = rows();
        int tier = b == null ? 5 : b.tier();
        for (int r = 0; r < ROWS; r++) {
            int i = scroll + r;
            if (i >= list.size()) {
                break;
            }
            MatterBufferBlockEntity.Entry e = list.get(i);
            int rx = leftPos + LIST_X;
            int ry = topPos + LIST_Y + r * ROW_H;
            // Every second visible row gets a faint white tint.
            if (r % 2 == 1) {
                graphics.fill(rx, ry, rx + BAR_W, ry + ROW_H, 0x18FFFFFF);
            }
            // The item's icon.
            ItemStack shown = e.resource().toStack(1);
            graphics.fakeItem(shown, rx + 1, ry + 2);

            // The name, then the count and the matter each is worth.
            String name = font.plainSubstrByWidth(shown.getHoverName().getString(), NAME_W);
            graphics.text(font, Component.literal(name), rx + 20, ry + 2, 0xFF303030, false);
            // The per-item matter value comes from MatterValues.of at the buffer's tier.
            Component sub = Component.translatable("screen.allanex.matter_buffer.row",
                MatterBufferBlockEntity.fmt(e.count()), MatterBufferBlockEntity.fmt(MatterValues.of(shown, tier)));
            graphics.text(font, sub, rx + 20, ry + 11, 0xFF5A5A5A, false);

            // The extract and dissolve buttons; dissolve shows confirm while pending.
            button(graphics, leftPos + TAKE_X, ry + 3, TAKE_W,
                Component.translatable("screen.allanex.matter_buffer.extract"), 0xFF3A5A8A);
            // Only the pending resource's row shows CONFIRM in red.
            boolean asking = e.resource().equals(confirm);
            button(graphics, leftPos + DIS_X, ry + 3, DIS_W,
                Component.translatable(asking ? "screen.allanex.matter_buffer.confirm"
                    : "screen.allanex.matter_buffer.dissolve"), asking ? 0xFFB03030 : 0xFF6A3A8A);
        }

        if (list.size() > ROWS) {
            // The thumb is sized in proportion to the visible share of the list: 8 entries give 80
            // * 4 / 8 = 40 px, never below 8 px.
            int track = ROWS * ROW_H, thumb = Math.max(8, track * ROWS / list.size());
            // With scroll 4 of a maximum 4, the offset is (80 - 40) * 4 / 4 = 40, so the thumb
            // ends at the bottom of the track.
            int ty = topPos + LIST_Y + (track - thumb) * scroll / Math.max(1, maxScroll());
            graphics.fill(leftPos + LIST_X + BAR_W - 3, topPos + LIST_Y,
                leftPos + LIST_X + BAR_W - 1, topPos + LIST_Y + track, 0xFF2A2A2A);
            graphics.fill(leftPos + LIST_X + BAR_W - 3, ty,
                leftPos + LIST_X + BAR_W - 1, ty + thumb, 0xFFB0A0D0);
        }
    }

    /**
     * Draws a dark one-pixel border and then the colour fill, 14 px tall to match the click boxes
     * in mouseClicked.
     */
    private void button(GuiGraphicsExtractor graphics, int x, int y, int w, Component label, int color) {
        graphics.fill(x, y, x + w, y + 14, 0xFF101010);
        graphics.fill(x + 1, y + 1, x + w - 1, y + 13, color);
        // The label is scaled down to fit the width: never clipped, never wrapped.
        float s = Math.min(1f, (w - 4f) / Math.max(1, font.width(label)));
        graphics.pose().pushMatrix();
        // The offsets use the scaled width and height, so the label stays centred whatever the
        // scale.
        graphics.pose().translate(x + w / 2f - font.width(label) * s / 2f, y + 7 - 4f * s);
        graphics.pose().scale(s, s);
        graphics.text(font, label, 0, 0, 0xFFFFFFFF, true);
        graphics.pose().popMatrix();
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        // Coordinates here are relative to the GUI's top-left corner.
        super.extractLabels(graphics, mouseX, mouseY);
        MatterBufferBlockEntity b = buffer();
        if (b == null) {
            return;
        }
        // Used, free and capacity, below the bar.
        graphics.text(font,
            Component.translatable("screen.allanex.matter_buffer.bar",
                MatterBufferBlockEntity.fmt(b.used()), MatterBufferBlockEntity.fmt(b.free()),
                MatterBufferBlockEntity.fmt(b.capacity())),
            8, 27, 0xFF404040, false);
        // The empty message is centred at x 88, the middle of the 176-px-wide list region.
        if (b.entries().isEmpty()) {
            // The empty message, centred over the list region.
            graphics.centeredText(font, Component.translatable("screen.allanex.matter_buffer.empty"), 88, 74, 0xFF707070);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        super.extractRenderState(graphics, mouseX, mouseY, partial);
        int i = rowAt(mouseX, mouseY);
        List<MatterBufferBlockEntity.Entry> list = rows();
        MatterBufferBlockEntity b = buffer();
        // The detail tooltip appears only left of the EXTRACT column, over the icon and name, so
        // it does not cover the row buttons.
        if (b != null && i >= 0 && i < list.size() && mouseX < leftPos + TAKE_X) {
            MatterBufferBlockEntity.Entry e = list.get(i);
            ItemStack s = e.resource().toStack(1);
            // Worth per item, multiplied by the count below to give the row's total matter as a
            // long.
            long each = MatterValues.of(s, b.tier());
            graphics.setTooltipForNextFrame(font, List.of(s.getHoverName().getVisualOrderText(),
                Component.translatable("screen.allanex.matter_buffer.detail",
                    MatterBufferBlockEntity.fmt(e.count()), MatterBufferBlockEntity.fmt(each),
                    MatterBufferBlockEntity.fmt(each * e.count())).getVisualOrderText()), mouseX, mouseY);
        }
    }
}
