package dev.allanex.worker;

import dev.allanex.colony.Colony;
import dev.allanex.colony.ColonyEvents;
import dev.allanex.colony.ColonyJob;
import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.MuscleGenerator;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.behavior.declarative.MemoryCondition;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.tslat.smartbrainlib.api.core.behaviour.base.ExtendedBehaviour;
import net.tslat.smartbrainlib.library.object.MemoryTest;

/**
 * The worker's brain behaviours: the order steps that carry a job through fetch, travel and work, plus depositing
 * cargo, returning home, recharging at a charger and recovering from being stuck.
 */
public final class WorkerBehaviours {
    private WorkerBehaviours() {}

    // ---------------------------------------------------------------------------------- order steps

    /** The current order's phase, or null before the order has been started. */
    static WorkerMemories.Phase phase(WorkerEntity w) {
        return w.getBrain().getMemory(WorkerMemories.JOB_PHASE.get()).orElse(null);
    }

    /** Stores the phase and shows the matching display state. */
    private static void setPhase(WorkerEntity w, WorkerMemories.Phase p) {
        w.getBrain().setMemory(WorkerMemories.JOB_PHASE.get(), p);
        // startedWork() is called each time the phase is set to WORK.
        if (p == WorkerMemories.Phase.WORK) w.startedWork();
        w.setState(switch (p) {
            case FETCH -> WorkerEntity.State.FETCHING;
            case TRAVEL -> WorkerEntity.State.TRAVELLING;
            case WORK -> WorkerEntity.State.WORKING;
            // Every phase other than FETCH, TRAVEL and WORK is shown as returning.
            default -> WorkerEntity.State.RETURNING;
        });
    }

    static boolean near(WorkerEntity w, BlockPos p, double reach) {
        // Squared distances are compared to avoid a square root. For example, reach 2.6 allows up
        // to 6.76, measured from the block centre.
        return w.position().distanceToSqr(Vec3.atCenterOf(p)) <= reach * reach;
    }

    /**
     * Base for an order step: runs while the worker has a job and {@link #active} holds for it.
     */
    abstract static class Step extends ExtendedBehaviour<WorkerEntity> {
        /**
         * Steps have no time limit; only the active test ends them.
         */
        Step() { noTimeout(); }

        public Set<MemoryCondition<?, ?>> getMemoryRequirements() {
            return MemoryTest.builder(1).hasMemory(WorkerMemories.ASSIGNED_JOB.get());
        }

        @Override
        protected boolean checkExtraStartConditions(ServerLevel level, WorkerEntity w) {
            // Start and keep-running use the same test, so a step stops as soon as the order's
            // phase moves past it.
            return w.currentJob() != null && active(w, w.currentJob());
        }

        @Override
        protected boolean shouldKeepRunning(WorkerEntity w) {
            return w.currentJob() != null && active(w, w.currentJob());
        }

        /** Whether this step is the current objective &mdash; given the order and its phase. */
        abstract boolean active(WorkerEntity w, ColonyJob job);
    }

    /** Starts the current order in its first phase: a fetch, a travel, or straight to work. */
    public static final class ExecuteJob extends Step {
        /**
         * This step is active for any order. It sets the first phase only while none is stored,
         * and it reports progress for the whole order.
         */
        @Override
        boolean active(WorkerEntity w, ColonyJob job) { return true; }

        @Override
        protected void tick(WorkerEntity w) {
            ColonyJob job = w.currentJob();
            if (job == null) return;
            if (phase(w) == null) {
                if (WorkerActions.missing(w, job) > 0) {
                    BlockPos src = WorkerActions.source(w, job);
                    // With items missing and no source for them, both the order and the worker are
                    // failed.
                    if (src == null) { w.jobFailed(ColonyJob.Failure.ITEM_MISSING); w.fail("item_missing"); return; }
                    w.getBrain().setMemory(WorkerMemories.FETCH_SOURCE.get(), GlobalPos.of(w.level().dimension(), src));
                    setPhase(w, WorkerMemories.Phase.FETCH);
                } else if (job.type == ColonyJob.Type.ESCORT) {
                    setPhase(w, WorkerMemories.Phase.WORK); // no site to travel to
                } else {
                    setPhase(w, WorkerMemories.Phase.TRAVEL);
                }
            }
            // At 20 ticks a second, progress is reported once a second.
            if (w.tickCount % 20 == 0) w.progress();
        }
    }

