// Stand-in for the transfer API's energy kept in an item component (net.neoforged.neoforge.transfer.energy.ItemAccessEnergyHandler).
package net.neoforged.neoforge.transfer.energy;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.access.ItemAccess;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * Energy stored per item in an Integer data component; a change swaps the accessed items for
 * items carrying the new amount (split evenly across the stack).
 */
public class ItemAccessEnergyHandler implements EnergyHandler {
    private final ItemAccess access;
    private final DataComponentType<Integer> component;
    private final int capacity;
    private final int maxInsert;
    private final int maxExtract;

    public ItemAccessEnergyHandler(ItemAccess access, DataComponentType<Integer> energyComponent, int capacity,
                                   int maxInsert, int maxExtract) {
        this.access = access;
        this.component = energyComponent;
        this.capacity = capacity;
        this.maxInsert = maxInsert;
        this.maxExtract = maxExtract;
    }

    private int stored(ItemResource r) {
        Integer v = r.get(component);
        return v == null ? 0 : v;
    }

    @Override
    public long getAmountAsLong() {
        return (long) stored(access.getResource()) * access.getAmount();
    }

    @Override
    public long getCapacityAsLong() {
        return (long) capacity * access.getAmount();
    }

    @Override
    public int insert(int amount, TransactionContext transaction) {
        ItemResource r = access.getResource();
        int count = access.getAmount();
        // A negative amount returns 0 here, where the NeoForge transfer API throws an
        // IllegalArgumentException.
        if (r.isEmpty() || count <= 0 || amount <= 0) return 0;
        int stored = stored(r);
        int each = Math.min(amount / count, Math.min(maxInsert, capacity - stored));
        return each > 0 && change(r, count, stored + each, transaction) ? each * count : 0;
    }

    @Override
    public int extract(int amount, TransactionContext transaction) {
        ItemResource r = access.getResource();
        int count = access.getAmount();
        // Same for extract: a negative amount gives 0 instead of the library's exception.
        if (r.isEmpty() || count <= 0 || amount <= 0) return 0;
        int stored = stored(r);
        int each = Math.min(amount / count, Math.min(maxExtract, stored));
        return each > 0 && change(r, count, stored - each, transaction) ? each * count : 0;
    }

    private boolean change(ItemResource r, int count, int newAmount, TransactionContext transaction) {
        ItemStack changed = r.toStack(1);
        changed.set(component, newAmount);
        return access.exchange(ItemResource.of(changed), count, transaction) == count;
    }
}
