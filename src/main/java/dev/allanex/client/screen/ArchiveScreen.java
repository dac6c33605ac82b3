/*
 * Shows a searchable grid of the stock reported by the server for this archive and lets the player
 * pick one item, set an amount and a conduit channel, and ask for delivery to the buffer or onto
 * that channel. Stock views arrive through the static stock() hook into the shared lastStock
 * field. init() asks the server for a view at once, and containerTick() asks again every 40 ticks.
 * shown() rebuilds the filtered, sorted list on each call, and drawing, clicks, scrolling and
 * tooltips all index into it with the same scroll offset. The free-matter readout and the
 * withdrawal log are read from the client-side block entity, not from the payload.
 */
package dev.allanex.client.screen;

import dev.allanex.logistics.MatterConduitBlockEntity;
import dev.allanex.network.ArchiveRequestPayload;
import dev.allanex.network.StockViewPayload;
import dev.allanex.network.StockViewRequestPayload;
import dev.allanex.registry.SlotMenu;
import dev.allanex.storage.DomainArchiveBlockEntity;
import dev.allanex.storage.MatterBank;
import dev.allanex.storage.MatterBufferBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** Domain Archive. */
public class ArchiveScreen extends SlotScreen {
    /**
     * Grid origin relative to the GUI; cells are 18 pixels square, so 5 columns by 4 rows shows 20
     * entries per scroll position.
     */
    private static final int GRID_X = 8, GRID_Y = 30, COLS = 5, ROWS = 4;
    /**
     * Origin of the withdrawal log, which shows at most 8 rows, 8 pixels apart.
     */
    private static final int LOG_X = 103, LOG_Y = 37, LOG_ROWS = 8;
    /**
     * CH_X is the channel chip's x; ROW_Y is the shared y of the amount buttons, the amount text
     * and the chip.
     */
    private static final int CH_X = 104, ROW_Y = 105;

    /**
     * Static, so it outlives any one screen; shown() ignores it unless its position matches this
     * menu's, so a view sent for another archive is never listed.
     */
    private static @Nullable StockViewPayload lastStock; // latest stock view from the server

    private EditBox search;
    /**
     * scroll counts whole grid rows hidden above the first visible row; add() keeps amount in
     * 1..1728; channel wraps within 0..15.
     */
    private int scroll, amount = 64, channel;
    /**
     * One-count copy of the clicked entry; while it is empty, deliver() sends nothing.
     */
    private ItemStack selected = ItemStack.EMPTY;

    public ArchiveScreen(SlotMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    /**
     * Replaces the shared view; the next shown() call picks it up, since every frame rebuilds the
     * list.
     */
    public static void stock(StockViewPayload payload) { lastStock = payload; }

    @Override protected boolean showsStatus() { return false; } // status is drawn by extractLabels instead

    @Override protected void init() {
        super.init();
        search = new EditBox(font, leftPos + 8, topPos + 17, 91, 11,
                Component.translatable("screen.allanex.domain_archive.search"));
        search.setHint(Component.translatable("screen.allanex.domain_archive.search"));
        // Any edit to the query returns to the first row, so a narrower filter does not open
        // part-way down.
        search.setResponder(text -> scroll = 0);
        addRenderableWidget(search);

        int y = topPos + ROW_Y;
        addRenderableWidget(Button.builder(Component.literal("-64"),
                b -> add(-64)).bounds(leftPos + 8, y, 22, 14).build());
        addRenderableWidget(Button.builder(Component.literal("-1"),
                b -> add(-1)).bounds(leftPos + 30, y, 14, 14).build());
        addRenderableWidget(Button.builder(Component.literal("+1"),
                b -> add(1)).bounds(leftPos + 66, y, 14, 14).build());
        addRenderableWidget(Button.builder(Component.literal("+64"),
                b -> add(64)).bounds(leftPos + 80, y, 22, 14).build());

        // deliver to the buffer, or onto the selected conduit channel
        addRenderableWidget(Button.builder(Component.translatable("screen.allanex.domain_archive.to_buffer"),
                b -> deliver(-1)).bounds(leftPos + 8, y + 16, 80, 14).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.allanex.domain_archive.to_conduit"),
                b -> deliver(channel)).bounds(leftPos + 90, y + 16, 80, 14).build());

        // Asks for a view right away so the grid fills without waiting for the first periodic
        // refresh.
        ClientPacketDistributor.sendToServer(new StockViewRequestPayload(menu.pos));
    }

