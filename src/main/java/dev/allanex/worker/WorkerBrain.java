/*
 * Builds the SmartBrainLib brain for workers, choosing sensors, always-running behaviours, idle
 * behaviours and the WORK, REST, AVOID and (for sentinels) FIGHT activities from each entity's
 * WorkerType. Movement goes through walkTo, which writes the WALK_TARGET and LOOK_TARGET memories
 * that MoveToWalkTarget and LookAtTarget act on; waypoint and hover pick the positions passed to
 * it. After each hurt-by scan, avoidAttacker may set AVOID_TARGET, which satisfies the AVOID
 * activity, whose RiseAway or Flee behaviour then calls walkTo to move away. The activation
 * priority list decides which satisfied activity wins.
 */
package dev.allanex.worker;

import dev.allanex.colony.ColonyJob;
import dev.allanex.config.AllanexConfig;

import it.unimi.dsi.fastutil.objects.ObjectIntPair;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.behavior.BehaviorControl;
import net.minecraft.world.entity.ai.behavior.BlockPosTracker;
import net.minecraft.world.entity.ai.behavior.declarative.MemoryCondition;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.memory.WalkTarget;
import net.minecraft.world.entity.monster.Enemy;
import net.minecraft.world.entity.schedule.Activity;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.tslat.smartbrainlib.api.SmartBrainOwner;
import net.tslat.smartbrainlib.api.core.ActivityBuilder;
import net.tslat.smartbrainlib.api.core.behaviour.base.ExtendedBehaviour;
import net.tslat.smartbrainlib.api.core.behaviour.base.FirstApplicableBehaviour;
import net.tslat.smartbrainlib.api.core.behaviour.base.OneRandomBehaviour;
import net.tslat.smartbrainlib.api.core.behaviour.custom.look.LookAtTarget;
import net.tslat.smartbrainlib.api.core.behaviour.custom.misc.Idle;
import net.tslat.smartbrainlib.api.core.behaviour.custom.move.FloatToSurfaceOfFluid;
import net.tslat.smartbrainlib.api.core.behaviour.custom.move.InteractWithDoor;
import net.tslat.smartbrainlib.api.core.behaviour.custom.move.MoveToWalkTarget;
import net.tslat.smartbrainlib.api.core.behaviour.custom.move.StayWithinDistanceOfAttackTarget;
import net.tslat.smartbrainlib.api.core.behaviour.custom.path.SetRandomFlyTarget;
import net.tslat.smartbrainlib.api.core.behaviour.custom.path.SetRandomWalkTarget;
import net.tslat.smartbrainlib.api.core.behaviour.custom.target.InvalidateAttackTarget;
import net.tslat.smartbrainlib.api.core.behaviour.custom.target.SetPlayerLookTarget;
import net.tslat.smartbrainlib.api.core.behaviour.custom.target.SetRandomLookTarget;
import net.tslat.smartbrainlib.api.core.behaviour.custom.target.TargetOrRetaliate;
import net.tslat.smartbrainlib.api.core.sensor.ExtendedSensor;
import net.tslat.smartbrainlib.api.core.sensor.vanilla.HurtBySensor;
import net.tslat.smartbrainlib.api.core.sensor.vanilla.NearbyLivingEntitySensor;
import net.tslat.smartbrainlib.api.core.sensor.vanilla.NearbyPlayersSensor;
import net.tslat.smartbrainlib.library.object.MemoryTest;

public final class WorkerBrain {
    private WorkerBrain() {}

    /** Direct walk target (brain memory); MoveToWalkTarget does the actual navigation. */
    public static void walkTo(WorkerEntity w, BlockPos pos, int closeEnough) {
        // Speed modifier 1.0 keeps normal movement speed; closeEnough is the distance at which the
        // walk target counts as reached, so 0 demands the exact block.
        w.getBrain().setMemory(MemoryModuleType.WALK_TARGET, new WalkTarget(new BlockPosTracker(pos), 1.0F, closeEnough));
        // Pointing the look target at the same position makes the always-running LookAtTarget turn
        // the worker toward where it is walking.
        w.getBrain().setMemory(MemoryModuleType.LOOK_TARGET, new BlockPosTracker(pos));
    }

