/*
 * Builds the client side of the nanite hive menu from integer values synced through the menu. Up
 * to eight corner-pair rows can be selected and shown as buttons. A depth and a terracing switch
 * are kept locally, then sent with the chosen pair as a colony action. Each container tick
 * refreshes row visibility and labels and re-clamps the selection and depth against the synced
 * pair count and height limit. The background draws an energy gauge, and the label pass turns
 * status flags and the claim state into text lines.
 */
package dev.allanex.client.screen;

import dev.allanex.Allanex;
import dev.allanex.colony.NaniteClaim;
import dev.allanex.colony.NaniteHiveBlockEntity;
import dev.allanex.network.ColonyActionPayload;
import dev.allanex.registry.SlotMenu;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.inventory.AbstractContainerScreen;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.player.Inventory;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

/**
 * The nanite hive's claim panel: pick a corner pair, set depth and terracing,
 * then start, resume or stop the claim.
 */
public class NaniteHiveScreen extends AbstractContainerScreen<SlotMenu> {
    private static final Identifier WIDGETS = Allanex.id("textures/gui/widgets.png");
    private static final Identifier BACKGROUND = Allanex.id("textures/gui/nanite_hive.png");

    /**
     * Each pair occupies seven menu values from index 10 + row * 7: offsets 0-2 are the first
     * corner relative to the hive, 3-5 the second corner, 6 the top relative to the hive's y;
     * eight rows end at index 65, so index 66 follows as the height limit.
     */
    private static final int ROW_DATA = 10;          // row data fields start here
    private static final int ROW_STRIDE = 7;

    private final List<Button> rows = new ArrayList<>();
    /**
     * -1 means no pair is selected; any value at or above `pairs()` is treated the same way.
     */
    private int selected = -1;
    /**
     * Extra blocks to dig below the lower corner; kept between 0 and `maxDepth()` by the buttons
     * and by each container tick.
     */
    private int depth;
    private boolean terrace = true;

    public NaniteHiveScreen(SlotMenu menu, Inventory inv, Component title) {
        super(menu, inv, title, menu.layout.width(), menu.layout.height());
        this.inventoryLabelY = menu.layout.invY() - 11;
    }

