package dev.allanex.worker;

import dev.allanex.colony.ColonyJob;
import dev.allanex.energy.PoleBlock;
import dev.allanex.storage.LedgerRequest;
import dev.allanex.storage.WarehouseControllerBlockEntity;
import dev.allanex.storage.Warehouses;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * T3 (overhead line) and warehouse behaviours. Same {@link WorkerBehaviours.Step} contract.
 */
public final class WorkerBehavioursT3 {

    private WorkerBehavioursT3() {}

    // Climbing: vertical speed per tick and energy spent per tick.
    public static final double CLIMB_SPEED = 0.1;
    public static final int CLIMB_COST_PER_TICK = 30;

    /**
     * Only a PoleBlock gives a climb height (its height minus one); any other block gives 0, so
     * the climb target is the node's own Y.
     */
    public static int climbHeight(WorkerEntity w, BlockPos node) {
        return w.level().getBlockState(node).getBlock() instanceof PoleBlock pole
                ? pole.height() - 1 : 0;
    }

    /** Overhead line job: pole A ... pole B. Stage walk(A) → climb(A) → string →
     *  descend → walk(B) → climb(B) → weld → descend. CUT only walks(A), climbs(A), cuts, descends. */
    public static final class ClimbAndString extends WorkerBehaviours.Step {

        private int stage;
        private double groundY;
        /**
         * Holds the non-DONE result of stage 2, so stage 8 can report it after the worker is back
         * on the ground.
         */
        private WorkerActions.@Nullable Result failed;

        @Override
        boolean active(WorkerEntity w, ColonyJob job) {
            return WorkerBehaviours.phase(w) == WorkerMemories.Phase.WORK
                    && w.workerType == WorkerType.LINEMAN
                    && (job.type == ColonyJob.Type.STRING_CABLE || job.type == ColonyJob.Type.CUT_SPAN);
        }

        @Override
        protected void start(WorkerEntity w) { stage = 0; groundY = w.getY(); }

        @Override
        protected void tick(WorkerEntity w) {
            ColonyJob job = w.currentJob();
            // Without both poles nothing advances, and the worker keeps its current stage until
            // the job changes.
            if (job == null || job.nodeB == null) return;
            boolean cut = job.type == ColonyJob.Type.CUT_SPAN;
            // stages 0-3 work from pole A, 4-7 from pole B, 8 is the fail-exit
            BlockPos node = stage < 4 ? job.target : job.nodeB;
            switch (stage) {
                // Ground height is taken again at each pole, so the descent at B returns to B's
                // footing rather than A's.
                case 0, 4 -> { if (approach(w, node)) { groundY = w.getY(); stage++; } }
                case 1, 5 -> { if (climb(w, node.getY() + climbHeight(w, node))) stage++; }
                case 2 -> {
                    // Only a DONE result continues; any other result skips the rest of the span
                    // and descends through stage 8.
                    var r = cut ? WorkerActions.cutSpan(w, job) : WorkerActions.string(w, job);
                    failed = r == WorkerActions.Result.DONE ? null : r;
                    stage = failed == null ? 3 : 8;
                }
                // A cut ends here after one pole; stringing goes on to pole B.
                case 3 -> { if (climb(w, groundY)) { land(w); if (cut) w.jobDone(); else stage = 4; } }
                case 6 -> { w.trigger("weld"); w.sound("entity.worker.weld", 0.6f, 1.6f); stage = 7; }
                case 8 -> { if (climb(w, groundY)) { land(w); WorkerBehaviours.finish(w, failed); } }
                default -> { if (climb(w, groundY)) { land(w); w.jobDone(); } } // 7: descend after weld
            }
        }

        @Override
        protected void stop(WorkerEntity w) { land(w); }
    }

    /** Warehouse delivery / store-pull - one warehouse trip per job.
     *  Each reserved crate is lifted into a free cargo slot, the worker drives
     *  to the job's terminal and hands all carried crates over, then returns
     *  whatever is left to its slots. */
    public static final class WarehouseTrip extends WorkerBehaviours.Step {

        private static final int LIFT_COST = 1500;
        private static final int WAIT_OUTPUT = 600; // full output chest: ticks to keep retrying

