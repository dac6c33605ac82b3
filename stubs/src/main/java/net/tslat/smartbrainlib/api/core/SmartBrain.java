// Stand-in for SmartBrainLib's brain (net.tslat.smartbrainlib.api.core.SmartBrain).
package net.tslat.smartbrainlib.api.core;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.Brain;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.entity.ai.memory.ExpirableValue;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.schedule.Activity;
import net.tslat.smartbrainlib.api.SmartBrainOwner;
import net.tslat.smartbrainlib.api.core.sensor.ExtendedSensor;

/**
 * The brain of a {@link SmartBrainOwner}, ticked by the mob each server tick. Each tick: memories
 * age, sensors scan at their rates, the first activity (in the owner's order) whose memory
 * requirements hold becomes active (the running behaviours of the one it replaces stop), then
 * the always-running behaviours and those of the active activity start in order when they can,
 * and every running one ticks or stops. What the owner declares is read at the first tick.
 */
public class SmartBrain<E extends LivingEntity> extends Brain<E> {
    private static boolean installed;

    private final SmartBrainOwner<E> owner;
    private boolean built;
    private final List<ExtendedSensor<? super E>> sensors = new ArrayList<>();
    private final List<BehaviorControl<? super E>> core = new ArrayList<>();
    private final Map<Activity, Group<E>> activities = new LinkedHashMap<>();
    private final List<Activity> order = new ArrayList<>();
    private Activity active = Activity.IDLE;

    private record Group<E extends LivingEntity>(List<BehaviorControl<? super E>> behaviours, Set<MemoryModuleType<?>> requirements) {
    }

    private SmartBrain(SmartBrainOwner<E> owner) {
        super(List.of(), List.of());
        this.owner = owner;
    }

    /** Registers the maker that gives every new smart brain owner its brain (see SmartBrainOwner). */
    public static synchronized boolean install() {
        if (!installed) {
            installed = true;
            Brain.registerMaker(SmartBrain::brainFor);
        }
        return true;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static @Nullable Brain<?> brainFor(LivingEntity entity) {
        return entity instanceof SmartBrainOwner<?> owner ? new SmartBrain(owner) : null;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private void build(E entity) {
        built = true;
        for (ExtendedSensor<? extends E> sensor : owner.getSensors(entity)) {
            sensors.add((ExtendedSensor) sensor);
            for (MemoryModuleType<?> m : sensor.memoriesUsed()) registerMemory(m);
        }
        core.addAll(owner.getAlwaysRunningBehaviours(entity));
        Activity[] priority = owner.getActivityActivationPriority();
        activities.put(Activity.IDLE, new Group<>(new ArrayList<>(owner.getIdleBehaviours(entity)), Set.of()));
        for (ActivityBuilder<? extends E> b : owner.getAdditionalActivities(entity, priority.clone())) {
            activities.put(b.activity(), new Group<>((List) b.behaviourList(), Set.copyOf(b.requirements())));
            for (MemoryModuleType<?> m : b.requirements()) registerMemory(m);
        }
        if (priority.length > 0) {
            order.addAll(List.of(priority));
        } else {
            for (Activity a : activities.keySet()) if (a != Activity.IDLE) order.add(a);
            order.add(Activity.IDLE);
        }
    }

    @Override
    public void tick(ServerLevel level, E entity) {
        // The owner's sensors, behaviours and activities are read here, at the first tick, whereas
        // SmartBrainLib builds the brain from the owner when the entity first creates it.
        if (!built) build(entity);
        forgetOutdatedMemories();
        for (ExtendedSensor<? super E> sensor : sensors) sensor.scan(level, entity);
        long time = level.getGameTime();
        chooseActivity(level, entity, time);
        List<BehaviorControl<? super E>> current = current();
        for (BehaviorControl<? super E> b : current) {
            if (b.getStatus() == Behavior.Status.STOPPED) b.tryStart(level, entity, time);
        }
        for (BehaviorControl<? super E> b : current) {
            if (b.getStatus() == Behavior.Status.RUNNING) b.tickOrStop(level, entity, time);
        }
    }

    private void forgetOutdatedMemories() {
        for (Map.Entry<MemoryModuleType<?>, Optional<? extends ExpirableValue<?>>> e : getMemories().entrySet()) {
            if (e.getValue().isEmpty()) continue;
            ExpirableValue<?> v = e.getValue().get();
            if (v.hasExpired()) e.setValue(Optional.empty());
            v.tick();
        }
    }

    private void chooseActivity(ServerLevel level, E entity, long time) {
        Activity next = Activity.IDLE;
        for (Activity a : order) {
            Group<E> g = activities.get(a);
            if (g != null && g.requirements().stream().allMatch(this::hasMemoryValue)) {
                next = a;
                break;
            }
        }
        if (next == active) return;
        Group<E> old = activities.get(active);
        if (old != null) {
            for (BehaviorControl<? super E> b : old.behaviours()) {
                if (b.getStatus() == Behavior.Status.RUNNING) b.doStop(level, entity, time);
            }
        }
        active = next;
    }

    /** The always-running behaviours, then those of the active activity. */
    private List<BehaviorControl<? super E>> current() {
        List<BehaviorControl<? super E>> out = new ArrayList<>(core);
        Group<E> g = activities.get(active);
        if (g != null) out.addAll(g.behaviours());
        return out;
    }

    @Override
    public Set<Activity> getActiveActivities() {
        return Set.of(Activity.CORE, active);
    }

    @Override
    public boolean isActive(Activity activity) {
        return activity == active || activity == Activity.CORE;
    }

    @Override
    public List<BehaviorControl<? super E>> getRunningBehaviors() {
        List<BehaviorControl<? super E>> out = new ArrayList<>();
        for (BehaviorControl<? super E> b : current()) if (b.getStatus() == Behavior.Status.RUNNING) out.add(b);
        return out;
    }

    @Override
    public void stopAll(ServerLevel level, E entity) {
        long time = level.getGameTime();
        for (BehaviorControl<? super E> b : getRunningBehaviors()) b.doStop(level, entity, time);
    }
}
