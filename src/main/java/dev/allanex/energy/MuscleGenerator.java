package dev.allanex.energy;

import net.minecraft.world.entity.Entity;

/** A generator driven by a working entity. */
public interface MuscleGenerator {
    /**
     * Passes the worker and whether it is driving the machine.
     */
    void setWorkerDriving(Entity worker, boolean driving);

    /** This machine's current work output. */
    int workerOutput();

    boolean storageFull();
}
