// Stand-in for the game's server-side menu (net.minecraft.world.inventory.AbstractContainerMenu).
package net.minecraft.world.inventory;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.NonNullList;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

public abstract class AbstractContainerMenu {
    public static final int SLOT_CLICKED_OUTSIDE = -999;

    public final NonNullList<Slot> slots = NonNullList.create();
    public final int containerId;
    private final @Nullable MenuType<?> menuType;
    /** Data slots: one (data, index) pair per synced int. */
    private final List<ContainerData> dataSources = new ArrayList<>();
    private final List<Integer> dataIndices = new ArrayList<>();
    private ItemStack carried = ItemStack.EMPTY;
    /** The client's view as last sent (null: not sent yet). */
    private final List<@Nullable ItemStack> remoteSlots = new ArrayList<>();
    private final List<@Nullable Integer> remoteData = new ArrayList<>();
    private @Nullable ContainerSynchronizer synchronizer;

    protected AbstractContainerMenu(@Nullable MenuType<?> menuType, int containerId) {
        this.menuType = menuType;
        this.containerId = containerId;
    }

    public MenuType<?> getType() {
        if (menuType == null) throw new UnsupportedOperationException("this menu has no menu type");
        return menuType;
    }

    protected Slot addSlot(Slot slot) {
        slot.index = slots.size();
        slots.add(slot);
        return slot;
    }

    protected void addDataSlots(ContainerData data) {
        for (int i = 0; i < data.getCount(); i++) {
            dataSources.add(data);
            dataIndices.add(i);
        }
    }

    /** Client-side update of one synced int, by data-slot index. */
    public void setData(int id, int value) {
        dataSources.get(id).set(dataIndices.get(id), value);
    }

    public Slot getSlot(int index) {
        return slots.get(index);
    }

    public ItemStack getCarried() {
        return carried;
    }

    public void setCarried(ItemStack stack) {
        this.carried = stack;
    }

    /** The player's client starts following this menu: everything is sent at the next broadcast. */
    public void setSynchronizer(ContainerSynchronizer synchronizer) {
        this.synchronizer = synchronizer;
        remoteSlots.clear();
        remoteData.clear();
        broadcastChanges();
    }

    /** Sends the slots and data values that changed since the last call to the client. */
    public void broadcastChanges() {
        // Unlike the game, the cursor's carried stack is never sent to the client here, and no
        // slot listeners are told of changes.
        if (synchronizer == null) return;
        for (int i = 0; i < slots.size(); i++) {
            ItemStack now = slots.get(i).getItem();
            if (remoteSlots.size() <= i) remoteSlots.add(null);
            ItemStack sent = remoteSlots.get(i);
            if (sent != null && ItemStack.matches(sent, now)) continue;
            remoteSlots.set(i, now.copy());
            synchronizer.sendSlotChange(this, i, now.copy());
        }
        for (int id = 0; id < dataSources.size(); id++) {
            int now = dataSources.get(id).get(dataIndices.get(id));
            if (remoteData.size() <= id) remoteData.add(null);
            Integer sent = remoteData.get(id);
            if (sent != null && sent == now) continue;
            remoteData.set(id, now);
            synchronizer.sendDataChange(this, id, now);
        }
    }

    public boolean clickMenuButton(Player player, int id) {
        return false;
    }

    public abstract ItemStack quickMoveStack(Player player, int index);

    public abstract boolean stillValid(Player player);

    /** Closing: whatever the cursor carries goes back to the player's inventory or is dropped. */
    public void removed(Player player) {
        // Unlike the game, this also runs on the client and never drops the stack straight away
        // for a dead or disconnected player.
        if (!carried.isEmpty()) {
            if (!player.getInventory().add(carried)) player.drop(carried, false);
            carried = ItemStack.EMPTY;
        }
    }

    public void clicked(int slotId, int button, ContainerInput input, Player player) {
        switch (input) {
            case PICKUP -> pickup(slotId, button, player);
            case QUICK_MOVE -> {
                if (slotId < 0) return;
                Slot slot = slots.get(slotId);
                if (!slot.mayPickup(player)) return;
                ItemStack moved = quickMoveStack(player, slotId);
                while (!moved.isEmpty() && ItemStack.isSameItem(slot.getItem(), moved)) {
                    moved = quickMoveStack(player, slotId);
                }
            }
            case SWAP -> swap(slotId, button, player);
            case THROW -> {
                if (slotId < 0 || !carried.isEmpty()) return;
                Slot slot = slots.get(slotId);
                int n = button == 0 ? 1 : slot.getItem().getCount();
                ItemStack thrown = slot.safeTake(n, Integer.MAX_VALUE, player);
                if (!thrown.isEmpty()) player.drop(thrown, true);
            }
            case PICKUP_ALL -> {
                if (slotId < 0 || carried.isEmpty()) return;
                // One forward pass with no canTakeItemForPickAll check; the game makes two passes,
                // partial stacks before full ones, in a direction set by the button.
                for (Slot s : slots) {
                    if (carried.getCount() >= carried.getMaxStackSize()) break;
                    if (s.hasItem() && s.mayPickup(player) && ItemStack.isSameItemSameComponents(s.getItem(), carried)) {
                        ItemStack got = s.safeTake(carried.getMaxStackSize() - carried.getCount(), Integer.MAX_VALUE, player);
                        carried.grow(got.getCount());
                    }
                }
            }
            case CLONE, QUICK_CRAFT -> {
                // Creative cloning and drag-splitting are client conveniences the host does not model.
            }
        }
    }