    /** Walks to the fetch source, draws what the order needs, then moves on to the next source if items are still missing. */
    public static final class FetchFromStorage extends Step {
        @Override
        boolean active(WorkerEntity w, ColonyJob job) {
            return phase(w) == WorkerMemories.Phase.FETCH;
        }

        @Override
        protected void tick(WorkerEntity w) {
            BlockPos src = w.getBrain().getMemory(WorkerMemories.FETCH_SOURCE.get()).map(GlobalPos::pos).orElse(null);
            ColonyJob job = w.currentJob();
            if (src == null || job == null) return;
            if (!near(w, src, 2.6)) {
                if (WorkerTravel.hold(w, src, WorkerEntity.State.FETCHING)) WorkerBrain.walkTo(w, src, 1);
                return;
            }
            // A failed draw fails the order while the worker is still at the source.
            if (!WorkerActions.fetch(w, src, job)) { w.jobFailed(ColonyJob.Failure.ITEM_MISSING); return; }
            // The walk target is cleared so the worker does not keep walking to the source after
            // drawing.
            w.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            // The phase is set before the missing count is checked a second time. If items are
            // still missing, the worker stays in FETCH only when another, different source exists.
            // Otherwise it goes on to TRAVEL with a partial load.
            setPhase(w, WorkerActions.missing(w, job) > 0 ? WorkerMemories.Phase.FETCH : WorkerMemories.Phase.TRAVEL);
            if (WorkerActions.missing(w, job) > 0) { // another source may hold the rest
                BlockPos next = WorkerActions.source(w, job);
                if (next != null && !next.equals(src)) {
                    w.getBrain().setMemory(WorkerMemories.FETCH_SOURCE.get(), GlobalPos.of(w.level().dimension(), next));
                } else {
                    setPhase(w, WorkerMemories.Phase.TRAVEL); // no other source: go on with what is held
                }
            }
        }
    }

    /** Walks to the order's target until within reach, failing the order when no path gets there. */
    public static final class TravelToJobSite extends Step {
        private int noPath;

        @Override
        boolean active(WorkerEntity w, ColonyJob job) {
            return phase(w) == WorkerMemories.Phase.TRAVEL && job.type != ColonyJob.Type.ESCORT;
        }

        @Override
        protected void start(WorkerEntity w) { noPath = 0; }

        @Override
        protected void tick(WorkerEntity w) {
            ColonyJob job = w.currentJob();
            if (job == null) return;
            // Crank jobs have to end up close to the generator.
            double reach = job.type == ColonyJob.Type.CRANK ? 2.2 : w.reach();
            if (near(w, job.target, reach)) {
                w.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
                setPhase(w, WorkerMemories.Phase.WORK);
                return;
            }
            // A target already marked unreachable fails the order at once, without probing.
            if (w.unreachable(job.target)) { w.jobFailed(ColonyJob.Failure.NO_PATH); return; }
            // This is the walk target's closeness. Crank jobs walk to within 1 block, other jobs
            // within 2.
            int close = job.type == ColonyJob.Type.CRANK ? 1 : 2;
            // Within 40 blocks the path is probed once a second; three misses in a row mark the target unreachable.
            if (w.tickCount % 20 == 0 && job.target.distSqr(w.blockPosition()) <= 40.0 * 40.0) {
                BlockPos aim = w.workerType.flying() ? WorkerBrain.waypoint(w, job.target) : job.target;
                // A flyer aims at a waypoint, not at the target itself. When the waypoint differs
                // from the target, the probe accepts ending 2 blocks further out. A successful
                // probe resets the miss count to zero.
                noPath = pathReaches(w, aim, aim.equals(job.target) ? reach : reach + 2.0) ? 0 : noPath + 1;
                if (noPath >= 3) { w.markUnreachable(job.target); w.jobFailed(ColonyJob.Failure.NO_PATH); return; }
            }
            if (WorkerTravel.hold(w, job.target, WorkerEntity.State.TRAVELLING)) WorkerBrain.walkTo(w, WorkerBrain.waypoint(w, job.target), close);
        }
    }

