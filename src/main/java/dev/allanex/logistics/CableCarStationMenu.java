package dev.allanex.logistics;

import dev.allanex.processing.MachineInventory;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.GuiLayout;
import dev.allanex.registry.GuiLayouts;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;
import net.neoforged.neoforge.transfer.item.ResourceHandlerSlot;

import org.jspecify.annotations.Nullable;

// The station's chest is split over two tabs of 27 slots each; only the slots of the current tab
// are active. Two part slots sit beside the tabs, followed by the player inventory.
public class CableCarStationMenu extends AbstractContainerMenu {
    /**
     * Menu slot order is the first tab 0..26, the second tab 27..53, then the two part slots
     * 54..55.
     */
    public static final int GRID = 27; // chest slots shown per tab
    public static final int PARTS = GRID * 2; // first part slot, after both tabs
    public static final int OWN = PARTS + 2; // chest + part slots; player slots follow

    private final class TabSlot extends ResourceHandlerSlot {
        private final int shownOn; // 0 or 1

        TabSlot(MachineInventory inv, int index, int x, int y, int shownOn) {
            super(inv, inv::set, index, x, y);
            this.shownOn = shownOn;
        }

        @Override
        public boolean isActive() {
            // Inactive slots are hidden, so only the chest half on the shown tab can be clicked.
            return tab == shownOn;
        }
    }

    public final GuiLayout layout;
    public final BlockPos pos;
    private final ContainerData data;
    private final @Nullable CableCarStationBlockEntity be;
    private int tab;

    public CableCarStationMenu(int id, Inventory playerInv, CableCarStationBlockEntity be) {
        this(id, playerInv, be.getBlockPos(), be.inventory(), be.parts(), be.data(), be);
    }

    // Client: empty stand-ins for the chest, the parts and the data, filled by the menu sync.
    public CableCarStationMenu(int id, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        // The client copy has 9 data entries, and addDataSlots syncs them by index.
        this(id, playerInv, buf.readBlockPos(),
                new MachineInventory(GRID, GRID, s -> true, () -> { }),
                new ItemStacksResourceHandler(2), new SimpleContainerData(9), null);
    }

    private CableCarStationMenu(int id, Inventory playerInv, BlockPos pos, MachineInventory inv,
            ItemStacksResourceHandler parts, ContainerData data, @Nullable CableCarStationBlockEntity be) {
        super(AllanexMenus.CABLE_CAR_STATION.get(), id);
        this.layout = GuiLayouts.CABLE_CAR_STATION;
        this.pos = pos;
        this.data = data;
        this.be = be;

        int[][] at = layout.slots();
        for (int i = 0; i < GRID; i++)
            addSlot(new TabSlot(inv, i, at[i][0], at[i][1], 0)); // first tab
        for (int i = 0; i < GRID; i++)
            addSlot(new TabSlot(inv, GRID + i, at[GRID + 2 + i][0], at[GRID + 2 + i][1], 1)); // second tab
        for (int i = 0; i < 2; i++)
            addSlot(new ResourceHandlerSlot(parts, parts::set, i, at[GRID + i][0], at[GRID + i][1]));

        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                addSlot(new Slot(playerInv, c + r * 9 + 9, 8 + c * 18, layout.invY() + r * 18));
        for (int c = 0; c < 9; c++)
            addSlot(new Slot(playerInv, c, 8 + c * 18, layout.invY() + 58));
        addDataSlots(data);
    }

    public int value(int i) {
        return data.get(i);
    }

    public int tab() {
        return tab;
    }

    // Buttons 0 and 1 switch the tab; any other id goes to the block entity.
    @Override
    public boolean clickMenuButton(Player player, int id) {
        // Ids 0 and 1 never reach the block entity. On the client be is null, so any other id
        // returns false.
        if (id == 0 || id == 1) {
            tab = id;
            return true;
        }
        return be != null && be.button(id);
    }

    // Shift-click: station slots go to the player; player items go to the part slots if they are
    // parts, otherwise into the first chest tab.
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem())
            return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        if (index < OWN) {
            // Fills from the end of the range, so the hotbar is tried before the main inventory.
            if (!moveItemStackTo(stack, OWN, slots.size(), true))
                return ItemStack.EMPTY;
        } else {
            boolean part = stack.is(AllanexItems.STEEL_PLATE.get()) || stack.is(Items.IRON_CHAIN);
            // A part that no longer fits in the part slots falls through to the chest.
            if ((!part || !moveItemStackTo(stack, PARTS, OWN, false))
                    && !moveItemStackTo(stack, 0, GRID, false))
                return ItemStack.EMPTY;
        }
        // An emptied slot is cleared through setByPlayer; a partly moved stack only marks the slot
        // changed.
        if (stack.isEmpty())
            slot.setByPlayer(ItemStack.EMPTY);
        else
            slot.setChanged();
        // A non-empty return makes the caller repeat the move. EMPTY stops it.
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // 64 is 8 blocks squared, measured from the block's centre.
        return player.level().getBlockEntity(pos) instanceof CableCarStationBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64;
    }
}
