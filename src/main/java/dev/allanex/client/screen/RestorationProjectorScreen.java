/*
 * Drives a restoration projector from a SlotScreen panel. Twelve steppers send ids 0-11, with 20
 * added while shift is held, and the snapshot button sends 12. Menu value 4 selects the status,
 * values 5-7 and 8-10 are the size and offset per axis, value 11 is the missing count, and values
 * 0 and 1 give the snapshot progress. SlotScreen's status line is turned off and replaced by the
 * coloured one drawn here.
 */
package dev.allanex.client.screen;

import dev.allanex.colony.RestorationProjectorBlockEntity;
import dev.allanex.registry.SlotMenu;

import java.util.Locale;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;

/**
 * The restoration projector panel: status line, size and offset steppers per axis, and a snapshot
 * button. Holding shift while stepping sends the button id plus 20.
 */
public class RestorationProjectorScreen extends SlotScreen {

    /**
     * These are the y positions of the size row and the offset row; their labels sit 10 px above
     * each, at 30 and 56.
     */
    private static final int[] ROWS = {40, 66};
    private static final String[] AXES = {"X", "Y", "Z"};

    public RestorationProjectorScreen(SlotMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    protected boolean showsStatus() {
        return false; // the status line is drawn in extractLabels instead
    }

    @Override
    protected void init() {
        super.init();
        // Per row and axis: "-" sends row * 6 + axis * 2, "+" the next id.
        for (int row = 0; row < 2; row++) {
            for (int axis = 0; axis < 3; axis++) {
                // Each axis group is 46 px wide. The "-" spans 0-12 of it and the "+" spans 30-42.
                int x0 = leftPos + 8 + axis * 46;
                // Example: offset row (1), axis Z (2) gives 6 + 4 = 10 for "-" and 11 for "+".
                int down = row * 6 + axis * 2;
                addRenderableWidget(Button.builder(Component.literal("-"), b -> send(down))
                        .bounds(x0, topPos + ROWS[row], 12, 12).build());
                addRenderableWidget(Button.builder(Component.literal("+"), b -> send(down + 1))
                        .bounds(x0 + 30, topPos + ROWS[row], 12, 12).build());
            }
        }
        addRenderableWidget(Button.builder(Component.translatable("screen.allanex.restoration.snapshot"),
                        b -> minecraft.gameMode.handleInventoryButtonClick(menu.containerId, 12))
                .bounds(leftPos + 96, topPos + 80, 52, 14).build());
    }

    private void send(int id) {
        // Shift is read at click time. A shift-click on the size X "-" sends 20 instead of 0. The
        // snapshot button bypasses this method, so it always sends 12.
        boolean shift = Minecraft.getInstance().hasShiftDown();
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, shift ? id + 20 : id);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        RestorationProjectorBlockEntity.Status[] all = RestorationProjectorBlockEntity.Status.values();
        // The clamp turns an out-of-range status index into the first or last constant instead of
        // throwing.
        RestorationProjectorBlockEntity.Status st = all[Math.clamp(menu.value(4), 0, all.length - 1)];
        // Only SNAPSHOT shows a percent, computed in long to avoid overflow. Every other status
        // uses a key made from its lower-cased name, for example NO_POWER becomes
        // ...state.no_power.
        Component line = st == RestorationProjectorBlockEntity.Status.SNAPSHOT
                ? Component.translatable("screen.allanex.restoration.reading",
                        (long) menu.value(0) * 100 / Math.max(1, menu.value(1)))
                : Component.translatable("jade.allanex.restoration.state." + st.name().toLowerCase(Locale.ROOT));
        int color = switch (st) {
            case RESTORING, SNAPSHOT -> 0xFF1E6FA8;
            case NO_POWER, NO_MATTER, OUTSIDE, DISABLED -> 0xFFB71C1C;
            default -> 0xFF404040;
        };
        g.text(font, line, 8, 17, color, false);

        g.text(font, Component.translatable("screen.allanex.restoration.size"),
                8, 30, 0xFF404040, false);
        g.text(font, Component.translatable("screen.allanex.restoration.offset"),
                8, 56, 0xFF404040, false);
        for (int row = 0; row < 2; row++) {
            for (int axis = 0; axis < 3; axis++) {
                // The value index is 5 + row * 3 + axis, so size X reads value 5 and offset Z
                // reads value 10. The text is the axis letter followed by the number, such as
                // "Y12".
                String value = AXES[axis] + menu.value(5 + row * 3 + axis);
                // The text is centred 21 px into its axis group, the middle of the span from the
                // left edge of "-" to the right edge of "+".
                g.text(font, Component.literal(value),
                        8 + axis * 46 + 21 - font.width(value) / 2, ROWS[row] + 2,
                        0xFF202020, false);
            }
        }
        g.text(font, Component.translatable("jade.allanex.restoration.missing", menu.value(11)),
                8, 84, 0xFF404040, false);
    }
}
