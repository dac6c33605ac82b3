// Stand-in for the transfer API's access to an item in a container (net.neoforged.neoforge.transfer.access.ItemAccess).
package net.neoforged.neoforge.transfer.access;

import net.neoforged.neoforge.capabilities.ItemCapability;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

/** The item stack in some place (e.g. one slot of a handler) that an item capability may change. */
public interface ItemAccess {
    /** The item in one slot of a handler; changes go through the handler's insert and extract. */
    static ItemAccess forHandlerIndex(ResourceHandler<ItemResource> handler, int index) {
        return new ItemAccess() {
            @Override
            public ItemResource getResource() {
                return handler.getResource(index);
            }

            @Override
            public int getAmount() {
                return handler.getAmountAsInt(index);
            }

            @Override
            public int insert(ItemResource resource, int amount, TransactionContext transaction) {
                return handler.insert(index, resource, amount, transaction);
            }

            @Override
            public int extract(ItemResource resource, int amount, TransactionContext transaction) {
                return handler.extract(index, resource, amount, transaction);
            }
        };
    }

    ItemResource getResource();

    int getAmount();

    int insert(ItemResource resource, int amount, TransactionContext transaction);

    int extract(ItemResource resource, int amount, TransactionContext transaction);

    /** Replaces amount of the current item with newResource; all or nothing. */
    default int exchange(ItemResource newResource, int amount, TransactionContext transaction) {
        try (Transaction sub = Transaction.open(transaction)) {
            int out = extract(getResource(), amount, sub);
            if (out > 0 && insert(newResource, out, sub) == out) {
                sub.commit();
                return out;
            }
            return 0;
        }
    }

    default <T> @Nullable T getCapability(ItemCapability<T, ItemAccess> capability) {
        ItemResource r = getResource();
        return r.isEmpty() ? null : capability.getCapability(r.toStack(getAmount()), this);
    }
}
