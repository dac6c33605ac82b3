// Stand-in for SmartBrainLib's grouped behaviour base (net.tslat.smartbrainlib.api.core.behaviour.base.GroupBehaviour).
package net.tslat.smartbrainlib.api.core.behaviour.base;

import java.util.Set;

import org.jspecify.annotations.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.behavior.declarative.MemoryCondition;

/** Runs one of its sub-behaviours, chosen when it starts; it runs as long as that one does. */
abstract class GroupBehaviour<E extends LivingEntity> extends ExtendedBehaviour<E> {
    private @Nullable ExtendedBehaviour<? super E> running;

    GroupBehaviour() {
        noTimeout();
    }

    /** Starts one of the sub-behaviours and answers it, or null when none would start. */
    protected abstract @Nullable ExtendedBehaviour<? super E> pickBehaviour(ServerLevel level, E entity, long gameTime);

    @Override
    public Set<MemoryCondition<?, ?>> getMemoryRequirements() {
        return Set.of();
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, E entity) {
        running = pickBehaviour(level, entity, level.getGameTime());
        return running != null;
    }

    @Override
    protected boolean shouldKeepRunning(E entity) {
        return running != null && running.getStatus() == Behavior.Status.RUNNING;
    }

    @Override
    protected void tick(E entity) {
        if (running != null && entity.level() instanceof ServerLevel level) running.tickOrStop(level, entity, level.getGameTime());
    }

    @Override
    protected void stop(E entity) {
        if (running != null && running.getStatus() == Behavior.Status.RUNNING && entity.level() instanceof ServerLevel level) {
            running.doStop(level, entity, level.getGameTime());
        }
        running = null;
    }
}
