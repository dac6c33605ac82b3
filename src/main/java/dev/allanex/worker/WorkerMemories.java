/*
 * Declares the deferred registers for the mod's brain memory types and sensor types, the Phase
 * enum stored by the job-phase memory, and a holder for each entry. Memories built with a codec
 * are saved with the entity: the assigned job, phase, step and charger position. Those built with
 * Optional.empty() are dropped on reload, so sensors must rebuild them: fetch source, recharge
 * flag, stuck level, debris list and guard route. Each sensor type binds a WorkerSensors class to
 * its entry, and register must be given the mod event bus so both registers are filled before any
 * holder is read.
 */
package dev.allanex.worker;

import com.mojang.serialization.Codec;

import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.StringRepresentable;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.sensing.SensorType;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/** Brain memories, sensors and the job states workers move through. */
public final class WorkerMemories {

    /** Where in its order a worker is. */
    public enum Phase implements StringRepresentable {
        /**
         * The serialized form of each constant is its lowercase name, for example "deposit", so
         * renaming a constant breaks phases already saved.
         */
        FETCH, TRAVEL, WORK, DEPOSIT, RETURN;

        /**
         * fromEnum matches on getSerializedName, so a saved "travel" reads back as TRAVEL.
         */
        public static final Codec<Phase> CODEC = StringRepresentable.fromEnum(Phase::values);

        @Override public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * Entries are registered in the "allanex" namespace, for example allanex:job_phase.
     */
    public static final DeferredRegister<MemoryModuleType<?>> MEMORIES =
            DeferredRegister.create(Registries.MEMORY_MODULE_TYPE, "allanex");
    /**
     * Sensor types share the "allanex" namespace but live in their own registry, so a sensor and a
     * memory may both be named "guard_route".
     */
    public static final DeferredRegister<SensorType<?>> SENSORS =
            DeferredRegister.create(Registries.SENSOR_TYPE, "allanex");

    /** The worker's current job. */
    public static final DeferredHolder<MemoryModuleType<?>, MemoryModuleType<UUID>> ASSIGNED_JOB =
            MEMORIES.register("assigned_job", () -> new MemoryModuleType<>(Optional.of(UUIDUtil.CODEC)));
    /**
     * Saved through Phase.CODEC, so a reloaded worker resumes in the same phase.
     */
    public static final DeferredHolder<MemoryModuleType<?>, MemoryModuleType<Phase>> JOB_PHASE =
            MEMORIES.register("job_phase", () -> new MemoryModuleType<>(Optional.of(Phase.CODEC)));
    /**
     * The step index within the order, saved as a plain int.
     */
    public static final DeferredHolder<MemoryModuleType<?>, MemoryModuleType<Integer>> JOB_STEP =
            MEMORIES.register("job_step", () -> new MemoryModuleType<>(Optional.of(Codec.INT)));
    /** Source position of the current fetch (not saved). */
    public static final DeferredHolder<MemoryModuleType<?>, MemoryModuleType<GlobalPos>> FETCH_SOURCE =
            MEMORIES.register("fetch_source", () -> new MemoryModuleType<>(Optional.empty()));

    /** A charger chosen by the sensor. */
    public static final DeferredHolder<MemoryModuleType<?>, MemoryModuleType<GlobalPos>> CHARGER_POS =
            MEMORIES.register("charger_pos", () -> new MemoryModuleType<>(Optional.of(GlobalPos.CODEC)));
    /** Set when energy drops below the reserve. */
    public static final DeferredHolder<MemoryModuleType<?>, MemoryModuleType<Unit>> NEEDS_RECHARGE =
            MEMORIES.register("needs_recharge", () -> new MemoryModuleType<>(Optional.empty()));
    /** Stuck escalation level, 1..4. */
    public static final DeferredHolder<MemoryModuleType<?>, MemoryModuleType<Integer>> STUCK_LEVEL =
            MEMORIES.register("stuck_level", () -> new MemoryModuleType<>(Optional.empty()));
    /** Debris entities in the colony domain, nearest first. */
    public static final DeferredHolder<MemoryModuleType<?>, MemoryModuleType<List<UUID>>> DEBRIS_TARGETS =
            MEMORIES.register("debris_targets", () -> new MemoryModuleType<>(Optional.empty()));
    /** Patrol stops: core, beacons and outposts on the surface. */
    public static final DeferredHolder<MemoryModuleType<?>, MemoryModuleType<List<BlockPos>>> GUARD_ROUTE =
            MEMORIES.register("guard_route", () -> new MemoryModuleType<>(Optional.empty()));

    /**
     * Each sensor type wraps a constructor reference to its WorkerSensors class, and each sensor's
     * type() returns the matching holder here.
     */
    public static final DeferredHolder<SensorType<?>, SensorType<WorkerSensors.JobBoardSensor>> JOB_BOARD =
            SENSORS.register("job_board", () -> new SensorType<>(WorkerSensors.JobBoardSensor::new));
    public static final DeferredHolder<SensorType<?>, SensorType<WorkerSensors.EnergySensor>> ENERGY =
            SENSORS.register("energy", () -> new SensorType<>(WorkerSensors.EnergySensor::new));
    public static final DeferredHolder<SensorType<?>, SensorType<WorkerSensors.ChargerSensor>> CHARGER =
            SENSORS.register("charger", () -> new SensorType<>(WorkerSensors.ChargerSensor::new));
    public static final DeferredHolder<SensorType<?>, SensorType<WorkerSensors.StuckSensor>> STUCK =
            SENSORS.register("stuck", () -> new SensorType<>(WorkerSensors.StuckSensor::new));
    public static final DeferredHolder<SensorType<?>, SensorType<WorkerSensors.DebrisSensor>> DEBRIS =
            SENSORS.register("debris", () -> new SensorType<>(WorkerSensors.DebrisSensor::new));
    /**
     * Named GUARD_ROUTE_SENSOR only to avoid clashing with the GUARD_ROUTE memory field in this
     * class.
     */
    public static final DeferredHolder<SensorType<?>, SensorType<WorkerSensors.GuardRouteSensor>> GUARD_ROUTE_SENSOR =
            SENSORS.register("guard_route", () -> new SensorType<>(WorkerSensors.GuardRouteSensor::new));

    private WorkerMemories() {}

    /**
     * Both registers have to be attached to the mod bus during mod construction; the holders
     * resolve only after their registries are populated.
     */
    public static void register(IEventBus modBus) {
        MEMORIES.register(modBus);
        SENSORS.register(modBus);
    }
}
