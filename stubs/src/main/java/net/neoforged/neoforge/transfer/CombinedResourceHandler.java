// Stand-in for the transfer API's handler concatenation (net.neoforged.neoforge.transfer.CombinedResourceHandler).
package net.neoforged.neoforge.transfer;

import java.util.List;

import net.neoforged.neoforge.transfer.resource.Resource;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** The slots of several handlers one after another; sizes are read on every call. */
public class CombinedResourceHandler<T extends Resource> implements ResourceHandler<T> {
    private final List<ResourceHandler<T>> handlers;

    @SafeVarargs
    public CombinedResourceHandler(ResourceHandler<T>... handlers) {
        this.handlers = List.of(handlers);
    }

    @Override
    public int size() {
        int n = 0;
        for (ResourceHandler<T> h : handlers) n += h.size();
        return n;
    }

    private ResourceHandler<T> handler(int index) {
        int i = index;
        for (ResourceHandler<T> h : handlers) {
            if (i < h.size()) return h;
            i -= h.size();
        }
        throw new IndexOutOfBoundsException("Index " + index + " out of bounds for size " + size());
    }

    private int local(int index) {
        int i = index;
        for (ResourceHandler<T> h : handlers) {
            if (i < h.size()) return i;
            i -= h.size();
        }
        throw new IndexOutOfBoundsException("Index " + index + " out of bounds for size " + size());
    }

    @Override
    public T getResource(int index) {
        return handler(index).getResource(local(index));
    }

    @Override
    public long getAmountAsLong(int index) {
        return handler(index).getAmountAsLong(local(index));
    }

    @Override
    public long getCapacityAsLong(int index, T resource) {
        return handler(index).getCapacityAsLong(local(index), resource);
    }

    @Override
    public boolean isValid(int index, T resource) {
        return handler(index).isValid(local(index), resource);
    }

    @Override
    public int insert(int index, T resource, int amount, TransactionContext transaction) {
        return handler(index).insert(local(index), resource, amount, transaction);
    }

    @Override
    public int extract(int index, T resource, int amount, TransactionContext transaction) {
        return handler(index).extract(local(index), resource, amount, transaction);
    }
}
