package dev.allanex.client.screen;

import dev.allanex.client.ClientColony;
import dev.allanex.colony.ColonyActions;
import dev.allanex.colony.ColonyMenu;
import dev.allanex.network.ColonyActionPayload;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.Item;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The colony screen, shared by the core block and the colony tablet; the menu's {@code mode} decides
 * which tabs exist. Values are read from {@link ClientColony} and every change is sent as a
 * {@link ColonyActionPayload}. Widgets are rebuilt when the snapshot version changes, but not while a
 * text field has focus.
 */
public class ColonyScreen extends AbstractContainerScreen<ColonyMenu> {
    private static final int W = 330;
    private static final int H = 220;
    private static final String[] TABS = {"overview", "projects", "jobs", "workers", "settings", "patterns"};

    private static final int TEMPLATES_PER_PAGE = 10;
    private static final int GRAPH_SAMPLES = 24;
    private static final int LOG_LINES = 7;

    private int tab;
    private int selected; // project row shown in the detail pane
    private int templatePage;
    private int seen = -1;
    private EditBox nameBox;
    private EditBox trustBox;
    private EditBox stockItem;
    private EditBox stockCount;

    public ColonyScreen(ColonyMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, W, H);
        this.tab = menu.mode == ColonyMenu.Mode.CORE ? 0 : 1;
    }

    private void act(String action, String... args) {
        ClientPacketDistributor.sendToServer(new ColonyActionPayload(menu.colonyId, action, List.of(args)));
    }

    private CompoundTag data() {
        return ClientColony.tab(tab);
    }

    private boolean manage() {
        return data().getBooleanOr("manage", false);
    }

    @Override
    protected void init() {
        super.init();
        this.seen = ClientColony.version();
        int x = leftPos;
        int y = topPos;
        if (menu.mode == ColonyMenu.Mode.CORE) {
            for (int i = 0; i < TABS.length; i++) {
                final int t = i;
                Button b = Button.builder(
                                Component.translatable("screen.allanex.colony.tab." + TABS[i]),
                                p -> {
                                    this.tab = t;
                                    this.selected = 0;
                                    act("tab", Integer.toString(t));
                                    rebuildWidgets();
                                })
                        .bounds(x + 4 + i * 54, y + 4, 52, 16)
                        .build();
                b.active = tab != i;
                addRenderableWidget(b);
            }
        }
        switch (tab) {
            case 0 -> overviewWidgets(x, y);
            case 1 -> projectWidgets(x, y);
            case 2 -> rowButtons(x, y, "jobs", "job_cancel", "screen.allanex.colony.cancel");
            case 3 -> rowButtons(x, y, "workers", "recall", "screen.allanex.colony.recall");
            case 5 -> patternWidgets(x, y);
            default -> settingsWidgets(x, y);
        }
        if (menu.mode == ColonyMenu.Mode.TABLET) {
            autonomyButtons(x + 4, y + H - 20); // the tablet has no settings tab
        }
    }

    private void overviewWidgets(int x, int y) {
        if (data().getBooleanOr("owner", false)) {
            nameBox = new EditBox(font, x + 8, y + H - 22, 160, 16, Component.translatable("screen.allanex.colony.name"));
            nameBox.setMaxLength(32);
            nameBox.setValue(data().getStringOr("name", ""));
            addRenderableWidget(nameBox);
            addRenderableWidget(Button.builder(Component.translatable("screen.allanex.colony.rename"),
                            p -> act("rename", nameBox.getValue()))
                    .bounds(x + 172, y + H - 22, 70, 16).build());
        }
    }

    private List<CompoundTag> list(String key) {
        ListTag l = data().getListOrEmpty(key);
        List<CompoundTag> out = new ArrayList<>();
        for (int i = 0; i < l.size(); i++) out.add(l.getCompoundOrEmpty(i));
        return out;
    }

    private void projectWidgets(int x, int y) {
        List<CompoundTag> projects = list("projects");
        int top = y + (menu.mode == ColonyMenu.Mode.CORE ? 24 : 6);
        for (int i = 0; i < Math.min(9, projects.size()); i++) {
            final int k = i;
            CompoundTag p = projects.get(i);
            Button b = Button.builder(
                            Component.translatable("colony_template.allanex." + p.getStringOr("template", "")),
                            btn -> {
                                this.selected = k;
                                rebuildWidgets();
                            })
                    .bounds(x + 4, top + i * 18, 104, 16)
                    .build();
            b.active = i != selected;
            addRenderableWidget(b);
        }
        if (projects.isEmpty() || selected >= projects.size()) return;
        CompoundTag p = projects.get(selected);
        String id = p.getStringOr("id", "");
        String state = p.getStringOr("state", "");
        int bx = x + 112;
        int by = y + H - (menu.mode == ColonyMenu.Mode.TABLET ? 42 : 22);
        List<Button> row = new ArrayList<>();
        row.add(Button.builder(Component.translatable("screen.allanex.colony.show"),
                        b -> ClientColony.show(UUID.fromString(id)))
                .build());
        if (manage()) {
            if (state.equals("proposed")) {
                row.add(Button.builder(Component.translatable("screen.allanex.colony.approve"), b -> act("approve", id)).build());
                row.add(Button.builder(Component.translatable("screen.allanex.colony.deny"), b -> act("deny", id)).build());
                row.add(Button.builder(Component.translatable("screen.allanex.colony.rotate"), b -> act("rotate", id)).build());
            }
            if (state.equals("blocked")) {
                row.add(Button.builder(Component.translatable("screen.allanex.colony.retry"), b -> act("retry", id)).build());
            }
            if (!state.equals("proposed") && !state.equals("done")) {
                row.add(Button.builder(Component.translatable("screen.allanex.colony.cancel"), b -> act("cancel", id)).build());
            }
            row.add(Button.builder(Component.literal("+10"), b -> act("priority", id, "10")).build());
            row.add(Button.builder(Component.literal("-10"), b -> act("priority", id, "-10")).build());
        }
        int bw = Math.min(54, 214 / Math.max(1, row.size()) - 2);
        for (int i = 0; i < row.size(); i++) {
            Button b = row.get(i);
            b.setRectangle(bw, 16, bx + i * (bw + 2), by);
            addRenderableWidget(b);
        }
    }

    private void rowButtons(int x, int y, String key, String action, String label) {
        if (!manage()) return;
        List<CompoundTag> rows = list(key);
        for (int i = 0; i < Math.min(10, rows.size()); i++) {
            final String id = rows.get(i).getStringOr("id", "");
            addRenderableWidget(Button.builder(Component.translatable(label), b -> act(action, id))
                    .bounds(x + W - 66, y + 36 + i * 17, 60, 15)
                    .build());
        }
    }

    private void patternWidgets(int x, int y) {
        if (!manage()) return;
        addRenderableWidget(Button.builder(
                        Component.translatable("screen.allanex.colony.pattern_add"),
                        b -> act("pattern_add"))
                .bounds(x + 8, y + H - 22, 120, 16)
                .build());
        List<CompoundTag> lib = list("library");
        for (int i = 0; i < Math.min(6, lib.size()); i++) {
            CompoundTag e = lib.get(i);
            String id = e.getStringOr("id", "");
            boolean on = e.getBooleanOr("enabled", true);
            String role = e.getStringOr("role", "generic");
            String next = ColonyActions.PATTERN_ROLES.get(
                    (ColonyActions.PATTERN_ROLES.indexOf(role) + 1) % ColonyActions.PATTERN_ROLES.size());
            int ry = y + 38 + i * 18;
            addRenderableWidget(Button.builder(Component.translatable("screen.allanex.colony.pattern_role." + role),
                            b -> act("pattern_role", id, next))
                    .bounds(x + 176, ry, 56, 16).build());
            addRenderableWidget(Button.builder(Component.literal(on ? "[x]" : "[ ]"),
                            b -> act("pattern_enable", id, on ? "off" : "on"))
                    .bounds(x + 234, ry, 26, 16).build());
            addRenderableWidget(Button.builder(Component.translatable("screen.allanex.colony.pattern_remove"),
                            b -> act("pattern_remove", id))
                    .bounds(x + 262, ry, 62, 16).build());
        }
        // Watch toggles for the first few live instances underneath the library.
        List<CompoundTag> inst = list("instances");
        for (int i = 0; i < Math.min(3, inst.size()); i++) {
            CompoundTag e = inst.get(i);
            String id = e.getStringOr("id", "");
            boolean w = e.getBooleanOr("watched", false);
            addRenderableWidget(Button.builder(
                            Component.translatable(w ? "screen.allanex.colony.pattern_unwatch" : "screen.allanex.colony.pattern_watch"),
                            b -> act("pattern_watch", id, w ? "off" : "on"))
                    .bounds(x + 262, y + 160 + i * 12, 62, 11).build());
        }
    }

    private void autonomyButtons(int x, int y) {
        if (!manage()) return;
        String[] levels = {"manual", "assisted", "autonomous"};
        String now = data().getStringOr("autonomy", "assisted");
        for (int i = 0; i < levels.length; i++) {
            final String lv = levels[i];
            Button b = Button.builder(Component.translatable("colony.autonomy.allanex." + lv),
                            p -> act("autonomy", lv))
                    .bounds(x + i * 82, y, 80, 16)
                    .build();
            b.active = !lv.equals(now);
            addRenderableWidget(b);
        }
    }

    private void settingsWidgets(int x, int y) {
        if (!manage()) return;
        autonomyButtons(x + 8, y + 36);
        List<CompoundTag> tpl = list("templates");
        int pages = Math.max(1, (tpl.size() + TEMPLATES_PER_PAGE - 1) / TEMPLATES_PER_PAGE);
        templatePage = Math.min(templatePage, pages - 1);
        int first = templatePage * TEMPLATES_PER_PAGE;
        for (int i = first; i < Math.min(tpl.size(), first + TEMPLATES_PER_PAGE); i++) {
            CompoundTag t = tpl.get(i);
            String id = t.getStringOr("id", "");
            boolean on = t.getBooleanOr("enabled", true);
            Component label = Component.literal(on ? "[x] " : "[ ] ").append(
                    Component.translatable("colony_template.allanex." + id));
            int k = i - first;
            addRenderableWidget(Button.builder(label, b -> act("template", id, on ? "off" : "on"))
                    .bounds(x + 8 + (k % 2) * 158, y + 58 + (k / 2) * 18, 156, 16)
                    .build());
        }
        boolean signs = data().getBooleanOr("signs", true);
        addRenderableWidget(Button.builder(
                        Component.translatable(signs ? "screen.allanex.colony.signs_on" : "screen.allanex.colony.signs_off"),
                        b -> act("signs", signs ? "off" : "on"))
                .bounds(x + 8, y + 150, 104, 16)
                .build());
        if (pages > 1) {
            Button prev = Button.builder(Component.literal("<"), b -> {
                        templatePage--;
                        rebuildWidgets();
                    })
                    .bounds(x + W - 80, y + 150, 20, 16).build();
            prev.active = templatePage > 0;
            addRenderableWidget(prev);
            Button next = Button.builder(Component.literal(">"), b -> {
                        templatePage++;
                        rebuildWidgets();
                    })
                    .bounds(x + W - 28, y + 150, 20, 16).build();
            next.active = templatePage < pages - 1;
            addRenderableWidget(next);
        }

        // Stockpile target editor: item id and count.
        stockItem = new EditBox(font, x + 8, y + 172, 130, 16, Component.translatable("screen.allanex.colony.stock_item"));
        stockItem.setHint(Component.literal("minecraft:coal"));
        stockCount = new EditBox(font, x + 142, y + 172, 40, 16, Component.translatable("screen.allanex.colony.stock_count"));
        stockCount.setHint(Component.literal("64"));
        addRenderableWidget(stockItem);
        addRenderableWidget(stockCount);
        addRenderableWidget(Button.builder(Component.translatable("screen.allanex.colony.stock_set"), b -> {
            if (!stockItem.getValue().isBlank() && stockCount.getValue().matches("\\d+")) {
                act("stock", stockItem.getValue().trim(), stockCount.getValue());
            }
        }).bounds(x + 186, y + 172, 50, 16).build());

        if (data().getBooleanOr("owner", false)) {
            trustBox = new EditBox(font, x + 8, y + 194, 130, 16, Component.translatable("screen.allanex.colony.trust_name"));
            trustBox.setHint(Component.translatable("screen.allanex.colony.trust_name"));
            addRenderableWidget(trustBox);
            addRenderableWidget(Button.builder(Component.translatable("screen.allanex.colony.trust"),
                            b -> act("trust", trustBox.getValue().trim()))
                    .bounds(x + 142, y + 194, 50, 16).build());
        }
    }

    private void settingsLabels(GuiGraphicsExtractor g, int top) {
        g.text(font, Component.translatable("screen.allanex.colony.settings_title"), 8, top, 0xFFF2D3A0);
        int count = list("templates").size();
        int pages = Math.max(1, (count + TEMPLATES_PER_PAGE - 1) / TEMPLATES_PER_PAGE);
        if (manage() && pages > 1) {
            Component page = Component.literal((templatePage + 1) + " / " + pages);
            g.text(font, page, W - 44 - font.width(page) / 2, 154, 0xFFDDDDDD);
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Re-lay the widgets when the snapshot moves — unless a text field holds the user's focus.
        if (ClientColony.version() != seen
                && (nameBox == null || !nameBox.isFocused())
                && (trustBox == null || !trustBox.isFocused())
                && (stockItem == null || !stockItem.isFocused())
                && (stockCount == null || !stockCount.isFocused())) {
            rebuildWidgets();
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        g.fill(leftPos - 1, topPos - 1, leftPos + W + 1, topPos + H + 1, 0xFF8C5A2B);
        g.fill(leftPos, topPos, leftPos + W, topPos + H, 0xF0141A20);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int xm, int ym) {
        int top = menu.mode == ColonyMenu.Mode.CORE ? 26 : 8;
        switch (tab) {
            case 0 -> overview(g, top);
            case 1 -> projects(g, top);
            case 2 -> rows(g, top, "jobs");
            case 3 -> rows(g, top, "workers");
            case 5 -> patterns(g, top);
            default -> settingsLabels(g, top);
        }
    }

    private void patterns(GuiGraphicsExtractor g, int y) {
        List<CompoundTag> lib = list("library");
        g.text(font, Component.translatable("screen.allanex.colony.pattern_header",
                lib.size(), data().getIntOr("slots", 0)), 8, y, 0xFFF2D3A0);
        if (lib.isEmpty()) g.text(font, Component.translatable("screen.allanex.colony.pattern_none"), 8, y + 14, 0xFF888888);
        for (int i = 0; i < Math.min(6, lib.size()); i++) {
            CompoundTag e = lib.get(i);
            Component line = e.getBooleanOr("missing", false)
                    ? Component.translatable("screen.allanex.colony.pattern_missing")
                    : Component.translatable("screen.allanex.colony.pattern_row",
                            e.getStringOr("name", ""), e.getStringOr("size", ""), e.getIntOr("instances", 0));
            g.text(font, line, 8, y + 16 + i * 18, e.getBooleanOr("enabled", true) ? 0xFFDDDDDD : 0xFF888888);
        }
        List<CompoundTag> inst = list("instances");
        g.text(font, Component.translatable("screen.allanex.colony.pattern_instances", inst.size()), 8, y + 124, 0xFFF2D3A0);
        for (int i = 0; i < Math.min(3, inst.size()); i++) {
            CompoundTag e = inst.get(i);
            BlockPos o = BlockPos.of(e.getLongOr("origin", 0L));
            g.text(font, Component.translatable("screen.allanex.colony.pattern_instance",
                    e.getStringOr("name", ""), o.getX(), o.getY(), o.getZ(),
                    Component.translatable(e.getBooleanOr("watched", false)
                            ? "screen.allanex.colony.pattern_watched" : "screen.allanex.colony.pattern_unwatched")),
                    8, y + 136 + i * 12, 0xFFBBBBBB);
        }
    }

    private void overview(GuiGraphicsExtractor g, int y) {
        CompoundTag d = data();
        // Text rows are cut to the width left of the graph column.
        int gx = 8 + 98 + 96;
        int textWidth = gx - 14;
        int half = d.getIntOr("half", 16);
        Component[] lines = {
                Component.translatable("screen.allanex.colony.title", d.getStringOr("name", ""), d.getIntOr("tier", 1)),
                Component.translatable("screen.allanex.colony.domain", half * 2 + 1, half * 2 + 1),
                Component.translatable("screen.allanex.colony.supply", fmt(d.getDoubleOr("s01", 0))),
                Component.translatable("screen.allanex.colony.demand", fmt(d.getDoubleOr("s02", 0))),
                Component.translatable("screen.allanex.colony.storage", Math.round(d.getDoubleOr("s09", 0) * 100)),
                Component.translatable("screen.allanex.colony.workers", d.getIntOr("workers", 0), d.getIntOr("cap", 4)),
                Component.translatable("screen.allanex.colony.autonomy",
                        Component.translatable("colony.autonomy.allanex." + d.getStringOr("autonomy", "assisted"))),
                Component.translatable("screen.allanex.colony.budget", fmt(d.getDoubleOr("budget", 0)),
                        d.getIntOr("daily", 64), d.getLongOr("day", 0)),
        };
        int[] colors = {0xFFF2D3A0, 0xFFDDDDDD, 0xFF4DCCFF, 0xFFFFA040, 0xFFB8E8D6, 0xFFDDDDDD, 0xFFDDDDDD, 0xFFFFC27A};
        for (int i = 0; i < lines.length; i++) {
            g.text(font, fit(lines[i], textWidth), 8, y + i * 11, colors[i]);
        }
        // Supply vs demand graph: one bar pair for each of the newest samples, scaled to the tallest bar.
        ListTag hist = d.getListOrEmpty("history");
        int gy = y + 2;
        int gh = 60;
        double max = 1;
        for (int i = Math.max(0, hist.size() - GRAPH_SAMPLES); i < hist.size(); i++) {
            max = Math.max(max, Math.max(hist.getCompoundOrEmpty(i).getDoubleOr("s", 0),
                    hist.getCompoundOrEmpty(i).getDoubleOr("d", 0)));
        }
        g.fill(gx - 1, gy - 1, gx + 120 + 1, gy + gh + 1, 0xFF333333);
        g.fill(gx, gy, gx + 120, gy + gh, 0xFF101010);
        int drawn = 0;
        for (int i = Math.max(0, hist.size() - GRAPH_SAMPLES); i < hist.size(); i++, drawn++) {
            CompoundTag h = hist.getCompoundOrEmpty(i);
            int s = (int) Math.round(gh * h.getDoubleOr("s", 0) / max);
            int dd = (int) Math.round(gh * h.getDoubleOr("d", 0) / max);
            g.fill(gx + drawn * 5, gy + gh - s, gx + drawn * 5 + 2, gy + gh, 0xFF4DCCFF);
            g.fill(gx + drawn * 5 + 2, gy + gh - dd, gx + drawn * 5 + 4, gy + gh, 0xFFFFA040);
        }
        Component supply = Component.translatable("screen.allanex.colony.graph_supply");
        g.text(font, supply, gx, gy + gh + 3, 0xFF4DCCFF);
        g.text(font, Component.translatable("screen.allanex.colony.graph_demand"), gx + font.width(supply) + 8,
                gy + gh + 3, 0xFFFFA040);
        // Caption with the number of samples shown.
        g.text(font, Component.translatable("screen.allanex.colony.graph_samples", drawn),
                gx, gy + gh + 13, 0xFF888888);

        ListTag log = d.getListOrEmpty("log");
        int ly = y + 92;
        for (int i = Math.max(0, log.size() - LOG_LINES); i < log.size(); i++) {
            g.text(font, fit(logLine(log.getString(i).orElse("")), W - 16), 8, ly, 0xFFAAAAAA);
            ly += 10;
        }
    }

    /** Truncate to a pixel width — a long hover name must not run under the neighbouring column. */
    private Component fit(Component text, int width) {
        String s = text.getString();
        if (font.width(s) <= width) return text;
        return Component.literal(font.plainSubstrByWidth(s, width - font.width("...")) + "...");
    }

    // Marks a translatable log line and separates its key and arguments.
    private static final char LOG_SEPARATOR = '\u0001';

    /**
     * Render a stored log line. A line starting with the separator holds a translation key and its
     * arguments; {@code t:}-prefixed arguments are template ids, translated at view time. Any other
     * line is shown as plain text.
     */
    private static Component logLine(String raw) {
        if (raw.isEmpty() || raw.charAt(0) != LOG_SEPARATOR) return Component.literal(raw);
        String[] parts = raw.substring(1).split(String.valueOf(LOG_SEPARATOR), -1);
        Object[] args = new Object[parts.length - 1];
        for (int i = 1; i < parts.length; i++) {
            args[i - 1] = parts[i].startsWith("t:")
                    ? Component.translatable("colony_template.allanex." + parts[i].substring(2))
                    : parts[i];
        }
        return Component.translatable("colony.log.allanex." + parts[0], args);
    }

    /** One decimal place, locale-independent. */
    private static String fmt(double v) {
        return String.format(Locale.ROOT, "%.1f", v);
    }

    private void projects(GuiGraphicsExtractor g, int y) {
        String warning = data().getStringOr("warning", "");
        if (!warning.isEmpty()) {
            g.text(font, fit(Component.literal(warning), W - 16), 8,
                    H - (menu.mode == ColonyMenu.Mode.TABLET ? 54 : 34), 0xFFFF4040, false);
        }
        List<CompoundTag> projects = list("projects");
        if (projects.isEmpty()) {
            g.text(font, Component.translatable("screen.allanex.colony.no_projects"), 116, y + 2, 0xFF888888);
            return;
        }
        CompoundTag p = projects.get(Math.min(selected, projects.size() - 1));
        int x = 116;
        int wide = W - x - 8;
        g.text(font, fit(Component.translatable("colony_template.allanex." + p.getStringOr("template", "")), 144), x, y, 0xFFF2D3A0);
        g.text(font, fit(Component.translatable("colony.state.allanex." + p.getStringOr("state", "")), wide - 150), x + 150, y, 0xFF9BE7FF);
        long arg = Math.round(p.getDoubleOr("arg", 0));
        g.text(font, fit(Component.translatable("colony.reason.allanex." + p.getStringOr("reason", ""), arg), wide), x, y + 11, 0xFFDDDDDD);
        BlockPos o = BlockPos.of(p.getLongOr("origin", 0L));
        g.text(font, fit(Component.translatable("screen.allanex.colony.site", o.getX(), o.getY(), o.getZ(),
                        p.getStringOr("rotation", "none"), fmt(p.getDoubleOr("score", 0)), p.getIntOr("edits", 0)), wide),
                x, y + 22, 0xFFBBBBBB);
        g.text(font, fit(Component.translatable("screen.allanex.colony.cost", fmt(p.getDoubleOr("cost", 0)),
                        fmt(data().getDoubleOr("budget", 0))), wide), x, y + 33, 0xFFFFC27A);
        g.text(font, fit(Component.translatable("screen.allanex.colony.priority",
                        fmt(p.getDoubleOr("priority", 0)), p.getIntOr("adjust", 0)), wide), x, y + 44, 0xFFBBBBBB);
        String block = p.getStringOr("block", "");
        if (!block.isEmpty()) {
            g.text(font, fit(Component.translatable("screen.allanex.colony.blocked", block), wide), x, y + 55, 0xFFFF6B6B);
        }
        int by = y + 68;
        g.text(font, Component.translatable("screen.allanex.colony.bom"), x, by, 0xFFF2D3A0);
        ListTag bom = p.getListOrEmpty("bom");
        for (int i = 0; i < Math.min(6, bom.size()); i++) {
            CompoundTag l = bom.getCompoundOrEmpty(i);
            int need = l.getIntOr("need", 0);
            int stock = l.getIntOr("stock", 0);
            Item item = BuiltInRegistries.ITEM.getValue(
                    Identifier.parse(l.getStringOr("item", "minecraft:air")));
            g.text(font, fit(Component.translatable("screen.allanex.colony.bom_line",
                            item.getDefaultInstance().getHoverName(), need, stock, l.getIntOr("reserved", 0)), wide - 4),
                    x + 4, by + 11 + i * 10, stock >= need ? 0xFF8FE08F : 0xFFFF9B6B);
        }
        // Labour amounts of this project, by key.
        CompoundTag labor = p.getCompoundOrEmpty("labor");
        StringBuilder sb = new StringBuilder();
        for (String k : labor.keySet()) sb.append(k).append(' ').append(labor.getIntOr(k, 0)).append("  ");
        if (!sb.isEmpty()) {
            g.text(font, fit(Component.translatable("screen.allanex.colony.labor", sb.toString().trim()), wide), x, by + 74, 0xFFAAAAAA);
        }
    }

    private void rows(GuiGraphicsExtractor g, int y, String key) {
        List<CompoundTag> rows = list(key);
        g.text(font, Component.translatable("screen.allanex.colony." + key + "_header"), 8, y, 0xFFF2D3A0);
        if (rows.isEmpty()) {
            g.text(font, Component.translatable("screen.allanex.colony.none"), 8, y + 14, 0xFF888888);
        }
        for (int i = 0; i < Math.min(10, rows.size()); i++) {
            CompoundTag r = rows.get(i);
            int ry = y + 12 + i * 17;
            if (key.equals("jobs")) {
                BlockPos t = BlockPos.of(r.getLongOr("target", 0L));
                g.text(font, fit(Component.translatable("screen.allanex.colony.job_row", r.getStringOr("type", ""),
                                t.getX(), t.getY(), t.getZ(), r.getStringOr("assignee", "-"),
                                r.getIntOr("attempts", 0), r.getStringOr("status", "")), 248),
                        8, ry, 0xFFDDDDDD);
            } else {
                float charge = r.getFloatOr("charge", 0);
                g.text(font, fit(Component.translatable("screen.allanex.colony.worker_row",
                                Component.translatable("entity.allanex." + r.getStringOr("type", "porter")),
                                r.getStringOr("state", ""), r.getStringOr("job", "-")), 186),
                        8, ry, 0xFFDDDDDD);
                // Charge bar, red below 20 %.
                g.fill(200, ry + 1, 250, ry + 7, 0xFF2A2A2A);
                g.fill(200, ry + 1, 200 + Math.round(50 * charge), ry + 7,
                        charge < 0.2f ? 0xFFDD4444 : 0xFF55CC55);
            }
        }
    }
}