    /**
     * Unlike the game, no item or slot stacked-on override (as bundles use) is tried before these
     * cases.
     */
    private void pickup(int slotId, int button, Player player) {
        if (slotId == SLOT_CLICKED_OUTSIDE) {
            if (carried.isEmpty()) return;
            if (button == 0) {
                player.drop(carried, true);
                carried = ItemStack.EMPTY;
            } else {
                player.drop(carried.split(1), true);
            }
            return;
        }
        if (slotId < 0) return;
        Slot slot = slots.get(slotId);
        ItemStack here = slot.getItem();
        if (here.isEmpty()) {
            if (!carried.isEmpty()) {
                int n = button == 0 ? carried.getCount() : 1;
                carried = slot.safeInsert(carried, n);
            }
        } else if (slot.mayPickup(player)) {
            if (carried.isEmpty()) {
                int n = button == 0 ? here.getCount() : (here.getCount() + 1) / 2;
                carried = slot.safeTake(n, Integer.MAX_VALUE, player);
            } else if (slot.mayPlace(carried)) {
                if (ItemStack.isSameItemSameComponents(here, carried)) {
                    int n = button == 0 ? carried.getCount() : 1;
                    carried = slot.safeInsert(carried, n);
                } else if (carried.getCount() <= slot.getMaxStackSize(carried)) {
                    ItemStack old = here;
                    slot.setByPlayer(carried);
                    carried = old;
                }
            } else if (ItemStack.isSameItemSameComponents(here, carried)) {
                ItemStack got = slot.safeTake(here.getCount(), carried.getMaxStackSize() - carried.getCount(), player);
                carried.grow(got.getCount());
            }
        }
        slot.setChanged();
    }

    private void swap(int slotId, int button, Player player) {
        if (slotId < 0) return;
        Inventory inv = player.getInventory();
        Slot slot = slots.get(slotId);
        ItemStack fromInv = inv.getItem(button);
        ItemStack here = slot.getItem();
        if (fromInv.isEmpty() && here.isEmpty()) return;
        if (fromInv.isEmpty()) {
            if (slot.mayPickup(player)) {
                inv.setItem(button, here);
                slot.setByPlayer(ItemStack.EMPTY);
                slot.onTake(player, here);
            }
        } else if (here.isEmpty()) {
            if (slot.mayPlace(fromInv)) {
                int max = slot.getMaxStackSize(fromInv);
                if (fromInv.getCount() > max) slot.setByPlayer(fromInv.split(max));
                else {
                    inv.setItem(button, ItemStack.EMPTY);
                    slot.setByPlayer(fromInv);
                }
            }
        } else if (slot.mayPickup(player) && slot.mayPlace(fromInv)) {
            int max = slot.getMaxStackSize(fromInv);
            if (fromInv.getCount() > max) {
                slot.setByPlayer(fromInv.split(max));
                slot.onTake(player, here);
                if (!inv.add(here)) player.drop(here, true);
            } else {
                inv.setItem(button, here);
                slot.setByPlayer(fromInv);
                slot.onTake(player, here);
            }
        }
    }

    /**
     * Merges {@code stack} into slots [start, end) (backwards when {@code reverse}): first onto
     * matching stacks, then into empty slots. Shrinks {@code stack}; true if anything moved.
     */
    protected boolean moveItemStackTo(ItemStack stack, int start, int end, boolean reverse) {
        boolean moved = false;
        int i = reverse ? end - 1 : start;
        if (stack.isStackable()) {
            while (!stack.isEmpty() && (reverse ? i >= start : i < end)) {
                Slot slot = slots.get(i);
                ItemStack here = slot.getItem();
                if (!here.isEmpty() && ItemStack.isSameItemSameComponents(stack, here)) {
                    int total = here.getCount() + stack.getCount();
                    int max = slot.getMaxStackSize(here);
                    if (total <= max) {
                        stack.setCount(0);
                        here.setCount(total);
                        slot.setChanged();
                        moved = true;
                    } else if (here.getCount() < max) {
                        stack.shrink(max - here.getCount());
                        here.setCount(max);
                        slot.setChanged();
                        moved = true;
                    }
                }
                i += reverse ? -1 : 1;
            }
        }
        if (!stack.isEmpty()) {
            i = reverse ? end - 1 : start;
            while (reverse ? i >= start : i < end) {
                Slot slot = slots.get(i);
                if (slot.getItem().isEmpty() && slot.mayPlace(stack)) {
                    int max = slot.getMaxStackSize(stack);
                    slot.setByPlayer(stack.split(Math.min(stack.getCount(), max)));
                    slot.setChanged();
                    moved = true;
                    break;
                }
                i += reverse ? -1 : 1;
            }
        }
        return moved;
    }
}
