/*
 * Draws the capsule station menu, with mode buttons, a 0..9 value with -/+, two filter toggles,
 * network counts and a status line. Clicks are only sent to the server as button ids. Synced menu
 * values 0..3 drive the buttons: containerTick packs them into one int and rebuilds all widgets
 * whenever it changes, so labels and enabled states follow the server.
 */
package dev.allanex.client.screen;

import dev.allanex.Allanex;
import dev.allanex.logistics.CapsuleNetwork;
import dev.allanex.logistics.CapsuleStationBlockEntity;
import dev.allanex.logistics.CapsuleStationMenu;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

/**
 * Capsule station screen — one button per {@link CapsuleStationBlockEntity.Mode}
 * (ids follow the mode order), a 0..9 value with -/+ (ids 3/4), and toggles for
 * whitelist/blacklist (5) and exact/item-only matching (6), plus network counts
 * and status.
 */
public class CapsuleStationScreen extends AbstractContainerScreen<CapsuleStationMenu> {
    /**
     * Rows are indexed by mode ordinal in rebuild, so there must be a row for each Mode constant.
     */
    private static final int[][] MODE_BUTTONS =
            {{7, 36}, {45, 46}, {93, 36}};  // {x, width} per mode button
    private final Identifier background;

    public CapsuleStationScreen(CapsuleStationMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, menu.layout.width(), menu.layout.height());
        this.background = Allanex.id("textures/gui/" + menu.layout.name() + ".png");
        this.inventoryLabelY = menu.layout.invY() - 11;
    }

    // Clicks only go to the server; the synced values drive the rebuild.
    private void button(int id) {
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    /**
     * Last packed button state seen by containerTick.
     */
    private int seen = -1;

    @Override
    protected void init() {
        super.init();
        rebuild();
    }

    private void rebuild() {
        clearWidgets();
        int x = leftPos;
        int y = topPos;
        CapsuleStationBlockEntity.Mode[] modes = CapsuleStationBlockEntity.Mode.values();
        for (int i = 0; i < modes.length; i++) {
            // Copied into a final local so each lambda captures its own index.
            int id = i;
            // Each mode button's id equals its mode ordinal.
            Button b = Button.builder(Component.translatable(modes[i].key()), w -> button(id))
                    .bounds(x + MODE_BUTTONS[i][0], y + 16, MODE_BUTTONS[i][1], 13).build();
            // The button for the current mode is disabled.
            b.active = menu.value(0) != i;
            addRenderableWidget(b);
        }
        Button down = Button.builder(Component.literal("-"), w -> button(3))
                .bounds(x + 132, y + 16, 12, 13).build();
        // Disabling -/+ at the ends keeps requests from the screen within 0..9.
        down.active = menu.value(1) > 0;
        addRenderableWidget(down);
        Button up = Button.builder(Component.literal("+"), w -> button(4))
                .bounds(x + 158, y + 16, 12, 13).build();
        up.active = menu.value(1) < 9;
        addRenderableWidget(up);
        // Label shows the current setting: value 2 equal to 1 reads whitelist, anything else
        // blacklist.
        addRenderableWidget(Button.builder(Component.translatable(menu.value(2) == 1
                ? "screen.allanex.capsule_station.whitelist" : "screen.allanex.capsule_station.blacklist"),
                w -> button(5)).bounds(x + 118, y + 99, 54, 12).build());
        addRenderableWidget(Button.builder(Component.translatable(menu.value(3) == 1
                ? "screen.allanex.capsule_station.exact" : "screen.allanex.capsule_station.item_only"),
                w -> button(6)).bounds(x + 118, y + 113, 54, 12).build());
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Mode in bits 0-1, value in bits 2-5, whitelist in bit 6, exact in bit 7; mode 2, value
        // 7, whitelist, item-only gives 2 | 28 | 64 = 94.
        int now = menu.value(0) | menu.value(1) << 2 | menu.value(2) << 6 | menu.value(3) << 7;
        if (now != seen) {
            seen = now;
            rebuild();
        }
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        graphics.blit(RenderPipelines.GUI_TEXTURED, background, leftPos, topPos, 0, 0,
                imageWidth, imageHeight, imageWidth, imageHeight);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        super.extractLabels(graphics, mouseX, mouseY);
        String p = Integer.toString(menu.value(1));
        // Centered on x 151, midway between the - button ending at 144 and the + button starting
        // at 158.
        graphics.text(font, Component.literal(p), 151 - font.width(p) / 2, 19, 0xFF404040, false);
        graphics.text(font, Component.translatable("screen.allanex.capsule_station.input"),
                7, 33, 0xFF404040, false);
        graphics.text(font, Component.translatable("screen.allanex.capsule_station.output"),
                63, 33, 0xFF404040, false);
        graphics.text(font, Component.translatable("screen.allanex.capsule_station.filter"),
                119, 33, 0xFF404040, false);
        graphics.text(font, Component.translatable("screen.allanex.capsule_station.tubes", menu.value(4)),
                7, 100, 0xFF404040, false);
        graphics.text(font, Component.translatable("screen.allanex.capsule_station.stations", menu.value(5)),
                7, 109, 0xFF404040, false);
        graphics.text(font, Component.translatable("screen.allanex.capsule_station.capsules", menu.value(6)),
                7, 118, 0xFF404040, false);
        CapsuleNetwork.State[] states = CapsuleNetwork.State.values();
        // An out-of-range state index is clamped to the first or last state.
        CapsuleNetwork.State st = states[Math.clamp(menu.value(7), 0, states.length - 1)];
        // Green for running, red for clogged or too large, amber for the rest.
        int color = st == CapsuleNetwork.State.RUNNING ? 0xFF2E7D32
                : st == CapsuleNetwork.State.CLOGGED || st == CapsuleNetwork.State.TOO_LARGE
                        ? 0xFFB71C1C : 0xFF8D6E00;
        graphics.text(font, Component.translatable(st.key()), 7, 127, color, false);
    }
}
