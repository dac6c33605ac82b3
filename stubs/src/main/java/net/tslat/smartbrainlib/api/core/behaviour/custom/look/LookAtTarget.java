// Stand-in for SmartBrainLib's look target follower (net.tslat.smartbrainlib.api.core.behaviour.custom.look.LookAtTarget).
package net.tslat.smartbrainlib.api.core.behaviour.custom.look;

import java.util.Set;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.behavior.PositionTracker;
import net.minecraft.world.entity.ai.behavior.declarative.MemoryCondition;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.tslat.smartbrainlib.api.core.behaviour.base.ExtendedBehaviour;

/**
 * Turns the mob's head to its LOOK_TARGET memory while the target can be seen; when it stops
 * (after its run time) the look target is forgotten so a new one can be chosen.
 */
public class LookAtTarget<E extends Mob> extends ExtendedBehaviour<E> {
    @Override
    public Set<MemoryCondition<?, ?>> getMemoryRequirements() {
        return Set.of(new MemoryCondition.Present<>(MemoryModuleType.LOOK_TARGET));
    }

    @Override
    protected boolean shouldKeepRunning(E entity) {
        return entity.getBrain().getMemory(MemoryModuleType.LOOK_TARGET).filter(t -> t.isVisibleBy(entity)).isPresent();
    }

    @Override
    protected void tick(E entity) {
        PositionTracker target = entity.getBrain().getMemory(MemoryModuleType.LOOK_TARGET).orElse(null);
        if (target != null) entity.getLookControl().setLookAt(target.currentPosition());
    }

    @Override
    protected void stop(E entity) {
        entity.getBrain().eraseMemory(MemoryModuleType.LOOK_TARGET);
    }
}
