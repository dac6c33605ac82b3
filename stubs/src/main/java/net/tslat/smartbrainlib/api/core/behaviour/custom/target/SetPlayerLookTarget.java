// Stand-in for SmartBrainLib's player look target setter (net.tslat.smartbrainlib.api.core.behaviour.custom.target.SetPlayerLookTarget).
package net.tslat.smartbrainlib.api.core.behaviour.custom.target;

import java.util.Set;

import org.jspecify.annotations.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.EntityTracker;
import net.minecraft.world.entity.ai.behavior.declarative.MemoryCondition;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.tslat.smartbrainlib.api.core.behaviour.base.ExtendedBehaviour;

/** Sets the LOOK_TARGET memory to the nearest player in sight (from NEAREST_PLAYERS), when there is one and no look target yet. */
public class SetPlayerLookTarget<E extends LivingEntity> extends ExtendedBehaviour<E> {
    private @Nullable Player target;

    @Override
    public Set<MemoryCondition<?, ?>> getMemoryRequirements() {
        return Set.of(new MemoryCondition.Present<>(MemoryModuleType.NEAREST_PLAYERS),
                new MemoryCondition.Absent<>(MemoryModuleType.LOOK_TARGET));
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, E entity) {
        target = null;
        for (Player p : entity.getBrain().getMemory(MemoryModuleType.NEAREST_PLAYERS).orElse(java.util.List.of())) {
            if (p.isAlive() && entity.hasLineOfSight(p)) {
                target = p;
                break;
            }
        }
        return target != null;
    }

    @Override
    protected boolean shouldKeepRunning(E entity) {
        return false;
    }

    @Override
    protected void start(E entity) {
        if (target != null) entity.getBrain().setMemory(MemoryModuleType.LOOK_TARGET, new EntityTracker(target, true));
    }

    @Override
    protected void stop(E entity) {
        target = null;
    }
}
