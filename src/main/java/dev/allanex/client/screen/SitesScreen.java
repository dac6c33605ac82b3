package dev.allanex.client.screen;

import dev.allanex.network.SiteRequestPayload;
import dev.allanex.network.StockViewPayload;
import dev.allanex.network.StockViewRequestPayload;
import dev.allanex.storage.TransferOrder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;

/**
 * The sites view: what every registered site holds, where, and how full. The data comes
 * page by page from the server and is refreshed periodically.
 *
 * A stale site keeps appearing, greyed out, instead of vanishing.
 *
 * In ledger mode a selected item row can be requested from its site, together with the
 * chosen amount; the latest transfer orders are listed below the sites.
 */
public class SitesScreen extends Screen {

    /**
     * Panel size in pixels; left() and top() centre the panel on the screen.
     */
    private static final int W = 320;
    private static final int H = 230;
    /**
     * At most eight site lines are drawn and clickable, and the orders list always starts below
     * the space they take.
     */
    private static final int SITE_ROWS = 8;
    /**
     * Visible item rows on the right, which also bounds the scroll range.
     */
    private static final int ROWS = 10;

    /**
     * Static, so it outlives any one Screen: reopening for the same position shows the old
     * snapshot until the first reply comes in.
     */
    private static @Nullable StockViewPayload last;

    /**
     * Restored by onClose, so both the back button and Escape return to it.
     */
    private final Screen parent;
    private final BlockPos pos;
    private final boolean ledger;
    /**
     * Page asked of the server; the page shown comes from the payload and lags until the reply
     * arrives.
     */
    private int page;
    /** The site the right hand is filtered to, -1 for every site at once. */
    private int site = -1;
    /**
     * Index into rows() of the first visible row; it is reset to 0 whenever the page or the filter
     * changes.
     */
    private int scroll;
    /** The row a request is aimed at, -1 for none. */
    private int selected = -1;
    /** What a request will carry; adjustable so a bulk delivery is possible. */
    private int amount = 64;
    /**
     * Counts client ticks for the periodic refresh.
     */
    private int ticks;
    /**
     * Stays null outside ledger mode, which tick() checks before touching it.
     */
    private Button request;

    public SitesScreen(Screen parent, BlockPos pos, boolean ledger) {
        super(Component.translatable("screen.allanex.sites.title"));
        this.parent = parent;
        this.pos = pos;
        this.ledger = ledger;
    }

    /** Arrives by packet; one shared slot, and only the Screen that asked takes it. */
    public static void stock(StockViewPayload p) {
        last = p;
    }

    private StockViewPayload.Sites data() {
        return last != null && last.pos().equals(pos) ? last.sites() : StockViewPayload.Sites.EMPTY;
    }

    private void refresh() {
        // The reply is not awaited; it arrives later through stock() and shows on a later frame.
        ClientPacketDistributor.sendToServer(new StockViewRequestPayload(pos, page));
    }

    @Override
    public boolean isPauseScreen() {
        // Lets a single-player world keep running while the view is open.
        return false;
    }

    @Override
    public void onClose() {
        minecraft.gui.setScreen(parent);
    }

    private int left() {
        // Centres horizontally: a 480-pixel-wide screen gives (480 - 320) / 2 = 80.
        return (this.width - W) / 2;
    }

    private int top() {
        return (this.height - H) / 2;
    }

    @Override
    protected void init() {
        int x = left();
        int y = top() + H - 22;
        addRenderableWidget(Button.builder(Component.translatable("screen.allanex.sites.back"),
                b -> onClose()).bounds(x + 8, y, 40, 16).build());
        addRenderableWidget(Button.builder(Component.literal("<"), b -> {
            // Changing page resets the scroll, since the offset belonged to the old page's rows,
            // then asks for the new page.
            page = Math.max(0, page - 1);
            scroll = 0;
            refresh();
        }).bounds(x + 124, y, 16, 16).build());
        addRenderableWidget(Button.builder(Component.literal(">"), b -> {
            // Clamped to the page count of the snapshot currently held.
            page = Math.min(data().pages() - 1, page + 1);
            scroll = 0;
            refresh();
        }).bounds(x + 196, y, 16, 16).build());
        if (ledger) {
            int ay = top() + H - 42;
            // The minus step bottoms out at 1, so 64 drops to 1 and the next +64 gives 65; the
            // plus step stops at 27 × 64 = 1728.
            addRenderableWidget(Button.builder(Component.literal("-64"),
                    b -> amount = Math.max(1, amount - 64)).bounds(x + 124, ay, 24, 16).build());
            addRenderableWidget(Button.builder(Component.literal("+64"),
                    b -> amount = Math.min(27 * 64, amount + 64)).bounds(x + 184, ay, 24, 16).build());
            request = Button.builder(Component.translatable("screen.allanex.sites.request"),
                    b -> requestSelected()).bounds(x + 214, ay, 98, 16).build();
            addRenderableWidget(request);
        }
        // init runs again when the window is resized, so each resize re-requests the current page.
        refresh();
    }

