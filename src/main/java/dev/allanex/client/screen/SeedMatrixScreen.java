/*
 * Runs a seed matrix from a SlotScreen panel. Each card slot gets a row of five buttons (x-, x+,
 * z-, z+, rotate) with ids slot * 5 + i, and a pack button sends BUTTON_PACK. click adds
 * BUTTON_STEP8 to row ids while shift is held. containerTick hides a row when its slot is empty or
 * a pack is in progress, and enables packing only in READY or MISSING_ITEMS. Menu value 3 is the
 * status, values 0 and 1 give the progress bar, values 5-9 feed the size summary, and from value
 * 12 on each slot has three values: x, z and rotation.
 */
package dev.allanex.client.screen;

import dev.allanex.colony.SeedMatrixBlockEntity;
import dev.allanex.registry.SlotMenu;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The seed matrix panel: per filled slot, x/z steppers and a rotate button, plus a pack button,
 * a size summary, a status line and a progress bar.
 */
public class SeedMatrixScreen extends SlotScreen {

    /**
     * Row n sits at y 17 + 18n; its buttons are 3 px lower and its value labels 4 px lower.
     */
    private static final int ROW_Y = 17;
    private static final int ROW_H = 18;
    private static final int BAR_X = 8;
    private static final int BAR_Y = 184;
    private static final int BAR_W = 138;

    /**
     * The outer index is the card slot. It is cleared in init so a rebuild does not keep buttons
     * that are no longer on screen.
     */
    private final List<List<Button>> rows = new ArrayList<>(); // [x-, x+, z-, z+, r]
    private Button pack;

    public SeedMatrixScreen(SlotMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    protected boolean showsStatus() {
        return false; // the status line is drawn in extractLabels instead
    }

    private void click(int id) {
        // Shift adds 64 to the row button ids (below 120).
        int send = id < SeedMatrixBlockEntity.BUTTON_PACK && minecraft.hasShiftDown() ? id + SeedMatrixBlockEntity.BUTTON_STEP8 : id;
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, send);
    }

    @Override
    protected void init() {
        super.init();
        rows.clear();
        String[] labels = {"-", "+", "-", "+", "R"};
        // Column x positions: x-, x+, z-, z+, R.
        int[] xs = {54, 65, 106, 117, 152};
        for (int slot = 0; slot < SeedMatrixBlockEntity.CARDS; slot++) {
            List<Button> row = new ArrayList<>();
            for (int i = 0; i < 5; i++) {
                // Example: slot 2, z+ (i = 3) gives 2 * 5 + 3 = 13. The rotate button is 16 px
                // wide and the others are 10.
                int id = slot * 5 + i;
                Button button = Button.builder(Component.literal(labels[i]), b -> click(id))
                        .bounds(leftPos + xs[i], topPos + ROW_Y + slot * ROW_H + 3,
                                i == 4 ? 16 : 10, 10).build();
                // addRenderableWidget returns the widget it added, so the list holds the very
                // buttons that are drawn.
                row.add(addRenderableWidget(button));
            }
            rows.add(row);
        }
        pack = addRenderableWidget(Button.builder(Component.translatable("screen.allanex.seed_matrix.pack"),
                        b -> click(SeedMatrixBlockEntity.BUTTON_PACK))
                .bounds(leftPos + 126, topPos + 3, 44, 12).build());
    }

    private SeedMatrixBlockEntity.Status state() {
        SeedMatrixBlockEntity.Status[] all = SeedMatrixBlockEntity.Status.values();
        // The clamp maps any out-of-range status index to the first or last constant.
        return all[Math.clamp(menu.value(3), 0, all.length - 1)];
    }

    /**
     * A run still counts as in progress while stalled for power or matter, so the row buttons stay
     * hidden then too.
     */
    private boolean packing() {
        SeedMatrixBlockEntity.Status status = state();
        return status == SeedMatrixBlockEntity.Status.RUNNING
                || status == SeedMatrixBlockEntity.Status.NO_POWER
                || status == SeedMatrixBlockEntity.Status.NO_MATTER;
    }

    // Row buttons are visible only for filled slots while no packing runs; the pack button is
    // active when ready or when items are missing.
    @Override
    protected void containerTick() {
        super.containerTick();
        boolean busy = packing();
        for (int slot = 0; slot < rows.size(); slot++) {
            // Menu slot i is treated as the card for row i, so a row's visibility follows whether
            // its slot holds an item.
            boolean used = !menu.getSlot(slot).getItem().isEmpty();
            boolean shown = used && !busy;
            rows.get(slot).forEach(button -> button.visible = shown);
        }
        SeedMatrixBlockEntity.Status status = state();
        pack.active = status == SeedMatrixBlockEntity.Status.READY
                || status == SeedMatrixBlockEntity.Status.MISSING_ITEMS;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        // Same scaling as the tooltip, rounded: 30 of 120 gives 138 / 4 = 34.5, which rounds to 35
        // px; Math.max stops a zero maximum from dividing by zero.
        int w = (int) Math.round((double) BAR_W * menu.value(0) / Math.max(1, menu.value(1)));
        g.fill(leftPos + BAR_X, topPos + BAR_Y, leftPos + BAR_X + w, topPos + BAR_Y + 5, 0xFF7FFFF0);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        for (int slot = 0; slot < SeedMatrixBlockEntity.CARDS; slot++) {
            if (menu.getSlot(slot).getItem().isEmpty()) continue;
            int y = ROW_Y + slot * ROW_H + 4;
            // Slot 0 reads values 12-14, slot 1 reads 15-17, and so on.
            int base = 12 + 3 * slot; // values: x, z, rotation per slot
            g.text(font, Component.literal("x " + menu.value(base)), 28, y, 0xFF404040, false);
            g.text(font, Component.literal("z " + menu.value(base + 1)), 80, y, 0xFF404040, false);
            // The rotation step is multiplied by 90 and shown in degrees, so 3 displays as "270°".
            g.text(font, Component.literal(menu.value(base + 2) * 90 + "\u00B0"), 131, y, 0xFF404040, false);
        }

        // Example: value 8 = 3 and value 9 = 4567 gives 34567.
        int size = menu.value(8) * 10000 + menu.value(9); // value 8 holds the ten-thousands
        g.text(font, Component.translatable("screen.allanex.seed_matrix.size",
                        menu.value(5), menu.value(6), menu.value(7), size),
                8, 162, 0xFF404040, false);
        SeedMatrixBlockEntity.Status status = state();
        // Green for READY and RUNNING; every other status is drawn in red.
        int color = status == SeedMatrixBlockEntity.Status.READY
                || status == SeedMatrixBlockEntity.Status.RUNNING ? 0xFF1B6E3A : 0xFF8B1E1E;
        g.text(font, Component.translatable(status.key()), 8, 172, color, false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // The percent here uses int arithmetic, unlike the long used on other panels. The tooltip
        // also passes values 4 and 2 as its second and third arguments.
        if (isHovering(BAR_X, BAR_Y, BAR_W, 5, mouseX, mouseY))
            g.setTooltipForNextFrame(font, List.of(Component.translatable(
                            "screen.allanex.seed_matrix.progress",
                            menu.value(0) * 100 / Math.max(1, menu.value(1)),
                            menu.value(4), menu.value(2))
                    .getVisualOrderText()), mouseX, mouseY);
    }
}
