// Stand-in for SmartBrainLib's walk target follower (net.tslat.smartbrainlib.api.core.behaviour.custom.move.MoveToWalkTarget).
package net.tslat.smartbrainlib.api.core.behaviour.custom.move;

import java.util.Set;

import org.jspecify.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.behavior.declarative.MemoryCondition;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.level.pathfinder.Path;
import net.tslat.smartbrainlib.api.core.behaviour.base.ExtendedBehaviour;

/**
 * Walks the mob to its WALK_TARGET memory through its navigation. The target is erased once the
 * mob is at the end of a path that gets within its close-enough distance (or stands within it);
 * a target no path leads to is erased and CANT_REACH_WALK_TARGET_SINCE is remembered. A changed
 * target is followed at once.
 */
public class MoveToWalkTarget<E extends PathfinderMob> extends ExtendedBehaviour<E> {
    /** How long a mob left short of its target waits before it searches for a path again. */
    private static final int RETRY_TICKS = 20;
    private @Nullable BlockPos lastTarget;
    private float speed;
    /** Whether the path walked ends within the target's close-enough distance. */
    private boolean arrives;
    private long searchedAt;

    public MoveToWalkTarget() {
        noTimeout();
    }

    @Override
    public Set<MemoryCondition<?, ?>> getMemoryRequirements() {
        return Set.of(new MemoryCondition.Present<>(MemoryModuleType.WALK_TARGET));
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, E entity) {
        WalkTarget target = entity.getBrain().getMemory(MemoryModuleType.WALK_TARGET).orElse(null);
        if (target == null) return false;
        if (reached(entity, target)) {
            entity.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            return false;
        }
        return follow(level, entity, target);
    }

    @Override
    protected boolean shouldKeepRunning(E entity) {
        WalkTarget target = entity.getBrain().getMemory(MemoryModuleType.WALK_TARGET).orElse(null);
        return target != null && !arrived(entity, target);
    }

    @Override
    protected void tick(E entity) {
        WalkTarget target = entity.getBrain().getMemory(MemoryModuleType.WALK_TARGET).orElse(null);
        if (target == null || !(entity.level() instanceof ServerLevel level)) return;
        BlockPos at = target.getTarget().currentBlockPosition();
        // A new target, a target that moved, a new speed, or (once a second) a finished path short of
        // the target: walk again.
        if (!at.equals(lastTarget) || target.getSpeedModifier() != speed
                || entity.getNavigation().isDone() && level.getGameTime() - searchedAt >= RETRY_TICKS) {
            follow(level, entity, target);
        }
    }

    @Override
    protected void stop(E entity) {
        WalkTarget target = entity.getBrain().getMemory(MemoryModuleType.WALK_TARGET).orElse(null);
        if (target != null && (reached(entity, target) || arrived(entity, target))) {
            entity.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        }
        entity.getNavigation().stop();
        lastTarget = null;
    }

    private boolean follow(ServerLevel level, E entity, WalkTarget target) {
        BlockPos at = target.getTarget().currentBlockPosition();
        searchedAt = level.getGameTime();
        Path path = entity.getNavigation().createPath(at, target.getCloseEnoughDist());
        if (path == null || !entity.getNavigation().moveTo(path, target.getSpeedModifier())) {
            if (!entity.getBrain().hasMemoryValue(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE)) {
                entity.getBrain().setMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE, level.getGameTime());
            }
            entity.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            lastTarget = null;
            return false;
        }
        entity.getBrain().eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
        lastTarget = at;
        speed = target.getSpeedModifier();
        arrives = path.canReach();
        return true;
    }

    private boolean arrived(E entity, WalkTarget target) {
        return entity.getNavigation().isDone() && target.getTarget().currentBlockPosition().equals(lastTarget)
                && (arrives || reached(entity, target));
    }

    private static boolean reached(PathfinderMob entity, WalkTarget target) {
        return target.getTarget().currentBlockPosition().distManhattan(entity.blockPosition()) <= target.getCloseEnoughDist();
    }
}
