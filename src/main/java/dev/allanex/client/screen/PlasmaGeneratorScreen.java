/*
 * Shows a plasma generator's state on top of SlotScreen and sends button id 0 when the ignite
 * button is pressed. Menu value 4 selects the state, value 5 is the output, value 6 is the
 * hot-idle tick count and value 7 enables ignition. Values 0 and 1 form one pair that drives the
 * bar width, the ignition percent and the hover tooltip. containerTick refreshes the button's
 * active flag every tick. SlotScreen's own status line is switched off, and the colour-coded state
 * is drawn in extractLabels instead.
 */
package dev.allanex.client.screen;

import dev.allanex.energy.PlasmaGeneratorBlockEntity;
import dev.allanex.registry.SlotMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The plasma generator panel: state and output labels, an ignite button and an energy bar with a
 * tooltip on hover.
 */
public class PlasmaGeneratorScreen extends SlotScreen {

    /**
     * The bar sits 30 px in and 62 px down inside the panel; it is 138 px wide and 6 px tall.
     */
    private static final int BAR_X = 30;
    private static final int BAR_Y = 62;
    private static final int BAR_W = 138;
    private Button ignite;

    public PlasmaGeneratorScreen(SlotMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    protected boolean showsStatus() {
        return false; // the state is drawn in extractLabels instead
    }

    @Override
    protected void init() {
        super.init();
        // The button is created again on each init and the field is reassigned, so containerTick
        // always updates the instance currently on screen.
        ignite = Button.builder(Component.translatable("screen.allanex.plasma.ignite"),
                        b -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0))
                .bounds(leftPos + 116, topPos + 16, 52, 14).build();
        addRenderableWidget(ignite);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        ignite.active = menu.value(7) == 1; // value 7 is 1 when ignition is possible
    }

    private PlasmaGeneratorBlockEntity.State state() {
        PlasmaGeneratorBlockEntity.State[] all = PlasmaGeneratorBlockEntity.State.values();
        // The clamp turns a negative index into the first state and an index that is too large
        // into the last, so a bad synced value cannot throw.
        return all[Math.clamp(menu.value(4), 0, all.length - 1)];
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        // Math.max keeps a zero maximum from dividing by zero. Example: 500 of 2000 gives 138 *
        // 0.25 = 34.5, which rounds to 35 px.
        int w = (int) Math.round((double) BAR_W * menu.value(0)
                / Math.max(1, menu.value(1)));
        g.fill(leftPos + BAR_X, topPos + BAR_Y, leftPos + BAR_X + w, topPos + BAR_Y + 6, 0xFFFF5CF0);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        PlasmaGeneratorBlockEntity.State st = state();
        // Only three states get their own colour; every other state shares the purple.
        int color = switch (st) {
            case COLD -> 0xFF404040;
            case IGNITING -> 0xFF8D6E00;
            case HOT_IDLE -> 0xFFB71C1C;
            default -> 0xFF8E24AA;
        };
        g.text(font, Component.translatable(st.key()), 52, 20, color, false);
        g.text(font, Component.translatable("jade.allanex.output", menu.value(5)),
                52, 32, 0xFF404040, false);

        // Seconds of idle while hot, ignition percent otherwise.
        Component line = st == PlasmaGeneratorBlockEntity.State.HOT_IDLE
                ? Component.translatable("screen.allanex.plasma.hot", menu.value(6) / 20)
                : Component.translatable("screen.allanex.plasma.ignition",
                        (long) menu.value(0) * 100 / Math.max(1, menu.value(1)));
        // The idle count is divided by 20 to turn ticks into whole seconds (130 becomes 6). The
        // percent is computed in long so value 0 * 100 cannot overflow; 750 of 1000 gives 75.
        g.text(font, line, BAR_X, 50, 0xFF404040, false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // isHovering takes panel-relative coordinates, so the tooltip with the raw value pair
        // appears only while the mouse is over the bar.
        if (isHovering(BAR_X, BAR_Y, BAR_W, 6, mouseX, mouseY))
            g.setTooltipForNextFrame(font, List.of(Component.translatable("tooltip.allanex.energy",
                            menu.value(0), menu.value(1)).getVisualOrderText()), mouseX, mouseY);
    }
}