    /**
     * Clamped to 1..1728, which is 27 stacks of 64: at 64, pressing -64 gives 0 and then 1; at
     * 1700, pressing +64 gives 1728.
     */
    private void add(int delta) { amount = Math.max(1, Math.min(27 * 64, amount + delta)); }

    /**
     * target is -1 for the buffer button, otherwise the chosen channel; the amount travels
     * separately from the one-count item.
     */
    private void deliver(int target) {
        if (!selected.isEmpty()) {
            ClientPacketDistributor.sendToServer(
                    new ArchiveRequestPayload(menu.pos, selected, amount, target));
        }
    }

    @Override protected void containerTick() {
        super.containerTick();
        // Keyed to the player's tick count, so at 20 ticks per second a fresh view is requested
        // about every two seconds.
        if (minecraft.player != null && minecraft.player.tickCount % 40 == 0) {
            ClientPacketDistributor.sendToServer(new StockViewRequestPayload(menu.pos));
        }
    }

    /**
     * Returns null when there is no level or the block entity at the menu position is of another
     * type.
     */
    private @Nullable DomainArchiveBlockEntity archive() {
        return minecraft != null && minecraft.level != null
                && minecraft.level.getBlockEntity(menu.pos) instanceof DomainArchiveBlockEntity a ? a : null;
    }

    /**
     * Returns an empty list when there is no view or the view belongs to another position;
     * otherwise keeps entries whose hover name contains the lower-cased query and sorts them by
     * name, ignoring case.
     */
    private java.util.List<StockViewPayload.Stock> shown() {
        List<StockViewPayload.Stock> out = new ArrayList<>();
        if (lastStock == null || !lastStock.pos().equals(menu.pos)) return out;
        String query = search == null ? "" : search.getValue().toLowerCase(Locale.ROOT);
        for (StockViewPayload.Stock s : lastStock.stock()) {
            if (!query.isEmpty()
                    && !s.item().getHoverName().getString().toLowerCase(Locale.ROOT).contains(query)) {
                continue;
            }
            out.add(s);
        }
        out.sort((a, b) -> a.item().getHoverName().getString()
                .compareToIgnoreCase(b.item().getHoverName().getString()));
        return out;
    }

    /**
     * Rows needed, rounded up, minus the 4 visible rows, never below 0: 23 entries need (23+4)/5 =
     * 5 rows, so one row of scrolling.
     */
    private int maxScroll(int items) {
        return Math.max(0, (items + COLS - 1) / COLS - ROWS);
    }

    /**
     * Floor division makes points left of or above the grid negative, and the explicit checks
     * reject them. Example: mouse 30 pixels right and 20 below the grid origin with scroll 1 gives
     * cx 1, cy 1 and index (1+1)*5+1 = 11. Callers must still check the index against the list
     * size.
     */
    private /* index or -1 */ int cellAt(double mx, double my) {
        int cx = (int) Math.floor((mx - leftPos - GRID_X) / 18.0);
        int cy = (int) Math.floor((my - topPos - GRID_Y) / 18.0);
        if (mx < leftPos + GRID_X || my < topPos + GRID_Y || cx >= COLS || cy >= ROWS) return -1;
        return (scroll + cy) * COLS + cx;
    }

    @Override public boolean mouseScrolled(double mx, double my, double sx, double sy) {
        if (isHovering(GRID_X, GRID_Y, COLS * 18, ROWS * 18, mx, my)) {
            // One row per wheel notch; wheel up (positive sy) lowers scroll. The result is clamped
            // to the current list.
            scroll = Math.max(0, Math.min(maxScroll(shown().size()), scroll - (int) Math.signum(sy)));
            return true;
        }
        return super.mouseScrolled(mx, my, sx, sy);
    }

