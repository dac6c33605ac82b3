package dev.allanex.logistics;

import dev.allanex.processing.MachineInventory;
import dev.allanex.registry.AllanexItems;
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
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.ResourceHandlerSlot;

import org.jspecify.annotations.Nullable;

/**
 * The station's single combined screen. Slots: 0-26 = grid shown on tab 0,
 * 27-53 = grid shown on tab 1, 54 = crate slot, 55-63 = 3×3 ghost filter grid,
 * followed by the player inventory. {@code value(i)} reads the synced container data.
 */
public class MagRailStationMenu extends AbstractContainerMenu {
    /**
     * Menu indices: the tab-0 grid is 0-26, the tab-1 grid 27-53, the crate 54, the ghosts 55-63,
     * and OWN (64) is where the player inventory starts. Inventory indices differ: the crate is
     * inv slot 27 and tab 1 uses inv 28-54.
     */
    public static final int GRID = 27, CRATE = GRID * 2, GHOSTS = GRID * 2 + 1, OWN = GRID * 2 + 10;
    public final GuiLayout layout;
    public final BlockPos pos;
    /** Selected grid tab, set through {@link #clickMenuButton}. */
    private int tab;
    private final ContainerData data;
    private final @Nullable MagRailStationBlockEntity be;

    /** Server opener: the real inventory + the BE as ContainerData. */
    public MagRailStationMenu(int id, Inventory playerInv, MagRailStationBlockEntity be) {
        this(id, playerInv, be.getBlockPos(), be.inventory(), new Ghosts(be.filter(), be), be.data(), be);
    }

    /**
     * Client: rebuilt from the station pos with dummy data; live values arrive via menu
     * slot and data-slot sync. The inventory and ghosts are local dummies.
     */
    public MagRailStationMenu(int id, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        this(id, playerInv, buf.readBlockPos(), new MachineInventory(28, GRID, s -> true, () -> {}),
                new Ghosts(NonNullList.withSize(9, ItemStack.EMPTY), null), new SimpleContainerData(8), null);
    }

    private MagRailStationMenu(int id, Inventory playerInv, BlockPos pos,
                               MachineInventory inv, Container ghosts, ContainerData data,
                               @Nullable MagRailStationBlockEntity be) {
        super(AllanexMenus.MAG_RAIL_STATION.get(), id);
        this.layout = GuiLayouts.MAG_RAIL_STATION;
        this.pos = pos;
        this.data = data;
        this.be = be;

        int[][] at = layout.slots();
        for (int i = 0; i < GRID; i++) addSlot(new TabSlot(inv, i, at[i][0], at[i][1], 0));
        // Menu slot 27+i maps to inventory slot 28+i, skipping inventory slot 27, which is the
        // crate.
        for (int i = 0; i < GRID; i++) addSlot(new TabSlot(inv, GRID + 1 + i, at[GRID + 1 + i][0], at[GRID + 1 + i][1], 1));
        // The crate is inventory slot 27 but is added last, at menu index 54.
        addSlot(new ResourceHandlerSlot(inv, inv::set, GRID, at[GRID][0], at[GRID][1]));
        for (int i = 0; i < 9; i++) addSlot(new GhostSlot(ghosts, i, at[GHOSTS + i][0], at[GHOSTS + i][1]));

        // Player rows 9-35 become menu 64-90 and the hotbar 0-8 becomes menu 91-99.
        for (int r = 0; r < 3; r++)
            for (int c = 0; c < 9; c++)
                addSlot(new Slot(playerInv, c + r * 9 + 9, 8 + c * 18, layout.invY() + r * 18));
        for (int c = 0; c < 9; c++)
            addSlot(new Slot(playerInv, c, 8 + c * 18, layout.invY() + 58));
        // One synced slot is added per data entry, in order. The client copy holds 8 values.
        addDataSlots(data);
    }

    public int value(int i) { return data.get(i); }
    public int tab() { return tab; }

