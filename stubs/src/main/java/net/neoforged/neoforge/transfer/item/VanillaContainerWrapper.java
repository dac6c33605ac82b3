// Stand-in for the transfer API's item handler over a vanilla container (net.neoforged.neoforge.transfer.item.VanillaContainerWrapper).
package net.neoforged.neoforge.transfer.item;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.Container;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * The slots of a Container (chest, barrel, furnace...) as an item handler: changes go straight to
 * the container and are undone when the transaction aborts; the container is marked changed once
 * the root transaction commits.
 */
public final class VanillaContainerWrapper extends SnapshotJournal<List<ItemStack>> implements ResourceHandler<ItemResource> {
    private final Container container;

    private VanillaContainerWrapper(Container container) {
        this.container = container;
    }

    public static ResourceHandler<ItemResource> of(Container container) {
        return new VanillaContainerWrapper(container);
    }

    @Override
    public int size() {
        return container.getContainerSize();
    }

    @Override
    public ItemResource getResource(int index) {
        return ItemResource.of(container.getItem(index));
    }

    @Override
    public long getAmountAsLong(int index) {
        return container.getItem(index).getCount();
    }

    @Override
    public long getCapacityAsLong(int index, ItemResource resource) {
        return resource.isEmpty() ? container.getMaxStackSize() : container.getMaxStackSize(resource.toStack(1));
    }

    @Override
    public boolean isValid(int index, ItemResource resource) {
        return container.canPlaceItem(index, resource.toStack(1));
    }

    @Override
    public int insert(int index, ItemResource resource, int amount, TransactionContext transaction) {
        // An empty resource or a negative amount returns 0 here; the NeoForge transfer API rejects
        // either with an IllegalArgumentException.
        if (resource.isEmpty() || amount <= 0 || !isValid(index, resource)) return 0;
        ItemStack here = container.getItem(index);
        if (!here.isEmpty() && !resource.matches(here)) return 0;
        int room = (int) getCapacityAsLong(index, resource) - here.getCount();
        int n = Math.min(room, amount);
        if (n <= 0) return 0;
        updateSnapshots(transaction);
        container.setItem(index, resource.toStack(here.getCount() + n));
        return n;
    }

    @Override
    public int extract(int index, ItemResource resource, int amount, TransactionContext transaction) {
        ItemStack here = container.getItem(index);
        // Same for extract: an empty resource or a negative amount gives 0 instead of throwing.
        if (resource.isEmpty() || amount <= 0 || here.isEmpty() || !resource.matches(here)) return 0;
        int n = Math.min(here.getCount(), amount);
        updateSnapshots(transaction);
        container.setItem(index, here.getCount() == n ? ItemStack.EMPTY : here.copyWithCount(here.getCount() - n));
        return n;
    }

    @Override
    protected List<ItemStack> createSnapshot() {
        List<ItemStack> copy = new ArrayList<>(size());
        for (int i = 0; i < size(); i++) copy.add(container.getItem(i).copy());
        return copy;
    }

    @Override
    protected void revertToSnapshot(List<ItemStack> snapshot) {
        for (int i = 0; i < snapshot.size(); i++) container.setItem(i, snapshot.get(i));
    }

    @Override
    protected void onRootCommit(List<ItemStack> originalState) {
        container.setChanged();
    }
}
