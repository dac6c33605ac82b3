// Stand-in for SmartBrainLib's swim-up behaviour (net.tslat.smartbrainlib.api.core.behaviour.custom.move.FloatToSurfaceOfFluid).
package net.tslat.smartbrainlib.api.core.behaviour.custom.move;

import java.util.Set;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.behavior.declarative.MemoryCondition;
import net.minecraft.world.phys.Vec3;
import net.tslat.smartbrainlib.api.core.behaviour.base.ExtendedBehaviour;

/** Keeps the mob swimming up while it is in water or lava, so it floats at the surface. */
public class FloatToSurfaceOfFluid<E extends Mob> extends ExtendedBehaviour<E> {
    /** Upward push per tick, more than the pull down a body feels in a fluid. */
    private static final double RISE = 0.04;

    public FloatToSurfaceOfFluid() {
        noTimeout();
    }

    @Override
    public Set<MemoryCondition<?, ?>> getMemoryRequirements() {
        return Set.of();
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, E entity) {
        return inFluid(entity);
    }

    @Override
    protected boolean shouldKeepRunning(E entity) {
        return inFluid(entity);
    }

    @Override
    protected void tick(E entity) {
        Vec3 d = entity.getDeltaMovement();
        entity.setDeltaMovement(d.x, d.y + RISE, d.z);
        entity.getJumpControl().jump();
    }

    private static boolean inFluid(Mob entity) {
        return entity.isInWater() || entity.isInLava();
    }
}
