package dev.allanex.worker;

import com.klikli_dev.magicparticleslib.premade.particle.glow.GlowParticleOptions;

import dev.allanex.Allanex;
import dev.allanex.colony.Colony;
import dev.allanex.colony.ColonyJob;
import dev.allanex.colony.ColonyRuntime;
import dev.allanex.colony.Deposits;
import dev.allanex.colony.Outposts;
import dev.allanex.colony.Replication;
import dev.allanex.processing.OreOutcropBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.Unit;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.ai.behavior.declarative.MemoryCondition;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.tslat.smartbrainlib.api.core.behaviour.base.ExtendedBehaviour;
import net.tslat.smartbrainlib.library.object.MemoryTest;

import org.jspecify.annotations.Nullable;

/**
 * The tier-4 step library — survey ({@link SurveyArea}), found-outpost, escort, deliver-items,
 * and the garrison's {@link GuardPatrol} — plus the steering helpers they share. Same contract as
 * {@link WorkerBehaviours}: each {@link WorkerBehaviours.Step} decides whether the duty at hand is
 * its own.
 */
public final class WorkerBehavioursT4 {

    /** Distance between neighbouring points of the survey spiral. */
    public static final int SCAN_SPACING = 32;
    /** Base scan radius around each scan point, before range upgrades. */
    public static final int SCAN_RADIUS = 32;
    /** The scan ring's particle tint. */
    public static final int SCAN_RING_COLOR = -8585365;
    /** Cruise altitude this far above the target's surface. */
    public static final int FLY_ABOVE = 6;

    private WorkerBehavioursT4() {}

    /**
     * Set a walk target toward the position; targets farther than 48 blocks horizontally go
     * through a waypoint first.
     */
    static void fly(WorkerEntity w, BlockPos to) {
        double dx = to.getX() + 0.5 - w.getX();
        double dz = to.getZ() + 0.5 - w.getZ();
        // Compares distances from the target block's center: beyond 48 blocks, the walk goes to a
        // waypoint first.
        BlockPos real = dx * dx + dz * dz > 48 * 48 ? WorkerBrain.waypoint(w, to) : to;
        WorkerBrain.walkTo(w, real, 1);
    }

    /** The scan pattern: the center, then square rings {@link #SCAN_SPACING} apart out to the radius. */
    public static List<BlockPos> spiral(BlockPos center, int radius) {
        List<BlockPos> out = new ArrayList<>(List.of(center));
        // Whole rings only, and a negative radius counts as 0: radius 64 gives 2 rings of 8 and 16
        // points, 25 with the center; radius 31 gives the center alone.
        int rings = Math.max(0, radius) / SCAN_SPACING;
        for (int k = 1; k <= rings; k++) {
            // Each ring starts at its corner and walks +x, +z, -x, -z for 2k steps each, so every
            // cell of the ring is added exactly once.
            int x = -k, z = -k;
            int[][] legs = {{1, 0}, {0, 1}, {-1, 0}, {0, -1}};
            for (int[] leg : legs) for (int step = 0; step < 2 * k; step++) {
                out.add(center.offset(x * SCAN_SPACING, 0, z * SCAN_SPACING));
                x += leg[0];
                z += leg[1];
            }
        }
        return out;
    }

    /**
     * One scan point: reports every ore outcrop on the ground surface within range of the point.
     * Returns the outcrops it logged.
     */
    public static int scan(WorkerEntity w, ServerLevel level, BlockPos point) {
        w.trigger("scan");
        // Energy and effects are spent before the colony check, so a worker without a colony still
        // pays for the scan.
        w.spend(WorkerType.SCAN_COST);
        w.sound("entity.worker.scan", 1.0f, 1.0f);
        for (int i = 0; i < 24; i++) {
            double a = i * Math.PI * 2.0 / 24.0;
            level.sendParticles(GlowParticleOptions.of(SCAN_RING_COLOR).size(0.25f),
                    w.getX() + Math.cos(a) * 2.0, w.getY() + 0.2, w.getZ() + Math.sin(a) * 2.0, 1, 0, 0, 0, 0);
        }
        Colony c = w.colony();
        if (c == null) return 0;
        c.stat("survey_scans", 1);
        // Each range upgrade adds 16 blocks: two upgrades scan a disk of radius 64.
        int r = SCAN_RADIUS + 16 * w.upgrades.count(WorkerUpgrades.Kind.RANGE);
        int found = 0;
        for (int dx = -r; dx <= r; dx++) for (int dz = -r; dz <= r; dz++) {
            if (dx * dx + dz * dz > r * r) continue;
            int x = point.getX() + dx, z = point.getZ() + dz;
            // WORLD_SURFACE gives the first free height, so minus 1 is the topmost non-air block
            // of the column.
            BlockPos top = new BlockPos(x, level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1, z);
            BlockState s = level.getBlockState(top);
            if (!(s.getBlock() instanceof OreOutcropBlock)) continue;
            OreOutcropBlock.Ore ore = s.getValue(OreOutcropBlock.ORE);
            Deposits.report(c, level, top, ore.getSerializedName(), estimate(level, top, ore));
            found++;
        }
        return found;
    }