        /**
         * The slot is a one-element array so the record can stay immutable while the slot changes;
         * -1 means no crate is carried for that stop.
         */
        private record Fetched(LedgerRequest.Reservation at, int[] slot) {}

        private final List<Fetched> stops = new ArrayList<>();
        private @Nullable LedgerRequest request;
        private @Nullable WarehouseControllerBlockEntity controller;
        private int stage; // -1 failed / 0 fetch / 1 walk-to-terminal / 2 hand-over / 3 return to slots / 4 finish
        private int index;
        private int timer;
        private long waitSince;

        @Override
        boolean active(WorkerEntity w, ColonyJob job) {
            return WorkerBehaviours.phase(w) == WorkerMemories.Phase.WORK
                    && (job.type == ColonyJob.Type.WAREHOUSE_DELIVER
                        || job.type == ColonyJob.Type.WAREHOUSE_STORE);
        }

        @Override
        protected void start(WorkerEntity w) {
            stops.clear();
            stage = 0;
            index = 0;
            timer = 0;
            waitSince = -1L;
            ColonyJob job = w.currentJob();
            var level = (ServerLevel) w.level();
            controller = job != null && job.nodeB != null ? Warehouses.ownerOf(level, job.nodeB) : null;
            request = controller != null && job.requestId != null ? controller.request(job.requestId) : null;
            // A missing controller, an unknown request or a closed request leaves stage -1, which
            // fails the job on the first tick.
            if (request == null || !request.open()) { stage = -1; return; }
            for (var r : controller.beginTrip(request, w)) stops.add(new Fetched(r, new int[]{-1}));
        }

        @Override
        protected void tick(WorkerEntity w) {
            ColonyJob job = w.currentJob();
            if (job == null) return;
            // A controller removed during the trip also fails the job, even mid-fetch.
            if (stage == -1 || controller == null || controller.isRemoved() || request == null) {
                w.jobFailed(ColonyJob.Failure.TARGET_OBSTRUCTED);
                return;
            }
            switch (stage) {
                case 0 -> fetch(w);
                case 1 -> { if (drive(w, job.nodeB)) { stage = 2; timer = 0; } }
                case 2 -> handOver(w);
                case 3 -> returnCrates(w);
                default -> { controller.tripFinished(request); w.jobDone(); }
            }
        }

        /** Drive to each reserved source in turn and lift its crate into a free cargo slot. */
        private void fetch(WorkerEntity w) {
            if (index >= stops.size()) {
                // The terminal is visited only if at least one crate was actually loaded;
                // otherwise the trip goes straight to finishing.
                stage = stops.stream().anyMatch(s -> s.slot()[0] >= 0) ? 1 : 4;
                index = 0;
                return;
            }
            Fetched s = stops.get(index);
            // negative index = the request terminal
            BlockPos at = s.at().index() < 0 ? request.terminal : s.at().rack();
            if (!drive(w, at)) return;
            // Lift energy is spent once per stop, then the lift takes 40 ticks before the crate is
            // taken.
            if (timer == 0) { w.trigger("lift"); w.sound("loader_lift", 0.7f, 0.6f); w.spend(LIFT_COST); }
            if (++timer < WarehouseControllerBlockEntity.LIFT_TICKS) return;
            timer = 0;
            ItemStack crate = controller.lift(request, s.at());
            int slot = -1;
            // Picks the lowest-numbered empty cargo slot.
            for (int i = 0; slot < 0 && i < w.cargo.size(); i++) {
                if (w.cargo.get(i).isEmpty()) slot = i;
            }
            if (!crate.isEmpty() && slot >= 0) {
                w.cargo.set(slot, crate);
                w.syncCargo();
                s.slot()[0] = slot;
            } else if (!crate.isEmpty()) {
                // cargo full - give the crate back.
                controller.returnCrate(request, s.at(), crate);
            }
            index++;
        }