    @Override public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        int cell = cellAt(event.x(), event.y());
        List<StockViewPayload.Stock> list = shown();
        // Grid hits are checked before the channel chip, and either one consumes the click.
        if (cell >= 0 && cell < list.size()) {
            selected = list.get(cell).item().copyWithCount(1);
            return true;
        }
        if (isHovering(CH_X, ROW_Y, 14, 14, event.x(), event.y())) {
            // Right button (1) steps the channel back, any other button steps it forward; floorMod
            // wraps 0 minus 1 to 15.
            channel = Math.floorMod(channel + (event.button() == 1 ? -1 : 1), 16);
            return true;
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override public boolean keyPressed(KeyEvent event) {
        // While the search box is focused, every key except Escape goes to it and is consumed, so
        // typed letters cannot trigger screen shortcuts; Escape still reaches the superclass.
        if (search != null && search.isFocused() && event.key() != GLFW.GLFW_KEY_ESCAPE) {
            search.keyPressed(event);
            return true;
        }
        return super.keyPressed(event);
    }

    /**
     * Truncating shorthand: 1,234,567 gives "1M", 12,345 gives "12k", and 9,999 is shown in full.
     */
    private static String count(long n) {
        if (n >= 1_000_000) return (n / 1_000_000) + "M";
        if (n >= 10_000) return (n / 1_000) + "k";
        return Long.toString(n);
    }

    /**
     * Builds the key from the lower-cased reason code and falls back to the raw code when no
     * translation exists.
     */
    private static Component reason(String code) {
        return Component.translatableWithFallback(
                "screen.allanex.domain_archive.reason." + code.toLowerCase(Locale.ROOT), code);
    }

    @Override public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);

        List<StockViewPayload.Stock> list = shown();
        // The list can shrink when a new view arrives or the filter changes, so scroll is pulled
        // back in range before drawing.
        scroll = Math.min(scroll, maxScroll(list.size()));

        for (int row = 0; row < ROWS; row++) {
            for (int col = 0; col < COLS; col++) {
                int i = (scroll + row) * COLS + col;
                // Indices only grow from here, so the remaining cells of this row are empty as
                // well.
                if (i >= list.size()) break;
                int x = leftPos + GRID_X + col * 18, y = topPos + GRID_Y + row * 18;
                StockViewPayload.Stock stock = list.get(i);
                // Compares item and components but not count, so the entry matching the selection
                // is tinted.
                if (ItemStack.isSameItemSameComponents(stock.item(), selected)) {
                    graphics.fill(x, y, x + 18, y + 18, 0x804FA0FF);
                }
                graphics.fakeItem(stock.item(), x + 1, y + 1);
                // count at half scale, right-aligned in the cell
                String n = count(stock.available());
                graphics.pose().pushMatrix();
                // The text is drawn at half scale, so its width is halved; this puts its right
                // edge at x + 17.5, near the cell's bottom.
                graphics.pose().translate(x + 17.5F - font.width(n) * 0.5F, y + 13);
                graphics.pose().scale(0.5F, 0.5F);
                graphics.text(font, Component.literal(n), 0, 0,
                        stock.available() > 0 ? 0xFFFFFFFF : 0xFFFF6060, true);
                graphics.pose().popMatrix();
            }
        }