    /** A rough deposit size — ore within 4 horizontally, 32 below — cheap to compute, plainly an estimate. */
    public static int estimate(ServerLevel level, BlockPos outcrop, OreOutcropBlock.Ore ore) {
        int n = 0;
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Checks 9×9 columns, 32 deep, starting one below the outcrop, so the outcrop block itself
        // is never counted; at most 2,592 blocks.
        for (int dx = -4; dx <= 4; dx++) for (int dz = -4; dz <= 4; dz++) for (int dy = 1; dy <= 32; dy++) {
            p.set(outcrop.getX() + dx, outcrop.getY() - dy, outcrop.getZ() + dz);
            if (level.getBlockState(p).is(ore.oreTag())) n++;
        }
        return n;
    }

    /** Survey: a staged order sweeps its spiral one point at a time, reporting as it goes. */
    public static final class SurveyArea extends WorkerBehaviours.Step {
        private @Nullable UUID jobId;
        private int index;
        private List<BlockPos> points = List.of();

        @Override boolean active(WorkerEntity w, ColonyJob job) {
            return WorkerBehaviours.phase(w) == WorkerMemories.Phase.WORK && job.type == ColonyJob.Type.SURVEY;
        }

        @Override protected void start(WorkerEntity w) {
            ColonyJob job = w.currentJob();
            if (job == null) return;
            // The cursor resets only when the job id changes, so a step restarted on the same
            // survey resumes at the next unscanned point instead of rescanning.
            if (!job.id.equals(jobId)) { jobId = job.id; index = 0; }
            points = spiral(job.target, job.duration);
        }