    @Override
    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        // Ghost clicks of any kind store a one-item copy of the carried stack, or clear the slot
        // if nothing is carried. The carried stack is never consumed, and the default pickup/place
        // is skipped.
        if (slotId >= GHOSTS && slotId < OWN) {
            slots.get(slotId).set(getCarried().isEmpty() ? ItemStack.EMPTY : getCarried().copyWithCount(1));
            return;
        }
        super.clicked(slotId, button, input, player);
    }

    // 0/1 = pick the visible grid tab; any other id is forwarded to the block entity.
    @Override
    public boolean clickMenuButton(Player player, int id) {
        if (id == 0 || id == 1) { tab = id; return true; }
        // On the client, be is null, so forwarded ids return false there.
        return be != null && be.button(id);
    }

    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot src = slots.get(index);
        if ((index >= GHOSTS && index < OWN) || !src.hasItem()) return ItemStack.EMPTY;
        ItemStack moving = src.getItem(), copy = moving.copy();
        // Both grids and the crate unload into the player inventory, searched from the hotbar end
        // backwards.
        if (index < GHOSTS) {
            if (!moveItemStackTo(moving, OWN, slots.size(), true)) return ItemStack.EMPTY;
        } else {
            // Crates try the crate slot first. Everything else, and a crate that gets no room
            // there, goes only to the tab-0 grid (menu 0-26), whichever tab is shown.
            boolean crateFirst = moving.is(AllanexItems.CRATE.get());
            // If part of a crate stack fits the crate slot, the grid is not tried for the rest in
            // this call.
            if (!(crateFirst && moveItemStackTo(moving, CRATE, CRATE + 1, false))
                    && !moveItemStackTo(moving, 0, GRID, false)) {
                return ItemStack.EMPTY;
            }
        }
        if (moving.isEmpty()) src.setByPlayer(ItemStack.EMPTY);
        else src.setChanged();
        return copy;
    }

    @Override
    public boolean stillValid(Player player) {
        // 64 is 8 squared: the player must be within 8 blocks of the block centre.
        return player.level().getBlockEntity(pos) instanceof MagRailStationBlockEntity
                && player.distanceToSqr(pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5) <= 64;
    }

    /** A grid slot that is only active while its tab is selected. */
    private final class TabSlot extends ResourceHandlerSlot {
        private final int shownOn;

        TabSlot(MachineInventory inv, int index, int x, int y, int shownOn) {
            super(inv, inv::set, index, x, y);
            this.shownOn = shownOn;
        }

        @Override
        public boolean isActive() {
            // Slots of the hidden tab stay in the menu but are inactive, so they are neither drawn
            // nor clickable.
            return tab == shownOn;
        }
    }

    /** Ghost filter container: writes go to the BE's ghost filter when present, otherwise to the local list (client side). */
    private record Ghosts(NonNullList<ItemStack> list, @Nullable MagRailStationBlockEntity be) implements Container {
        @Override public int getContainerSize() { return list.size(); }
        @Override public boolean isEmpty() { return list.stream().allMatch(ItemStack::isEmpty); }
        @Override public ItemStack getItem(int slot) { return list.get(slot); }
        /**
         * Ghost entries can never be taken out; they change only through setItem.
         */
        @Override public ItemStack removeItem(int slot, int count) { return ItemStack.EMPTY; }
        @Override public ItemStack removeItemNoUpdate(int slot) { return ItemStack.EMPTY; }
        @Override public void setItem(int slot, ItemStack stack) { if (be != null) be.setGhost(slot, stack); else list.set(slot, stack); }
        @Override public void setChanged() {}
        @Override public boolean stillValid(Player player) { return true; }
        /**
         * Clearing goes through setItem so it reaches the block entity on the server.
         */
        @Override public void clearContent() { for (int i = 0; i < list.size(); i++) setItem(i, ItemStack.EMPTY); }
    }

    /** A display-only filter slot: never placed into or picked from directly, only set through {@link #clicked}. */
    private static final class GhostSlot extends Slot {
        GhostSlot(Container c, int i, int x, int y) { super(c, i, x, y); }
        @Override public boolean mayPlace(ItemStack stack) { return false; }
        @Override public boolean mayPickup(Player player) { return false; }
    }
}
