// Stand-in for SmartBrainLib's random flight target (net.tslat.smartbrainlib.api.core.behaviour.custom.path.SetRandomFlyTarget).
package net.tslat.smartbrainlib.api.core.behaviour.custom.path;

import org.jspecify.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.PathfinderMob;

/** A random walk target in the air: any free cell (room for the body) within the radius. */
public class SetRandomFlyTarget<E extends PathfinderMob> extends SetRandomWalkTarget<E> {
    /** Looks this far sideways and this far up or down. */
    public SetRandomFlyTarget<E> setRadius(double xz, double y) {
        this.radiusXZ = xz;
        this.radiusY = y;
        return this;
    }

    @Override
    protected @Nullable BlockPos spot(ServerLevel level, E entity, BlockPos candidate) {
        if (level.isOutsideBuildHeight(candidate)) return null;
        return free(level, candidate) && free(level, candidate.above()) && level.getFluidState(candidate).isEmpty() ? candidate : null;
    }
}