    /** Does a path to the target end within {@code reach} (plus some slack) of it? */
    static boolean pathReaches(WorkerEntity w, BlockPos target, double reach) {
        net.minecraft.world.level.pathfinder.Path path =
                w.getNavigation().createPath(target, (int) Math.ceil(reach * 1.8) + 1);
        // A missing path or a path without an end node counts as not reaching.
        return path != null && path.getEndNode() != null
                && Math.sqrt(path.getEndNode().asBlockPos().distSqr(target)) <= reach + 1.5;
    }

    /** Apply a {@link WorkerActions.Result} from an autonomous action, failing the order with the matching reason. */
    static void finish(WorkerEntity w, WorkerActions.Result r) {
        switch (r) {
            case DONE -> w.jobDone();
            case FAIL_ITEMS -> w.jobFailed(ColonyJob.Failure.ITEM_MISSING);
            case FAIL_OBSTRUCTED -> w.jobFailed(ColonyJob.Failure.TARGET_OBSTRUCTED);
            // Any other result leaves the order running for the next attempt.
            default -> {}
        }
    }

    /** Places the next block of a place, level-fill or sign order. */
    public static final class PlaceBlockFromJob extends Step {
        @Override
        boolean active(WorkerEntity w, ColonyJob job) {
            return phase(w) == WorkerMemories.Phase.WORK && (job.type == ColonyJob.Type.PLACE
                    || job.type == ColonyJob.Type.LEVEL_FILL || job.type == ColonyJob.Type.SIGN);
        }

        @Override
        protected void start(WorkerEntity w) { w.setAction(WorkerEntity.ACTION_WORK); }

        @Override
        protected void tick(WorkerEntity w) {
            ColonyJob job = w.currentJob();
            // One block is placed every 6 ticks.
            if (job != null && w.tickCount % 6 == 0) finish(w, WorkerActions.place(w, job));
        }

        @Override
        protected void stop(WorkerEntity w) { w.setAction(WorkerEntity.ACTION_NONE); }
    }

    /** Cuts the next block of a leveling plan. */
    public static final class BreakPlannedBlock extends Step {
        @Override
        boolean active(WorkerEntity w, ColonyJob job) {
            return phase(w) == WorkerMemories.Phase.WORK && job.type == ColonyJob.Type.LEVEL_CUT;
        }

        @Override
        protected void start(WorkerEntity w) { w.setAction(WorkerEntity.ACTION_WORK); }

        @Override
        protected void tick(WorkerEntity w) {
            ColonyJob job = w.currentJob();
            // One block is cut every 10 ticks.
            if (job != null && w.tickCount % 10 == 0) finish(w, WorkerActions.cut(w, job));
        }

        @Override
        protected void stop(WorkerEntity w) { w.setAction(WorkerEntity.ACTION_NONE); }
    }

    /** Strings cable for a string-cable order; linemen are not run through this step. */
    public static final class StringCable extends Step {
        @Override
        boolean active(WorkerEntity w, ColonyJob job) {
            return phase(w) == WorkerMemories.Phase.WORK && job.type == ColonyJob.Type.STRING_CABLE
                    && w.workerType != WorkerType.LINEMAN;
        }

        @Override
        protected void tick(WorkerEntity w) {
            ColonyJob job = w.currentJob();
            if (job != null && w.tickCount % 10 == 0) finish(w, WorkerActions.string(w, job));
        }
    }

    /** Drives a muscle generator, spending worker energy, until the job's duration is up or the generator is full. */
    public static final class CrankGenerator extends Step {
        private int ticks;
        private BlockPos site;

        @Override
        boolean active(WorkerEntity w, ColonyJob job) {
            return phase(w) == WorkerMemories.Phase.WORK && job.type == ColonyJob.Type.CRANK;
        }

