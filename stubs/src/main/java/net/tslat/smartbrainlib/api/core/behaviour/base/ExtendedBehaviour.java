// Stand-in for SmartBrainLib's behaviour base (net.tslat.smartbrainlib.api.core.behaviour.base.ExtendedBehaviour).
package net.tslat.smartbrainlib.api.core.behaviour.base;

import java.util.Set;
import java.util.function.Predicate;
import java.util.function.ToIntFunction;

import org.jspecify.annotations.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.entity.ai.behavior.declarative.MemoryCondition;

/**
 * A brain behaviour. It starts when it is off cooldown, its memory requirements hold, its start
 * condition and {@link #checkExtraStartConditions} pass; it then ticks while
 * {@link #shouldKeepRunning} holds and its run time (60 ticks unless set; none after
 * {@link #noTimeout}) has not passed; on stopping its cooldown begins.
 */
public abstract class ExtendedBehaviour<E extends LivingEntity> implements BehaviorControl<E> {
    /** Run time of a behaviour that sets none. */
    private static final int DEFAULT_RUN_TIME = 60;

    private Behavior.Status status = Behavior.Status.STOPPED;
    private @Nullable ToIntFunction<E> runTime = e -> DEFAULT_RUN_TIME;
    private ToIntFunction<E> cooldown = e -> 0;
    private Predicate<E> startCondition = e -> true;
    private long endTimestamp;
    private long cooldownEndsAt = Long.MIN_VALUE;
    private @Nullable Set<MemoryCondition<?, ?>> requirements;

    /** Runs for this many ticks at most. */
    public ExtendedBehaviour<E> runFor(int ticks) {
        return runFor(e -> ticks);
    }

    /** Runs for as many ticks as the function answers at each start. */
    public ExtendedBehaviour<E> runFor(ToIntFunction<E> ticks) {
        this.runTime = ticks;
        return this;
    }

    /** Runs until {@link #shouldKeepRunning} fails, however long that takes. */
    public ExtendedBehaviour<E> noTimeout() {
        this.runTime = null;
        return this;
    }

    /** Waits this many ticks after stopping before it may start again. */
    public ExtendedBehaviour<E> cooldownFor(ToIntFunction<E> ticks) {
        this.cooldown = ticks;
        return this;
    }

    /** An extra test before starting, on top of the behaviour's own. */
    public ExtendedBehaviour<E> startCondition(Predicate<E> condition) {
        this.startCondition = condition;
        return this;
    }

    /** The memory states that must hold before the behaviour may start. */
    public abstract Set<MemoryCondition<?, ?>> getMemoryRequirements();

    protected boolean checkExtraStartConditions(ServerLevel level, E entity) {
        return true;
    }

    protected boolean shouldKeepRunning(E entity) {
        return true;
    }

    protected void start(E entity) {
    }

    protected void tick(E entity) {
    }

    protected void stop(E entity) {
    }

    // ------------------------------------------------------------------ the brain's side

    @Override
    public Behavior.Status getStatus() {
        return status;
    }

    @Override
    public final boolean tryStart(ServerLevel level, E entity, long gameTime) {
        if (gameTime < cooldownEndsAt || !hasRequiredMemories(entity) || !startCondition.test(entity)
                || !checkExtraStartConditions(level, entity)) {
            return false;
        }
        status = Behavior.Status.RUNNING;
        endTimestamp = runTime == null ? Long.MAX_VALUE : gameTime + runTime.applyAsInt(entity);
        start(entity);
        return true;
    }

    @Override
    public final void tickOrStop(ServerLevel level, E entity, long gameTime) {
        if (gameTime <= endTimestamp && shouldKeepRunning(entity)) tick(entity);
        else doStop(level, entity, gameTime);
    }

    @Override
    public final void doStop(ServerLevel level, E entity, long gameTime) {
        status = Behavior.Status.STOPPED;
        cooldownEndsAt = gameTime + cooldown.applyAsInt(entity);
        stop(entity);
    }

    private boolean hasRequiredMemories(E entity) {
        if (requirements == null) requirements = getMemoryRequirements();
        for (MemoryCondition<?, ?> condition : requirements) {
            if (!condition.test(entity.getBrain())) return false;
        }
        return true;
    }

    @Override
    public String debugString() {
        return getClass().getSimpleName();
    }
}
