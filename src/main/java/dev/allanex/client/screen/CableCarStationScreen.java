/*
 * Draws the cable car station menu and turns clicks into menu button ids sent to the server. Every
 * number shown comes from the menu's synced values, read through menu.value(i). containerTick
 * packs the tab and values 0, 1 and 8 into one int, and rebuilds the four buttons when that int
 * changes, so their enabled states follow the server. The partner tooltip is the one display that
 * reads the client world, through the block entity at menu.pos.
 */
package dev.allanex.client.screen;

import dev.allanex.Allanex;
import dev.allanex.config.AllanexConfig;
import dev.allanex.logistics.CableCarStationBlockEntity;
import dev.allanex.logistics.CableCarStationMenu;
import dev.allanex.logistics.CableLine;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

/**
 * Cable car station screen — input/output tabs, a part count with +/- buttons,
 * an energy bar, a swing gauge marked against the configured hold angle, and
 * the line status with the partner station's position as a tooltip.
 */
public class CableCarStationScreen extends AbstractContainerScreen<CableCarStationMenu> {
    /**
     * Texture path built from the menu layout's name, so a layout named "x" uses
     * textures/gui/x.png under the mod's id.
     */
    private final Identifier background;

    public CableCarStationScreen(CableCarStationMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, menu.layout.width(), menu.layout.height());
        this.background = Allanex.id("textures/gui/" + menu.layout.name() + ".png");
        // Places the inventory label 11 pixels above the layout's player inventory row.
        this.inventoryLabelY = menu.layout.invY() - 11;
    }

    // The tab buttons (ids 0 and 1) are also applied to the local menu so the
    // view switches at once; every click is sent to the server.
    private void button(int id) {
        if (id <= 1) {
            menu.clickMenuButton(minecraft.player, id);
        }
        // Ids 2 and 3 (-/+) take effect only on the server; the new count shows once the synced
        // values change and containerTick rebuilds.
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    // Packed tab and button-state values; containerTick rebuilds the widgets
    // only when they change.
    private int seen = -1;

    @Override
    protected void init() {
        super.init();
        rebuild();
    }

    private void rebuild() {
        // Old buttons are removed first, so repeated rebuilds never stack duplicate widgets.
        clearWidgets();
        int x = leftPos;
        int y = topPos;
        Button in = Button.builder(Component.translatable("screen.allanex.cable_car.input"),
                b -> button(0)).bounds(x + 7, y + 16, 44, 12).build();
        // The tab being shown is disabled, so on tab 0 only Output is clickable.
        in.active = menu.tab() != 0;
        addRenderableWidget(in);
        Button out = Button.builder(Component.translatable("screen.allanex.cable_car.output"),
                b -> button(1)).bounds(x + 53, y + 16, 44, 12).build();
        out.active = menu.tab() != 1;
        addRenderableWidget(out);
        Button down = Button.builder(Component.literal("-"), b -> button(2))
                .bounds(x + 48, y + 93, 12, 12).build();
        // Minus works only while value 8 is 1, the same value that switches the labels away from
        // "unlinked", and only while the count is above 1, so the screen never asks to go below 1.
        down.active = menu.value(8) == 1 && menu.value(0) > 1;
        addRenderableWidget(down);
        Button up = Button.builder(Component.literal("+"), b -> button(3))
                .bounds(x + 90, y + 93, 12, 12).build();
        // Plus stops at value 1, the maximum shown after the slash.
        up.active = menu.value(8) == 1 && menu.value(0) < menu.value(1);
        addRenderableWidget(up);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Tab in bit 0, count from bit 1, maximum from bit 5, link flag from bit 9; tab 1, count
        // 3, max 8, linked gives 1 | 6 | 256 | 512 = 775.
        int now = menu.tab() | menu.value(0) << 1 | menu.value(1) << 5 | menu.value(8) << 9;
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
        // Clamped to at least 1 so a zero capacity does not divide by zero.
        int cap = Math.max(1, menu.value(7));
        // Bar width scales energy to 0..96 pixels; 500 of 2000 gives round(24.0) = 24.
        int w = (int) Math.round(96.0 * menu.value(6) / cap);
        graphics.fill(leftPos + 8, topPos + 134, leftPos + 104, topPos + 137, 0xFF2A1A12);
        graphics.fill(leftPos + 8, topPos + 134, leftPos + 8 + w, topPos + 137, 0xFFE0A030);
        gauge(graphics);
    }

    /**
     * Dial of radius 24 whose dots mark 0 to 60 degrees in steps of 5 (13 dots), mapped to angle
     * pi*(1-d/60): 0 sits at the left, 30 straight up, 60 at the right.
     */
    private void gauge(GuiGraphicsExtractor graphics) {
        int cx = leftPos + 140;
        int cy = topPos + 130;
        int hold = AllanexConfig.GONDOLA_HOLD_DEGREES.get();
        for (int d = 0; d <= 60; d += 5) {
            // Dots at or past the configured hold angle are red, dots from 30 are amber, and lower
            // dots are green.
            int color = d >= hold ? 0xFFC03030 : d >= 30 ? 0xFFE0A030 : 0xFF3FB04F;
            double a = Math.PI * (1.0 - d / 60.0);
            int px = cx + (int) Math.round(Math.cos(a) * 24);
            // Sine is subtracted because screen y grows downward, which keeps the dial above its
            // center.
            int py = cy - (int) Math.round(Math.sin(a) * 24);
            graphics.fill(px - 1, py - 1, px + 1, py + 1, color);
        }
        // Needle: menu value 5 carries the swing times ten, capped at 60 on the dial.
        double swing = Math.min(60.0, menu.value(5) / 10.0);
        double a = Math.PI * (1.0 - swing / 60.0);
        // Needle drawn as dots every 2 pixels from 0 to 20, so a value of 450 (45 degrees) points
        // up and to the right.
        for (int s = 0; s <= 21; s += 2) {
            int px = cx + (int) Math.round(Math.cos(a) * s);
            int py = cy - (int) Math.round(Math.sin(a) * s);
            graphics.fill(px - 1, py - 1, px + 1, py + 1, 0xFF202020);
        }
        graphics.fill(cx - 2, cy - 2, cx + 2, cy + 2, 0xFF404040);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor graphics, int mouseX, int mouseY) {
        super.extractLabels(graphics, mouseX, mouseY);
        graphics.text(font, Component.translatable("screen.allanex.cable_car.parts"), 8, 84, 0xFF404040, false);
        String count = menu.value(0) + " / " + menu.value(1);
        graphics.text(font, Component.literal(count), 75 - font.width(count) / 2, 95, 0xFF303030, false);
        // Integer division drops the tenth, so 457 reads as 45.
        graphics.text(font, Component.translatable("screen.allanex.cable_car.swing", menu.value(5) / 10),
                112, 96, 0xFF404040, false);
        if (menu.value(8) == 0) {
            graphics.text(font, Component.translatable("screen.allanex.cable_car.unlinked"), 8, 114, 0xFF8D6E00, false);
            return;
        }
        graphics.text(font, Component.translatable("screen.allanex.cable_car.line", menu.value(3)), 8, 114, 0xFF404040, false);
        CableLine.State[] states = CableLine.State.values();
        // An out-of-range state index is clamped to the first or last state instead of throwing.
        CableLine.State st = states[Math.clamp(menu.value(4), 0, states.length - 1)];
        int color = st == CableLine.State.RUNNING ? 0xFF2E7D32
                : st == CableLine.State.OBSTRUCTED || st == CableLine.State.WIND_HOLD ? 0xFFB71C1C : 0xFF8D6E00;
        graphics.text(font, Component.translatable(st.key()), 8, 124, color, false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        // Hover area covers the energy bar drawn at y 134..137.
        if (isHovering(8, 133, 96, 5, mouseX, mouseY)) {
            graphics.setTooltipForNextFrame(font, List.of(Component.translatable(
                    "tooltip.allanex.energy", menu.value(6), menu.value(7)).getVisualOrderText()), mouseX, mouseY);
        }
        // The tooltip shows only when the client level exists, the block at menu.pos is a station
        // and it has a partner; the hover box covers the line text at y 114.
        if (minecraft.level != null && minecraft.level.getBlockEntity(menu.pos) instanceof CableCarStationBlockEntity s
                && s.partner() != null && isHovering(8, 113, 100, 9, mouseX, mouseY)) {
            BlockPos p = s.partner();
            graphics.setTooltipForNextFrame(font, List.of(Component.translatable(
                    "screen.allanex.cable_car.partner", p.getX(), p.getY(), p.getZ()).getVisualOrderText()), mouseX, mouseY);
        }
    }
}
