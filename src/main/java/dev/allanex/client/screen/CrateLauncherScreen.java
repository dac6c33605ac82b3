/*
 * Draws the crate launcher's screen from values the menu syncs: 0 and 1 are stored energy and
 * capacity, 2 and 3 the two distance figures, 4 how the last shot ended, 5 the miss distance in
 * tenths, 6 whether reset is allowed, and 7 the status ordinal. The reset button built in init is
 * shown or hidden every tick from value 6 and sends button id 0 to the container. The background
 * paints the texture named after the menu layout and then the energy bar. The labels add the
 * status, the target read from the client-side block entity, the distance and the shot result, and
 * hovering the bar shows a tooltip.
 */
package dev.allanex.client.screen;

import dev.allanex.Allanex;
import dev.allanex.logistics.CrateLauncherBlockEntity;
import dev.allanex.registry.SlotMenu;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

/** The crate launcher: an energy bar, a status line, the saved target, the distance and
 * how the last shot landed, plus a reset button shown when the menu allows it. */
public class CrateLauncherScreen extends AbstractContainerScreen<SlotMenu> {
    private final Identifier background;
    private Button reset;

    public CrateLauncherScreen(SlotMenu menu, Inventory inv, Component title) {
        // The image size comes from the menu's layout, so one screen class can serve any layout
        // the menu carries.
        super(menu, inv, title, menu.layout.width(), menu.layout.height());
        // The texture is named after the layout, so a layout named "launcher" would draw
        // textures/gui/launcher.png.
        this.background = Allanex.id("textures/gui/" + menu.layout.name() + ".png");
        // The inventory label is placed 11 px above the layout's inventory row.
        this.inventoryLabelY = menu.layout.invY() - 11;
    }

    @Override
    protected void init() {
        super.init();
        // The click only sends button id 0 to the open container through the game mode, and the
        // server-side menu decides what a reset does; the bounds are offsets from leftPos and
        // topPos, which init recomputes.
        reset = Button.builder(Component.translatable("screen.allanex.launcher.reset"),
                        b -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 0))
                .bounds(leftPos + 114, topPos + 76, 54, 14).build();
        addRenderableWidget(reset);
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Checked on every tick so the button follows the synced flag, and it is visible only when
        // value 6 is exactly 1.
        reset.visible = menu.value(6) == 1;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        g.blit(RenderPipelines.GUI_TEXTURED, background, leftPos, topPos, 0, 0,
                imageWidth, imageHeight, imageWidth, imageHeight);

        // The fill width is 160 × stored / capacity, rounded; 500 of 2000 gives 40 px, and the
        // max(1, …) keeps a zero capacity from dividing by zero.
        int w = (int) Math.round(160.0 * menu.value(0) / Math.max(1, menu.value(1)));
        // A dark 160 × 3 px track is drawn first, and the amber fill is painted over its left
        // part.
        g.fill(leftPos + 8, topPos + 134, leftPos + 168, topPos + 137, 0xFF2A1A12);
        g.fill(leftPos + 8, topPos + 134, leftPos + 8 + w, topPos + 137, 0xFFE0A030);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        CrateLauncherBlockEntity.Status[] all = CrateLauncherBlockEntity.Status.values();
        // The synced ordinal is clamped, so an out-of-range value shows the first or last status
        // instead of throwing.
        CrateLauncherBlockEntity.Status st = all[Math.clamp(menu.value(7), 0, all.length - 1)];
        // READY and WAITING are drawn green, PAUSED and NO_ARC red, and every other status amber.
        int color = st == CrateLauncherBlockEntity.Status.READY || st == CrateLauncherBlockEntity.Status.WAITING
                ? 0xFF2E7D32
                : st == CrateLauncherBlockEntity.Status.PAUSED || st == CrateLauncherBlockEntity.Status.NO_ARC
                        ? 0xFFB71C1C : 0xFF8D6E00;
        g.text(font, Component.translatable(st.key()), 8, 96, color, false);

        // The saved target, the distance, and how the last shot landed.
        BlockPos t = minecraft.level != null
                && minecraft.level.getBlockEntity(menu.pos) instanceof CrateLauncherBlockEntity l ? l.target() : null;
        // The target is null when there is no client level or the block entity at menu.pos is not
        // a launcher, and then the no-target line is shown.
        g.text(font, t == null ? Component.translatable("screen.allanex.launcher.no_target")
                        : Component.translatable("screen.allanex.launcher.target", t.getX(), t.getY(), t.getZ()),
                8, 105, 0xFF404040, false);
        g.text(font, Component.translatable("screen.allanex.launcher.distance",
                        menu.value(2), menu.value(3)), 8, 114, 0xFF404040, false);
        // Value 4 of 1 means a hit and 2 a miss; any other value, including 0, shows the none
        // line.
        Component shot = switch (menu.value(4)) {
            case 1 -> Component.translatable("screen.allanex.launcher.hit");
            // The miss distance is synced in tenths and printed with one decimal under
            // Locale.ROOT, so 37 shows as "3.7".
            case 2 -> Component.translatable("screen.allanex.launcher.miss",
                    String.format(Locale.ROOT, "%.1f", menu.value(5) / 10.0));
            default -> Component.translatable("screen.allanex.launcher.none");
        };
        // Only a miss turns this line red.
        g.text(font, shot, 8, 123,
                menu.value(4) == 2 ? 0xFFB71C1C : 0xFF404040, false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // The hover box, 160 × 5 px from y 133, covers the 3 px bar with a pixel to spare above
        // and below; the tooltip shows stored energy against capacity.
        if (isHovering(8, 133, 160, 5, mouseX, mouseY)) {
            g.setTooltipForNextFrame(font, List.of(Component.translatable("tooltip.allanex.energy",
                    menu.value(0), menu.value(1)).getVisualOrderText()), mouseX, mouseY);
        }
    }
}
