package dev.allanex.client.screen;

import dev.allanex.client.ClientRecipes;
import dev.allanex.processing.MachineRecipe;
import dev.allanex.processing.MatterCompilerBlockEntity;
import dev.allanex.registry.SlotMenu;
import dev.allanex.storage.MatterBufferBlockEntity;

import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.input.MouseButtonEvent;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

/**
 * Matter Compiler — a {@link SlotScreen} with a matter gauge that marks the
 * selected target's cost, and a ghost slot showing the target. The target is
 * chosen by clicking or scrolling the ghost slot, or by clicking it while
 * carrying the item to make; clicks only request, the selection comes back in
 * the container's synced data.
 */
public class CompilerScreen extends SlotScreen {
    private static final int GHOST_X = 79;
    private static final int GHOST_Y = 17;
    private static final int BAR_X = 24;
    private static final int BAR_Y = 18;

    public CompilerScreen(SlotMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    protected void init() {
        super.init();
        // Clear button (id 2).
        addRenderableWidget(Button.builder(Component.literal("x"), b -> click(2))
                .tooltip(Tooltip.create(Component.translatable("screen.allanex.matter_compiler.clear")))
                .bounds(leftPos + 98, topPos + 19, 12, 12).build());
    }

    /** Click indices: 0 and 1 cycle the target, 2 clears, 100 + i selects target i. */
    private void click(int button) {
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, button);
    }

    /** The selectable targets, taken from the client's recipe map. */
    private List<RecipeHolder<MachineRecipe>> list() {
        return MatterCompilerBlockEntity.targets(ClientRecipes.map());
    }

    /** The selected target's result; menu value 6 holds its list index + 1, 0 for none. */
    private ItemStack target() {
        // A value of 0 gives -1, meaning no target. An index past the end of the client's list
        // also yields EMPTY instead of throwing.
        int idx = menu.value(6) - 1;
        var list = list();
        return idx >= 0 && idx < list.size()
                ? list.get(idx).value().results().getFirst().item().create()
                : ItemStack.EMPTY;
    }

    /** The selected target's matter cost, 0 for none. */
    private long targetMatter() {
        int idx = menu.value(6) - 1;
        var list = list();
        return idx >= 0 && idx < list.size() ? list.get(idx).value().matter() : 0;
    }

    @Override
    public boolean mouseClicked(MouseButtonEvent event, boolean doubleClick) {
        if (isHovering(GHOST_X, GHOST_Y, 16, 16, event.x(), event.y())) {
            var carried = menu.getCarried();
            if (carried.isEmpty()) {
                // A right click (button 1) sends 1 and any other button sends 0, the same ids that
                // scrolling uses.
                click(event.button() == 1 ? 1 : 0); // an empty hand cycles the target
                return true;
            }
            // A carried item selects the target that produces it.
            var list = list();
            // The first target whose first result is the same item wins. If none matches, nothing
            // is sent, but the click is still consumed.
            for (int i = 0; i < list.size(); i++) {
                if (ItemStack.isSameItem(
                        list.get(i).value().results().getFirst().item().create(), carried)) {
                    // Index i refers to the client's targets() list, so it picks the intended
                    // target only while the server builds its list in the same order.
                    click(MatterCompilerBlockEntity.TARGET_BUTTON + i);
                    return true;
                }
            }
            return true; // the ghost slot never takes the carried item
        }
        return super.mouseClicked(event, doubleClick);
    }

    @Override
    public boolean mouseScrolled(double x, double y, double dx, double dy) {
        if (isHovering(GHOST_X, GHOST_Y, 16, 16, x, y) && dy != 0) {
            // Scrolling up sends 1, like a right click; scrolling down sends 0.
            click(dy > 0 ? 1 : 0);
            return true;
        }
        return super.mouseScrolled(x, y, dx, dy);
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(graphics, mouseX, mouseY, partialTick);
        int bx = leftPos + BAR_X;
        int by = topPos + BAR_Y;
        // The 52 px gauge spans 65536 matter. Ceil shows any non-zero amount as at least 1 px, and
        // min caps the height at 52. For example, 32768 gives 26 px and 1 gives 1 px.
        int h = (int) Math.min(52d, Math.ceil(52d * menu.value(5) / MatterCompilerBlockEntity.MU_CAPACITY));
        long need = targetMatter();
        graphics.fill(bx, by + 52 - h, bx + 6, by + 52, 0xFF8A4FFF);
        // Mark the selected target's cost on the gauge.
        if (need > 0 && need <= MatterCompilerBlockEntity.MU_CAPACITY) {
            int mark = by + 52 - (int) Math.round(52d * need / MatterCompilerBlockEntity.MU_CAPACITY);
            graphics.fill(bx - 1, mark, bx + 7, mark + 1, 0xFFF5D76E);
        }
        // Ghost of the selected target.
        var t = target();
        if (!t.isEmpty()) {
            int x = leftPos + GHOST_X;
            int y = topPos + GHOST_Y;
            graphics.fakeItem(t, x, y);
            // A translucent white wash over the fake item sets the ghost apart from a real stack.
            graphics.fill(x, y, x + 16, y + 16, 0x60FFFFFF);
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(graphics, mouseX, mouseY, partialTick);
        if (isHovering(BAR_X, BAR_Y, 6, 52, mouseX, mouseY)) {
            graphics.setTooltipForNextFrame(font, List.of(Component.translatable(
                    "screen.allanex.matter_compiler.matter",
                    MatterBufferBlockEntity.fmt(menu.value(5)),
                    MatterBufferBlockEntity.fmt(MatterCompilerBlockEntity.MU_CAPACITY)
            ).getVisualOrderText()), mouseX, mouseY);
        } else if (isHovering(GHOST_X, GHOST_Y, 16, 16, mouseX, mouseY)) {
            var t = target();
            var line = t.isEmpty()
                    ? Component.translatable("screen.allanex.matter_compiler.none")
                    : Component.translatable("screen.allanex.matter_compiler.target",
                            t.getHoverName(), MatterBufferBlockEntity.fmt(targetMatter()),
                            String.format(Locale.ROOT, "%.1f", MatterCompilerBlockEntity.ticks(targetMatter()) / 20.0));
            graphics.setTooltipForNextFrame(font, List.of(
                    line.getVisualOrderText(),
                    Component.translatable("screen.allanex.matter_compiler.hint").getVisualOrderText()), mouseX, mouseY);
        }
    }
}
