// Stand-in for SmartBrainLib's random stroll target (net.tslat.smartbrainlib.api.core.behaviour.custom.path.SetRandomWalkTarget).
package net.tslat.smartbrainlib.api.core.behaviour.custom.path;

import java.util.Set;

import org.jspecify.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.behavior.declarative.MemoryCondition;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.level.pathfinder.Path;
import net.tslat.smartbrainlib.api.core.behaviour.base.ExtendedBehaviour;

/**
 * When the mob has no WALK_TARGET, picks a random standable spot within the radius (10 blocks
 * sideways and 7 up or down unless set) that a path leads to, and sets it as the walk target.
 */
public class SetRandomWalkTarget<E extends PathfinderMob> extends ExtendedBehaviour<E> {
    private static final int TRIES = 10;

    protected double radiusXZ = 10.0;
    protected double radiusY = 7.0;
    private @Nullable BlockPos chosen;

    /** Looks this far sideways (and as far up and down, at most 7). */
    public SetRandomWalkTarget<E> setRadius(double radius) {
        this.radiusXZ = radius;
        this.radiusY = Math.min(radius, 7.0);
        return this;
    }

    @Override
    public Set<MemoryCondition<?, ?>> getMemoryRequirements() {
        return Set.of(new MemoryCondition.Absent<>(MemoryModuleType.WALK_TARGET));
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, E entity) {
        chosen = null;
        RandomSource random = entity.getRandom();
        for (int i = 0; i < TRIES && chosen == null; i++) {
            int dx = (int) Math.round((random.nextDouble() * 2.0 - 1.0) * radiusXZ);
            int dz = (int) Math.round((random.nextDouble() * 2.0 - 1.0) * radiusXZ);
            int dy = (int) Math.round((random.nextDouble() * 2.0 - 1.0) * radiusY);
            chosen = spot(level, entity, entity.blockPosition().offset(dx, dy, dz));
            if (chosen != null) {
                Path path = entity.getNavigation().createPath(chosen, 0);
                if (path == null || !path.canReach()) chosen = null;
            }
        }
        return chosen != null;
    }

    /** Where the mob may go near the candidate, or null. */
    protected @Nullable BlockPos spot(ServerLevel level, E entity, BlockPos candidate) {
        // Settles the candidate column onto ground: the first cell from the top of the range
        // down that is free for feet and head and stands on something solid.
        int top = candidate.getY() + (int) radiusY, bottom = candidate.getY() - (int) radiusY;
        for (int y = top; y >= bottom; y--) {
            BlockPos p = new BlockPos(candidate.getX(), y, candidate.getZ());
            if (level.isOutsideBuildHeight(p)) continue;
            if (free(level, p) && free(level, p.above()) && !free(level, p.below()) && level.getFluidState(p).isEmpty()) return p;
        }
        return null;
    }

    protected static boolean free(ServerLevel level, BlockPos p) {
        return level.getBlockState(p).getCollisionShape(level, p).isEmpty();
    }

    @Override
    protected boolean shouldKeepRunning(E entity) {
        return false;
    }

    @Override
    protected void start(E entity) {
        if (chosen != null) entity.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(chosen, 1.0F, 0));
    }

    @Override
    protected void stop(E entity) {
        chosen = null;
    }
}
