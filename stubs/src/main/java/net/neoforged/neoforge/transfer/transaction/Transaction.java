// Stand-in for the transfer API's transaction (net.neoforged.neoforge.transfer.transaction.Transaction).
package net.neoforged.neoforge.transfer.transaction;

import java.util.ArrayList;
import java.util.List;

import org.jspecify.annotations.Nullable;

/**
 * A unit of changes across any number of {@link SnapshotJournal}s. Closing without
 * {@link #commit()} reverts every journal touched in it; committing a nested transaction hands
 * its snapshots to the parent; committing the root calls each journal's onRootCommit. Transactions
 * are per thread and strictly nested.
 */
public final class Transaction implements TransactionContext, AutoCloseable {
    private static final ThreadLocal<@Nullable Transaction> CURRENT = new ThreadLocal<>();

    private final @Nullable Transaction parent;
    private final int depth;
    private final List<SnapshotJournal<?>> journals = new ArrayList<>();
    private boolean closed;

    private Transaction(@Nullable Transaction parent) {
        this.parent = parent;
        this.depth = parent == null ? 0 : parent.depth + 1;
    }

    /** Opens a root transaction; none may be open on this thread. */
    public static Transaction openRoot() {
        if (CURRENT.get() != null) throw new IllegalStateException("A transaction is already open on this thread");
        Transaction tx = new Transaction(null);
        CURRENT.set(tx);
        return tx;
    }

    /** Opens a transaction nested in parent (the innermost open one), or a root one for null. */
    public static Transaction open(@Nullable TransactionContext parent) {
        if (parent == null) return openRoot();
        Transaction p = (Transaction) parent;
        if (p.closed || CURRENT.get() != p) {
            throw new IllegalStateException("The parent must be the innermost open transaction");
        }
        Transaction tx = new Transaction(p);
        CURRENT.set(tx);
        return tx;
    }

    @Override
    public int depth() {
        return depth;
    }

    public void commit() {
        close(true);
    }

    /** Closes the transaction; when it was not committed, every change made in it is reverted. */
    @Override
    public void close() {
        if (!closed) close(false);
    }

    void checkOpen() {
        if (closed) throw new IllegalStateException("The transaction is closed");
        if (CURRENT.get() != this) throw new IllegalStateException("Only the innermost open transaction can be modified");
    }

    void add(SnapshotJournal<?> journal) {
        journals.add(journal);
    }

    private void close(boolean commit) {
        checkOpen();
        closed = true;
        CURRENT.set(parent);
        if (!commit) {
            for (int i = journals.size() - 1; i >= 0; i--) journals.get(i).abort(depth);
        } else if (parent != null) {
            for (SnapshotJournal<?> j : journals) j.commitInto(depth, parent);
        } else {
            List<Object> originals = new ArrayList<>(journals.size());
            for (SnapshotJournal<?> j : journals) originals.add(j.takeRoot());
            for (int i = 0; i < journals.size(); i++) journals.get(i).rootCommitted(originals.get(i));
        }
        journals.clear();
    }
}