        @Override
        protected void start(WorkerEntity w) { ticks = 0; w.setAction(WorkerEntity.ACTION_CRANK); }

        @Override
        protected void tick(WorkerEntity w) {
            ColonyJob job = w.currentJob();
            // A target that is no longer a muscle generator fails the order as obstructed.
            if (job == null || !(w.level().getBlockEntity(job.target) instanceof MuscleGenerator gen)) { w.jobFailed(ColonyJob.Failure.TARGET_OBSTRUCTED); return; }
            w.getLookControl().setLookAt(net.minecraft.world.phys.Vec3.atCenterOf(job.target));
            // The driving flag is set again every tick the worker is at the crank.
            gen.setWorkerDriving(w, true);
            site = job.target;
            // Energy is spent every tick while cranking. For example, a generator output of 10
            // costs ceil(7.5) = 8 per tick.
            w.spend((int) Math.ceil(0.75 * gen.workerOutput()));
            if (w.tickCount % 10 == 0) w.sound("entity.worker.crank", 0.5F, 0.8F);
            // The driving flag is cleared here before the order is released; stop() also clears it
            // for orders that end in any other way. Running low releases the order rather than
            // failing it.
            if (w.energy() < w.reserve()) { gen.setWorkerDriving(w, false); w.releaseOrder(); return; }
            // The tick count restarts at zero whenever this step starts again, so duration counts
            // ticks of the current run.
            if (++ticks >= job.duration || gen.storageFull()) { gen.setWorkerDriving(w, false); w.jobDone(); }
        }

        @Override
        protected void stop(WorkerEntity w) {
            w.setAction(WorkerEntity.ACTION_NONE);
            if (site != null && w.level().getBlockEntity(site) instanceof MuscleGenerator gen) gen.setWorkerDriving(w, false);
        }
    }

    /** Walks to the remembered debris one piece at a time and scoops it into the cargo, finishing the order when no
     *  reachable debris is left or the hold is full. */
    public static final class CollectDebris extends Step {
        @Override
        boolean active(WorkerEntity w, ColonyJob job) {
            return phase(w) == WorkerMemories.Phase.WORK && job.type == ColonyJob.Type.COLLECT_DEBRIS;
        }

        @Override
        protected void start(WorkerEntity w) { w.setAction(WorkerEntity.ACTION_WORK); }

        @Override
        protected void tick(WorkerEntity w) {
            net.minecraft.server.level.ServerLevel sl = (net.minecraft.server.level.ServerLevel) w.level();
            // The list is copied because a target is removed from it and the result is stored back
            // into memory.
            List<UUID> targets = new ArrayList<>(
                    w.getBrain().getMemory(WorkerMemories.DEBRIS_TARGETS.get()).orElse(List.of()));
            Entity target = null;
            // The first usable entry in list order wins. Entries that are skipped stay in the
            // list, and only the collected target is removed.
            for (UUID id : targets) { // skip entities that are gone, no longer debris, or marked unreachable
                Entity e = sl.getEntity(id);
                if (e != null && WorkerSensors.isDebris(e) && !w.unreachable(e.blockPosition())) { target = e; break; }
            }
            if (target == null || w.cargoFull()) { w.jobDone(); return; }
            // The limit of 4.0 is a squared distance, so the worker scoops from within 2 blocks.
            if (w.distanceToSqr(target) > 4.0) { WorkerBrain.walkTo(w, target.blockPosition(), 0); return; }
            w.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            for (ItemStack s : WorkerSensors.collect(sl, target)) {
                ItemStack rest = w.addCargo(s);
                if (!rest.isEmpty()) { // hold filled mid-stack: the remainder drops as an item entity
                    ItemEntity ie = new ItemEntity(sl, w.getX(), w.getY() + 0.5, w.getZ(), rest);
                    // The remainder gets an unlimited lifetime, so it does not despawn before it
                    // can be picked up again.
                    ie.setUnlimitedLifetime();
                    sl.addFreshEntity(ie);
                }
            }
            targets.remove(target.getUUID());
            w.getBrain().setMemory(WorkerMemories.DEBRIS_TARGETS.get(), targets);
            // Each piece collected costs 30 energy.
            w.spend(WorkerType.DEBRIS_COST);
            w.trigger("scoop");
            w.sound("entity.worker.servo", 0.5F, 1.4F);
            Colony c = w.colony();
            if (c != null) { c.stat("debris_collected", 1); ColonyEvents.worker(c, "debris_collected"); }
        }

