// Stand-in for the transfer API's plain energy buffer (net.neoforged.neoforge.transfer.energy.SimpleEnergyHandler).
package net.neoforged.neoforge.transfer.energy;

import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

/**
 * An energy buffer with capacity and per-call insert/extract limits. Transactional changes call
 * onEnergyChanged once the root transaction commits; set() calls it at once.
 */
public class SimpleEnergyHandler extends SnapshotJournal<Integer> implements EnergyHandler {
    protected int energy;
    protected int capacity;
    protected int maxInsert;
    protected int maxExtract;

    public SimpleEnergyHandler(int capacity, int maxInsert, int maxExtract) {
        this.capacity = capacity;
        this.maxInsert = maxInsert;
        this.maxExtract = maxExtract;
    }

    /** Sets the stored energy directly, outside any transaction. */
    public void set(int amount) {
        int previous = energy;
        energy = amount;
        if (previous != amount) onEnergyChanged(previous);
    }

    protected void onEnergyChanged(int previousAmount) {}

    @Override
    public long getAmountAsLong() {
        return energy;
    }

    @Override
    public long getCapacityAsLong() {
        return capacity;
    }

    @Override
    public int insert(int amount, TransactionContext transaction) {
        // A negative amount is clamped to 0 here; the NeoForge transfer API's SimpleEnergyHandler
        // throws an IllegalArgumentException instead.
        int n = Math.max(0, Math.min(amount, Math.min(maxInsert, capacity - energy)));
        if (n > 0) {
            updateSnapshots(transaction);
            energy += n;
        }
        return n;
    }

    @Override
    public int extract(int amount, TransactionContext transaction) {
        // Same for extract: a negative amount gives 0 rather than the library's exception.
        int n = Math.max(0, Math.min(amount, Math.min(maxExtract, energy)));
        if (n > 0) {
            updateSnapshots(transaction);
            energy -= n;
        }
        return n;
    }

    @Override
    protected Integer createSnapshot() {
        return energy;
    }

    @Override
    protected void revertToSnapshot(Integer snapshot) {
        energy = snapshot;
    }

    @Override
    protected void onRootCommit(Integer originalState) {
        if (originalState != energy) onEnergyChanged(originalState);
    }

    public void serialize(ValueOutput output) {
        output.putInt("energy", energy);
    }

    public void deserialize(ValueInput input) {
        energy = input.getIntOr("energy", 0);
    }
}
