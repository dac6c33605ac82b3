/*
 * Describes one colony job. Its final fields are fixed at construction: type, target, optional
 * block state, item and count, priority, phase, cable endpoint and tier, and duration. Its mutable
 * public fields track status, attempts, backoff, assignee lease, block reason, request and subject
 * while the job is worked on. timeout() gives a time limit for each job type.
 */
package dev.allanex.colony;

import dev.allanex.energy.CableTier;

import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * 殖民地任务：由工人认领执行的最小单元。
 */
public final class ColonyJob {

    public enum Type {
        FETCH, CARRY, DELIVER,
        LEVEL_CUT, LEVEL_FILL, PLACE, STRING_CABLE, CRANK,
        SIGN, COLLECT_DEBRIS,
        WAREHOUSE_DELIVER, WAREHOUSE_STORE, CUT_SPAN,
        // 侦察 / 护送 / 定居点施工
        SURVEY, ESCORT, FOUND_OUTPOST
    }

    public enum Status {OPEN, ASSIGNED, DONE, FAILED, BLOCKED}

    public enum Failure {NO_PATH, ITEM_MISSING, TARGET_OBSTRUCTED, WORKER_LOST, CHUNK_UNLOADED, NO_POWER, TIMEOUT}

    /**
     * A random id is drawn for each instance, so two jobs with identical fields still differ by
     * id.
     */
    public final UUID id = UUID.randomUUID();
    public final Type type;
    public final @Nullable UUID projectId;
    public final BlockPos target;
    public final @Nullable BlockState state;
    public final @Nullable Item item;
    public final int count;
    public final double priority;
    public final int phase;
    public final long created;
    public final @Nullable BlockPos nodeB;
    public final @Nullable CableTier tier;
    public final int duration;

    /**
     * New jobs start OPEN with zero attempts and no assignee.
     */
    public Status status = Status.OPEN;
    public int attempts;
    public long backoffUntil;
    public @Nullable UUID assignee;
    public long leaseUntil;
    public String blockReason = "";
    public @Nullable UUID requestId;
    public @Nullable UUID subject;

    public ColonyJob(Type type, @Nullable UUID projectId, BlockPos target,
                     @Nullable BlockState state, @Nullable Item item, int count,
                     double priority, int phase, long created,
                     @Nullable BlockPos nodeB, @Nullable CableTier tier, int duration) {
        this.type = type;
        this.projectId = projectId;
        // Stores immutable positions, so later changes to a mutable BlockPos passed in cannot move
        // the target.
        this.target = target.immutable();
        this.state = state;
        this.item = item;
        this.count = count;
        this.priority = priority;
        this.phase = phase;
        this.created = created;
        // An absent second node stays null instead of failing on immutable().
        this.nodeB = nodeB == null ? null : nodeB.immutable();
        this.tier = tier;
        this.duration = duration;
    }

    /** 按任务类型的超时时长。 */
    public int timeout() {
        // Returns a per-type limit, in the same units as duration, which CRANK extends.
        return switch (type) {
            case LEVEL_CUT, LEVEL_FILL -> 200;
            case PLACE, SIGN -> 400;
            // CRANK gets its duration plus 600, but never less than 2400. For example, duration
            // 3000 gives 3600, while duration 1000 gives 2400.
            case CRANK -> Math.max(2400, duration + 600);
            case WAREHOUSE_DELIVER, WAREHOUSE_STORE -> 2400;
            case SURVEY, ESCORT -> 6000;
            case FOUND_OUTPOST -> 12000;
            // The fallback applies to FETCH, CARRY, DELIVER, STRING_CABLE, COLLECT_DEBRIS and
            // CUT_SPAN.
            default -> 1200;
        };
    }
}