        // channel chip and amount readout
        int cx = leftPos + CH_X, cy = topPos + ROW_Y;
        graphics.fill(cx, cy, cx + 14, cy + 14, 0xFF202020);
        graphics.fill(cx + 1, cy + 1, cx + 13, cy + 13,
                0xFF000000 | DyeColor.byId(channel).getTextureDiffuseColor());
        String amt = Integer.toString(amount);
        // Centred at x 55, in the gap between the -1 and +1 buttons.
        graphics.text(font, Component.literal(amt), leftPos + 55 - font.width(amt) / 2,
                topPos + ROW_Y + 3, 0xFF303030, false);
    }

    @Override protected void extractLabels(GuiGraphicsExtractor graphics, int xm, int ym) {
        super.extractLabels(graphics, xm, ym);
        DomainArchiveBlockEntity arc = archive();

        graphics.text(font, Component.translatable("screen.allanex.domain_archive.channel", channel),
                CH_X + 17, 108, 0xFF404040, false);

        // status, shown only when not active
        int code = menu.value(4);
        if (code != DomainArchiveBlockEntity.Status.ACTIVE.ordinal()) {
            DomainArchiveBlockEntity.Status status
                    = DomainArchiveBlockEntity.Status.values()[Math.clamp(code, 0, 3)];
            Component text = Component.translatable(
                    "jade.allanex.domain_archive.status." + status.name().toLowerCase(Locale.ROOT));
            graphics.text(font, text, imageWidth - 8 - font.width(text),
                    inventoryLabelY, 0xFFB01818, false);
        }

        // Channel and status do not need the block entity, but the free figure and the log do.
        if (arc == null) return;

        small(graphics, Component.translatable("screen.allanex.domain_archive.free"), LOG_X, LOG_Y - 20, 0xFF404040);
        small(graphics, Component.literal(MatterBufferBlockEntity.fmt(arc.viewFree()) + " MU"),
                LOG_X, LOG_Y - 20 + 8, 0xFF2A6A8A);

        // The log is oldest first, so reading from the end lists the newest on top, capped at
        // LOG_ROWS.
        List<MatterBank.Withdrawal> log = arc.viewLog(); // oldest first
        for (int i = 0; i < Math.min(LOG_ROWS, log.size()); i++) {
            MatterBank.Withdrawal w = log.get(log.size() - 1 - i);
            small(graphics, Component.translatable("screen.allanex.domain_archive.row",
                            reason(w.reason()), MatterBufferBlockEntity.fmt(w.amount())),
                    LOG_X, LOG_Y + i * 8, 0xFF5A3A3A);
        }
    }

    /**
     * Cuts the text to 74 pixels at full size and then draws it at 0.7 scale, so a row takes about
     * 52 pixels on screen.
     */
    private void small(GuiGraphicsExtractor graphics, Component text, int x, int y, int color) {
        graphics.pose().pushMatrix();
        graphics.pose().translate(x, y);
        graphics.pose().scale(0.7F, 0.7F);
        graphics.text(font, Component.literal(font.plainSubstrByWidth(text.getString(), 74)), 0, 0, color, false);
        graphics.pose().popMatrix();
    }

    /**
     * Tooltip priority is grid cell, then channel chip, then log area; the early returns keep only
     * one tooltip per frame.
     */
    @Override public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);

        int cell = cellAt(mouseX, mouseY);
        List<StockViewPayload.Stock> list = shown();
        if (cell >= 0 && cell < list.size()) {
            StockViewPayload.Stock stock = list.get(cell);
            graphics.setTooltipForNextFrame(font, List.of(
                    stock.item().getHoverName().getVisualOrderText(),
                    Component.translatable("screen.allanex.domain_archive.counts",
                            stock.available(), stock.total()).getVisualOrderText()), mouseX, mouseY);
            return;
        }
        if (isHovering(CH_X, ROW_Y, 14, 14, mouseX, mouseY)) {
            graphics.setTooltipForNextFrame(font,
                    List.of(MatterConduitBlockEntity.channelName(channel).getVisualOrderText()),
                    mouseX, mouseY);
            return;
        }

        DomainArchiveBlockEntity arc = archive();
        // The hover box spans the free readout and the log, with a 2-pixel margin.
        if (arc != null && isHovering(LOG_X - 2, LOG_Y - 22, 55, 88, mouseX, mouseY)) {
            long now = minecraft.level.getGameTime();
            List<FormattedCharSequence> lines = new ArrayList<>();
            lines.add(Component.translatable("screen.allanex.domain_archive.free_full",
                    MatterBufferBlockEntity.fmt(arc.viewFree())).getVisualOrderText());
            List<MatterBank.Withdrawal> log = arc.viewLog();
            // Unlike the panel, the tooltip lists the whole log, newest first.
            for (int i = log.size() - 1; i >= 0; i--) {
                MatterBank.Withdrawal w = log.get(i);
                lines.add(Component.translatable("screen.allanex.domain_archive.detail",
                        reason(w.reason()), MatterBufferBlockEntity.fmt(w.amount()),
                        Math.max(0L, (now - w.time()) / 20L)).getVisualOrderText());
            }
            graphics.setTooltipForNextFrame(font, lines, mouseX, mouseY);
        }
    }
}
