// Stand-in for the game's mob brain (net.minecraft.world.entity.ai.Brain).
package net.minecraft.world.entity.ai;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.TreeMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Function;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.Behavior;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.entity.ai.memory.ExpirableValue;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.MemoryStatus;
import net.minecraft.world.entity.ai.sensing.Sensor;
import net.minecraft.world.entity.ai.sensing.SensorType;
import net.minecraft.world.entity.schedule.Activity;
import org.jspecify.annotations.Nullable;

/**
 * Memories (with expiry), sensors and the behaviours of activities. Each tick: memories age,
 * sensors scan, behaviours of the active activities start when their conditions hold, and
 * running behaviours tick or stop.
 */
public class Brain<E extends LivingEntity> {
    /**
     * Holds memories with expiry, sensors, and prioritised behaviours for each activity; each tick
     * it ages memories, runs sensors, starts stopped behaviours of active activities in priority
     * order, then ticks the running ones.
     */
    private static final List<Function<LivingEntity, @Nullable Brain<?>>> MAKERS = new CopyOnWriteArrayList<>();

    private final Map<MemoryModuleType<?>, Optional<? extends ExpirableValue<?>>> memories = new HashMap<>();
    private final Map<SensorType<? extends Sensor<? super E>>, Sensor<? super E>> sensors = new LinkedHashMap<>();
    private final Map<Integer, Map<Activity, Set<BehaviorControl<? super E>>>> availableBehaviorsByPriority =
            new TreeMap<>();
    private final Map<Activity, Set<Pair<MemoryModuleType<?>, MemoryStatus>>> activityRequirements = new HashMap<>();
    private final Map<Activity, Set<MemoryModuleType<?>>> activityMemoriesToEraseWhenStopped = new HashMap<>();
    private final Set<Activity> activeActivities = new HashSet<>();

    public Brain(Collection<? extends MemoryModuleType<?>> memoryTypes,
            Collection<? extends SensorType<? extends Sensor<? super E>>> sensorTypes) {
        for (MemoryModuleType<?> type : memoryTypes) memories.put(type, Optional.empty());
        for (SensorType<? extends Sensor<? super E>> type : sensorTypes) {
            Sensor<? super E> sensor = type.create();
            sensors.put(type, sensor);
            for (MemoryModuleType<?> m : sensor.requires()) memories.putIfAbsent(m, Optional.empty());
        }
    }

    /**
     * Host seam: a library that gives entities a brain of its own (SmartBrainLib in the game, by
     * its mixin) registers a maker; the first non-null answer wins, else the brain is empty.
     */
    public static void registerMaker(Function<LivingEntity, @Nullable Brain<?>> maker) {
        MAKERS.add(maker);
    }

    /** The brain a new living entity starts with (called from its constructor). */
    public static Brain<?> make(LivingEntity entity) {
        // The maker hook belongs to this stub alone; the game's Brain has no such registry.
        for (Function<LivingEntity, @Nullable Brain<?>> maker : MAKERS) {
            Brain<?> brain = maker.apply(entity);
            if (brain != null) return brain;
        }
        return new Brain<>(List.of(), List.<SensorType<Sensor<LivingEntity>>>of());
    }

    // -- memories ---------------------------------------------------------------------------

    public boolean hasMemoryValue(MemoryModuleType<?> type) {
        return checkMemory(type, MemoryStatus.VALUE_PRESENT);
    }

    public <U> void eraseMemory(MemoryModuleType<U> type) {
        setMemory(type, Optional.empty());
    }

    public <U> void setMemory(MemoryModuleType<U> type, @Nullable U value) {
        setMemory(type, Optional.ofNullable(value));
    }

    public <U> void setMemory(MemoryModuleType<U> type, Optional<? extends U> value) {
        setMemoryInternal(type, value.map(ExpirableValue::of));
    }

    public <U> void setMemoryWithExpiry(MemoryModuleType<U> type, U value, long timeToLive) {
        setMemoryInternal(type, Optional.of(ExpirableValue.of(value, timeToLive)));
    }

    private <U> void setMemoryInternal(MemoryModuleType<U> type, Optional<? extends ExpirableValue<?>> value) {
        // Unlike the game, which ignores writes to unregistered memories, this stores any type it
        // is given.
        if (value.isPresent() && isEmptyCollection(value.get().getValue())) value = Optional.empty();
        memories.put(type, value);
    }

    private static boolean isEmptyCollection(Object value) {
        return value instanceof Collection<?> c && c.isEmpty();
    }

    @SuppressWarnings("unchecked")
    public <U> Optional<U> getMemory(MemoryModuleType<U> type) {
        Optional<? extends ExpirableValue<?>> v = memories.get(type);
        // An unregistered memory gives empty here, whereas the game throws.
        if (v == null) return Optional.empty();
        return (Optional<U>) v.map(ExpirableValue::getValue);
    }

    public Map<MemoryModuleType<?>, Optional<? extends ExpirableValue<?>>> getMemories() {
        return memories;
    }