        @Override
        protected void stop(WorkerEntity w) { w.setAction(WorkerEntity.ACTION_NONE); }
    }

    /**
     * Empties the cargo into storage while the worker has no order and has not failed.
     */
    public static final class DepositToStorage extends ExtendedBehaviour<WorkerEntity> {
        private BlockPos target;

        public DepositToStorage() {
            // One deposit run lasts at most 400 ticks.
            runFor(400);
        }

        public Set<MemoryCondition<?, ?>> getMemoryRequirements() {
            return MemoryTest.builder(1).noMemory(WorkerMemories.ASSIGNED_JOB.get());
        }

        @Override
        protected boolean checkExtraStartConditions(ServerLevel level, WorkerEntity w) {
            // The deposit target is chosen here, at start, and is replaced only when it fails.
            if (w.cargoEmpty() || w.state() == WorkerEntity.State.FAILED) return false;
            target = reachableTarget(w);
            return target != null;
        }

        /** A deposit target the worker can reach. Targets already near or more than 40 blocks away skip the path
         *  probe; targets the probe cannot reach are marked unreachable and the next one is tried. */
        private static BlockPos reachableTarget(WorkerEntity w) {
            // At most 8 candidates are tried. Each one whose probe fails is marked unreachable
            // before depositTarget is asked again.
            for (int i = 0; i < 8; i++) {
                BlockPos t = WorkerActions.depositTarget(w);
                if (t == null) return null;
                // Targets already near, or more than 40 blocks away, are returned without a path
                // probe.
                if (near(w, t, 2.6) || t.distSqr(w.blockPosition()) > 40.0 * 40.0) return t;
                if (pathReaches(w, t, 2.6)) return t;
                w.markUnreachable(t);
            }
            return null;
        }

        @Override
        protected boolean shouldKeepRunning(WorkerEntity w) { return !w.cargoEmpty() && target != null; }

        @Override
        protected void tick(WorkerEntity w) {
            // Stuck level 2 or above while depositing drops the current target and picks another.
            if (w.getBrain().getMemory(WorkerMemories.STUCK_LEVEL.get()).orElse(0) >= 2) {
                w.markUnreachable(target); // stuck on the way: give up on this target
                w.resetStuck();
                target = reachableTarget(w);
                return;
            }
            if (!near(w, target, 2.6)) { WorkerBrain.walkTo(w, target, 1); return; }
            // A failed deposit moves on to another reachable target.
            if (!WorkerActions.deposit(w, target)) target = reachableTarget(w);
        }
    }

    /** Walks home when returning or far from home with an empty hold; a returning worker goes idle when it stops. */
    public static final class ReturnToPark extends ExtendedBehaviour<WorkerEntity> {
        /**
         * One run lasts at most 600 ticks.
         */
        public ReturnToPark() { runFor(600); }

        public Set<MemoryCondition<?, ?>> getMemoryRequirements() {
            return MemoryTest.builder(1).noMemory(WorkerMemories.ASSIGNED_JOB.get());
        }

        @Override
        protected boolean checkExtraStartConditions(ServerLevel level, WorkerEntity w) {
            return w.state() != WorkerEntity.State.FAILED && w.cargoEmpty()
                    && (w.state() == WorkerEntity.State.RETURNING || w.blockPosition().distManhattan(w.home()) > 16);
        }

        @Override
        protected boolean shouldKeepRunning(WorkerEntity w) { return !near(w, w.home(), 2.5); }

        @Override
        protected void tick(WorkerEntity w) {
            WorkerBrain.walkTo(w, w.home(), 2);
        }

