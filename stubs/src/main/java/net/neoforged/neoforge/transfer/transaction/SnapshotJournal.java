// Stand-in for the transfer API's snapshot journal (net.neoforged.neoforge.transfer.transaction.SnapshotJournal).
package net.neoforged.neoforge.transfer.transaction;

import java.util.ArrayList;

/**
 * State that takes part in transactions: before the first change at a transaction depth the
 * journal saves a snapshot, which is restored when that transaction aborts, handed to the parent
 * when it commits, and given to onRootCommit once the root commits.
 */
public abstract class SnapshotJournal<T> {
    private static final Object NONE = new Object();

    /** Snapshot per transaction depth, NONE where this journal has none. */
    private final ArrayList<Object> snapshots = new ArrayList<>();

    protected SnapshotJournal() {}

    protected abstract T createSnapshot();

    protected abstract void revertToSnapshot(T snapshot);

    /** Called after the root transaction committed, with the state from before it. */
    protected void onRootCommit(T originalState) {}

    /** Call before changing state inside transaction: saves a snapshot once per transaction depth. */
    public void updateSnapshots(TransactionContext transaction) {
        Transaction tx = (Transaction) transaction;
        tx.checkOpen();
        int d = tx.depth();
        while (snapshots.size() <= d) snapshots.add(NONE);
        if (snapshots.get(d) == NONE) {
            snapshots.set(d, createSnapshot());
            tx.add(this);
        }
    }

    @SuppressWarnings("unchecked")
    final void abort(int depth) {
        Object s = snapshots.set(depth, NONE);
        revertToSnapshot((T) s);
    }

    final void commitInto(int depth, Transaction parent) {
        Object s = snapshots.set(depth, NONE);
        if (snapshots.get(depth - 1) == NONE) {
            snapshots.set(depth - 1, s);
            parent.add(this);
        }
    }

    final Object takeRoot() {
        return snapshots.set(0, NONE);
    }

    @SuppressWarnings("unchecked")
    final void rootCommitted(Object original) {
        onRootCommit((T) original);
    }
}
