package dev.allanex.client.screen;

import dev.allanex.Allanex;
import dev.allanex.processing.MachineStatus;
import dev.allanex.registry.GuiLayout;
import dev.allanex.registry.SlotMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;

/**
 * Shared renderer for the slot menus. The frame and the static furniture (slots, labels)
 * come from the texture named after the layout. Only the parts that change are drawn here:
 * an arrow clipped by its fill, a level rising from the bottom, a flame whose presence
 * alone is the information.
 */
public class SlotScreen extends AbstractContainerScreen<SlotMenu> {

    /** Shared atlas for the small widgets (arrow fill, energy level, flame). */
    private static final Identifier WIDGETS = Allanex.id("textures/gui/widgets.png");

    private final Identifier background;
    private final GuiLayout layout;

    public SlotScreen(SlotMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, menu.layout.width(), menu.layout.height());
        this.layout = menu.layout;
        this.background = Allanex.id("textures/gui/" + layout.name() + ".png");
        // Puts the inventory label 11 px above the layout's inventory row.
        this.inventoryLabelY = layout.invY() - 11;
    }

    private boolean machine() {
        // Only machine layouts sync the progress, energy and status values.
        return layout.data() >= 5;
    }

    /** Whether the machine state is drawn in the header; subclasses may turn it off. */
    protected boolean showsStatus() {
        return machine();
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        super.extractBackground(g, mouseX, mouseY, a);
        int x = leftPos;
        int y = topPos;
        g.blit(RenderPipelines.GUI_TEXTURED, background, x, y, 0f, 0f,
                imageWidth, imageHeight, imageWidth, imageHeight);

        if (!machine()) return;
        int progress = menu.value(0);
        int duration = menu.value(1);

        // The arrow is revealed to the fraction done.
        if (layout.arrowX() >= 0 && duration > 0 && progress > 0) {
            // Ceil makes any progress visible. For example, 1 of 200 gives 1 px, capped at the
            // arrow's 24 px.
            int w = Math.min(24, (int) Math.ceil(24 * (double) progress / duration));
            g.blit(RenderPipelines.GUI_TEXTURED, WIDGETS,
                    x + layout.arrowX(), y + layout.arrowY(),
                    0f, 0f, w, 17, 64, 64);
        }

        // Energy rises from the bottom of its channel; the glass frame is the texture's.
        int cap = menu.value(3);
        if (layout.energyX() >= 0 && cap > 0) {
            // For example, 500 of 2000 gives 13 px. The source v of 52 - h takes the bottom of the
            // sprite, so the level grows upward.
            int h = Math.min(52, (int) Math.ceil(52.0 * menu.value(2) / cap));
            g.blit(RenderPipelines.GUI_TEXTURED, WIDGETS,
                    x + layout.energyX(), y + layout.energyY() + 52 - h,
                    24f, 52 - h, 12, h, 64, 64);
        }
        // Slot 5 both lights the flame and picks the heat label below. 0 or less means no heat.
        if (layout.flameX() >= 0 && menu.value(5) > 0) {
            g.blit(RenderPipelines.GUI_TEXTURED, WIDGETS,
                    x + layout.flameX(), y + layout.flameY(), 48f, 0f, 14, 14, 64, 64);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int xm, int ym) {
        super.extractLabels(g, xm, ym);
        if (showsStatus()) {
            // Clamped so an out-of-range ordinal cannot throw.
            var state = MachineStatus.State.values()[Math.max(0, Math.min(MachineStatus.State.values().length - 1,
                    menu.value(4)))];
            var name = Component.translatable(state.key());
            // Beside the title when it fits, otherwise on the next line, right of the energy
            // channel when there is one.
            boolean beside = font.width(title) + font.width(name) + 8 <= imageWidth - 16;
            int nx = beside ? imageWidth - 8 - font.width(name)
                    : (layout.energyX() >= 0 ? layout.energyX() + 16 : titleLabelX);
            g.text(font, name, nx, beside ? titleLabelY : titleLabelY + 10,
                    0xFF000000 | darker(state.color), false);

            if (layout.flameX() >= 0) {
                String key = switch (menu.value(5)) {
                    case 1 -> "heat.allanex.campfire";
                    case 2 -> "heat.allanex.furnace";
                    case 3 -> "heat.allanex.lava";
                    default -> "heat.allanex.none";
                };
                g.text(font, Component.translatable(key), layout.flameX() + 18, layout.flameY() + 3, 0xFF404040, false);
            }
        }
    }

    /** Darkens a status color to 60% so it reads on the panel. */
    private static int darker(int rgb) {
        // Each channel is scaled by 3/5 and floored, and alpha is dropped. For example, 0x80FF40
        // becomes 0x4C9926.
        int r = ((rgb >> 16) & 0xFF) * 3 / 5;
        int gg = ((rgb >> 8) & 0xFF) * 3 / 5;
        int b = (rgb & 0xFF) * 3 / 5;
        return (r << 16) | (gg << 8) | b;
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        super.extractRenderState(g, mouseX, mouseY, a);
        if (machine() && layout.energyX() >= 0
                && isHovering(layout.energyX(), layout.energyY(), 12, 52, mouseX, mouseY)) {
            g.setTooltipForNextFrame(this.font,
                    List.of(Component.translatable("tooltip.allanex.energy",
                            menu.value(2), menu.value(3)).getVisualOrderText()),
                    mouseX, mouseY);
        }
    }
}