        @Override
        protected void stop(WorkerEntity w) {
            // This runs both on arrival and on timeout, so a returning worker goes idle either
            // way.
            if (w.state() == WorkerEntity.State.RETURNING) w.setState(WorkerEntity.State.IDLE);
        }
    }

    /** Walks to the remembered charger and stays docked there until the battery is full. */
    public static final class RechargeAtDock extends ExtendedBehaviour<WorkerEntity> {
        public RechargeAtDock() { noTimeout(); }

        public Set<MemoryCondition<?, ?>> getMemoryRequirements() {
            return MemoryTest.builder(1).hasMemory(WorkerMemories.NEEDS_RECHARGE.get());
        }

        @Override
        protected boolean shouldKeepRunning(WorkerEntity w) {
            return w.getBrain().hasMemoryValue(WorkerMemories.NEEDS_RECHARGE.get());
        }

        @Override
        protected void start(WorkerEntity w) { w.setState(WorkerEntity.State.RECHARGING); }

        @Override
        protected void tick(WorkerEntity w) {
            // Erasing the memory ends the behaviour at the next check. stop() then undocks the
            // worker and calls recover().
            if (w.energy() >= w.workerType.capacity()) {
                w.getBrain().eraseMemory(WorkerMemories.NEEDS_RECHARGE.get());
                w.sound("entity.worker.recharge_done", 0.5F, 1.8F);
                return;
            }
            BlockPos post = w.getBrain().getMemory(WorkerMemories.CHARGER_POS.get()).map(GlobalPos::pos).orElse(null);
            // Without a serving charger the worker only waits. NEEDS_RECHARGE stays set, so this
            // behaviour keeps running until a charger appears or the memory is cleared elsewhere.
            if (post == null || !(w.level().getBlockEntity(post) instanceof WorkerCharger wp) || !wp.serves(w)) {
                w.setAction(WorkerEntity.ACTION_NONE);
                return;
            }
            // Wide workers get a larger docking radius and a looser walk target.
            boolean wide = w.getBbWidth() > 1.0F;
            // The docking radius grows with width. For example, a 1.6-wide worker gets 1.2 extra
            // blocks. A walker must also be below the charger's top, not standing on it.
            if (near(w, post, wp.dockReach() + (wide ? (w.getBbWidth() - 1.0F) * 2.0F : 0.0F))
                    && (w.workerType.flying() || w.getY() < post.getY() + 1)) {
                // A refused dock leaves the worker waiting where it stands. The dock attempt is
                // repeated every tick.
                if (!wp.dock(w)) { w.setAction(WorkerEntity.ACTION_NONE); return; }
                // docked: hold still facing the charger
                w.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
                w.getNavigation().stop();
                // A flyer's velocity is zeroed so it does not drift off the dock.
                if (w.workerType.flying()) w.setDeltaMovement(Vec3.ZERO);
                w.getLookControl().setLookAt(Vec3.atCenterOf(post));
                w.setAction(WorkerEntity.ACTION_RECHARGE);
                return;
            }
            w.setAction(WorkerEntity.ACTION_NONE);
            // Wide workers walk to within 1 block of the dock spot, others onto the spot itself.
            if (WorkerTravel.hold(w, post, WorkerEntity.State.RECHARGING)) WorkerBrain.walkTo(w, wp.dockSpot(w), wide ? 1 : 0);
        }

        @Override
        protected void stop(WorkerEntity w) {
            w.setAction(WorkerEntity.ACTION_NONE);
            BlockPos post = w.getBrain().getMemory(WorkerMemories.CHARGER_POS.get()).map(GlobalPos::pos).orElse(null);
            // The worker is undocked only if the charger is still there.
            if (post != null && w.level().getBlockEntity(post) instanceof WorkerCharger wp) wp.undock(w);
            if (w.state() == WorkerEntity.State.RECHARGING) w.setState(WorkerEntity.State.IDLE);
            w.recover();
        }
    }

    /**
     * Escalating answers to a rising stuck level: repath, then jump, then give up the order and return home, and
     * finally free the worker from any block it is in, fail it and raise an alert.
     */
    public static final class StuckRecovery extends ExtendedBehaviour<WorkerEntity> {
        /** The highest stuck level already handled, so each level acts only once. */
        private int done;

