package dev.allanex.client.screen;

import dev.allanex.Allanex;
import dev.allanex.logistics.MagRailStationBlockEntity;
import dev.allanex.logistics.MagRailStationMenu;
import dev.allanex.network.MagRailStationPayload;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.input.KeyEvent;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.jspecify.annotations.Nullable;
import org.lwjgl.glfw.GLFW;

/**
 * The station screen: a name field, a destination picker, input/output tabs,
 * the two filter toggles, the energy bar and the status lines.
 *
 * State is read live off the menu and the block; a change is detected against
 * a snapshot and the widgets rebuilt.
 */
public class MagRailStationScreen extends AbstractContainerScreen<MagRailStationMenu> {

    /** Pixel width longer strings are scaled to fit, not clipped. */
    private static final int TEXT_W = 86;

    private final Identifier background;
    private @Nullable EditBox name;
    private String sentName = "";
    private String destination = "";
    private int delay;                // containerTicks until the name is sent
    private String seen = "";

    /**
     * The layout from the menu sets the frame size, the texture name and where the inventory label
     * sits.
     */
    public MagRailStationScreen(MagRailStationMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, menu.layout.width(), menu.layout.height());
        this.background = Allanex.id("textures/gui/" + menu.layout.name() + ".png");
        this.inventoryLabelY = menu.layout.invY() - 11;
    }

    /**
     * Null when there is no client level or the block at the menu's position is no longer a
     * station.
     */
    private @Nullable MagRailStationBlockEntity station() {
        Level level = minecraft == null ? null : minecraft.level;
        return level != null && level.getBlockEntity(menu.pos) instanceof MagRailStationBlockEntity s ? s : null;
    }

    /** The tab buttons also apply locally; every button goes to the server. */
    private void button(int id) {
        // Ids 0 and 1 switch tabs, so tab() changes at once. The filter toggles (2 and 3) change
        // only when the server's synced values come back, and state() then notices the difference.
        if (id <= 1) {
            menu.clickMenuButton(minecraft.player, id);
        }
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    /**
     * Name and destination always travel together. Recording sentName stops containerTick and
     * removed() from sending the same name again.
     */
    private void send() {
        if (name == null) {
            return;
        }
        sentName = name.getValue();
        ClientPacketDistributor.sendToServer(new MagRailStationPayload(menu.pos, sentName, destination));
    }

    /** The destination cycle: blank, then the station's lines. */
    private List<String> options() {
        List<String> out = new ArrayList<>();
        out.add("");
        MagRailStationBlockEntity s = station();
        if (s != null) {
            out.addAll(s.lineNames());
        }
        // This keeps indexOf in the picker from returning -1, so a destination that is no longer
        // listed still steps on to the next entry.
        if (!out.contains(destination)) {
            out.add(destination);          // the current choice stays in the cycle
        }
        return out;
    }

    @Override
    protected void init() {
        super.init();
        MagRailStationBlockEntity s = station();
        // A resize reruns init, so text already typed into the field is carried over.
        String current = name != null ? name.getValue() : s == null ? "" : s.name();
        destination = s == null ? "" : s.destination();
        // The block's own name counts as already sent, so opening and closing the screen without
        // typing sends nothing.
        if (name == null) {
            sentName = current;
        }
        name = new EditBox(font, leftPos + 8, topPos + 16, 76, 12,
            Component.translatable("screen.allanex.mag_rail.name"));
        name.setMaxLength(MagRailStationBlockEntity.NAME_LENGTH);
        name.setValue(current);
        name.setHint(Component.translatable("screen.allanex.mag_rail.name"));
        // Every edit restarts the 10-tick countdown, so the name goes out only once typing pauses.
        name.setResponder(value -> delay = 10);
        rebuild();
    }

    /** What the widget set is built from - the tab, the filter flags, the
     *  destination, and the names on offer. Any of them changing rebuilds. */
    private String state() {
        MagRailStationBlockEntity s = station();
        // Filter flags are read from synced slots 6 and 7. The line names are included so that
        // added or removed lines rebuild the picker.
        return menu.tab() + "|" + menu.value(6)
            + "|" + menu.value(7) + "|" + destination + "|"
            + (s == null ? java.util.List.of() : s.lineNames());
    }

    /** Rebuilds the widgets from the current state. */
    private void rebuild() {
        // This also removes the name field. It is re-added below as the same EditBox, so its text
        // and focus survive the rebuild.
        this.clearWidgets();
        seen = state();
        int x = leftPos, y = topPos;

        // The name field, then the destination picker beside it.
        addRenderableWidget(name);

        Component to = Component.translatable("screen.allanex.mag_rail.to", destination.isEmpty()
            ? Component.translatable("screen.allanex.mag_rail.next") : Component.literal(destination));
        addRenderableWidget(Button.builder(to, b -> {
            List<String> opts = options();
            // Wraps past the end. With options ["", "A", "B"] and "B" current, (2 + 1) % 3 = 0
            // gives blank.
            destination = opts.get((opts.indexOf(destination) + 1) % opts.size());
            // Rebuilding here relabels the button at once; otherwise it would change a tick later
            // through the state check.
            send();
            rebuild();
        }).bounds(x + 88, y + 15, 80, 14).build());

        // Tab switches - inactive on the open tab.
        Button in = Button.builder(Component.translatable("screen.allanex.mag_rail.input"),
            b -> button(0)).bounds(x + 7, y + 30, 44, 12).build();
        in.active = menu.tab() != 0;
        addRenderableWidget(in);
        Button out = Button.builder(Component.translatable("screen.allanex.mag_rail.output"),
            b -> button(1)).bounds(x + 53, y + 30, 44, 12).build();
        out.active = menu.tab() != 1;
        addRenderableWidget(out);

        // The two filter toggles.
        boolean white = menu.value(6) == 1;
        addRenderableWidget(Button.builder(Component.literal(white ? "W" : "B"), b -> button(2))
            .tooltip(Tooltip.create(Component.translatable(white
                ? "screen.allanex.filter.whitelist" : "screen.allanex.filter.blacklist")))
            .bounds(x + 97, y + 106, 16, 16).build());
        boolean comps = menu.value(7) == 1;
        addRenderableWidget(Button.builder(Component.literal(comps ? "C" : "I"), b -> button(3))
            .tooltip(Tooltip.create(Component.translatable(comps
                ? "screen.allanex.filter.components" : "screen.allanex.filter.item_only")))
            .bounds(x + 97, y + 124, 16, 16).build());
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Send the name once typing has paused for 10 ticks.
        if (delay > 0 && --delay == 0 && name != null && !name.getValue().equals(sentName)) {
            // Reached only on the tick the countdown hits zero. A name equal to the last one sent
            // is skipped.
            send();
        }
        if (!state().equals(seen)) {
            rebuild();
        }
    }

    @Override
    public void removed() {
        // Flushes an edit whose countdown had not yet run out when the screen closed.
        if (name != null && !name.getValue().equals(sentName)) {
            send();
        }
        super.removed();
    }

    @Override
    public boolean keyPressed(KeyEvent event) {
        // While the name field is focused, every key but Escape goes to it, so
        // the inventory key types rather than closing.
        if (name != null && name.isFocused() && event.key() != GLFW.GLFW_KEY_ESCAPE) {
            name.keyPressed(event);
            // Consumed even if the field ignored the key, so nothing else handles it while typing.
            return true;
        }
        return super.keyPressed(event);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        super.extractBackground(graphics, mouseX, mouseY, partial);
        graphics.blit(RenderPipelines.GUI_TEXTURED, background, leftPos, topPos,
            0, 0, imageWidth, imageHeight, imageWidth, imageHeight);

        // The energy bar.
        int cap = Math.max(1, menu.value(1));
        // cap is at least 1 so the division is defined. 2500 of 10000 gives a 16-pixel fill out of
        // 64.
        int w = (int) Math.round(64.0 * menu.value(0) / cap);
        graphics.fill(leftPos + 28, topPos + 108, leftPos + 92, topPos + 113, 0xFF1A1424);
        graphics.fill(leftPos + 28, topPos + 108, leftPos + 28 + w, topPos + 113, 0xFFB070FF);
    }

    private void line(GuiGraphicsExtractor graphics, Component text, int y, int color) {
        // Shrinks text wider than TEXT_W and never enlarges it. A 172-pixel line is drawn at scale
        // 0.5. Width 0 is treated as 1.
        float scale = Math.min(1f, (float) TEXT_W / Math.max(1, font.width(text)));
        graphics.pose().pushMatrix();
        // Translating before scaling keeps the line's position in unscaled pixels.
        graphics.pose().translate(8f, y);
        graphics.pose().scale(scale, scale);
        graphics.text(font, text, 0, 0, color, false);
        graphics.pose().popMatrix();
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        super.extractLabels(graphics, mouseX, mouseY);
        MagRailStationBlockEntity.Status[] all = MagRailStationBlockEntity.Status.values();
        // Clamped so an out-of-range synced ordinal picks the first or last status instead of
        // throwing.
        MagRailStationBlockEntity.Status st = all[Math.clamp(menu.value(2), 0, all.length - 1)];
        int color = switch (st) {
            case READY, WAITING -> 0xFF2E7D32;
            case LOCKED, NO_CRATE, BUSY -> 0xFF8D6E00;
            default -> 0xFFB71C1C;
        };
        line(graphics, Component.translatable(st.key()), 125, color);
        line(graphics, Component.translatable("screen.allanex.mag_rail.line",
            menu.value(4),
            menu.value(5)), 135, 0xFF404040);
        line(graphics, Component.translatable("screen.allanex.mag_rail.in_flight",
            menu.value(3)), 145, 0xFF404040);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partial) {
        super.extractRenderState(graphics, mouseX, mouseY, partial);
        // The hover box covers the 64-pixel bar with one extra pixel above and below.
        if (isHovering(28, 107, 64, 7, mouseX, mouseY)) {
            graphics.setTooltipForNextFrame(font, List.of(Component.translatable(
                "tooltip.allanex.energy", menu.value(0), menu.value(1)).getVisualOrderText()), mouseX, mouseY);
        }
    }
}
