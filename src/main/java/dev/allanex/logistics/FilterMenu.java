package dev.allanex.logistics;

import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.GuiLayout;
import dev.allanex.registry.GuiLayouts;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The splitter's and the sorting chute's config screen: 9 ghost filter slots (menu 0-8), then the
 * player inventory. The menu type tells the two blocks apart; buttons 0-3 toggle the block's modes.
 */
public class FilterMenu extends AbstractContainerMenu {
    public static final int GHOSTS = 9;
    private final BlockPos pos;
    private final ContainerData data;
    private final @Nullable FilterBlockEntity be;

    /** Server opener: the type follows the block, the ghosts write through to it. */
    public FilterMenu(int id, Inventory playerInv, FilterBlockEntity be) {
        this(be.isSplitter() ? AllanexMenus.BELT_SPLITTER.get() : AllanexMenus.SORTING_CHUTE.get(), id, playerInv,
                be.getBlockPos(), new GhostFilter(be.filter(), be::setGhost), be.data(), be);
    }

    /** Client: local ghosts and zeroed values (5, as the block's data), filled by the menu sync. */
    public FilterMenu(MenuType<FilterMenu> type, int id, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        this(type, id, playerInv, buf.readBlockPos(),
                new GhostFilter(NonNullList.withSize(GHOSTS, ItemStack.EMPTY), null), new SimpleContainerData(5), null);
    }

    private FilterMenu(MenuType<?> type, int id, Inventory playerInv, BlockPos pos, Container ghosts,
                       ContainerData data, @Nullable FilterBlockEntity be) {
        super(type, id);
        this.pos = pos;
        this.data = data;
        this.be = be;
        // Both layouts place the ghosts the same way; each is picked by its own menu type.
        GuiLayout layout = type == AllanexMenus.BELT_SPLITTER.get() ? GuiLayouts.BELT_SPLITTER : GuiLayouts.SORTING_CHUTE;

        int[][] at = layout.slots();
        for (int i = 0; i < GHOSTS; i++) addSlot(new GhostFilter.GhostSlot(ghosts, i, at[i][0], at[i][1]));
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                addSlot(new Slot(playerInv, c + r * 9 + 9, 8 + c * 18, layout.invY() + r * 18));
        for (int c = 0; c < 9; c++)
            addSlot(new Slot(playerInv, c, 8 + c * 18, layout.invY() + 58));
        addDataSlots(data);
    }

    public int value(int i) { return data.get(i); }

    @Override
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        // A ghost click stores a one-item copy of the carried stack, or clears the slot when
        // nothing is carried; the carried stack stays where it is.
        if (slotId >= 0 && slotId < GHOSTS) {
            slots.get(slotId).set(getCarried().isEmpty() ? ItemStack.EMPTY : getCarried().copyWithCount(1));
            return;
        }
        super.clicked(slotId, button, input, player);
    }

    // 0 = alternate/filter (splitter only), 1 = side, 2 = whitelist, 3 = component matching.
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // On the client be is null, so nothing is toggled there.
        if (be == null || id < 0 || id > 3) return false;
        be.button(id);
        return true;
    }

    // Only ghosts belong to the block, and they take no real items, so shift-click moves nothing.
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        return ItemStack.EMPTY;
    }

    @Override
    public boolean stillValid(Player player) {
        // 64 is 8 blocks squared, measured from the block's centre.
        return player.level().getBlockEntity(pos) instanceof FilterBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64;
    }
}