    /** Near targets are returned directly; far ones are approached in 32-block steps on the
     *  surface heightmap. Flying workers hover near the endpoint and stay 6 blocks above ground. */
    public static BlockPos waypoint(WorkerEntity w, BlockPos target) {
        // Distance is measured in the horizontal plane only, so a target straight above or below
        // the worker counts as near.
        double dx = target.getX() - w.getX(), dz = target.getZ() - w.getZ();
        double d = Math.sqrt(dx * dx + dz * dz);
        // Anything within 48 blocks is returned whole, which also keeps d well above zero for the
        // divisions that follow.
        if (d <= 48) return w.workerType.flying() ? hover(w.level(), target) : target;
        int step = 32;
        // Steps 32 blocks along the unit direction: from (0, 0) toward a target at (100, 0), d is
        // 100 and the step lands at x 32, z 0. A single call never reaches a far target; each call
        // gives only the next leg.
        int x = (int) Math.floor(w.getX() + dx / d * step);
        int z = (int) Math.floor(w.getZ() + dz / d * step);
        // Y comes from the surface heightmap that ignores leaves, not from the worker's current
        // height, so walkers aim at the ground and flyers at six blocks above it.
        int y = w.level().getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        return new BlockPos(x, y + (w.workerType.flying() ? 6 : 0), z);
    }

    /** First collision-free cell near a flying worker's endpoint: above the block first, then
     *  every horizontal neighbour at +0/+1/+2; falls back to two blocks above. */
    private static BlockPos hover(Level level, BlockPos target) {
        // Search order is two, then three, then one block above the target.
        List<BlockPos> spots = new ArrayList<>(List.of(
                target.above(2), target.above(3), target.above()));
        for (Direction d : Direction.Plane.HORIZONTAL) {
            // Each horizontal neighbour adds its own level and the two above it, giving twelve
            // side cells after the three vertical ones.
            for (int y = 0; y <= 2; y++) spots.add(target.relative(d).above(y));
        }
        // Only the candidate block's own collision shape is tested, not the space the worker's
        // body would fill.
        for (BlockPos p : spots) if (level.getBlockState(p).getCollisionShape(level, p).isEmpty()) return p;
        // Reached when all fifteen candidates have collision; this spot is returned without any
        // further check.
        return target.above(2);
    }

    /**
     * An entity implementing this supplies SmartBrainLib with its sensors, behaviours and
     * activities, each list built per entity from its WorkerType so the brain differs by type.
     */
    public interface Owner extends SmartBrainOwner<WorkerEntity> {
        @Override
        default List<? extends ExtendedSensor<? extends WorkerEntity>> getSensors(WorkerEntity entity) {
            // A mutable list lets type-specific sensors be appended. Players are scanned every 40
            // ticks, and each hurt-by scan is followed by avoidAttacker.
            List<ExtendedSensor<WorkerEntity>> out = new ArrayList<>(List.of(
                    new NearbyPlayersSensor().scanRate(40),
                    new HurtBySensor().afterScanning(WorkerBrain::avoidAttacker),
                    new WorkerSensors.JobBoardSensor(),
                    new WorkerSensors.EnergySensor(),
                    new WorkerSensors.ChargerSensor(),
                    new WorkerSensors.StuckSensor()));
            // Only types whose job set includes debris collection get the debris sensor.
            if (WorkerType.of(entity.getType()).jobs().contains(ColonyJob.Type.COLLECT_DEBRIS)) {
                out.add(new WorkerSensors.DebrisSensor());
            }
            if (WorkerType.of(entity.getType()) == WorkerType.SENTINEL) {
                // Sentinels also scan living entities within 24 blocks horizontally and 16
                // vertically, and get combat-target and guard-route sensing.
                out.add(new NearbyLivingEntitySensor().setRadius(24, 16));
                out.add(new SentinelCombat.TargetSensor());
                out.add(new WorkerSensors.GuardRouteSensor());
            }
            return out;
        }

        @Override
        default List<? extends BehaviorControl<? super WorkerEntity>> getAlwaysRunningBehaviours(WorkerEntity entity) {
            List<BehaviorControl<? super WorkerEntity>> out = new ArrayList<>();
            // These run every tick in any activity: looking at and moving to the memories walkTo
            // writes, and floating up out of fluids.
            out.add(new LookAtTarget());
            out.add(new MoveToWalkTarget());
            out.add(new FloatToSurfaceOfFluid());
            // Door interaction is added only for the walker rig.
            if ("walker".equals(WorkerType.of(entity.getType()).rig())) {
                out.add(new InteractWithDoor());
            }
            out.add(new WorkerBehaviours.StuckRecovery());
            if (WorkerType.of(entity.getType()) == WorkerType.SENTINEL) {
                // Sentinels take attack targets or hit back at attackers that
                // SentinelCombat::retaliable accepts; the resulting ATTACK_TARGET is what the
                // FIGHT activity requires.
                out.add(new TargetOrRetaliate().canRetaliateAgainst(SentinelCombat::retaliable));
            }
            return out;
        }

