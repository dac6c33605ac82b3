package dev.allanex.colony;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/**
 * The engine facing contract of a colony worker.
 */
public interface ColonyWorker {

    UUID workerId();

    /** Whether this worker can perform the given job. */
    boolean accepts(ColonyJob job);

    /** Current charge of the worker. */
    float charge();

    /** Position of the worker's work area. */
    BlockPos workPos();

    /** Whether the worker is free for a new assignment. */
    boolean isIdle();

    /** Number of cargo stacks currently carried. */
    int cargoStacks();

    /** Hands the worker a batch of jobs. */
    void assign(WorkOrder order);

    /** Aborts the current work with the given failure. */
    void abort(ColonyJob.Failure failure);

    /** A batch of jobs under one id. */
    record WorkOrder(UUID id, List<ColonyJob> jobs) {
    }
}
