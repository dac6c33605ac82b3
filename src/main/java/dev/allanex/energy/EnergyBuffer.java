/*
 * Wraps a NeoForge simple energy handler so that every change it reports through its
 * onEnergyChanged hook runs a callback given at construction. fill and drain clamp to the room or
 * contents and return what actually moved.
 */
package dev.allanex.energy;

import net.neoforged.neoforge.transfer.energy.SimpleEnergyHandler;

/**
 * A {@link SimpleEnergyHandler} that runs a callback whenever its contents change.
 */
public class EnergyBuffer extends SimpleEnergyHandler {
    private final Runnable onChange;

    public EnergyBuffer(int capacity, int maxInsert, int maxExtract, Runnable onChange) {
        super(capacity, maxInsert, maxExtract);
        this.onChange = onChange;
    }

    @Override
    protected void onEnergyChanged(int previousAmount) {
        onChange.run();
    }

    public int stored() {
        return energy;
    }

    public int capacity() {
        return capacity;
    }

    public int room() {
        return Math.max(0, capacity - energy);
    }

    /**
     * Clamps to [0, room]: with capacity 100 and 90 stored, fill(25) adds and returns 10, and a
     * negative amount adds nothing.
     */
    public int fill(int amount) {
        int add = Math.max(0, Math.min(amount, capacity - energy));
        if (add > 0) {
            set(energy + add);
        }
        return add;
    }

    /**
     * Clamps to [0, stored], and set is skipped when nothing moves.
     */
    public int drain(int amount) {
        int take = Math.max(0, Math.min(amount, energy));
        if (take > 0) {
            set(energy - take);
        }
        return take;
    }

    public void setCapacity(int capacity) {
        this.capacity = capacity;
    }

    public void setMaxInsert(int maxInsert) {
        this.maxInsert = maxInsert;
    }

    /**
     * Zero capacity gives 0 instead of dividing by zero.
     */
    public float fillRatio() {
        return capacity == 0 ? 0.0F : (float) energy / capacity;
    }
}
