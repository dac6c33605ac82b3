/*
 * Exposes a worker's battery to NeoForge energy transfer as an insert-only handler. Inserts
 * accumulate in pending, which SnapshotJournal snapshots per transaction so aborted transactions
 * restore it; only the root commit writes pending into the worker through setEnergy.
 */
package dev.allanex.worker;

import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/** Exposes a worker's battery through the NeoForge transfer API, insert-only. */
public final class WorkerEnergyHandler extends SnapshotJournal<Integer> implements EnergyHandler {
    private final WorkerEntity worker;
    private final int maxInsert;
    /**
     * -1 means no uncommitted insert, so current() reads the worker's live energy.
     */
    private int pending = -1;

    public WorkerEnergyHandler(WorkerEntity worker, int maxInsert) {
        this.worker = worker;
        this.maxInsert = maxInsert;
    }

    private int current() {
        return pending >= 0 ? pending : worker.energy();
    }

    public long getAmountAsLong() {
        return current();
    }

    public long getCapacityAsLong() {
        return worker.workerType.capacity();
    }

    @Override
    public int insert(int amount, TransactionContext transaction) {
        int space = worker.workerType.capacity() - current();
        // With amount 500, maxInsert 200, capacity 1000 and 900 stored, 100 is accepted; negative
        // space or amount gives 0.
        int accepted = Math.max(0, Math.min(Math.min(amount, maxInsert), space));
        if (accepted > 0) {
            // Snapshotting before changing pending lets a revert restore the earlier value,
            // including -1.
            updateSnapshots(transaction);
            pending = current() + accepted;
        }
        return accepted;
    }

    public int extract(int amount, TransactionContext transaction) {
        return 0;
    }

    @Override
    protected Integer createSnapshot() {
        return pending;
    }

    @Override
    protected void revertToSnapshot(Integer snapshot) {
        pending = snapshot;
    }

    @Override
    protected void onRootCommit(Integer originalState) {
        if (pending >= 0) {
            worker.setEnergy(pending);
            pending = -1;
        }
    }
}
