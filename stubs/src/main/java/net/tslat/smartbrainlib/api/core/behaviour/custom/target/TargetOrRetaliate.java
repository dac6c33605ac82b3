// Stand-in for SmartBrainLib's targeting behaviour (net.tslat.smartbrainlib.api.core.behaviour.custom.target.TargetOrRetaliate).
package net.tslat.smartbrainlib.api.core.behaviour.custom.target;

import java.util.Set;
import java.util.function.Predicate;

import org.jspecify.annotations.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.behavior.declarative.MemoryCondition;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.tslat.smartbrainlib.api.core.behaviour.base.ExtendedBehaviour;

/**
 * When the mob has no ATTACK_TARGET: takes its NEAREST_ATTACKABLE memory as the target, or else
 * the entity that last hurt it (HURT_BY_ENTITY) if it may retaliate against it.
 */
public class TargetOrRetaliate extends ExtendedBehaviour<Mob> {
    private Predicate<LivingEntity> canRetaliate = e -> true;
    private @Nullable LivingEntity toTarget;

    /** Only attackers passing this test are retaliated against. */
    public TargetOrRetaliate canRetaliateAgainst(Predicate<LivingEntity> predicate) {
        this.canRetaliate = predicate;
        return this;
    }

    @Override
    public Set<MemoryCondition<?, ?>> getMemoryRequirements() {
        return Set.of(new MemoryCondition.Absent<>(MemoryModuleType.ATTACK_TARGET));
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, Mob entity) {
        toTarget = entity.getBrain().getMemory(MemoryModuleType.NEAREST_ATTACKABLE)
                .filter(t -> t != entity && t.isAlive()).orElse(null);
        if (toTarget == null) {
            toTarget = entity.getBrain().getMemory(MemoryModuleType.HURT_BY_ENTITY)
                    .filter(t -> t != entity && t.isAlive() && t.level() == level && canRetaliate.test(t)).orElse(null);
        }
        return toTarget != null;
    }

    @Override
    protected boolean shouldKeepRunning(Mob entity) {
        return false;
    }

    @Override
    protected void start(Mob entity) {
        if (toTarget == null) return;
        entity.getBrain().setMemory(MemoryModuleType.ATTACK_TARGET, toTarget);
        entity.getBrain().eraseMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE);
        entity.setTarget(toTarget);
    }

    @Override
    protected void stop(Mob entity) {
        toTarget = null;
    }
}