    /** The item rows, filtered to the chosen site when there is one. */
    private List<StockViewPayload.Row> rows() {
        // Builds a fresh list on every call. A row's site number is an index into data().sites().
        var out = new ArrayList<StockViewPayload.Row>();
        for (var r : data().rows()) {
            if (site >= 0 && r.site() != site) continue;
            out.add(r);
        }
        return out;
    }

    private Component siteName(StockViewPayload.Site s) {
        // The main site gets a fixed label, and a site with an empty name falls back to its
        // coordinates.
        if (s.main()) return Component.translatable("screen.allanex.sites.main");
        return s.name().isEmpty()
                ? Component.translatable("screen.allanex.sites.depot", s.pos().getX(), s.pos().getY(), s.pos().getZ())
                : Component.literal(s.name());
    }

    /** Sends a request for the selected row's item and amount from its site. */
    private void requestSelected() {
        var rows = rows();
        // These guards match the ones tick() uses to enable the request button.
        if (selected < 0 || selected >= rows.size()) return;
        var r = rows.get(selected);
        // A row's site index can point past the sites list; nothing is sent then.
        if (r.site() >= data().sites().size()) return;
        var s = data().sites().get(r.site());
        if (s.main()) return; // you do not ask the Core to deliver to the Core
        // Carries the viewing position, the site's key, the row's item and the current amount. The
        // refresh right after it asks for a fresh snapshot at once instead of waiting for the next
        // periodic one.
        ClientPacketDistributor.sendToServer(new SiteRequestPayload(pos, s.key(), r.item(), amount));
        refresh();
    }

    @Override
    public void tick() {
        super.tick();
        // Re-requests every 40 ticks, which is two seconds at the normal 20 ticks per second.
        if (++ticks % 40 == 0) refresh();
        if (request != null) {
            // The checks are redone every tick, so the button greys out as soon as the selection
            // or a new snapshot stops allowing a request.
            var rows = rows();
            // Rows of the main site cannot be requested.
            request.active = selected >= 0 && selected < rows.size()
                    && rows.get(selected).site() < data().sites().size()
                    && !data().sites().get(rows.get(selected).site()).main();
        }
    }

