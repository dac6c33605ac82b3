/*
 * Runs a storage terminal screen built on data the server pushes into two static fields through
 * status and stock. Each view ignores a payload whose position differs from this menu's. init asks
 * for a stock view at once, and containerTick asks again every 40 player ticks. The grid, clicks,
 * scrolling and tooltips all index the same filtered, sorted list from shown(), offset by scroll
 * rows of five. A click selects an item, the buttons adjust the amount, and the request button
 * sends both to the server with the terminal position.
 */
package dev.allanex.client.screen;

import dev.allanex.network.LedgerRequestPayload;
import dev.allanex.network.LedgerStatusPayload;
import dev.allanex.network.StockViewPayload;
import dev.allanex.network.StockViewRequestPayload;
import dev.allanex.registry.SlotMenu;
import dev.allanex.storage.LedgerRequest;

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
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/** The ledger terminal: a 5×4 stock grid with a search filter, an
 *  amount/request form, and the request queue on the right. Counts are
 *  drawn at 0.5 scale; exact totals are in the tooltip. */
public class LedgerScreen extends SlotScreen {
    private static final int GRID_X = 8;
    private static final int GRID_Y = 30;
    private static final int COLS = 5;
    private static final int ROWS = 4;
    private static final int QUEUE_X = 103;
    private static final int QUEUE_Y = 17;
    private static final int QUEUE_ROWS = 5;

    /** Last pushed status (queue rail + warning). */
    private static @Nullable LedgerStatusPayload lastStatus;
    /** Last pushed stock view. */
    private static @Nullable StockViewPayload lastStock;

    /**
     * The fields are static, so a payload outlives this screen; the position check in each reader
     * keeps data for another terminal from showing.
     */
    public static void status(LedgerStatusPayload p) { lastStatus = p; }
    public static void stock(StockViewPayload p) { lastStock = p; }

    /**
     * Created in init, so it is null before then; shown() and keyPressed check for that.
     */
    private EditBox search;
    /**
     * Counts whole grid rows hidden above the view, not pixels or items.
     */
    private int scroll;
    /**
     * Kept in 1..1728 by add; it starts at 64.
     */
    private int amount = 64;
    /**
     * EMPTY means nothing is chosen, and request() then sends nothing.
     */
    private ItemStack selected = ItemStack.EMPTY;

