package dev.allanex.worker;

import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * A dock that recharges workers. Each successful dock() reserves one unit, which undock()
 * releases.
 */
public interface WorkerCharger {
    /** True if this instance currently serves the worker. */
    boolean serves(WorkerEntity worker);

    /** Whether the worker may dock right now. */
    boolean availableFor(UUID worker);

    /** Atomically check availability and reserve capacity. */
    boolean dock(WorkerEntity worker);

    /** Release one previously reserved capacity unit. */
    void undock(WorkerEntity worker);

    /** Current docking point for the worker. */
    BlockPos dockSpot(WorkerEntity worker);

    /** Maximum distance in blocks at which the worker may begin charging. */
    default double dockReach() { return 1.2; }
}