    @Override
    protected void init() {
        super.init();
        rows.clear();
        // Eight buttons match the cap of eight pairs in `pairs()`; their labels are filled in by
        // `containerTick`, not here.
        for (int i = 0; i < 8; i++) {
            final int row = i;
            // Selecting a row re-clamps depth at once, because the new pair may allow less depth
            // than the old one.
            rows.add(addRenderableWidget(Button.builder(Component.empty(),
                    b -> { selected = row; depth = Math.min(depth, maxDepth()); })
                    .bounds(leftPos + 8, topPos + 18 + 10 * i, 140, 10).build()));
        }
        // The minus buttons only floor at 0 and the plus buttons only cap at `maxDepth()`; with no
        // valid selection `maxDepth()` is 0, so plus clamps depth down to 0.
        addRenderableWidget(Button.builder(Component.literal("-8"),
                b -> depth = Math.max(0, depth - 8)).bounds(leftPos + 8, topPos + 101, 16, 12).build());
        addRenderableWidget(Button.builder(Component.literal("-1"),
                b -> depth = Math.max(0, depth - 1)).bounds(leftPos + 25, topPos + 101, 16, 12).build());
        addRenderableWidget(Button.builder(Component.literal("+1"),
                b -> depth = Math.min(maxDepth(), depth + 1)).bounds(leftPos + 60, topPos + 101, 16, 12).build());
        addRenderableWidget(Button.builder(Component.literal("+8"),
                b -> depth = Math.min(maxDepth(), depth + 8)).bounds(leftPos + 77, topPos + 101, 16, 12).build());
        addRenderableWidget(Button.builder(terraceLabel(),
                b -> { terrace = !terrace; b.setMessage(terraceLabel()); })
                .bounds(leftPos + 96, topPos + 101, 72, 12).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.allanex.nanite_hive.start"),
                b -> start()).bounds(leftPos + 8, topPos + 115, 36, 12).build());
        addRenderableWidget(Button.builder(Component.translatable("screen.allanex.nanite_hive.stop"),
                b -> send("claim_stop", List.of(Long.toString(menu.pos.asLong()))))
                .bounds(leftPos + 46, topPos + 115, 36, 12).build());
    }

    private Component terraceLabel() {
        return Component.translatable(terrace ? "screen.allanex.nanite_hive.terrace_on"
                : "screen.allanex.nanite_hive.terrace_off");
    }

    /**
     * Clamps the synced pair count to [0, 8] so a bad value can never index rows beyond the eight
     * buttons or the row data block.
     */
    private int pairs() {
        return Math.max(0, Math.min(8, menu.value(9)));
    }

    /**
     * Turns three consecutive row values into a world position by offsetting the hive's position.
     */
    private BlockPos rel(int row, int first) {
        int b = ROW_DATA + row * ROW_STRIDE + first;
        return menu.pos.offset(menu.value(b), menu.value(b + 1), menu.value(b + 2));
    }

    /** Height of the pair from its recorded top down to the lower of its two
     * corners, lowered by a further d blocks. */
    private int heightOf(int row, int d) {
        BlockPos a = rel(row, 0), b = rel(row, 3);
        int top = menu.pos.getY() + menu.value(ROW_DATA + row * ROW_STRIDE + 6);
        // E.g. hive y 64 with top offset 10 gives top 74; corners at y 60 and 62 with d = 3 give
        // 74 - (60 - 3) + 1 = 18 blocks, counting both ends.
        return top - (Math.min(a.getY(), b.getY()) - d) + 1;
    }

    /**
     * Returns 0 when no valid pair is selected; e.g. a limit of 24 and a pair height of 15 allow a
     * depth of 9, and a pair already over the limit allows 0.
     */
    private int maxDepth() {
        if (selected < 0 || selected >= pairs()) return 0;
        // Deepest setting that keeps the selected pair's height within the menu's height limit.
        return Math.max(0, menu.value(66) - heightOf(selected, 0));
    }

    /**
     * Reads the colony id from the hive block entity in the client level; gives null when there is
     * no level or the block at the menu position is not a hive.
     */
    private UUID colony() {
        return minecraft.level != null
                && minecraft.level.getBlockEntity(menu.pos) instanceof NaniteHiveBlockEntity h
                ? h.colonyId() : null;
    }

    /**
     * Sends nothing when no colony id is found, so the buttons do nothing outside a colony.
     */
    private void send(String action, List<String> args) {
        UUID c = colony();
        if (c != null) ClientPacketDistributor.sendToServer(new ColonyActionPayload(c, action, args));
    }

    private void start() {
        // State value 0 means no claim and any other value is the state's ordinal plus one, so
        // this checks for PAUSED; a paused claim is resumed even when no pair is selected.
        if (menu.value(0) == NaniteClaim.State.PAUSED.ordinal() + 1) {
            send("claim_resume", List.of(Long.toString(menu.pos.asLong())));
        } else if (selected >= 0 && selected < pairs()) {
            // Arguments are the hive position, both corner positions as packed longs, the depth,
            // and "on" or "off" for terracing.
            send("claim", List.of(Long.toString(menu.pos.asLong()),
                    Long.toString(rel(selected, 0).asLong()), Long.toString(rel(selected, 3).asLong()),
                    Integer.toString(depth), terrace ? "on" : "off"));
        }
    }

    @Override
    protected void containerTick() {
        super.containerTick();
        int n = pairs();
        // Clears the selection when the synced pair count shrinks below it.
        if (selected >= n) selected = -1;
        for (int i = 0; i < rows.size(); i++) {
            Button b = rows.get(i);
            b.visible = i < n;
            if (i < n) {
                BlockPos a = rel(i, 0), c = rel(i, 3);
                // Label arguments: inclusive x extent, inclusive z extent, lowest x, lowest z and
                // the height with no extra depth; the selected row gets a "> " prefix.
                Component text = Component.translatable("screen.allanex.nanite_hive.pair",
                        Math.abs(a.getX() - c.getX()) + 1, Math.abs(a.getZ() - c.getZ()) + 1,
                        Math.min(a.getX(), c.getX()), Math.min(a.getZ(), c.getZ()),
                        heightOf(i, 0));
                b.setMessage(i == selected ? Component.literal("> ").append(text) : text);
            }
        }
        // Re-clamps each tick because the synced pair data or height limit may have lowered the
        // allowed depth.
        depth = Math.min(depth, maxDepth());
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        super.extractBackground(g, mouseX, mouseY, a);
        g.blit(RenderPipelines.GUI_TEXTURED, BACKGROUND, leftPos, topPos, 0, 0,
                imageWidth, imageHeight, imageWidth, imageHeight);
        int cap = menu.value(5);
        if (menu.layout.energyX() >= 0 && cap > 0) {
            // The gauge fills upward from the bottom of a 52-pixel area, rounding up so any stored
            // energy shows; e.g. 10 of 40 gives ceil(13.0) = 13 pixels, capped at 52 if stored
            // exceeds capacity.
            int h = Math.min(52, (int) Math.ceil(52.0 * menu.value(4) / cap));
            g.blit(RenderPipelines.GUI_TEXTURED, WIDGETS, leftPos + menu.layout.energyX(),
                    topPos + menu.layout.energyY() + 52 - h,
                    24f, 52 - h, 12, h, 64, 64);
        }
    }

    @Override
    protected void extractLabels(GuiGraphicsExtractor g, int xm, int ym) {
        super.extractLabels(g, xm, ym);
        // Draws the depth between the -1 button (ends at x 41) and the +1 button (starts at x 60).
        g.text(font, Component.literal(Integer.toString(depth)), 44, 103, 0xFF404040, false);
        int flags = menu.value(8);
        // Only one swarm message shows, in priority order: flag 0x20, then 0x1, then 0x2, then the
        // assembling count when above zero, else the swarm count.
        Component swarm = (flags & 0x20) != 0 ? Component.translatable("screen.allanex.nanite_hive.no_recipe")
                : (flags & 0x1) != 0 ? Component.translatable("screen.allanex.nanite_hive.needs_paste")
                : (flags & 0x2) != 0 ? Component.translatable("screen.allanex.nanite_hive.cap_full")
                : menu.value(7) > 0
                ? Component.translatable("screen.allanex.nanite_hive.assembling", menu.value(7))
                : Component.translatable("screen.allanex.nanite_hive.swarms", menu.value(6));
        g.text(font, swarm, 86, 117, 0xFF404040, false);

        int st = menu.value(0);
        // Out-of-range state values fall through to the "no claim" text rather than indexing past
        // the enum.
        if (st > 0 && st <= NaniteClaim.State.values().length) {
            NaniteClaim.State s = NaniteClaim.State.values()[st - 1];
            g.text(font, Component.translatable("screen.allanex.nanite_hive.state",
                            Component.translatable("nanite.allanex.state." + s.getSerializedName()),
                            menu.value(1), menu.value(2), menu.value(3)), 8, 130,
                    s == NaniteClaim.State.RUN || s == NaniteClaim.State.DONE ? 0xFF404040 : 0xFFB01818, false);
        } else {
            g.text(font, Component.translatable("screen.allanex.nanite_hive.no_claim"), 8, 130, 0xFF404040, false);
        }

        boolean outside = colony() == null;
        // Priority: flag 0x8, then no colony, then flag 0x10, then the selected pair's height with
        // the chosen depth against the limit at index 66, else a prompt to pick a pair.
        Component info = (flags & 0x8) != 0 ? Component.translatable("screen.allanex.nanite_hive.stopped")
                : outside ? Component.translatable("screen.allanex.nanite_hive.no_colony")
                : (flags & 0x10) != 0 ? Component.translatable("screen.allanex.nanite_hive.no_buffer")
                : selected >= 0 && selected < pairs()
                ? Component.translatable("screen.allanex.nanite_hive.height",
                        heightOf(selected, depth), menu.value(66))
                : Component.translatable("screen.allanex.nanite_hive.pick");
        // Red when outside a colony or when flag 0x8 or 0x10 is set; mask 0x18 covers both flags.
        g.text(font, info, 8, 140, outside || (flags & 0x18) != 0 ? 0xFFB01818 : 0xFF404040, false);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float a) {
        super.extractRenderState(g, mouseX, mouseY, a);
        // The hover box is 12 by 52, the same area as the energy gauge.
        if (menu.layout.energyX() >= 0
                && isHovering(menu.layout.energyX(), menu.layout.energyY(), 12, 52, mouseX, mouseY)) {
            // Both synced energy values are multiplied by 100 for the tooltip text.
            g.setTooltipForNextFrame(font, List.of(Component.translatable("tooltip.allanex.energy",
                    menu.value(4) * 100, menu.value(5) * 100).getVisualOrderText()), mouseX, mouseY);
        }
    }
}