    public LedgerScreen(SlotMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    protected boolean showsStatus() {
        return false;
    }

    @Override
    protected void init() {
        super.init();
        search = new EditBox(font, leftPos + GRID_X, topPos + 17, 91, 11,
            Component.translatable("screen.allanex.ledger.search"));
        search.setHint(Component.translatable("screen.allanex.ledger.search"));
        // Any edit to the filter jumps back to the top, since the old row offset may point past
        // the shorter list.
        search.setResponder(s -> scroll = 0);
        addRenderableWidget(search);

        // The amount number is centred at x 55, in the gap between the -1 button (ending at 44)
        // and the +1 button (starting at 66).
        int y = topPos + 106;
        addRenderableWidget(Button.builder(Component.literal("-64"),
            b -> add(-64)).bounds(leftPos + 8, y, 22, 14).build());
        addRenderableWidget(Button.builder(Component.literal("-1"),
            b -> add(-1)).bounds(leftPos + 30, y, 14, 14).build());
        addRenderableWidget(Button.builder(Component.literal("+1"),
            b -> add(1)).bounds(leftPos + 66, y, 14, 14).build());
        addRenderableWidget(Button.builder(Component.literal("+64"),
            b -> add(64)).bounds(leftPos + 80, y, 22, 14).build());
        addRenderableWidget(Button.builder(
                Component.translatable("screen.allanex.ledger.request"),
                b -> request())
            .bounds(leftPos + 103, y, 46, 14).build());

        // Opens the site manager for this terminal.
        addRenderableWidget(Button.builder(
                Component.translatable("screen.allanex.ledger.sites"),
                b -> minecraft.gui.setScreen(
                    new SitesScreen(this, menu.pos, true)))
            .bounds(leftPos + 120, topPos + 3, 50, 12).build());
        // The first request fills the grid without waiting for the 40-tick refresh.
        ClientPacketDistributor.sendToServer(new StockViewRequestPayload(menu.pos));
    }

    private void add(int d) {
        // Examples: 1 − 64 = −63 becomes 1; 1700 + 64 = 1764 becomes 1728.
        amount = Math.max(1, Math.min(1728, amount + d));
    }

    private void request() {
        if (!selected.isEmpty()) {
            ClientPacketDistributor.sendToServer(
                new LedgerRequestPayload(menu.pos, selected, amount));
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Refreshes on every 40th player tick, about every two seconds at 20 ticks per second.
        if (minecraft.player != null && minecraft.player.tickCount % 40 == 0) {
            ClientPacketDistributor.sendToServer(new StockViewRequestPayload(menu.pos));
        }
    }

    private List<StockViewPayload.Stock> shown() {
        List<StockViewPayload.Stock> out = new ArrayList<>();
        if (lastStock == null || !lastStock.pos().equals(menu.pos)) return out;
        String q = search == null ? "" : search.getValue().toLowerCase(Locale.ROOT);
        for (StockViewPayload.Stock s : lastStock.stock()) {
            // The filter is a case-insensitive substring match on the display name; an empty query
            // keeps every entry.
            if (!q.isEmpty() && !s.item().getHoverName().getString()
                    .toLowerCase(Locale.ROOT).contains(q)) continue;
            out.add(s);
        }
        // Sorting by display name after filtering gives a stable order, so a grid index from
        // cellAt points at the same entry the background drew.
        out.sort((a, b) -> a.item().getHoverName().getString()
            .compareToIgnoreCase(b.item().getHoverName().getString()));
        return out;
    }

    private List<LedgerRequest.View> queue() {
        return lastStatus != null && lastStatus.pos().equals(menu.pos)
            ? lastStatus.queue() : List.of();
    }

    /**
     * Example: 23 entries need (23 + 4) / 5 = 5 rows, minus 4 visible, so scroll can reach 1; with
     * 0 entries it stays 0.
     */
    private int maxScroll(int n) {
        // Rows needed (rounded up) minus the visible rows.
        return Math.max(0, (n + COLS - 1) / COLS - ROWS);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        if (isHovering(GRID_X, GRID_Y, COLS * 18, ROWS * 18, x, y)) {
            // Takes only the sign of dy, so each wheel event moves one row; scrolling up (positive
            // dy) lowers the offset.
            scroll = Math.max(0, Math.min(maxScroll(shown().size()),
                scroll - (int) Math.signum(dy)));
            return true;
        }
        return super.mouseScrolled(x, y, dx, dy);
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        int cell = cellAt(e.x(), e.y());
        List<StockViewPayload.Stock> list = shown();
        if (cell >= 0 && cell < list.size()) {
            // The selection is stored as a count-1 copy, so highlighting and requests depend on
            // item and components, not on the stock count.
            selected = list.get(cell).item().copyWithCount(1);
            return true;
        }
        return super.mouseClicked(e, doubleClick);
    }

    @Override
    public boolean keyPressed(KeyEvent e) {
        // Let the search field eat typing before slot shortcuts see it.
        if (search != null && search.isFocused() && e.key() != GLFW.GLFW_KEY_ESCAPE) {
            // Escape is left for the default handling, so it can still close the screen while the
            // field has focus.
            search.keyPressed(e);
            return true;
        }
        return super.keyPressed(e);
    }

    private int cellAt(double x, double y) {
        // Cells are 18 px; floor keeps points left of or above the grid negative, and the explicit
        // bounds checks reject them anyway.
        int cx = (int) Math.floor((x - leftPos - GRID_X) / 18.0);
        int cy = (int) Math.floor((y - topPos - GRID_Y) / 18.0);
        if (x < leftPos + GRID_X || y < topPos + GRID_Y
                || cx >= COLS || cy >= ROWS) return -1;
        // Example: scroll 1, row 2, column 3 gives (1 + 2) × 5 + 3 = 18.
        return (scroll + cy) * COLS + cx;
    }

    private static String count(long n) {
        // Integer division truncates, so 9999 stays "9999", 12345 shows "12k", and 2500000 shows
        // "2M".
        return n >= 1_000_000 ? (n / 1_000_000) + "M"
            : n >= 10_000 ? (n / 1_000) + "k" : Long.toString(n);
    }

    private static int color(LedgerRequest.Status s) {
        // The switch covers every status, so the colour of the queue underline is always defined.
        return switch (s) {
            case QUEUED -> 0xFF8A8A8A;
            case ASSIGNED, FETCHING -> 0xFF3F7FD0;
            case DELIVERING -> 0xFFE0A030;
            case DONE -> 0xFF3FB04F;
            case PARTIAL -> 0xFFD0C030;
            case FAILED -> 0xFFC03030;
        };
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        super.extractBackground(g, mouseX, mouseY, a);
        List<StockViewPayload.Stock> list = shown();
        // Clamps the offset again when the stock list has shrunk since the last scroll.
        scroll = Math.min(scroll, maxScroll(list.size()));
        for (int r = 0; r < ROWS; r++) {
            for (int c = 0; c < COLS; c++) {
                int i = (scroll + r) * COLS + c;
                int x = leftPos + GRID_X + c * 18;
                int y = topPos + GRID_Y + r * 18;
                // Cells past the end of the list are left blank.
                if (i >= list.size()) continue;
                StockViewPayload.Stock s = list.get(i);
                if (ItemStack.isSameItemSameComponents(s.item(), selected)) {
                    g.fill(x, y, x + 18, y + 18, 0x804FA0FF);
                }
                g.fakeItem(s.item(), x + 1, y + 1);
                String n = count(s.available());
                g.pose().pushMatrix();
                // Right-aligns the half-scale count to x + 17.5; text width is halved by the
                // scale, so the offset uses width × 0.5.
                g.pose().translate(x + 17.5f - font.width(n) * 0.5f, y + 13);
                g.pose().scale(0.5f, 0.5f);
                g.text(font, Component.literal(n), 0, 0,
                    s.available() > 0 ? 0xFFFFFFFF : 0xFFFF6060, true);
                g.pose().popMatrix();
            }
        }
        // Queue rail, newest on top.
        List<LedgerRequest.View> q = queue();
        for (int i = 0; i < Math.min(QUEUE_ROWS, q.size()); i++) {
            // Indexes from the end of the queue list, showing at most five entries in 17 px rows.
            LedgerRequest.View v = q.get(q.size() - 1 - i);
            int x = leftPos + QUEUE_X;
            int y = topPos + QUEUE_Y + i * 17;
            // A 1 px line under each row, coloured by request status.
            g.fill(x, y + 15, x + 66, y + 16, color(v.status()));
            g.fakeItem(v.item(), x, y);
            g.text(font, Component.literal(v.delivered() + "/" + v.amount()),
                x + 18, y + 4, 0xFF303030, false);
        }
        String amountText = Integer.toString(amount);
        g.text(font, Component.literal(amountText),
            leftPos + 55 - font.width(amountText) / 2, topPos + 109, 0xFF303030, false);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int xm, int ym) {
        super.extractLabels(g, xm, ym);
        // An empty warning, or one for another position, draws nothing.
        String w = lastStatus != null && lastStatus.pos().equals(menu.pos)
            ? lastStatus.warning() : "";
        if (!w.isEmpty()) {
            Component t = Component.translatable("screen.allanex.ledger.warning." + w);
            // The warning sits right-aligned on the inventory-label row.
            g.text(font, t, imageWidth - 8 - font.width(t), inventoryLabelY, 0xFFB01818, false);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        super.extractRenderState(g, mouseX, mouseY, a);
        // A hovered grid cell wins; the early return skips the queue tooltip check.
        int cell = cellAt(mouseX, mouseY);
        List<StockViewPayload.Stock> list = shown();
        if (cell >= 0 && cell < list.size()) {
            StockViewPayload.Stock s = list.get(cell);
            g.setTooltipForNextFrame(font, List.of(
                s.item().getHoverName().getVisualOrderText(),
                Component.translatable("screen.allanex.ledger.counts",
                    s.available(), s.total()).getVisualOrderText()), mouseX, mouseY);
            return;
        }
        List<LedgerRequest.View> q = queue();
        // Uses the same reversed index as the drawing loop, so the tooltip matches the row under
        // the mouse.
        for (int i = 0; i < Math.min(QUEUE_ROWS, q.size()); i++) {
            if (isHovering(QUEUE_X, QUEUE_Y + i * 17, 66, 16, mouseX, mouseY)) {
                LedgerRequest.View v = q.get(q.size() - 1 - i);
                List<FormattedCharSequence> lines = new ArrayList<>();
                lines.add(v.item().getHoverName().getVisualOrderText());
                lines.add(Component.translatable("screen.allanex.ledger.status."
                    + v.status().name().toLowerCase(Locale.ROOT)).getVisualOrderText());
                lines.add(Component.translatable("screen.allanex.ledger.delivered",
                    v.delivered(), v.amount()).getVisualOrderText());
                // ETA is added only when it is positive, and the reason line only when the reason
                // key is non-empty.
                if (v.etaSeconds() > 0) lines.add(Component.translatable(
                    "screen.allanex.ledger.eta", v.etaSeconds()).getVisualOrderText());
                if (!v.reason().isEmpty()) lines.add(Component.translatable(
                    "screen.allanex.ledger.reason." + v.reason()).getVisualOrderText());
                g.setTooltipForNextFrame(font, lines, mouseX, mouseY);
                return;
            }
        }
    }
}
