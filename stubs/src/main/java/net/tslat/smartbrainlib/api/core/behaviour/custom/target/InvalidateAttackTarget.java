// Stand-in for SmartBrainLib's attack target invalidator (net.tslat.smartbrainlib.api.core.behaviour.custom.target.InvalidateAttackTarget).
package net.tslat.smartbrainlib.api.core.behaviour.custom.target;

import java.util.Set;
import java.util.function.BiPredicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.behavior.declarative.MemoryCondition;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.player.Player;
import net.tslat.smartbrainlib.api.core.behaviour.base.ExtendedBehaviour;

/**
 * Forgets the ATTACK_TARGET when it is no longer valid: dead, in another level, a creative or
 * spectating player, rejected by the custom test, or (unless ignored) unreachable for 200 ticks.
 */
public class InvalidateAttackTarget<E extends LivingEntity> extends ExtendedBehaviour<E> {
    /** Ticks the walk target may stay unreachable before the attack target is dropped. */
    private static final long PATIENCE = 200;

    private BiPredicate<E, LivingEntity> invalid = (e, t) -> false;
    private boolean ignoreFailedPathfinding;

    /** Also forgets the target when this test says so. */
    public InvalidateAttackTarget<E> invalidateIf(BiPredicate<E, LivingEntity> predicate) {
        this.invalid = predicate;
        return this;
    }

    /** Keeps the target even when no path reaches it. */
    public InvalidateAttackTarget<E> ignoreFailedPathfinding() {
        this.ignoreFailedPathfinding = true;
        return this;
    }

    @Override
    public Set<MemoryCondition<?, ?>> getMemoryRequirements() {
        return Set.of(new MemoryCondition.Present<>(MemoryModuleType.ATTACK_TARGET));
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, E entity) {
        LivingEntity target = entity.getBrain().getMemory(MemoryModuleType.ATTACK_TARGET).orElse(null);
        if (target == null) return false;
        if (!target.isAlive() || target.level() != entity.level()) return true;
        if (target instanceof Player p && (p.isCreative() || p.isSpectator())) return true;
        if (invalid.test(entity, target)) return true;
        if (ignoreFailedPathfinding) return false;
        long since = entity.getBrain().getMemory(MemoryModuleType.CANT_REACH_WALK_TARGET_SINCE).orElse(Long.MAX_VALUE);
        return since != Long.MAX_VALUE && level.getGameTime() - since > PATIENCE;
    }

    @Override
    protected boolean shouldKeepRunning(E entity) {
        return false;
    }

    @Override
    protected void start(E entity) {
        entity.getBrain().eraseMemory(MemoryModuleType.ATTACK_TARGET);
        if (entity instanceof Mob mob) mob.setTarget(null);
    }
}
