/*
 * Draws the pattern loom's settings panel and turns its clicks into container button ids that the
 * server acts on: ids 0-5 lower and 6-11 raise the six offset and footprint values, and 12-14 flip
 * the three toggles. Menu values 0-5 feed the stepper readouts, value 6 holds the toggle bits,
 * value 7 the scan progress and value 8 the maximum. The record button does not use a button id;
 * it sends a ColonyActionPayload with the colony id, the block position and the typed name. The
 * toggle buttons fix their colour and tooltip when they are built, so containerTick rebuilds every
 * widget when value 6 changes, and init carries the typed name across that rebuild.
 */
package dev.allanex.client.screen;

import dev.allanex.Allanex;
import dev.allanex.colony.PatternLoomMenu;
import dev.allanex.network.ColonyActionPayload;

import java.util.List;

import net.minecraft.ChatFormatting;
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
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.lwjgl.glfw.GLFW;

/**
 * Settings panel for the pattern loom: offset and footprint steppers, three toggles, and a name
 * field with a record button.
 */
public class PatternLoomScreen extends AbstractContainerScreen<PatternLoomMenu> {

    private static final Identifier BACKGROUND = Allanex.id("textures/gui/pattern_loom.png");

    private static final String[] AXES = {"X", "Y", "Z"};

    /**
     * Each axis column starts 42 px in and is 36 px wide: the 9 px "-" sits at its left edge and
     * the "+" at +27, so the "+" ends flush with the column (27 + 9 = 36). The two rows start at y
     * 16 and are 13 px apart.
     */
    private static final int COL_X = 42;
    private static final int COL_W = 36;
    private static final int ROW_Y = 16;
    private static final int ROW_H = 13;

    /**
     * A new EditBox is made on every init, so any reference to it goes stale after a rebuild; init
     * reads the old box's text before replacing it.
     */
    private EditBox name;
    /** Toggle flags (value 6) last shown; a change triggers a rebuild below. */
    private int seen = -1;

    public PatternLoomScreen(PatternLoomMenu menu, Inventory inv, Component title) {
        // The panel is 176 by 166 px, and the inventory label sits at y 73 inside it.
        super(menu, inv, title, 176, 166);
        inventoryLabelY = 73;
    }

