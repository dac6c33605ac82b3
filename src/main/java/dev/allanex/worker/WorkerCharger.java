package dev.allanex.worker;

import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * A dock that recharges workers. Each successful dock() reserves one unit, which undock()
 * releases.
 */
public interface WorkerCharger {
    /** True if this instance currently serves the worker. */
    boolean serves(WorkerEntity warden);

    /** Whether the worker may dock right now. */
    boolean availableFor(UUID worker);

    /** Atomically check availability and reserve capacity. */
    boolean dock(WorkerEntity warden);

    /** Release one previously reserved capacity unit. */
    void undock(WorkerEntity warden);

    /** Current docking point for the worker. */
    BlockPos dockSpot(WorkerEntity warden);

    /** Maximum distance in blocks at which the worker may begin charging. */
    default double dockReach() { return 1.2; }
}