        @Override protected void tick(WorkerEntity w) {
            if (w.currentJob() == null) return;
            // Clearing jobId makes a later job that reuses the id start its sweep from the first
            // point.
            if (index >= points.size()) { jobId = null; w.jobDone(); return; }
            ServerLevel level = (ServerLevel) w.level();
            BlockPos p = points.get(index);
            BlockPos at = new BlockPos(p.getX(),
                    level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, p.getX(), p.getZ()) + FLY_ABOVE, p.getZ());
            if (!WorkerTravel.hold(w, at, WorkerEntity.State.WORKING)) return;
            double dx = at.getX() + 0.5 - w.getX(), dz = at.getZ() + 0.5 - w.getZ();
            // Arrival means within 2 blocks horizontally and 3 vertically. Until then, the walk
            // target is reissued every 10 ticks or whenever it has been cleared.
            if (dx * dx + dz * dz > 4.0 || Math.abs(at.getY() - w.getY()) > 3.0) {
                if (w.tickCount % 10 == 0 || !w.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET)) fly(w, at);
                return;
            }
            w.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            // 2,000 is the cost of one scan, on top of the kept reserve. The index is not
            // advanced, so the survey resumes at this point after recharging.
            if (w.energy() < WorkerType.SCAN_COST + w.reserve()) {
                w.getBrain().setMemory(WorkerMemories.NEEDS_RECHARGE.get(), Unit.INSTANCE);
                w.releaseOrder();
                return;
            }
            scan(w, level, p);
            w.startedWork();
            index++;
        }
    }

    /** Found an outpost at the job's target; a replicator deploys itself there instead. */
    public static final class FoundOutpost extends WorkerBehaviours.Step {
        private int deploy;

        @Override boolean active(WorkerEntity w, ColonyJob job) {
            return WorkerBehaviours.phase(w) == WorkerMemories.Phase.WORK && job.type == ColonyJob.Type.FOUND_OUTPOST;
        }

        @Override protected void start(WorkerEntity w) { deploy = 0; }

        @Override protected void tick(WorkerEntity w) {
            ColonyJob job = w.currentJob();
            Colony c = w.colony();
            if (job == null || c == null || w.workerType != WorkerType.REPLICATOR) {
                // A non-replicator, or a worker missing its colony, retries every 10 ticks. With
                // no colony it fails rather than founding.
                if (job == null || w.tickCount % 10 != 0) return;
                if (c != null && Outposts.found((ServerLevel) w.level(), c, job.target, job.state, w)) {
                    w.trigger("place");
                    w.jobDone();
                } else {
                    w.jobFailed(ColonyJob.Failure.TARGET_OBSTRUCTED);
                }
                return;
            }
            /* A replicator stands still and deploys over 100 ticks, once the site checks out and
             * its energy is sufficient. */
            ServerLevel level = (ServerLevel) w.level();
            // Stopped every tick so the replicator stays put through the whole 100-tick
            // deployment.
            w.getNavigation().stop();
            // The site and energy checks run only when a deployment begins. Because start() resets
            // the counter, an interrupted deployment starts over and is checked again.
            if (deploy == 0) {
                if (!Replication.siteValid(c, level, job, w)) {
                    Allanex.LOG.info("[colony] {}: the walker site at {} changed; the walker asks for a new site",
                            c.name, job.target.toShortString());
                    newSite(w, job, c, level);
                    return;
                }
                if (w.energy() < WorkerType.DEPLOY_RESERVE) {
                    w.releaseOrder();
                    w.getBrain().setMemory(WorkerMemories.NEEDS_RECHARGE.get(), Unit.INSTANCE);
                    return;
                }
                w.startedWork();
                w.trigger("deploy");
                w.sound("entity.replicator.deploy", 1.0f, 0.6f);
            }
            deploy++;
            w.progress();
            if (deploy >= Replication.DEPLOY_TICKS) {
                deploy = 0;
                if (!Replication.deploy(c, level, w, job)) newSite(w, job, c, level);
            }
        }

        /** Fail and cancel the order, then dispatch again for a new site. */
        private static void newSite(WorkerEntity w, ColonyJob job, Colony c, ServerLevel level) {
            // The order is failed and cancelled before dispatching, so the new dispatch doesn't
            // find this job still open.
            w.jobFailed(ColonyJob.Failure.TARGET_OBSTRUCTED);
            ColonyRuntime.of(c).jobs.cancel(c, level, job.id);
            Replication.dispatch(c, level, w);
        }
    }

    /** Escort: shadow the job's subject, offset to its side, until it reaches the target. */
    public static final class EscortEntity extends WorkerBehaviours.Step {
        private static final double LEAD_TICKS = 5.0, SIDE = 4.5, DIRECT_RANGE = 16.0;
        private boolean seenJob;
        private int ticks;

        @Override boolean active(WorkerEntity w, ColonyJob job) {
            return WorkerBehaviours.phase(w) == WorkerMemories.Phase.WORK && job.type == ColonyJob.Type.ESCORT;
        }

        @Override protected void start(WorkerEntity w) { seenJob = false; ticks = 0; }

        @Override protected void tick(WorkerEntity w) {
            ColonyJob job = w.currentJob();
            if (job == null) return;
            Entity subject = job.subject == null ? null : ((ServerLevel) w.level()).getEntity(job.subject);
            if (subject == null || !subject.isAlive()
                    || subject.position().distanceToSqr(Vec3.atCenterOf(job.target)) <= DIRECT_RANGE) {
                w.jobDone();
                return;
            }
            /* Done when the walk ends: the worker went from carrying to idle. The wait for the
             * first observed job is bounded — a carrier whose order was released before the
             * escort spotted it must not pin this one forever. */
            if (subject instanceof WorkerEntity carrier) {
                // The timeout applies only until a job has been seen; after that, the carrier
                // going idle ends the escort at once.
                if (carrier.currentJob() != null) seenJob = true;
                else if (seenJob || ticks > 200) { w.jobDone(); return; }
            }
            ticks++;
            /* Offset toward the side the escort already stands on, led by the subject's motion. */
            Vec3 side = new Vec3(w.getX() - subject.getX(), 0, w.getZ() - subject.getZ());
            // If the escort sits on the subject, the normalized offset would be undefined, so it
            // falls back to the +x side.
            side = side.lengthSqr() < 1.0e-4 ? new Vec3(1, 0, 0) : side.normalize();
            // Aims 5 ticks ahead of the subject's horizontal motion, 4.5 blocks to the side and 3
            // above.
            Vec3 lead = subject.getDeltaMovement().multiply(LEAD_TICKS, 0, LEAD_TICKS);
            Vec3 aim = subject.position().add(lead).add(side.scale(SIDE)).add(0, 3, 0);
            BlockPos spot = BlockPos.containing(aim);
            if (!WorkerTravel.hold(w, spot, WorkerEntity.State.WORKING)) return;
            w.getLookControl().setLookAt(subject);
            // Beyond 16 blocks it pathfinds, re-targeting every 2 ticks because the subject keeps
            // moving. Closer in, it steers directly, with the walk target and navigation cleared
            // so they don't fight the move control.
            if (w.position().distanceTo(aim) > DIRECT_RANGE) {
                if (w.tickCount % 2 == 0 || !w.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET)) fly(w, spot);
                return;
            }
            w.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            w.getNavigation().stop();
            w.getMoveControl().setWantedPosition(aim.x, aim.y, aim.z, 1.0);
        }
    }

    /** Deliver: every 10 ticks, try the delivery and finish the step with its outcome. */
    public static final class DeliverItems extends WorkerBehaviours.Step {
        @Override boolean active(WorkerEntity w, ColonyJob job) {
            return WorkerBehaviours.phase(w) == WorkerMemories.Phase.WORK && job.type == ColonyJob.Type.DELIVER;
        }

        @Override protected void tick(WorkerEntity w) {
            ColonyJob job = w.currentJob();
            if (job == null || w.tickCount % 10 != 0) return;
            WorkerBehaviours.finish(w, WorkerActions.deliver(w, job));
        }
    }

    /** The garrison's quiet duty: hover above each post of the route in turn, or above home without one. */
    public static final class GuardPatrol extends ExtendedBehaviour<WorkerEntity> {
        public static final int HOVER_TICKS = 100;
        private int index;
        private int hover;

        /**
         * Patrol has no time limit. It ends only when a job is assigned or the worker fails.
         */
        public GuardPatrol() { noTimeout(); }

        public Set<MemoryCondition<?, ?>> getMemoryRequirements() {
            return MemoryTest.builder(1).noMemory(WorkerMemories.ASSIGNED_JOB.get());
        }

        @Override protected boolean checkExtraStartConditions(ServerLevel level, WorkerEntity w) {
            // Empty cargo is required only to start; shouldKeepRunning does not check it.
            return w.state() != WorkerEntity.State.FAILED && w.cargoEmpty();
        }

        @Override protected boolean shouldKeepRunning(WorkerEntity w) {
            return w.state() != WorkerEntity.State.FAILED
                    && !w.getBrain().hasMemoryValue(WorkerMemories.ASSIGNED_JOB.get());
        }

        @Override protected void start(WorkerEntity w) {
            if (w.state() == WorkerEntity.State.RETURNING) w.setState(WorkerEntity.State.IDLE);
        }

        @Override protected void tick(WorkerEntity w) {
            List<BlockPos> route = w.getBrain().getMemory(WorkerMemories.GUARD_ROUTE.get())
                    .filter(r -> !r.isEmpty()).orElse(List.of(w.home()));
            // Wraps the index after the last post, and also when the route has shrunk below it.
            if (index >= route.size()) index = 0;
            BlockPos p = route.get(index).above(4);
            if (!WorkerBehaviours.near(w, p, 2.5)) {
                // Drifting out of the 2.5-block radius restarts the 100-tick hover at this post.
                hover = 0;
                if (w.tickCount % 20 == 0 || !w.getBrain().hasMemoryValue(MemoryModuleType.WALK_TARGET)) fly(w, p);
                return;
            }
            w.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
            if (++hover >= HOVER_TICKS) { hover = 0; index++; }
        }

        /**
         * Clears the walk target so the worker doesn't keep flying the patrol route once a job
         * takes over.
         */
        @Override protected void stop(WorkerEntity w) { w.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET); }
    }
}
