// Stand-in for the transfer API's handler helpers (net.neoforged.neoforge.transfer.ResourceHandlerUtil).
package net.neoforged.neoforge.transfer;

import java.util.function.Predicate;

import net.neoforged.neoforge.transfer.resource.Resource;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

public final class ResourceHandlerUtil {
    private ResourceHandlerUtil() {}

    /** True when no slot holds anything. */
    public static boolean isEmpty(ResourceHandler<?> handler) {
        for (int i = 0; i < handler.size(); i++) {
            if (!handler.getResource(i).isEmpty() && handler.getAmountAsLong(i) > 0) return false;
        }
        return true;
    }

    /** True when every slot holds a resource up to its capacity for it. */
    public static <T extends Resource> boolean isFull(ResourceHandler<T> handler) {
        for (int i = 0; i < handler.size(); i++) {
            T r = handler.getResource(i);
            if (r.isEmpty() || handler.getAmountAsLong(i) < handler.getCapacityAsLong(i, r)) return false;
        }
        return true;
    }

    /** Inserts into slots already holding the resource first, then into the others. */
    public static <T extends Resource> int insertStacking(ResourceHandler<T> handler, T resource, int amount,
                                                          TransactionContext transaction) {
        if (resource.isEmpty() || amount <= 0) return 0;
        int done = 0;
        for (int i = 0; i < handler.size() && done < amount; i++) {
            if (resource.equals(handler.getResource(i)) && handler.getAmountAsLong(i) > 0) {
                done += handler.insert(i, resource, amount - done, transaction);
            }
        }
        for (int i = 0; i < handler.size() && done < amount; i++) {
            done += handler.insert(i, resource, amount - done, transaction);
        }
        return done;
    }

    /**
     * Moves up to amount of the resources matching filter from one handler to the other, slot by
     * slot; only what the target accepts leaves the source. Returns the amount moved.
     */
    public static <T extends Resource> int move(ResourceHandler<T> from, ResourceHandler<T> to, Predicate<T> filter,
                                                int amount, TransactionContext transaction) {
        int moved = 0;
        for (int i = 0; i < from.size() && moved < amount; i++) {
            T r = from.getResource(i);
            if (r.isEmpty() || !filter.test(r)) continue;
            int accepted;
            try (Transaction sub = Transaction.open(transaction)) {
                int out = from.extract(i, r, amount - moved, sub);
                if (out <= 0) continue;
                accepted = to.insert(r, out, sub);
                if (accepted == out) {
                    sub.commit();
                    moved += accepted;
                    continue;
                }
            }
            if (accepted <= 0) continue;
            try (Transaction sub = Transaction.open(transaction)) {
                int out = from.extract(i, r, accepted, sub);
                if (out > 0 && to.insert(r, out, sub) == out) {
                    sub.commit();
                    moved += out;
                }
            }
        }
        return moved;
    }
}
