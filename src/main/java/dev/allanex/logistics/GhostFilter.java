package dev.allanex.logistics;

import java.util.function.BiConsumer;

import net.minecraft.core.NonNullList;
import net.minecraft.world.Container;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/**
 * The ghost filter container of the filter and capsule station menus: writes go to the block
 * entity's setGhost when there is one (server side), otherwise to the local list (client side).
 */
record GhostFilter(NonNullList<ItemStack> list, @Nullable BiConsumer<Integer, ItemStack> write) implements Container {
    @Override public int getContainerSize() { return list.size(); }
    @Override public boolean isEmpty() { return list.stream().allMatch(ItemStack::isEmpty); }
    @Override public ItemStack getItem(int slot) { return list.get(slot); }
    // Ghost entries are never taken out; they change only through setItem.
    @Override public ItemStack removeItem(int slot, int count) { return ItemStack.EMPTY; }
    @Override public ItemStack removeItemNoUpdate(int slot) { return ItemStack.EMPTY; }
    @Override public void setItem(int slot, ItemStack stack) { if (write != null) write.accept(slot, stack); else list.set(slot, stack); }
    @Override public void setChanged() {}
    @Override public boolean stillValid(Player player) { return true; }
    @Override public void clearContent() { for (int i = 0; i < list.size(); i++) setItem(i, ItemStack.EMPTY); }

    /** A display-only filter slot, set only through the menu's clicked. */
    static final class GhostSlot extends Slot {
        GhostSlot(Container c, int i, int x, int y) { super(c, i, x, y); }
        @Override public boolean mayPlace(ItemStack stack) { return false; }
        @Override public boolean mayPickup(Player player) { return false; }
    }
}