    /**
     * Sends the id as an inventory button click for this menu's container; what each id does is
     * decided on the receiving side.
     */
    private void button(int id) {
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, id);
    }

    @Override
    protected void init() {
        super.init();
        String keep = name == null ? "" : name.getValue(); // survives the rebuild below
        int x = leftPos;
        int y = topPos;

        // The +/- steppers for offset (top row) and footprint (bottom row). "-" ids 0-5,
        // "+" ids 6-11.
        for (int row = 0; row < 2; row++) {
            for (int axis = 0; axis < 3; axis++) {
                // The same index picks the menu value that extractLabels shows. For example,
                // footprint Z is row 1, axis 2, so idx is 5: its "-" sends 5 and its "+" sends 11.
                int idx = row * 3 + axis;
                // Example: the footprint Y "-" lands at leftPos + 42 + 36 = leftPos + 78 and
                // topPos + 16 + 13 = topPos + 29.
                int bx = x + COL_X + axis * COL_W;
                int by = y + ROW_Y + row * ROW_H;
                Component axisLabel = Component.translatable(row == 0
                        ? "screen.allanex.loom.offset" : "screen.allanex.loom.size")
                        .append(" " + AXES[axis]);
                addRenderableWidget(Button.builder(Component.literal("-"), b -> button(idx))
                        .tooltip(Tooltip.create(axisLabel))
                        .bounds(bx, by, 9, 12).build());
                addRenderableWidget(Button.builder(Component.literal("+"), b -> button(idx + 6))
                        .tooltip(Tooltip.create(axisLabel))
                        .bounds(bx + 27, by, 9, 12).build());
            }
        }

        // Toggles: id 12 + index.
        String[] toggles = {"protect", "library", "strict"};
        for (int toggle = 0; toggle < 3; toggle++) {
            int id = 12 + toggle;
            // flag maps toggles 0, 1 and 2 to bits 1, 2 and 4. A set bit makes the label green
            // with the "on" tooltip; a clear bit makes it grey with "off". The three 52 px buttons
            // sit 54 px apart at x 8, 62 and 116.
            boolean on = (menu.value(6) & flag(toggle)) != 0;
            addRenderableWidget(Button.builder(Component.translatable("screen.allanex.loom."
                            + toggles[toggle]).withStyle(on ? ChatFormatting.GREEN : ChatFormatting.GRAY),
                            b -> button(id))
                    .tooltip(Tooltip.create(Component.translatable("screen.allanex.loom."
                            + (on ? "on" : "off"))))
                    .bounds(x + 8 + toggle * 54, y + 44, 52, 12).build());
        }

        name = new EditBox(font, x + 8, y + 58, 96, 14, Component.translatable("screen.allanex.loom.name"));
        // The limit is set before the kept text goes back in, so restored text is held to 32
        // characters like typed text.
        name.setMaxLength(32);
        name.setValue(keep);
        name.setHint(Component.translatable("screen.allanex.loom.name"));
        addRenderableWidget(name);
        // The name is read from the field when the button is clicked, not when it is built. The
        // arguments are the X, Y and Z position as decimal strings followed by the name, which may
        // be empty.
        addRenderableWidget(Button.builder(Component.translatable("screen.allanex.loom.record"),
                        b -> ClientPacketDistributor.sendToServer(new ColonyActionPayload(
                                menu.colonyId, "pattern_record",
                                List.of(Integer.toString(menu.pos.getX()),
                                        Integer.toString(menu.pos.getY()),
                                        Integer.toString(menu.pos.getZ()),
                                        name.getValue()))))
                .bounds(x + 108, y + 58, 60, 14).build());
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        // Rebuild the widgets when the toggle flags change, but not while a name is being typed.
        if (menu.value(6) != seen && !name.isFocused()) {
            // seen is updated first so the rebuild happens once per change. rebuildWidgets runs
            // init again, which replaces the focused field with a new unfocused one; that is why
            // the rebuild waits until focus leaves, and a pending change is applied on the first
            // tick after that.
            seen = menu.value(6);
            rebuildWidgets();
        }
    }

    @Override
    public boolean keyPressed(KeyEvent key) {
        // While the name field is focused it gets every key except Esc (256) first.
        if (name.isFocused() && key.key() != GLFW.GLFW_KEY_ESCAPE) {
            // A key the field does not handle is still swallowed while the field can take input,
            // so typing a letter that is also a screen key does not reach the container screen.
            // Only otherwise does it fall through.
            return name.keyPressed(key) || name.canConsumeInput() || super.keyPressed(key);
        }
        return super.keyPressed(key);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        // The whole 176 by 166 texture is drawn 1:1 at the panel origin.
        g.blit(RenderPipelines.GUI_TEXTURED, BACKGROUND, leftPos, topPos, 0, 0,
                imageWidth, imageHeight, imageWidth, imageHeight);
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int mouseX, int mouseY) {
        super.extractLabels(g, mouseX, mouseY);
        // Offset and footprint values: a label per row, each value centered in its column.
        for (int row = 0; row < 2; row++) {
            // Coordinates here are relative to the panel, so the two labels sit at y 18 and y 31.
            g.text(font, Component.translatable(row == 0 ? "screen.allanex.loom.offset"
                            : "screen.allanex.loom.size"),
                    8, ROW_Y + 2 + row * ROW_H, 0xFF404040, false);
            for (int axis = 0; axis < 3; axis++) {
                String value = Integer.toString(menu.value(row * 3 + axis));
                // Each value is centred on the middle of its column. Example: axis 1 with a 12 px
                // wide value gives 42 + 36 + 18 - 6 = 90.
                g.text(font, Component.literal(value),
                        COL_X + axis * COL_W + COL_W / 2 - font.width(value) / 2,
                        ROW_Y + 2 + row * ROW_H, 0xFF404040, false);
            }
        }

        // Scan progress while scanning, otherwise the maximum.
        int scan = menu.value(7);
        // A non-negative value 7 means a scan is running and is shown divided by 10 with integer
        // division, so 437 displays as 43. A negative value switches the text to the maximum from
        // value 8.
        if (scan >= 0) {
            g.text(font, Component.translatable("screen.allanex.loom.scanning", scan / 10),
                    108, 6, 0xFF2050A0, false);
        } else {
            g.text(font, Component.translatable("screen.allanex.loom.max", menu.value(8)),
                    108, 6, 0xFF404040, false);
        }

    }

    /**
     * Toggle 0 maps to 1, toggle 1 to 2, and any other index to 4. For the three toggles in use
     * this equals 1 << toggle.
     */
    private static int flag(int toggle) {
        return toggle == 0 ? 1 : toggle == 1 ? 2 : 4;
    }
}