        /** Every crate the worker carries is offered at once, every 20 ticks. A full
         *  output chest makes the trip retry for up to WAIT_OUTPUT ticks, then it is
         *  reported to the controller and the crates go back. */
        private void handOver(WorkerEntity w) {
            if (timer == 0) { w.trigger("lower"); w.sound("loader_lift", 0.6f, 0.8f); }
            // The first offer is made at tick 20 and the next ones every 20 ticks after that.
            if (++timer < 20 || timer % 20 != 0) return;
            List<ItemStack> crates = new ArrayList<>();
            for (Fetched s : stops) if (s.slot()[0] >= 0) crates.add(w.cargo.get(s.slot()[0]));
            boolean done = controller.handOver(request, crates);
            // Cargo is synced after every offer, because the offered stacks are taken straight
            // from the cargo list.
            w.syncCargo();
            // The wait is timed from the first offer, not from arrival at the terminal.
            if (waitSince < 0) waitSince = w.level().getGameTime();
            if (!done && w.level().getGameTime() - waitSince < WAIT_OUTPUT) return;
            // After WAIT_OUTPUT ticks (600, with offers every 20) the controller is told, and
            // whatever remains goes back to the slots.
            if (!done) controller.outputFull(request);
            stage = 3;
            index = 0;
            timer = 0;
        }

        /** Return the unserved remainder to its slots, one stop each. */
        private void returnCrates(WorkerEntity w) {
            while (index < stops.size() && stops.get(index).slot()[0] < 0) index++;
            if (index >= stops.size()) { stage = 4; return; }
            Fetched s = stops.get(index);
            // Every stop that still has a slot is revisited, and whatever is in that slot is
            // returned.
            if (!drive(w, controller.returnPos(request, s.at()))) return;
            w.trigger("lower");
            w.sound("loader_lift", 0.6f, 0.8f);
            ItemStack crate = w.cargo.get(s.slot()[0]);
            w.cargo.set(s.slot()[0], ItemStack.EMPTY);
            w.syncCargo();
            controller.returnCrate(request, s.at(), crate);
            s.slot()[0] = -1;
            index++;
        }

        /** Walk to within working reach of `target` and face it. */
        private static boolean drive(WorkerEntity w, BlockPos target) {
            if (WorkerBehaviours.near(w, target, w.reach())) {
                w.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
                w.getLookControl().setLookAt(Vec3.atCenterOf(target));
                return true;
            }
            WorkerBrain.walkTo(w, WorkerBrain.waypoint(w, target), 1);
            return false;
        }
    }

    /** Walk next to the node on the approach side and face it. */
    private static boolean approach(WorkerEntity w, BlockPos node) {
        var side = Direction.getApproximateNearest(
                w.getX() - (node.getX() + 0.5), 0, w.getZ() - (node.getZ() + 0.5));
        // The spot falls back to the south side when the nearest direction is not horizontal.
        BlockPos spot = node.relative(side.getAxis().isHorizontal() ? side : Direction.SOUTH);
        Vec3 c = Vec3.atBottomCenterOf(spot);
        // The worker counts as arrived within 0.6 blocks of the spot's bottom centre, measured
        // horizontally only.
        if (Math.hypot(w.getX() - c.x, w.getZ() - c.z) > 0.6) {
            WorkerBrain.walkTo(w, spot, 0);
            return false;
        }
        w.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        w.getNavigation().stop();
        w.getLookControl().setLookAt(Vec3.atCenterOf(node));
        return true;
    }

    /** Constant-speed vertical move with gravity off. Returns true once there. */
    private static boolean climb(WorkerEntity w, double targetY) {
        double dy = targetY - w.getY();
        if (Math.abs(dy) <= 0.001) return true;
        w.setNoGravity(true);
        w.setDeltaMovement(Vec3.ZERO);
        w.setAction(WorkerEntity.ACTION_CLIMB);
        // The step is capped at the distance left so it never overshoots. For example, dy = 0.25
        // moves 0.1, then 0.1, then 0.05.
        w.setPos(w.getX(), w.getY() + Math.signum(dy) * Math.min(CLIMB_SPEED, Math.abs(dy)), w.getZ());
        w.spend(CLIMB_COST_PER_TICK);
        return false;
    }

    private static void land(WorkerEntity w) {
        // Flying workers keep gravity off. The action is reset only when it is still the climbing
        // value, so a different action is left alone.
        if (!w.workerType.flying()) w.setNoGravity(false);
        if (w.action() == WorkerEntity.ACTION_CLIMB) w.setAction(WorkerEntity.ACTION_NONE);
    }
}