        @Override
        default List<? extends BehaviorControl<? super WorkerEntity>> getIdleBehaviours(WorkerEntity entity) {
            if (WorkerType.of(entity.getType()) == WorkerType.SENTINEL) {
                // Sentinels never wander or park: they look around and patrol their post.
                return List.of(
                        new FirstApplicableBehaviour<>(
                                new SetPlayerLookTarget(), new SetRandomLookTarget()),
                        new WorkerBehavioursT4.GuardPatrol());
            }
            // A worker wanders only while IDLE and within Manhattan distance 16 of home; 10 blocks
            // east plus 7 north is 17, so such a worker stays put.
            Predicate<WorkerEntity> wander = w -> w.state() == WorkerEntity.State.IDLE
                    && w.blockPosition().distManhattan(w.home()) <= 16;
            // Flyers get a random fly target within 6 blocks horizontally and 3 vertically,
            // walkers a 6-block walk target, both under the same condition.
            Object wanderBehaviour = WorkerType.of(entity.getType()).flying()
                    ? new SetRandomFlyTarget().setRadius(6, 3).startCondition(wander)
                    : new SetRandomWalkTarget().setRadius(6).startCondition(wander);
            // Tried in order: DepositToStorage, a look target (a player if one is found, otherwise
            // random), ReturnToPark, then a weighted pick where wandering has weight 3 against 1
            // for a pause of 20 to 59 ticks, giving 3-in-4 odds; the pick waits
            // IDLE_BRAIN_INTERVAL between runs.
            return List.of(
                    new WorkerBehaviours.DepositToStorage(),
                    new FirstApplicableBehaviour<>(new SetPlayerLookTarget(), new SetRandomLookTarget()),
                    new WorkerBehaviours.ReturnToPark(),
                    new OneRandomBehaviour(
                            ObjectIntPair.of(wanderBehaviour, 3),
                            ObjectIntPair.of(new Idle<WorkerEntity>().runFor(e -> 20 + e.getRandom().nextInt(40)), 1))
                            .cooldownFor(e -> AllanexConfig.IDLE_BRAIN_INTERVAL.get()));
        }

        @Override
        default List<ActivityBuilder<? extends WorkerEntity>> getAdditionalActivities(WorkerEntity entity, Activity[] activities) {
            // WORK runs only while ASSIGNED_JOB is set; ExecuteJob runs beside a
            // FirstApplicableBehaviour whose list order is precedence, so fetching from storage
            // wins over travelling to the site whenever both can start. REST needs NEEDS_RECHARGE
            // and throttles RechargeAtDock by IDLE_BRAIN_INTERVAL; AVOID needs AVOID_TARGET. The
            // list stays mutable so FIGHT can be appended.
            List<ActivityBuilder<? extends WorkerEntity>> out = new ArrayList<>(List.of(
                    ActivityBuilder.create(Activity.WORK)
                    .behaviours(
                            new WorkerBehaviours.ExecuteJob(),
                            // The first applicable job step runs.
                            new FirstApplicableBehaviour<>(
                                    new WorkerBehaviours.FetchFromStorage(),
                                    new WorkerBehaviours.TravelToJobSite(),
                                    new WorkerBehaviours.PlaceBlockFromJob(),
                                    new WorkerBehaviours.BreakPlannedBlock(),
                                    new WorkerBehaviours.StringCable(),
                                    new WorkerBehavioursT3.ClimbAndString(),
                                    new WorkerBehaviours.CrankGenerator(),
                                    new WorkerBehaviours.CollectDebris(),
                                    new WorkerBehavioursT3.WarehouseTrip(),
                                    new WorkerBehavioursT4.SurveyArea(),
                                    new WorkerBehavioursT4.FoundOutpost(),
                                    new WorkerBehavioursT4.EscortEntity(),
                                    new WorkerBehavioursT4.DeliverItems()))
                    .addMemoryRequirements(WorkerMemories.ASSIGNED_JOB.get()),

                    ActivityBuilder.create(Activity.REST)
                    .behaviours(new WorkerBehaviours.RechargeAtDock()
                            .cooldownFor(e -> AllanexConfig.IDLE_BRAIN_INTERVAL.get()))
                    .addMemoryRequirements(WorkerMemories.NEEDS_RECHARGE.get()),

                    // Flyers rise away from the threat, walkers run from it.
                    ActivityBuilder.create(Activity.AVOID)
                    .behaviours(WorkerType.of(entity.getType()).flying()
                            ? new RiseAway() : new Flee())
                    .addMemoryRequirements(MemoryModuleType.AVOID_TARGET)));
            if (WorkerType.of(entity.getType()) == WorkerType.SENTINEL) {
                // Keeps the sentinel between 6 and 12 blocks from its target while the arc gun
                // attack runs; the target is dropped when SentinelCombat.keep rejects it, but
                // failed pathfinding alone never drops it.
                out.add(ActivityBuilder.create(Activity.FIGHT)
                        .behaviours(
                                new StayWithinDistanceOfAttackTarget().tooCloseAt(6f).tooFarAt(12f),
                                new SentinelCombat.ArcGunAttack(),
                                new InvalidateAttackTarget<WorkerEntity>().invalidateIf((w, t) -> !SentinelCombat.keep(w, t))
                                        .ignoreFailedPathfinding())
                        .addMemoryRequirements(MemoryModuleType.ATTACK_TARGET));
            }
            return out;
        }

