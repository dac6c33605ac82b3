/*
 * Helpers that read a crate item's container component into a fresh slot list, edit that list and
 * write it back onto the crate. take removes matching items across slots up to a limit and hands
 * them back as one stack; put fills empty or matching slots and returns what did not fit. Both go
 * through contents, so a crate without the component is treated as all empty slots.
 */
package dev.allanex.storage;

import dev.allanex.registry.AllanexItems;

import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;

/** Stack-list helpers over a Crate's inventory (the standard DataComponents.CONTAINER, 27 slots). */
public final class CrateItems {
    private CrateItems() {
    }

    /** Take up to {@code max} matching items out of the crate. */
    public static ItemStack take(ItemStack crate, ItemStack item, int max) {
        NonNullList<ItemStack> list = contents(crate);
        int got = 0;
        // Slots are scanned in order, and the loop stops once max is reached. Example: max 10 over
        // slots holding 4 and 8 takes 4, then 6, leaving 2 behind and returning a stack of 10.
        for (ItemStack s : list) {
            if (got >= max) {
                break;
            }
            if (ItemStack.isSameItemSameComponents(s, item)) {
                int n = Math.min(max - got, s.getCount());
                s.shrink(n);
                got += n;
            }
        }
        // The edited list only takes effect once it is written back as a new component.
        crate.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(list));
        return got == 0 ? ItemStack.EMPTY : item.copyWithCount(got);
    }

    /** Try to store the stack; returns the part that did NOT fit (EMPTY when it all went in). */
    public static ItemStack put(ItemStack crate, ItemStack stack) {
        NonNullList<ItemStack> list = contents(crate);
        ItemStack rest = stack.copy();
        // The first empty slot is used as soon as it is met, even if a matching partial stack sits
        // in a later slot. Example: 70 of a 64-stack item into an empty slot 0 puts 64 there and
        // carries 6 on.
        for (int i = 0; i < list.size() && !rest.isEmpty(); i++) {
            ItemStack s = list.get(i);
            if (s.isEmpty()) {
                list.set(i, rest.split(rest.getMaxStackSize()));
            } else if (ItemStack.isSameItemSameComponents(s, rest)) {
                int n = Math.min(rest.getCount(), s.getMaxStackSize() - s.getCount());
                s.grow(n);
                rest.shrink(n);
            }
        }
        crate.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(list));
        return rest;
    }

    private static NonNullList<ItemStack> contents(ItemStack crate) {
        // Sized by CrateBlockEntity.SLOTS, with every slot starting EMPTY so a crate with no
        // component reads as empty.
        NonNullList<ItemStack> list = NonNullList.withSize(CrateBlockEntity.SLOTS, ItemStack.EMPTY);
        ItemContainerContents c = crate.get(DataComponents.CONTAINER);
        if (c != null) {
            c.copyInto(list);
        }
        return list;
    }

    public static boolean isCrate(ItemStack stack) {
        return stack.is(AllanexItems.CRATE.get());
    }
}