        public StuckRecovery() { runFor(20); }

        public Set<MemoryCondition<?, ?>> getMemoryRequirements() {
            return MemoryTest.builder(1).hasMemory(WorkerMemories.STUCK_LEVEL.get());
        }

        @Override
        protected void start(WorkerEntity w) {
            int level = w.getBrain().getMemory(WorkerMemories.STUCK_LEVEL.get()).orElse(0);
            // A level below the one already handled means the stuck level was reset since the last
            // run, so handling starts over from zero.
            if (level < done) done = 0; // the level was reset since the last run
            // Each run lasts 20 ticks and the same level can start it again. This return keeps a
            // level's answer from firing more than once.
            if (level <= done) return;
            done = level;
            switch (level) {
                case 1 -> w.getNavigation().recomputePath();
                case 2 -> jump(w);
                case 3 -> {
                    ColonyJob job = w.currentJob();
                    if (job != null) { w.markUnreachable(job.target); w.jobFailed(ColonyJob.Failure.NO_PATH); }
                    w.setState(WorkerEntity.State.RETURNING);
                }
                // Any level from 4 up lands here. Afterwards the stuck level and the handled mark
                // are both reset.
                default -> {
                    nudge(w);
                    w.fail("no_path");
                    Colony c = w.colony();
                    if (c != null && AllanexConfig.STUCK_ALERTS.get()) {
                        ColonyEvents.alert(c, "message.allanex.worker.stuck", w.blockPosition().toShortString());
                    }
                    w.resetStuck();
                    done = 0;
                }
            }
        }

        @Override
        protected void stop(WorkerEntity w) {
            // A cleared stuck memory resets the handled mark for the next episode.
            if (!w.getBrain().hasMemoryValue(WorkerMemories.STUCK_LEVEL.get())) done = 0;
        }

        /** Flyers lift straight up; walkers hop towards a free neighbouring column, or in place if there is none. */
        private static void jump(WorkerEntity w) {
            if (w.workerType.flying()) {
                // A flyer gets an upward push of 0.45 and a goal 3 blocks up.
                w.setDeltaMovement(w.getDeltaMovement().add(0.0, 0.45, 0.0));
                w.getMoveControl().setWantedPosition(w.getX(), w.getY() + 3.0, w.getZ(), 1.0);
                return;
            }
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos p = w.blockPosition().relative(d);
                // A column counts as free when both the feet and head blocks have no collision
                // shape.
                if (w.level().getBlockState(p).getCollisionShape(w.level(), p).isEmpty()
                        && w.level().getBlockState(p.above()).getCollisionShape(w.level(), p.above()).isEmpty()) {
                    hop(w);
                    w.getMoveControl().setWantedPosition(p.getX() + 0.5, p.getY(), p.getZ() + 0.5, 1.0);
                    return;
                }
            }
            hop(w);
        }

        private static void hop(WorkerEntity w) {
            // Jumping from the ground works only when on the ground. In the air the jump control
            // is asked to jump instead.
            if (w.onGround()) w.jumpFromGround();
            else w.getJumpControl().jump();
        }

        /** If the worker is inside a solid block, moves it to the first nearby spot with two free blocks. */
        private static void nudge(WorkerEntity w) {
            BlockPos at = w.blockPosition();
            if (w.level().getBlockState(at).getCollisionShape(w.level(), at).isEmpty()) return;
            // The 3×2×3 box around the worker is searched, and the first position with free feet
            // and head space is taken. If none is found, the worker stays where it is.
            for (BlockPos p : BlockPos.betweenClosed(at.offset(-1, 0, -1), at.offset(1, 1, 1))) {
                if (w.level().getBlockState(p).getCollisionShape(w.level(), p).isEmpty()
                        && w.level().getBlockState(p.above()).getCollisionShape(w.level(), p.above()).isEmpty()) {
                    w.setPos(p.getX() + 0.5, p.getY(), p.getZ() + 0.5);
                    return;
                }
            }
        }
    }

}