    @Override
    public boolean mouseScrolled(double mx, double my, double dx, double dy) {
        // Wheel up (positive dy) moves toward the top. The offset stays between 0 and rows - ROWS:
        // 14 rows allow 0 to 4, and ten rows or fewer pin it at 0. The event is always consumed.
        scroll = Math.max(0, Math.min(Math.max(0, rows().size() - ROWS), scroll - (int) Math.signum(dy)));
        return true;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent e, boolean doubleClick) {
        int x = left();
        int y = top();
        var sites = data().sites();
        // Site lines on the left toggle the right-hand filter.
        for (int i = 0; i < Math.min(SITE_ROWS, sites.size()); i++) {
            if (e.x() >= x + 8 && e.x() < x + 118 && e.y() >= y + 22 + i * 14 && e.y() < y + 36 + i * 14) {
                // Clicking the active site clears the filter, and any other site becomes the
                // filter. The selection is dropped because its index belonged to the old filtered
                // list.
                site = site == i ? -1 : i;
                scroll = 0;
                selected = -1;
                return true;
            }
        }
        // Item rows select what a request will carry.
        int rowCount = rows().size();
        for (int i = 0; i < ROWS && scroll + i < rowCount; i++) {
            if (e.x() >= x + 124 && e.x() < x + W - 8 && e.y() >= y + 22 + i * 16 && e.y() < y + 38 + i * 16) {
                // Stores the absolute index into rows(), not the position of the visible line.
                selected = scroll + i;
                return true;
            }
        }
        // Clicks outside both lists fall through so the buttons still receive them.
        return super.mouseClicked(e, doubleClick);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        super.extractRenderState(g, mouseX, mouseY, a);
        int x = left();
        int y = top();
        // A one-pixel outline is drawn first, then the translucent body covers everything but its
        // edge.
        g.fill(x - 1, y - 1, x + W + 1, y + H + 1, 0xFF4A6A70);
        g.fill(x, y, x + W, y + H, 0xF0101418);
        g.text(font, title, x + 8, y + 8, 0xFFE0F0F0);

        var d = data();
        var sites = d.sites();
        for (int i = 0; i < Math.min(SITE_ROWS, sites.size()); i++) {
            var s = sites.get(i);
            int ry = y + 22 + i * 14;
            if (i == site) g.fill(x + 8, ry, x + 118, ry + 13, 0x804FA0FF);
            // Whole percent, truncated: 27 of 54 slots gives 50, and a total of 0 gives 0 instead
            // of dividing by zero.
            int fill = s.total() == 0 ? 0 : s.used() * 100 / s.total();
            g.text(font, siteName(s), x + 10, ry + 2, s.stale() ? 0xFF808080 : 0xFFE0E0E0);
            String pct = fill + "%";
            g.text(font, Component.literal(pct), x + 116 - font.width(pct), ry + 2,
                    s.stale() ? 0xFF808080 : 0xFF9BE7FF);
        }

        // The latest transfer orders, below the site list: progress, or the reason one failed.
        int oy = y + 22 + SITE_ROWS * 14 + 4;
        // The orders heading sits at y + 138: the 22-pixel header, eight 14-pixel site lines and a
        // 4-pixel gap, whether or not all eight lines are used.
        g.text(font, Component.translatable("screen.allanex.sites.orders"), x + 8, oy, 0xFFB0B0B0);
        for (int i = 0; i < Math.min(3, d.orders().size()); i++) {
            var o = d.orders().get(i);
            // The status string must name a TransferOrder.Status constant; valueOf throws for any
            // other.
            var st = TransferOrder.Status.valueOf(o.status());
            g.fakeItem(o.item(), x + 8, oy + 10 + i * 17);
            // A non-empty reason replaces the progress text and picks its own translation key.
            Component line = o.reason().isEmpty()
                    ? Component.translatable(st.key(), o.moved(), o.count())
                    : Component.translatable("screen.allanex.sites.reason." + o.reason());
            g.text(font, line, x + 26, oy + 14 + i * 17,
                    st == TransferOrder.Status.FAILED ? 0xFFFF6060 : 0xFFDDDDDD);
        }

        var rows = rows();
        for (int i = 0; i < ROWS && scroll + i < rows.size(); i++) {
            var r = rows.get(scroll + i);
            int ry = y + 22 + i * 16;
            if (scroll + i == selected) g.fill(x + 124, ry, x + W - 8, ry + 16, 0x804FA0FF);
            // A row whose site index is out of range gets no site, so it draws in normal colours
            // and shows no site name.
            var s = r.site() < sites.size() ? sites.get(r.site()) : null;
            boolean stale = s != null && s.stale();
            g.fakeItem(r.item(), x + 124, ry);
            g.text(font, Component.literal(Long.toString(r.count())), x + 144, ry + 4,
                    stale ? 0xFF808080 : 0xFFFFFFFF);
            // The site name appears only when no filter is set, since under a filter every row is
            // from the same site.
            if (site < 0 && s != null) {
                var n = siteName(s);
                g.text(font, n, x + W - 10 - font.width(n), ry + 4,
                        stale ? 0xFF808080 : 0xFF9BE7FF);
            }
        }

        // Uses the payload's page number, shown counting from 1. It is centred at x + 168, midway
        // between the left arrow ending at 140 and the right arrow starting at 196.
        String pageText = (d.page() + 1) + " / " + d.pages();
        g.text(font, Component.literal(pageText), x + 168 - font.width(pageText) / 2, y + H - 18, 0xFFE0E0E0);
        if (ledger) {
            String am = Integer.toString(amount);
            // Centred at x + 166, midway between the -64 button ending at 148 and the +64 button
            // starting at 184.
            g.text(font, Component.literal(am), x + 166 - font.width(am) / 2, y + H - 38, 0xFFE0E0E0);
        }
        tooltips(g, mouseX, mouseY, sites, rows);
    }

    private void tooltips(GuiGraphicsExtractor g, int mouseX, int mouseY,
                          List<StockViewPayload.Site> sites, List<StockViewPayload.Row> rows) {
        int x = left();
        int y = top();
        for (int i = 0; i < Math.min(SITE_ROWS, sites.size()); i++) {
            // Same hit boxes as mouseClicked. The first match sets the tooltip and returns, so at
            // most one tooltip shows.
            if (mouseX >= x + 8 && mouseX < x + 118 && mouseY >= y + 22 + i * 14 && mouseY < y + 36 + i * 14) {
                var s = sites.get(i);
                var lines = new ArrayList<FormattedCharSequence>();
                lines.add(siteName(s).getVisualOrderText());
                lines.add(Component.translatable("screen.allanex.sites.slots", s.used(), s.total()).getVisualOrderText());
                lines.add(Component.translatable("screen.allanex.sites.where",
                        s.pos().getX(), s.pos().getY(), s.pos().getZ(), s.dimension()).getVisualOrderText());
                // The age is divided by 1200 with integer division, so 3000 shows as 2.
                if (s.stale()) lines.add(Component.translatable("screen.allanex.sites.last_seen",
                        s.age() / 1200L).getVisualOrderText());
                g.setTooltipForNextFrame(font, lines, mouseX, mouseY);
                return;
            }
        }
        for (int i = 0; i < ROWS && scroll + i < rows.size(); i++) {
            if (mouseX >= x + 124 && mouseX < x + W - 8 && mouseY >= y + 22 + i * 16 && mouseY < y + 38 + i * 16) {
                // Uses the absolute index, matching the row drawn at that line.
                ItemStack item = rows.get(scroll + i).item();
                g.setTooltipForNextFrame(font, List.of(item.getHoverName().getVisualOrderText()), mouseX, mouseY);
                return;
            }
        }
    }
}
