/*
 * Draws the Singularity Core dialog on top of the shared slot renderer, reading every figure from
 * the menu's synced data slots. Slots 0 and 1 give the ignition fraction's numerator and
 * denominator, 4 the state ordinal, 5 to 7 plain counters, 8 and 9 the paid total and 10 which
 * command is allowed. Button presses go to the server as menu button clicks, and containerTick
 * re-reads slot 10 on every tick to enable or disable them.
 */
package dev.allanex.client.screen;

import dev.allanex.energy.SingularityCoreBlockEntity;
import dev.allanex.registry.SlotMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * Screen of the Singularity Core: its state, a few synced counters, the ignition bar and
 * the ignite/stop buttons.
 */
public class SingularityCoreScreen extends SlotScreen {

    /**
     * Panel-relative placement of the ignition bar; BAR_X also serves as the left edge of every
     * text line drawn in extractLabels.
     */
    private static final int BAR_X = 26;
    private static final int BAR_Y = 80;
    private static final int BAR_W = 142;

    private Button ignite;
    private Button stop;

    public SingularityCoreScreen(SlotMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    protected boolean showsStatus() {
        // The state is the dialog's first row: the generic header would say it all over.
        return false;
    }

    @Override
    protected void init() {
        // super.init() sets leftPos and topPos, so the buttons must be built after it or they
        // would be placed against old offsets.
        super.init();
        // Ignite sends button id 0 and stop sends id 1 for this container; the ids reach the
        // menu's clickMenuButton on the server.
        ignite = Button.builder(Component.translatable("screen.allanex.singularity.ignite"),
                        b -> this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 0))
                .bounds(this.leftPos + 116, this.topPos + 16, 52, 14).build();
        stop = Button.builder(Component.translatable("screen.allanex.singularity.stop"),
                        b -> this.minecraft.gameMode.handleInventoryButtonClick(this.menu.containerId, 1))
                .bounds(this.leftPos + 116, this.topPos + 32, 52, 14).build();
        addRenderableWidget(ignite);
        addRenderableWidget(stop);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Data slot 10 tells which of the two commands is currently allowed.
        ignite.active = menu.value(10) == 1;
        // Any value in slot 10 other than 0 or 1 leaves both buttons disabled.
        stop.active = menu.value(10) == 0;
    }

    private SingularityCoreBlockEntity.State state() {
        var all = SingularityCoreBlockEntity.State.values();
        // The synced ordinal is clamped before indexing, so a bad value never throws: with the
        // three states, 7 shows ONLINE and -2 shows OFF.
        return all[Math.clamp(menu.value(4), 0, all.length - 1)];
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        super.extractBackground(g, mouseX, mouseY, a);
        // The bar width is computed in double to avoid int overflow, then rounded: 50 of 200 gives
        // 142 × 0.25 = 35.5, drawn 36 pixels wide. A denominator of 0 is treated as 1.
        int w = (int) Math.round((double) BAR_W * menu.value(0)
                / Math.max(1, menu.value(1)));
        g.fill(this.leftPos + BAR_X, this.topPos + BAR_Y, this.leftPos + BAR_X + w,
                this.topPos + BAR_Y + 6, 0xFF7FFFF0);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int xm, int ym) {
        super.extractLabels(g, xm, ym);
        var st = state();
        int color = switch (st) {
            case OFF -> 0xFF404040;
            case IGNITING -> 0xFF8D6E00;
            case ONLINE -> 0xFF0F8C80;
        };
        // Label coordinates here are panel-relative, unlike the leftPos-offset ones in
        // extractBackground.
        g.text(font, Component.translatable(st.key()), BAR_X, 20, color, false);

        g.text(font, Component.translatable("screen.allanex.singularity.base",
                menu.value(5)), BAR_X, 32, 0xFF404040, false);
        g.text(font, Component.translatable("screen.allanex.singularity.points",
                menu.value(6)), BAR_X, 48, 0xFF404040, false);
        g.text(font, Component.translatable("screen.allanex.singularity.explosions",
                menu.value(7)), BAR_X, 58, 0xFF404040, false);
        // The paid total is synced as two halves: high bits in slot 8, low 31 bits in slot 9.
        long paid = (long) menu.value(8) << 31
                | menu.value(9);
        // The cast to long before the shift keeps the high half from wrapping: slot 8 = 2 and slot
        // 9 = 5 give 2 × 2^31 + 5 = 4294967301.
        g.text(font, Component.translatable("screen.allanex.singularity.paid", paid),
                BAR_X, 68, 0xFF404040, false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        super.extractRenderState(g, mouseX, mouseY, a);
        // isHovering takes panel-relative coordinates, here the same box as the 6-pixel-high bar.
        if (isHovering(BAR_X, BAR_Y, BAR_W, 6, mouseX, mouseY)) {
            // Long arithmetic keeps 100 times the progress from overflowing. The division
            // truncates, so 50 of 200 reads 25 and 199 of 200 reads 99, while the bar rounds.
            long pct = 100L * menu.value(0)
                    / Math.max(1, menu.value(1));
            g.setTooltipForNextFrame(this.font,
                    List.of(Component.translatable("screen.allanex.singularity.ignition", pct).getVisualOrderText()),
                    mouseX, mouseY);
        }
    }
}
