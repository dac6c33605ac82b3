package dev.allanex.energy;

import dev.allanex.processing.MachineInventory;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.AllanexItems;

import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.ItemResource;

/** Slots holding single coolant cells; units are drawn from the cells in slot order. */
public class CoolantSlots extends MachineInventory {
    public static final int CELL_UNITS = 24000;

    public CoolantSlots(int slots, Runnable changed) {
        super(slots, 0, stack -> stack.is(AllanexItems.COOLANT_CELL.get()), changed);
    }

    /** Units left in a cell; a cell without the component counts as full. */
    public static int unitsOf(ItemStack stack) {
        // A cell without the component counts as full, so a fresh cell holds 24,000.
        return stack.isEmpty() ? 0 : stack.getOrDefault(AllanexComponents.COOLANT.get(), CELL_UNITS);
    }

    public int units() {
        int n = 0;
        for (int i = 0; i < size(); i++) n += unitsOf(get(i));
        return n;
    }

    public int capacity() {
        // This assumes one cell per slot, which matches getCapacity returning 1.
        return size() * CELL_UNITS;
    }

    public int cells() {
        int n = 0;
        for (int i = 0; i < size(); i++) if (!get(i).isEmpty()) n++;
        return n;
    }

    /** Draws up to {@code amount}; emptied cells are removed, partly drained ones keep the rest. Returns what it took. */
    public int draw(int amount) {
        int left = amount;
        for (int i = 0; i < size() && left > 0; i++) {
            ItemStack s = get(i);
            int have = unitsOf(s);
            // Empty slots report 0 and are skipped.
            if (have <= 0) continue;
            int take = Math.min(have, left);
            left -= take;
            if (take == have) {
                put(i, ItemStack.EMPTY);
            } else {
                // A drained cell is replaced through put with a one-item copy instead of being
                // changed in place.
                ItemStack next = s.copyWithCount(1);
                next.set(AllanexComponents.COOLANT.get(), have - take);
                put(i, next);
            }
        }
        // The result is less than amount when the coolant runs out.
        return amount - left;
    }

    @Override
    protected int getCapacity(int index, ItemResource resource) {
        return 1;
    }
}
