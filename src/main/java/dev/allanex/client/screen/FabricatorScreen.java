/*
 * The fabricator screen draws a ghost cell for the chosen target, with three buttons under it that
 * send button ids to the container. Value 5 is a 1-based index into FabricatorBlockEntity.targets
 * taken over the client recipe map, and target() resolves it again each time it is called. The
 * background uses it to draw the item washed out, and the tooltip uses it to name the item or say
 * there is none. The buttons only send ids; the server-side menu changes the index, and the new
 * value reaches the screen through sync.
 */
package dev.allanex.client.screen;

import dev.allanex.client.ClientRecipes;
import dev.allanex.processing.FabricatorBlockEntity;
import dev.allanex.processing.MachineRecipe;
import dev.allanex.registry.SlotMenu;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeHolder;

/** The fabricator: a ghost cell showing the chosen target, with buttons to step
 * through the targets or clear the choice. */
public class FabricatorScreen extends SlotScreen {
    private static final int GHOST_X = 124;
    private static final int GHOST_Y = 17;

    public FabricatorScreen(SlotMenu menu, Inventory inv, Component title) {
        super(menu, inv, title);
    }

    @Override
    protected void init() {
        super.init();
        // The button row starts 10 px left of the cell and 20 px below its top, which leaves 4 px
        // under the 16 px cell.
        int x = leftPos + GHOST_X - 10;
        int y = topPos + GHOST_Y + 20;
        // The ids are 1 for previous, 0 for next and 2 for clear; how each one steps or wraps is
        // decided by the menu.
        addRenderableWidget(Button.builder(Component.literal("<"), b -> click(1))
                .tooltip(Tooltip.create(Component.translatable("screen.allanex.fabricator.prev")))
                .bounds(x, y, 12, 12).build());
        addRenderableWidget(Button.builder(Component.literal(">"), b -> click(0))
                .tooltip(Tooltip.create(Component.translatable("screen.allanex.fabricator.next")))
                .bounds(x + 13, y, 12, 12).build());
        addRenderableWidget(Button.builder(Component.literal("x"), b -> click(2))
                .tooltip(Tooltip.create(Component.translatable("screen.allanex.fabricator.clear")))
                .bounds(x + 26, y, 12, 12).build());
    }

    /**
     * Sends the id through the game mode to the container open on the server.
     */
    private void click(int button) {
        minecraft.gameMode.handleInventoryButtonClick(menu.containerId, button);
    }

    /** The target item, looked up from the synced index (1-based, 0 for none). */
    private ItemStack target() {
        // Index 0 becomes -1 and so means no target; a value of 3 picks the third entry, at index
        // 2.
        int idx = menu.value(5) - 1;
        // The target list is rebuilt from the client recipe map on every call, once for the
        // background and once more for the tooltip.
        List<RecipeHolder<MachineRecipe>> list = FabricatorBlockEntity.targets(ClientRecipes.map());
        // An index past the end of the client's list shows an empty cell rather than throwing.
        if (idx >= 0 && idx < list.size()) {
            List<ItemStack> results = list.get(idx).value().allResults();
            // Only the recipe's first result is shown; a recipe with no results counts as no
            // target.
            return results.isEmpty() ? ItemStack.EMPTY : results.get(0);
        }
        return ItemStack.EMPTY;
    }

    @Override
    public void extractBackground(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractBackground(g, mouseX, mouseY, partialTick);
        // The target slot, drawn as a lone ghost cell.
        int x = leftPos + GHOST_X;
        int y = topPos + GHOST_Y;
        // A 1 px dark border is drawn around an 18 px square, then the 16 px grey face inside it.
        g.fill(x - 1, y - 1, x + 17, y + 17, 0xFF373737);
        g.fill(x, y, x + 16, y + 16, 0xFF8B8B8B);
        ItemStack t = target();
        if (!t.isEmpty()) {
            g.fakeItem(t, x, y);
            g.fill(x, y, x + 16, y + 16, 0x60FFFFFF); // ghosted, never pickable
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor g, int mouseX, int mouseY, float partialTick) {
        super.extractRenderState(g, mouseX, mouseY, partialTick);
        // The tooltip names the target by its hover name, or shows the none text when the cell is
        // empty.
        if (isHovering(GHOST_X, GHOST_Y, 16, 16, mouseX, mouseY)) {
            ItemStack t = target();
            g.setTooltipForNextFrame(font, List.of(
                    (t.isEmpty() ? Component.translatable("screen.allanex.fabricator.none")
                            : Component.translatable("screen.allanex.fabricator.target", t.getHoverName()))
                            .getVisualOrderText()), mouseX, mouseY);
        }
    }
}
