/*
 * Defines six SmartBrainLib sensors that refresh worker brain memories at fixed tick intervals,
 * plus static helpers that find and pick up debris. Two sensors only pace work done in
 * WorkerEntity: order validation and stuck sampling. The other four compute a memory from colony
 * state: the need-recharge flag, the nearest usable charger, a distance-sorted debris list and a
 * surface patrol route. When the worker has no colony, the charger sensor erases its memory, while
 * the debris and guard-route sensors leave theirs untouched.
 */
package dev.allanex.worker;

import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.colony.ColonyRuntime;
import dev.allanex.colony.ColonyTiers;
import dev.allanex.storage.FallingCrateEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.sensing.SensorType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.tslat.smartbrainlib.api.core.sensor.ExtendedSensor;

/** Brain sensors: job validation, energy, charger lookup. */
public final class WorkerSensors {

    private WorkerSensors() {}

    /** Polls its own order against the colony board. */
    public static final class JobBoardSensor extends ExtendedSensor<WorkerEntity> {

        public JobBoardSensor() {
            // The scan rate is in ticks, so 20 means the order is checked once a second.
            scanRate(20);
        }

        @Override
        public SensorType<? extends ExtendedSensor<?>> type() {
            return WorkerMemories.JOB_BOARD.get();
        }

        @Override
        public List<MemoryModuleType<?>> memoriesUsed() {
            return List.of(WorkerMemories.ASSIGNED_JOB.get());
        }

        @Override
        protected void doTick(ServerLevel level, WorkerEntity worker) {
            // All validation happens in WorkerEntity; this sensor only sets how often it runs.
            worker.validateOrder();
        }
    }

    /** Flags the need for recharging when energy runs below the reserve. */
    public static final class EnergySensor extends ExtendedSensor<WorkerEntity> {

        public EnergySensor() {
            scanRate(10);
        }

        @Override
        public SensorType<? extends ExtendedSensor<?>> type() {
            return WorkerMemories.ENERGY.get();
        }

        @Override
        public List<MemoryModuleType<?>> memoriesUsed() {
            return List.of(WorkerMemories.NEEDS_RECHARGE.get());
        }

        @Override
        protected void doTick(ServerLevel level, WorkerEntity worker) {
            // This fires only while energy is strictly between 0 and the reserve and the flag is
            // not yet set. The order is therefore released once per drop, not every half second.
            // At exactly 0 energy nothing happens, and this sensor never clears the flag.
            if (worker.energy() < worker.reserve() && worker.energy() > 0
                    && !worker.getBrain().hasMemoryValue(WorkerMemories.NEEDS_RECHARGE.get())) {
                worker.getBrain().setMemory(WorkerMemories.NEEDS_RECHARGE.get(), Unit.INSTANCE);
                worker.releaseOrder();
            }
        }
    }

    /** The nearest free charger in the colony, remembered as a global pos. */
    public static final class ChargerSensor extends ExtendedSensor<WorkerEntity> {

        public ChargerSensor() {
            scanRate(100);
        }

        @Override
        public SensorType<? extends ExtendedSensor<?>> type() {
            return WorkerMemories.CHARGER.get();
        }

        @Override
        public List<MemoryModuleType<?>> memoriesUsed() {
            return List.of(WorkerMemories.CHARGER_POS.get());
        }

        @Override
        protected void doTick(ServerLevel level, WorkerEntity worker) {
            // Without a colony there are no chargers to choose, so any remembered one is dropped.
            Colony colony = worker.colony();
            if (colony == null) {
                worker.getBrain().eraseMemory(WorkerMemories.CHARGER_POS.get());
                return;
            }
            BlockPos best = null;
            for (BlockPos pos : ColonyRuntime.of(colony).chargers) {
                // A listed position counts only if its block entity is still a WorkerCharger that
                // serves this worker and is free for its UUID. The strict < keeps the first of two
                // equally near chargers.
                if (level.getBlockEntity(pos) instanceof WorkerCharger post
                        && post.serves(worker)
                        && post.availableFor(worker.getUUID())
                        && (best == null || pos.distSqr(worker.blockPosition()) < best.distSqr(worker.blockPosition()))) {
                    best = pos;
                }
            }
            // Erasing when nothing qualifies stops the worker from heading to a charger that has
            // since been taken or removed.
            if (best == null) {
                worker.getBrain().eraseMemory(WorkerMemories.CHARGER_POS.get());
            } else {
                // The position is stored with the current dimension, since the memory type holds a
                // GlobalPos.
                worker.getBrain().setMemory(WorkerMemories.CHARGER_POS.get(),
                        GlobalPos.of(level.dimension(), best));
            }
        }
    }

    /** Samples movement progress for stuck detection. */
    public static final class StuckSensor extends ExtendedSensor<WorkerEntity> {

        public StuckSensor() {
            scanRate(20);
        }

        @Override
        public SensorType<? extends ExtendedSensor<?>> type() {
            return WorkerMemories.STUCK.get();
        }

        @Override
        public List<MemoryModuleType<?>> memoriesUsed() {
            return List.of(WorkerMemories.STUCK_LEVEL.get());
        }

