/*
 * Detects a worker that wants to walk but stays in one block, and raises the brain's STUCK_LEVEL
 * from 1 to 4. It also remembers positions marked unreachable until a given game time. sample
 * keeps the last six positions in trail and times how long they stay put.
 */
package dev.allanex.worker;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;

/** Rolling position window and per-destination failure memory. */
final class WorkerStuck {

    private final List<BlockPos> trail = new ArrayList<>();
    private final Map<Long, Long> unreachable = new HashMap<>();
    private int level;
    private long since = -1;

    void sample(WorkerEntity worker) {
        boolean wantsMove = worker.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET)
                && worker.action() == WorkerEntity.ACTION_NONE
                && worker.state() != WorkerEntity.State.RECHARGING;
        trail.add(worker.blockPosition());
        while (trail.size() > 6) {
            trail.remove(0);
        }
        // Block positions make distSqr < 0.25 mean the same block, so the worker counts as stuck
        // only when it wants to move, the trail is full and the oldest sample is its current
        // block.
        if (!wantsMove || trail.size() < 6 || trail.get(0).distSqr(worker.blockPosition()) >= 0.25) {
            since = wantsMove ? since : -1;
            // Moving on, or no longer wanting to move, clears the level; a trail still filling
            // changes nothing.
            if (!wantsMove || trail.size() >= 6 && trail.get(0).distSqr(worker.blockPosition()) >= 0.25) {
                since = -1;
                clear(worker);
            }
            return;
        }
        long now = worker.level().getGameTime();
        if (since < 0) {
            since = now;
        }
        // The level rises by one per 100 stuck ticks and is capped at 4; for example, 250 ticks
        // gives 1 + 2 = 3.
        int next = (int) Math.min(4, 1 + (now - since) / 100);
        if (next != level) {
            level = next;
            worker.getBrain().setMemory(WorkerMemories.STUCK_LEVEL.get(), next);
        }
    }

    void clear(WorkerEntity worker) {
        level = 0;
        worker.getBrain().eraseMemory(WorkerMemories.STUCK_LEVEL.get());
    }

    void reset(WorkerEntity worker) {
        trail.clear();
        since = -1;
        clear(worker);
    }

    void markUnreachable(BlockPos pos, long until) {
        unreachable.put(pos.asLong(), until);
    }

    boolean unreachable(BlockPos pos, long now) {
        Long until = unreachable.get(pos.asLong());
        // Entries expire only by this time comparison and are never removed from the map.
        return until != null && until > now;
    }
}
