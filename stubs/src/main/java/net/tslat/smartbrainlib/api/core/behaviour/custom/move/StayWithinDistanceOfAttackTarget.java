// Stand-in for SmartBrainLib's keep-distance behaviour (net.tslat.smartbrainlib.api.core.behaviour.custom.move.StayWithinDistanceOfAttackTarget).
package net.tslat.smartbrainlib.api.core.behaviour.custom.move;

import java.util.Set;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.behavior.declarative.MemoryCondition;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.phys.Vec3;
import net.tslat.smartbrainlib.api.core.behaviour.base.ExtendedBehaviour;

/**
 * While the mob has an ATTACK_TARGET, keeps it between the too-close and too-far distances from
 * it: closer moves it straight away, farther moves it towards the target, in between it holds.
 */
public class StayWithinDistanceOfAttackTarget<E extends PathfinderMob> extends ExtendedBehaviour<E> {
    private float tooClose = 4.0F;
    private float tooFar = 8.0F;
    private float speed = 1.0F;

    public StayWithinDistanceOfAttackTarget() {
        noTimeout();
    }

    /** Backs off when nearer than this. */
    public StayWithinDistanceOfAttackTarget<E> tooCloseAt(float distance) {
        this.tooClose = distance;
        return this;
    }

    /** Closes in when farther than this. */
    public StayWithinDistanceOfAttackTarget<E> tooFarAt(float distance) {
        this.tooFar = distance;
        return this;
    }

    @Override
    public Set<MemoryCondition<?, ?>> getMemoryRequirements() {
        return Set.of(new MemoryCondition.Present<>(MemoryModuleType.ATTACK_TARGET));
    }

    @Override
    protected boolean shouldKeepRunning(E entity) {
        return entity.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).filter(LivingEntity::isAlive).isPresent();
    }

    @Override
    protected void start(E entity) {
        // The target's distance rules now, not a walk target left from before.
        entity.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
    }

    @Override
    protected void tick(E entity) {
        LivingEntity target = entity.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
        if (target == null) return;
        double dist = entity.distanceTo(target);
        entity.getLookControl().setLookAt(target);
        if (dist > tooFar) {
            entity.getNavigation().moveTo(target, speed);
        } else if (dist < tooClose) {
            Vec3 away = entity.position().subtract(target.position());
            Vec3 flat = new Vec3(away.x, 0.0, away.z);
            if (flat.lengthSqr() < 1.0E-6) flat = new Vec3(1.0, 0.0, 0.0);
            Vec3 to = entity.position().add(flat.normalize().scale(tooClose - dist + 1.0));
            entity.getNavigation().moveTo(to.x, to.y, to.z, speed);
        } else {
            entity.getNavigation().stop();
        }
    }

    @Override
    protected void stop(E entity) {
        entity.getNavigation().stop();
    }
}