        @Override
        protected void doTick(ServerLevel level, WorkerEntity worker) {
            // Every 20 ticks the worker adds one sample to its WorkerStuck trail, so a full
            // six-sample window covers about five seconds.
            worker.stuckSample();
        }
    }

    /** Live collectables not riding a rail, and item drops marked never to despawn. */
    public static boolean isDebris(Entity e) {
        // Because of the outer parentheses, isAlive guards both branches. A falling crate is
        // excluded only while its rail is non-null. An item entity qualifies only with age exactly
        // -32768, the value vanilla uses for items that never despawn.
        return e.isAlive() && (e instanceof WorkerCollectable c && !(c instanceof FallingCrateEntity f && f.rail() != null)
                || e instanceof ItemEntity item && item.getAge() == -32768);
    }

    /** Picks a piece of debris up and returns its items. */
    public static List<ItemStack> collect(ServerLevel level, Entity e) {
        // Collectables do their own pickup and decide what items they return.
        if (e instanceof WorkerCollectable c) {
            return c.collect(level);
        }
        // Any other entity is assumed to be an ItemEntity, which holds for whatever isDebris
        // accepted. The stack is copied before the entity is discarded.
        ItemStack drop = ((ItemEntity) e).getItem().copy();
        e.discard();
        return List.of(drop);
    }

    public static List<Entity> debris(ServerLevel level, Colony colony) {
        // The box spans the domain square over the full build height. For example, with the core
        // at x=100 and half=16, it runs from 84 to 117 exclusive, so the column at 116 is
        // included.
        int half = ColonyTiers.domainHalf(colony.tier);
        AABB box = new AABB(
                colony.corePos.getX() - half, level.getMinY(), colony.corePos.getZ() - half,
                colony.corePos.getX() + half + 1, level.getMaxY(), colony.corePos.getZ() + half + 1);
        // No entity is excluded, and isDebris filters the results.
        return level.getEntities((Entity) null, box, WorkerSensors::isDebris);
    }

    /** Lists the debris inside the domain, nearest first, every two seconds. */
    public static final class DebrisSensor extends ExtendedSensor<WorkerEntity> {

        public DebrisSensor() {
            scanRate(40);
        }

        @Override
        public SensorType<? extends ExtendedSensor<?>> type() {
            return WorkerMemories.DEBRIS.get();
        }

        @Override
        public List<MemoryModuleType<?>> memoriesUsed() {
            return List.of(WorkerMemories.DEBRIS_TARGETS.get());
        }

        @Override
        protected void doTick(ServerLevel level, WorkerEntity worker) {
            Colony colony = worker.colony();
            // Unlike the charger sensor, this leaves any previous debris list in place when the
            // worker has no colony.
            if (colony == null) {
                return;
            }
            List<UUID> found = new ArrayList<>();
            for (Entity e : debris(level, colony)) {
                found.add(e.getUUID());
            }
            if (found.isEmpty()) {
                worker.getBrain().eraseMemory(WorkerMemories.DEBRIS_TARGETS.get());
            } else {
                // Each comparison looks the UUIDs up again. Entities gone since the scan get
                // Double.MAX_VALUE and sort last instead of throwing.
                found.sort(Comparator.comparingDouble(id -> {
                    Entity e = level.getEntity(id);
                    return e == null ? Double.MAX_VALUE : e.distanceToSqr(worker);
                }));
                worker.getBrain().setMemory(WorkerMemories.DEBRIS_TARGETS.get(), found);
            }
        }
    }

    /** Patrol route through the core, beacons and outposts, snapped to the surface. */
    public static final class GuardRouteSensor extends ExtendedSensor<WorkerEntity> {

        public GuardRouteSensor() {
            scanRate(200);
        }

        @Override
        public SensorType<? extends ExtendedSensor<?>> type() {
            return WorkerMemories.GUARD_ROUTE_SENSOR.get();
        }

        @Override
        public List<MemoryModuleType<?>> memoriesUsed() {
            return List.of(WorkerMemories.GUARD_ROUTE.get());
        }

        @Override
        protected void doTick(ServerLevel level, WorkerEntity worker) {
            Colony colony = worker.colony();
            // Outside the colony domain the route is not rebuilt, so the last one stays in memory.
            if (colony == null || !Colonies.inside(colony, worker.blockPosition())) {
                return;
            }
            List<BlockPos> stops = new ArrayList<>();
            // Stops are ordered core first, then beacons, then outpost cores, in the order the
            // colony lists them.
            stops.add(colony.corePos);
            colony.beacons.forEach(beacon -> stops.add(beacon.pos()));
            colony.outposts.forEach(outpost -> stops.add(outpost.corePos));
            List<BlockPos> route = new ArrayList<>();
            for (BlockPos pos : stops) {
                // Y comes from the heightmap that ignores leaves, so a stop lands on the ground
                // under trees. For example, a beacon at y=40 under ground whose top block is at 63
                // becomes a stop at y=64.
                route.add(new BlockPos(pos.getX(), level.getHeight(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
                        pos.getX(), pos.getZ()), pos.getZ()));
            }
            // The whole route is replaced every 200 ticks (ten seconds).
            worker.getBrain().setMemory(WorkerMemories.GUARD_ROUTE.get(), route);
        }
    }
}