    public boolean checkMemory(MemoryModuleType<?> type, MemoryStatus status) {
        Optional<? extends ExpirableValue<?>> v = memories.get(type);
        return switch (status) {
            case REGISTERED -> v != null;
            case VALUE_PRESENT -> v != null && v.isPresent();
            // For an unregistered memory VALUE_ABSENT holds here, whereas the game answers false
            // for every status.
            case VALUE_ABSENT -> v == null || v.isEmpty();
        };
    }

    /** Registers a memory so that REGISTERED conditions on it hold. */
    public void registerMemory(MemoryModuleType<?> type) {
        memories.putIfAbsent(type, Optional.empty());
    }

    // -- activities -------------------------------------------------------------------------

    public Set<Activity> getActiveActivities() {
        return activeActivities;
    }

    public boolean isActive(Activity activity) {
        return activeActivities.contains(activity);
    }

    /** Adds behaviours to an activity, prioritised in list order from the given start. */
    public void addActivity(Activity activity, int priorityStart, List<? extends BehaviorControl<? super E>> behaviors) {
        List<Pair<Integer, ? extends BehaviorControl<? super E>>> list = new ArrayList<>();
        int p = priorityStart;
        for (BehaviorControl<? super E> b : behaviors) list.add(Pair.of(p++, b));
        addActivityAndRemoveMemoriesWhenStopped(activity, list, Set.of(), Set.of());
    }

    public void addActivity(Activity activity, List<? extends Pair<Integer, ? extends BehaviorControl<? super E>>> behaviors) {
        addActivityAndRemoveMemoriesWhenStopped(activity, behaviors, Set.of(), Set.of());
    }

    public void addActivityAndRemoveMemoriesWhenStopped(Activity activity,
            List<? extends Pair<Integer, ? extends BehaviorControl<? super E>>> behaviors,
            Set<Pair<MemoryModuleType<?>, MemoryStatus>> requirements, Set<MemoryModuleType<?>> eraseWhenStopped) {
        activityRequirements.put(activity, new LinkedHashSet<>(requirements));
        for (Pair<MemoryModuleType<?>, MemoryStatus> r : requirements) registerMemory(r.getFirst());
        if (!eraseWhenStopped.isEmpty()) activityMemoriesToEraseWhenStopped.put(activity, Set.copyOf(eraseWhenStopped));
        for (Pair<Integer, ? extends BehaviorControl<? super E>> p : behaviors) {
            availableBehaviorsByPriority.computeIfAbsent(p.getFirst(), k -> new LinkedHashMap<>())
                    .computeIfAbsent(activity, k -> new LinkedHashSet<>()).add(p.getSecond());
        }
    }

    public List<BehaviorControl<? super E>> getRunningBehaviors() {
        List<BehaviorControl<? super E>> out = new ArrayList<>();
        for (Map<Activity, Set<BehaviorControl<? super E>>> byActivity : availableBehaviorsByPriority.values()) {
            for (Set<BehaviorControl<? super E>> set : byActivity.values()) {
                for (BehaviorControl<? super E> b : set) if (b.getStatus() == Behavior.Status.RUNNING) out.add(b);
            }
        }
        return out;
    }

    public Map<SensorType<? extends Sensor<? super E>>, Sensor<? super E>> getSensors() {
        return sensors;
    }

    // -- ticking ----------------------------------------------------------------------------

    public void tick(ServerLevel level, E entity) {
        forgetOutdatedMemories();
        tickSensors(level, entity);
        startEachNonRunningBehavior(level, entity);
        tickEachRunningBehavior(level, entity);
    }

    private void tickSensors(ServerLevel level, E entity) {
        for (Sensor<? super E> sensor : sensors.values()) sensor.tick(level, entity);
    }

    private void forgetOutdatedMemories() {
        for (Map.Entry<MemoryModuleType<?>, Optional<? extends ExpirableValue<?>>> e : memories.entrySet()) {
            if (e.getValue().isPresent()) {
                ExpirableValue<?> v = e.getValue().get();
                if (v.hasExpired()) e.setValue(Optional.empty());
                v.tick();
            }
        }
    }

    public void stopAll(ServerLevel level, E entity) {
        long time = level.getGameTime();
        for (BehaviorControl<? super E> b : getRunningBehaviors()) b.doStop(level, entity, time);
    }

    private void startEachNonRunningBehavior(ServerLevel level, E entity) {
        long time = level.getGameTime();
        for (Map<Activity, Set<BehaviorControl<? super E>>> byActivity : availableBehaviorsByPriority.values()) {
            for (Map.Entry<Activity, Set<BehaviorControl<? super E>>> e : byActivity.entrySet()) {
                if (!activeActivities.contains(e.getKey())) continue;
                for (BehaviorControl<? super E> b : e.getValue()) {
                    if (b.getStatus() == Behavior.Status.STOPPED) b.tryStart(level, entity, time);
                }
            }
        }
    }

    private void tickEachRunningBehavior(ServerLevel level, E entity) {
        long time = level.getGameTime();
        for (BehaviorControl<? super E> b : getRunningBehaviors()) b.tickOrStop(level, entity, time);
    }
}