        /**
         * When several activities have their memory requirements met, the earlier entry wins, so a
         * worker with AVOID_TARGET flees even with a job assigned, and a sentinel with a target
         * fights before anything else.
         */
        default Activity[] getActivityActivationPriority() {
            return new Activity[]{
                    Activity.FIGHT, Activity.AVOID, Activity.REST, Activity.WORK, Activity.IDLE};
        }
    }

    /**
     * Only Enemy attackers count, so a hit from a player or another non-Enemy entity never starts
     * AVOID.
     */
    private static void avoidAttacker(WorkerEntity w) {
        w.getBrain().getMemory(MemoryModuleType.HURT_BY_ENTITY).ifPresent(e -> {
            // A sentinel never flees a hostile attacker.
            if (e instanceof Enemy
                    && w.workerType != WorkerType.SENTINEL) {
                // The 100-tick expiry ends AVOID five seconds after the last qualifying hit unless
                // another hit renews it.
                w.getBrain().setMemoryWithExpiry(MemoryModuleType.AVOID_TARGET, e, 100);
            }
        });
    }

    /** Flyer escape: climb six blocks straight up. */
    static final class RiseAway extends ExtendedBehaviour<WorkerEntity> {
        /**
         * The climb lasts at most 60 ticks.
         */
        RiseAway() { runFor(60); }

        public Set<MemoryCondition<?, ?>> getMemoryRequirements() {
            return MemoryTest.builder(1).hasMemory(MemoryModuleType.AVOID_TARGET);
        }

        @Override
        protected void start(WorkerEntity w) {
            // Aims six blocks above the current block with closeEnough 0; that target cell is not
            // checked for collision.
            walkTo(w, w.blockPosition().above(6), 0);
        }
    }

    /**
     * Walker escape that heads eight blocks directly away from the avoid target.
     */
    static final class Flee extends ExtendedBehaviour<WorkerEntity> {
        public Set<MemoryCondition<?, ?>> getMemoryRequirements() {
            return MemoryTest.builder(1).hasMemory(MemoryModuleType.AVOID_TARGET);
        }

        @Override
        protected void start(WorkerEntity w) {
            LivingEntity from = w.getBrain().getMemory(MemoryModuleType.AVOID_TARGET).orElse(null);
            // If the memory is already gone, no walk target is set.
            if (from == null) return;
            // Vector from attacker to worker, normalised, scaled to 8 and added to the worker's
            // position: worker at x 10 and attacker at x 6 give (4,0,0), scaled to (8,0,0), so the
            // target is x 18. Height difference is included, so the target may lie above or below.
            Vec3 away = w.position().subtract(from.position()).normalize().scale(8).add(w.position());
            // containing floors to the block, and closeEnough 1 lets the worker stop one block
            // short.
            walkTo(w, BlockPos.containing(away), 1);
        }
    }
}
