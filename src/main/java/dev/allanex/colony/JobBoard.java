package dev.allanex.colony;

import dev.allanex.Allanex;
import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.Grid;
import dev.allanex.energy.GridMember;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.worker.WorkerBehavioursT4;
import dev.allanex.worker.WorkerEntity;
import dev.allanex.worker.WorkerSensors;
import dev.allanex.worker.WorkerType;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.nikdo53.tinymultiblocklib.block.BaseMultiblock;
import net.nikdo53.tinymultiblocklib.block.IMultiBlock;

import org.jspecify.annotations.Nullable;

/**
 * The Colony's work orders and their lifecycle. The board tick only dispatches: it pairs an
 * idle worker that can do a job with an open job; executors work only while assigned. An
 * item ledger keeps the reservations for committed project needs.
 */
public final class JobBoard {
    private static final int SURVEY_RADIUS = 64;
    private static final int SURVEY_STEP = 128;

    /** item reservations for committed project needs */
    public final ItemLedger ledger = new ItemLedger();

    /** jobs by id; rebuilt from the projects on reload */
    private final Map<UUID, ColonyJob> jobs = new java.util.LinkedHashMap<>();
    /**
     * Packed target position → id of the job holding it. Only non-DELIVER jobs are entered, which
     * keeps one such job per tile.
     */
    private final Long2ObjectOpenHashMap<UUID> positions = new Long2ObjectOpenHashMap<>();
    /** job id → game time the worker started; the timeout runs from here */
    private final Map<UUID, Long> assignedAt = new java.util.LinkedHashMap<>();
    /** project id → stored-energy baseline when commissioning opened (the "not_running" criterion) */
    private final Map<UUID, Long> commissionBase = new java.util.LinkedHashMap<>();

    public List<ColonyJob> all() {
        return List.copyOf(jobs.values());
    }

    public @Nullable ColonyJob get(UUID id) {
        return jobs.get(id);
    }

    public int openCount() {
        // DONE jobs awaiting the prune are excluded.
        return (int) jobs.values().stream().filter(j -> j.status != ColonyJob.Status.DONE).count();
    }

    public long oldestAge(long now) {
        // With no unfinished job the age is 0.
        return jobs.values().stream().filter(j -> j.status != ColonyJob.Status.DONE)
                .mapToLong(j -> now - j.created)
                .max().orElse(0);
    }

    // ── projects → job streams ─────────────────────────────────────────────

    /** Rebuild transient job state from the projects after a reload. */
    public void rebuild(Colony c) {
        jobs.clear();
        positions.clear();
        assignedAt.clear();
        ledger.clear();
        ServerLevel level = Colonies.level(c);
        if (level == null) return;
        ColonyRuntime rt = ColonyRuntime.of(c);
        ColonySensors.sample(c, level);
        for (Project p : c.projects) {
            // Only projects under construction or commissioning have jobs to rebuild.
            if (p.state != Project.State.BUILDING && p.state != Project.State.BLOCKED
                    && p.state != Project.State.COMMISSIONING) continue;
            // re-reserve committed needs: what cannot be honored now fails as ITEM_MISSING
            if (!ledger.reserve(c, level, rt, p)) {
                Allanex.LOG.info("[colony] {}: project {} reloaded with items missing; jobs fail ITEM_MISSING until stock returns", c.name, p.shortId());
            }
            // a blocked project resumes building on reload
            if (p.state == Project.State.BLOCKED) p.state = Project.State.BUILDING;
            openPhase(c, level, p);
        }
    }

    /** Drop transient jobs for a project and release its committed item reservations. */
    public void dropProject(Colony c, Project p) {
        ServerLevel level = Colonies.level(c);
        // Iterate a copy because remove() changes the map.
        for (ColonyJob j : new ArrayList<>(jobs.values())) {
            if (p.id.equals(j.projectId)) {
                // free a worker caught mid-job
                if (j.assignee != null && level != null
                        && level.getEntity(j.assignee) instanceof ColonyWorker w) {
                    w.abort(ColonyJob.Failure.WORKER_LOST);
                }
                remove(j);
            }
        }
        ledger.release(p.id);
    }

    private void remove(ColonyJob j) {
        jobs.remove(j.id);
        // The two-argument remove clears the entry only if it still maps to this job's id. A
        // DELIVER sharing the tile, or a newer job holding it, keeps its claim.
        positions.remove(j.target.asLong(), j.id);
        assignedAt.remove(j.id);
    }

    public void add(ColonyJob j) {
        // DELIVER jobs may share a position; every other job holds its target exclusively
        if (j.type != ColonyJob.Type.DELIVER && positions.containsKey(j.target.asLong())) return;
        jobs.put(j.id, j);
        if (j.type != ColonyJob.Type.DELIVER) positions.put(j.target.asLong(), j.id);
    }

    /** Open this phase's jobs if their preconditions allow. */
    public void openPhase(Colony c, ServerLevel level, Project p) {
        long now = level.getGameTime();
        switch (p.phase) {
            case 2 -> { // LEVEL
                if (p.cursor == 0) {
                    // cursor 0: the outpost core first, then cuts from the top down
                    if (found(level, p, now)) return;
                    List<BlockPos> cuts = new ArrayList<>(p.cutCells());
                    // Negated Y sorts highest first. The packed position makes the order stable
                    // between passes.
                    cuts.sort(Comparator.comparingInt((BlockPos pos) -> -pos.getY())
                            .thenComparingLong(BlockPos::asLong));
                    for (BlockPos b : cuts) {
                        // Only solid, non-replaceable blocks need cutting.
                        if (!level.getBlockState(b).isAir() && !level.getBlockState(b).canBeReplaced()) {
                            add(new ColonyJob(ColonyJob.Type.LEVEL_CUT, p.id, b, null, null, 0,
                                    p.priority, 2, now, null, null, 0));
                        }
                    }
                    // strung spans crossing the cutting are taken down
                    for (Project.SpanRec s : p.cutSpans) {
                        if (Builds.strung(level, s.a(), s.b())) {
                            add(new ColonyJob(ColonyJob.Type.CUT_SPAN, p.id, BlockPos.of(s.a()),
                                    null, null, 0, p.priority, 2, now, BlockPos.of(s.b()), s.tier(), 0));
                        }
                    }
                } else {
                    // cursor 1: fills bottom-up — a fill's support is below it
                    List<BlockPos> fills = new ArrayList<>();
                    for (long f : p.fills) fills.add(BlockPos.of(f));
                    // Ascending Y places a fill only after the cell under it.
                    fills.sort(Comparator.comparingInt((BlockPos pos) -> pos.getY())
                            .thenComparingLong(BlockPos::asLong));
                    for (BlockPos b : fills) {
                        if (level.getBlockState(b).canBeReplaced()) {
                            add(new ColonyJob(ColonyJob.Type.LEVEL_FILL, p.id, b, null, null, 1,
                                    p.priority, 2, now, null, null, 0));
                        }
                    }
                }
            }
            case 3 -> { // BUILD
                if (found(level, p, now)) return; // the core goes first
                boolean sequential = OutpostProjects.sequential(p);
                for (Project.Cell cell : p.cells) {
                    BlockPos pos = BlockPos.of(cell.pos());
                    // Placed cells are skipped before the sequential check, so sequential mode
                    // stops at the first unplaced cell in list order, whether or not it got a job.
                    if (Builds.placed(level, cell)) continue; // resume-safe: placed cells are skipped
                    // An occupied position means a job already exists here; add() would drop it
                    // anyway.
                    if (!positions.containsKey(cell.pos()) && Builds.supported(level, pos)) {
                        add(new ColonyJob(ColonyJob.Type.PLACE, p.id, pos, cell.state(),
                                Builds.itemFor(cell.state()), 1, p.priority, 3, now, null, null, 0));
                    }
                    // sequential mode: one cell at a time
                    if (sequential) return;
                }
            }
            case 4 -> { // WIRE — resume-safe: opens only spans not yet strung
                boolean sequential = OutpostProjects.sequential(p);
                for (Project.SpanRec s : p.spans) {
                    BlockPos a = BlockPos.of(s.a());
                    if (Builds.strung(level, s.a(), s.b())) continue;
                    if (!positions.containsKey(s.a())) {
                        // The cost scales with straight-line span length; nodes 3 and 4 blocks
                        // apart give a length of 5.
                        int cost = s.tier().itemCost(Math.sqrt(a.distSqr(BlockPos.of(s.b()))));
                        add(new ColonyJob(ColonyJob.Type.STRING_CABLE, p.id, a, null,
                                s.tier() == CableTier.PHASE ? null : Grid.cableItem(s.tier()),
                                cost, p.priority, 4, now, BlockPos.of(s.b()), s.tier(), 0));
                    }
                    // sequential mode: one span at a time
                    if (sequential) return;
                }
            }
            case 5 -> { // COMMISSION
                if (p.commission.equals("crank")) {
                    add(new ColonyJob(ColonyJob.Type.CRANK, p.id, BlockPos.of(p.anchor),
                            null, null, 0, p.priority, 5, now, null, null, 200));
                } else if (p.commission.equals("runs")) {
                    // Re-running this opener, as retry() does, restarts the 200-tick window and
                    // re-takes the baseline.
                    p.commissionStart = now; // the run-observation budget starts here
                    commissionBase.put(p.id, stored(level, BlockPos.of(p.anchor)));
                }
            }
            case 6 -> { // SIGN
                BlockPos spot = Signs.spot(c, level, p);
                if (spot != null) add(new ColonyJob(ColonyJob.Type.SIGN, p.id, spot,
                        Signs.state(c, spot), null, 1, p.priority, 6, now, null, null, 0));
            }
            default -> { }
        }
    }

    /** Opens the outpost core placement; true while the core still waits to be placed. */
    private boolean found(ServerLevel level, Project p, long now) {
        Project.Cell seed = p.cells.stream()
                .filter(cl -> cl.state().is(AllanexBlocks.OUTPOST_CORE.get())).findFirst().orElse(null);
        // No core cell, or a core already placed, lets the phase proceed.
        if (seed == null || Builds.placed(level, seed)) return false;
        if (!positions.containsKey(seed.pos())) {
            add(new ColonyJob(ColonyJob.Type.FOUND_OUTPOST, p.id, BlockPos.of(seed.pos()),
                    seed.state(), Builds.itemFor(seed.state()), 1, p.priority, p.phase, now, null, null, 0));
        }
        // Still true when the job already exists, so the rest of the phase waits for the core.
        return true;
    }

    private static long stored(ServerLevel level, BlockPos pos) {
        // A missing or non-grid block entity reads as 0 stored.
        return level.getBlockEntity(pos) instanceof GridMember m ? m.gridBuffer().stored() : 0;
    }

    private boolean phaseHasJobs(Project p) {
        for (ColonyJob j : jobs.values()) {
            if (p.id.equals(j.projectId) && j.status != ColonyJob.Status.DONE) return true;
        }
        return false;
    }

    // ── lifecycle tick + assignment ────────────────────────────────────────

    public void tick(Colony c, ServerLevel level) {
        long now = level.getGameTime();
        // leases are checked every tick: a lease unrenewed for 1200 ticks, or a job over its time
        // limit since the worker arrived (see `started`), fails with TIMEOUT
        for (ColonyJob j : new ArrayList<>(jobs.values())) {
            if (j.status == ColonyJob.Status.ASSIGNED
                    && (now > j.leaseUntil
                    || now - assignedAt.getOrDefault(j.id, now) > j.timeout())) {
                Allanex.LOG.info("[colony] {}: job {} at {} timed out ({})", c.name, j.type,
                        j.target.toShortString(),
                        now > j.leaseUntil ? "lease not renewed for 1200 ticks"
                                : "over its " + j.timeout() + "-tick limit since the worker arrived");
                // stop the worker's current order
                if (j.assignee != null && level.getEntity(j.assignee) instanceof ColonyWorker w) {
                    w.abort(ColonyJob.Failure.TIMEOUT);
                }
                failed(c, level, j.id, ColonyJob.Failure.TIMEOUT);
            }
        }
        // Lease checks run every tick; pruning, phase advance, standing work and assignment run
        // only every 20 ticks.
        if (now % 20 != 0) return;

        // prune finished jobs, advance building projects, generate standing work, assign
        jobs.values().removeIf(j -> {
            boolean gone = j.status == ColonyJob.Status.DONE;
            if (gone) positions.remove(j.target.asLong(), j.id);
            return gone;
        });

        for (Project p : new ArrayList<>(c.projects)) {
            if (p.state != Project.State.BUILDING && p.state != Project.State.COMMISSIONING) continue;
            advance(c, level, p);
        }

        standingCrank(c, level);
        standingDebris(c, level);
        standingDeliveries(c, level);
        standingSurvey(c, level);
        assign(c, level);
    }

    /** Marks open jobs done whose target already shows the finished result. */
    private void settle(Colony c, ServerLevel level, Project p) {
        for (ColonyJob j : new ArrayList<>(jobs.values())) {
            if (!p.id.equals(j.projectId) || j.status != ColonyJob.Status.OPEN
                    || !level.isLoaded(j.target)) continue;
            BlockState st = level.getBlockState(j.target);
            boolean ok = switch (j.type) {
                // A cut counts as done on air, or on a replaceable block holding no fluid.
                case LEVEL_CUT -> st.isAir() || (st.canBeReplaced() && st.getFluidState().isEmpty());
                case LEVEL_FILL -> !Builds.replaceable(st);
                case PLACE -> j.state != null && Builds.placed(level, new Project.Cell(j.target.asLong(), j.state));
                case STRING_CABLE -> j.nodeB != null && Builds.strung(level, j.target.asLong(), j.nodeB.asLong());
                // A CUT_SPAN is done once the span is no longer strung.
                case CUT_SPAN -> j.nodeB != null && !Builds.strung(level, j.target.asLong(), j.nodeB.asLong());
                // Other job types settle only through executor reports.
                default -> false;
            };
            if (ok) done(c, level, j.id);
        }
    }

    /** Post-settle phase transitions: sequential advance, progress checks, phase rollover. */
    private void advance(Colony c, ServerLevel level, Project p) {
        settle(c, level, p); // first, so the checks below see the current state
        // Precedence makes this phase 3 || (phase 4 && sequential). BUILD reopens on every pass
        // even when not sequential, so cells passed over earlier because they lacked support get
        // offered once support is placed.
        if (p.phase == 3 || p.phase == 4 && OutpostProjects.sequential(p)) {
            openPhase(c, level, p); // sequential openers offer one job at a time
        }
        // "runs": the anchor counts as running when it outputs to the grid or its buffer
        // rose above the stored baseline
        if (p.phase == 5 && p.commission.equals("runs")) {
            BlockPos a = BlockPos.of(p.anchor);
            // Running means the anchor offers output to the grid or its buffer exceeds the opening
            // baseline. There is no baseline after reload, so it compares against 0.
            boolean running = level.getBlockEntity(a) instanceof GridMember m && (m.gridMaxOut() > 0
                    || stored(level, a) > commissionBase.getOrDefault(p.id, 0L));
            if (running) nextPhase(c, level, p);
            else if (level.getGameTime() - p.commissionStart > 200L) block(c, p, "not_running");
            // "runs" commissioning has no jobs, so it never falls through to the queue checks
            // below.
            return;
        }
        if (phaseHasJobs(p)) return;
        // The cuts opener runs again first, catching blocks that reappeared in the cutting, before
        // switching to fills.
        if (p.phase == 2 && p.cursor == 0) { // fills open only once all cuts settled
            openPhase(c, level, p);
            if (phaseHasJobs(p)) return;
            p.cursor = 1; // cuts done: open the fills
            openPhase(c, level, p);
            if (phaseHasJobs(p)) return; // fills opened — come back when they settle
        }
        // an empty queue is not completion: every cell must actually be placed
        if (p.phase == 3 && !allPlaced(level, p)) return;
        nextPhase(c, level, p);
    }

    private static boolean allPlaced(ServerLevel level, Project p) {
        for (Project.Cell cell : p.cells) if (!Builds.placed(level, cell)) return false;
        return true;
    }

    private void nextPhase(Colony c, ServerLevel level, Project p) {
        p.phase++;
        p.cursor = 0;
        if (p.phase == 5) p.state = Project.State.COMMISSIONING;
        // SIGN is skipped when it does not apply to the project
        if (p.phase == 6 && !Signs.applies(c, p)) p.phase = 7;
        // SIGN is skipped when no worker exists at or above the project tier
        if (p.phase == 6 && !workerForTier(c, p)) {
            p.phase = 7;
            ColonyRuntime.of(c).log("Sign skipped: no worker builds T"
                    + projectTier(p) + " projects yet");
        }
        if (p.phase >= 7) {
            Projects.done(c, level, p);
            // Released here because a finished project no longer owns stock.
            ledger.release(p.id); // reservations drop with the project
            return;
        }
        openPhase(c, level, p);
        Colonies.changed();
    }

    private static int projectTier(Project p) {
        ColonyTemplate tpl = ColonyPlans.templates().get(p.template.getPath());
        // An unknown template counts as tier 1.
        return tpl == null ? 1 : tpl.tier();
    }

    /** True when some worker has a type with jobs at or above the project tier. */
    private static boolean workerForTier(Colony c, Project p) {
        int tier = projectTier(p);
        for (Colony.WorkerEntry w : c.workers.values()) {
            WorkerType type = WorkerType.byPath(w.type().getPath());
            // Worker types with no jobs do not count, whatever their tier.
            if (!type.jobs().isEmpty() && type.tier() >= tier) return true;
        }
        return false;
    }

    /** Standing crank jobs at the generators while both signals are high. */
    private void standingCrank(Colony c, ServerLevel level) {
        ColonyRuntime rt = ColonyRuntime.of(c);
        double s03 = rt.signal("S03", level.getGameTime(), 0);
        double idle = rt.signal("S17.porter", level.getGameTime(), 0);
        // Cranking opens only while S03 is at least 0.1 and S17.porter at least 0.5.
        if (s03 < 0.1 || idle < 0.5) return;
        for (BlockPos g : rt.generators) {
            // A generator already holding a job gets no second crank.
            if (positions.containsKey(g.asLong())) continue;
            add(new ColonyJob(ColonyJob.Type.CRANK, null, g, null, null, 0, 10.0, 0,
                    level.getGameTime(), null, null, 2400));
        }

    }

    /** Opens one DELIVER per pending delivery target. */
    private void standingDeliveries(Colony c, ServerLevel level) {
        // one live DELIVER per target
        java.util.Set<BlockPos> busy = new java.util.HashSet<>();
        jobs.values().stream().filter(j -> j.type == ColonyJob.Type.DELIVER
                && j.status != ColonyJob.Status.DONE).forEach(j -> busy.add(j.target));
        for (Colony.Delivery d : List.copyOf(c.deliveries)) {
            // busy.add is false when the target already has a live DELIVER or appeared earlier in
            // this pass, so duplicate pending entries never open twin jobs.
            if (!busy.add(d.target()) || !level.isLoaded(d.target())) continue;
            // A multiblock is probed at its centre, where the block entity or item handler sits.
            BlockPos at = level.getBlockState(d.target()).getBlock() instanceof BaseMultiblock
                    ? IMultiBlock.getCenter(level, d.target()) : d.target();
            // a target with neither a delivery block entity nor an item handler is dropped, not retried
            if (!(level.getBlockEntity(at) instanceof Colony.DeliveryTarget)
                    && level.getCapability(net.neoforged.neoforge.capabilities.Capabilities.Item.BLOCK,
                    at, null) == null) {
                c.deliveries.remove(d);
                ColonyRuntime.of(c).log("Delivery to " + d.target().toShortString()
                        + " dropped: the block is gone");
                Colonies.changed();
                continue;
            }
            add(new ColonyJob(ColonyJob.Type.DELIVER, null, d.target(), null, d.item(),
                    Math.min(16, d.count()), 40.0, 0, level.getGameTime(), null, null, 0));
        }
    }

    /** Item pickups near the core: one standing job for the nearest debris. */
    private void standingDebris(Colony c, ServerLevel level) {
        // 100 is a multiple of the 20-tick cadence, so this fires every fifth pass.
        if (level.getGameTime() % 100 != 0) return;
        // At most one debris job exists; DONE ones were pruned earlier this pass.
        if (jobs.values().stream().anyMatch(j -> j.type == ColonyJob.Type.COLLECT_DEBRIS)) return;
        // debris work exists only when a collector is fielded
        boolean collector = c.workers.values().stream()
                .anyMatch(w -> WorkerType.byPath(w.type().getPath()).jobs()
                        .contains(ColonyJob.Type.COLLECT_DEBRIS));
        if (!collector) return;
        List<Entity> debris = WorkerSensors.debris(level, c);
        debris.stream().min(Comparator.comparingDouble(e ->
                e.distanceToSqr(net.minecraft.world.phys.Vec3.atCenterOf(c.corePos))))
                .ifPresent(e -> add(new ColonyJob(ColonyJob.Type.COLLECT_DEBRIS, null,
                        e.blockPosition(), null, null, 0, 15.0, 0, level.getGameTime(), null, null, 0)));
    }

    /** Opens a survey job when the frontier needs one. */
    private void standingSurvey(Colony c, ServerLevel level) {
        // 1200 is a multiple of 20, so this does fire on a pass.
        if (level.getGameTime() % 1200 != 0) return; // about once a minute
        if (jobs.values().stream().anyMatch(j -> j.type == ColonyJob.Type.SURVEY)) return;
        // no worker able to survey → no survey work
        if (c.workers.values().stream().noneMatch(w -> WorkerType.byPath(w.type().getPath()).jobs()
                .contains(ColonyJob.Type.SURVEY))) return;
        if (!FrontierSignals.needSurvey(c, level, ColonyRuntime.of(c))) return;
        // candidate centres on a spiral around the core, within outpost range; the survey
        // counter rotates through them
        int max = AllanexConfig.OUTPOST_MAX_DISTANCE.get();
        int scale = 4; // spiral cell spacing in blocks
        List<BlockPos> areas = new ArrayList<>();
        // The spiral is sized in cells of 4 blocks. Max 64 gives 16 cells, up to 64 blocks, and
        // the horizontal check trims its corners to the range.
        for (BlockPos p : WorkerBehavioursT4.spiral(BlockPos.ZERO, max / scale)) {
            BlockPos center = c.corePos.offset(p.getX() * scale, 0, p.getZ() * scale);
            // The core's own cell is never a survey centre.
            if (!p.equals(BlockPos.ZERO) && Outposts.horizontal(c.corePos, center) <= max) areas.add(center);
        }
        if (areas.isEmpty()) return;
        // The stored counter modulo the area count rotates centres between surveys; floorMod keeps
        // the index non-negative.
        BlockPos center = areas.get(Math.floorMod(
                c.stats.getOrDefault("survey_areas", 0L), areas.size()));
        c.stat("survey_areas", 1);
        add(new ColonyJob(ColonyJob.Type.SURVEY, null, center, null, null, 0, 20.0, 0,
                level.getGameTime(), null, null, SURVEY_RADIUS));
        ColonyRuntime.of(c).log("Survey opened at " + center.toShortString());
        Colonies.changed();
    }

    private void assign(Colony c, ServerLevel level) {
        long now = level.getGameTime();
        List<ColonyJob> open = new ArrayList<>(jobs.values().stream()
                .filter(j -> j.status == ColonyJob.Status.OPEN && j.backoffUntil <= now).toList());
        // Order is highest priority, then earlier phase, then lower Y, then older, then packed
        // position as a total tie-break.
        open.sort(Comparator.comparingDouble((ColonyJob j) -> -j.priority)
                .thenComparingInt(j -> j.phase)
                .thenComparingInt(j -> j.target.getY())
                .thenComparingLong(j -> j.created)
                .thenComparingLong(j -> j.target.asLong()));

        List<ColonyWorker> idle = new ArrayList<>();
        for (Colony.WorkerEntry w : c.workers.values()) {
            Entity e = level.getEntity(w.id());
            // Only workers that are idle, hold at least 0.2 charge and stand in an entity-ticking
            // chunk are candidates.
            if (e instanceof ColonyWorker cw && cw.isIdle() && cw.charge() >= 0.2f
                    && level.isPositionEntityTicking(e.blockPosition())) {
                idle.add(cw);
            }
        }

        int budget = AllanexConfig.COLONY_JOB_ASSIGN_PER_PASS.get();
        for (ColonyJob j : open) {
            // The post-decrement charges the budget for every job examined, including ones skipped
            // as already claimed or unreachable. A budget of 3 examines at most three jobs, not
            // three assignments.
            if (budget-- <= 0 || idle.isEmpty()) break;
            // bundle() flips pooled jobs in this same list to ASSIGNED, so they are skipped when
            // the loop reaches them.
            if (j.status != ColonyJob.Status.OPEN) continue; // claimed by a bundle this pass
            ColonyWorker best = null;
            int bestD = Integer.MAX_VALUE;
            boolean far = OutpostProjects.longTrip(c, j);
            for (ColonyWorker w : idle) {
                // carrying what the job needs beats any distance
                int d = (j.item != null && w instanceof WorkerEntity we && we.held(s -> s.is(j.item)) > 0)
                        ? -1 : w.workPos().distManhattan(j.target);
                // Beyond 128 blocks a worker qualifies only for long-trip jobs. On equal distance
                // the lower worker id wins, so assignment is deterministic.
                if (w.accepts(j) && (d <= 128 || far)
                        && (d < bestD || (d == bestD && w.workerId()
                        .compareTo(best.workerId()) < 0))) {
                    best = w;
                    bestD = d;
                }
            }
            if (best == null) continue; // off-range jobs stay open

            // bundle more jobs of the same kind up to carry capacity
            List<ColonyJob> order = bundle(j, open, best);
            for (ColonyJob o : order) {
                o.status = ColonyJob.Status.ASSIGNED;
                o.assignee = best.workerId();
                // A 1200-tick lease, renewed by progress() and started().
                o.leaseUntil = now + 1200;
            }
            idle.remove(best);
            best.assign(new ColonyWorker.WorkOrder(UUID.randomUUID(), order));
            // with a sentinel fielded, the worker founding an outpost gets an escort job
            if (j.type == ColonyJob.Type.FOUND_OUTPOST
                    && c.workers.values().stream().anyMatch(w -> w.type().getPath().equals("sentinel"))) {
                ColonyJob escort = new ColonyJob(ColonyJob.Type.ESCORT, j.projectId,
                        j.target.above(), null, null, 0, j.priority, j.phase, now, null, null, 0);
                escort.subject = best.workerId();
                add(escort);
            }
        }
    }

    /** Pull additional same-type open jobs into the order while carry capacity allows. */
    private static List<ColonyJob> bundle(ColonyJob first, List<ColonyJob> open, ColonyWorker w) {
        List<ColonyJob> out = new ArrayList<>(List.of(first));
        // bundle only build work that benefits from co-location (PLACE, cuts, fills)
        if (first.type != ColonyJob.Type.PLACE && first.type != ColonyJob.Type.LEVEL_CUT
                && first.type != ColonyJob.Type.LEVEL_FILL) return out;
        Item item = first.item;
        // The bundle size is capped at 8 jobs. With 0 cargo stacks it is 1 (no bundling); any
        // stack count of 1 or more gives 8.
        int limit = Math.min(8, Math.max(1, w.cargoStacks() * 64));
        BlockPos last = first.target;
        List<ColonyJob> pool = new ArrayList<>(open.stream()
                .filter(o -> o != first && o.status == ColonyJob.Status.OPEN && o.type == first.type
                        && o.target.getY() == first.target.getY()
                        && java.util.Objects.equals(o.item, item)
                        && java.util.Objects.equals(o.projectId, first.projectId)
                        && w.accepts(o)).toList());
        // The chain is greedy nearest-neighbour from the last picked target, with the packed
        // position breaking ties, so the same pool always yields the same route.
        while (out.size() < limit && !pool.isEmpty()) {
            BlockPos from = last;
            ColonyJob next = pool.stream().min(Comparator
                    .comparingDouble((ColonyJob o) -> o.target.distSqr(from))
                    .thenComparingLong(o -> o.target.asLong())).orElseThrow();
            pool.remove(next);
            out.add(next);
            last = next.target;
        }
        return out;
    }

    /** A progress ping: the lease is alive while the worker walks toward its target. */
    public void progress(UUID jobId, long now) {
        ColonyJob j = jobs.get(jobId);
        // Pings for jobs no longer assigned are ignored, so a late report cannot revive a reopened
        // job.
        if (j != null && j.status == ColonyJob.Status.ASSIGNED) j.leaseUntil = now + 1200;
    }

    /** The executor arrived and starts work: lease renews, the timeout clock starts. */
    public void started(UUID jobId, long now) {
        ColonyJob j = jobs.get(jobId);
        if (j != null && j.status == ColonyJob.Status.ASSIGNED) {
            j.leaseUntil = now + 1200;
            // The timeout is measured from arrival, not from assignment.
            assignedAt.put(jobId, now);
        }
    }

    // ── outcomes ────────────────────────────────────────────────────────────

    public void done(Colony c, ServerLevel level, UUID jobId) {
        ColonyJob j = jobs.get(jobId);
        if (j == null) return;
        // A DONE job stays in the map, and keeps its position claim, until the next 20-tick prune.
        // Counts and phaseHasJobs skip it meanwhile.
        j.status = ColonyJob.Status.DONE;
        assignedAt.remove(jobId);
        if (j.type == ColonyJob.Type.DELIVER && j.projectId == null) {
            // subtract what was hauled; the rest of the delivery stays pending
            for (int i = 0; i < c.deliveries.size(); i++) {
                Colony.Delivery d = c.deliveries.get(i);
                // Items are registry singletons, so identity comparison matches the item type.
                if (d.target().equals(j.target) && d.item() == j.item) {
                    // A haul that meets or exceeds the remaining count removes the delivery entry.
                    if (d.count() > j.count) {
                        c.deliveries.set(i, new Colony.Delivery(d.target(), d.item(), d.count() - j.count));
                    } else {
                        c.deliveries.remove(i);
                    }
                    Colonies.changed();
                    break;
                }
            }
        }
        if (j.projectId != null) {
            Project p = c.project(j.projectId);
            if (p != null) {
                // Outside LEVEL, where it selects cuts or fills, the cursor counts completed project jobs.
                if (p.phase != 2) p.cursor++;
                if (j.type == ColonyJob.Type.PLACE || j.type == ColonyJob.Type.SIGN)
                    c.stat("blocks_placed", 1);
                // A finished crank is what completes crank commissioning.
                if (j.type == ColonyJob.Type.CRANK && p.phase == 5) nextPhase(c, level, p);
                Colonies.changed();
            }
        }
    }

    public void failed(Colony c, ServerLevel level, UUID jobId, ColonyJob.Failure reason) {
        ColonyJob j = jobs.get(jobId);
        if (j == null) return;
        assignedAt.remove(jobId);
        // The job reopens before any branch, so each early return below leaves it OPEN (or DONE
        // for signs).
        j.assignee = null;
        j.status = ColonyJob.Status.OPEN;
        // a sign job without a sign in storage is simply skipped
        if (j.type == ColonyJob.Type.SIGN && reason == ColonyJob.Failure.ITEM_MISSING) {
            j.status = ColonyJob.Status.DONE;
            ColonyRuntime.of(c).log("Sign skipped: no sign in storage");
            return;
        }
        // unloaded chunk / lost worker: the job reopens without counting an attempt
        if (reason == ColonyJob.Failure.CHUNK_UNLOADED || reason == ColonyJob.Failure.WORKER_LOST) return;
        // if a worker still carries the needed item, wait for it without counting an attempt
        if (reason == ColonyJob.Failure.ITEM_MISSING && j.item != null && carried(c, level, j.item)) {
            // This waits 400 ticks and leaves attempts unchanged.
            j.backoffUntil = level.getGameTime() + 400;
            ColonyRuntime.of(c).log("Job " + j.type.name().toLowerCase(java.util.Locale.ROOT) + " at "
                    + j.target.toShortString() + " waits: a worker still carries "
                    + net.minecraft.core.registries.BuiltInRegistries.ITEM.getKey(j.item).getPath());
            return;
        }
        j.attempts++;
        // Backoff grows linearly: 200, 400, 600 ticks for attempts 1 to 3.
        j.backoffUntil = level.getGameTime() + 200L * j.attempts;
        // standing work (no project) is dropped at the retry limit; its cadence opens it again
        if (j.projectId == null && j.attempts >= AllanexConfig.COLONY_JOB_RETRY_LIMIT.get()) {
            // remove() also frees the tile and start time, so the next standing pass can recreate
            // the job.
            remove(j);
            return;
        }
        if (j.attempts >= AllanexConfig.COLONY_JOB_RETRY_LIMIT.get()) {
            // Project jobs stay in the map as BLOCKED until retry() and block their project.
            j.status = ColonyJob.Status.BLOCKED;
            j.blockReason = reason.name().toLowerCase(java.util.Locale.ROOT);
            Project p = c.project(j.projectId);
            if (p != null) block(c, p, j.blockReason);
        }
        ColonyRuntime.of(c).log("Job " + j.type.name().toLowerCase(java.util.Locale.ROOT) + " at "
                + j.target.toShortString() + " failed: " + reason.name().toLowerCase(java.util.Locale.ROOT));
        Allanex.LOG.info("[colony] {}: job {} at {} failed {} (attempt {})", c.name, j.type,
                j.target.toShortString(), reason, j.attempts);
    }

    /** Does any owned worker carry this item? */
    private static boolean carried(Colony c, ServerLevel level, net.minecraft.world.item.Item item) {
        for (Colony.WorkerEntry e : c.workers.values()) {
            if (level.getEntity(e.id()) instanceof WorkerEntity w && w.held(s -> s.is(item)) > 0) return true;
        }
        return false;
    }

    private void block(Colony c, Project p, String reason) {
        p.state = Project.State.BLOCKED;
        p.blockReason = reason;
        ColonyRuntime.of(c).log("Blocked " + p.template.getPath() + ": " + reason);
        ColonyEvents.alert(c, "message.allanex.colony.blocked", p.template.getPath(), reason);
        Colonies.changed();
    }

    /** Explicit retry: reset blocked jobs and return a blocked build to active building/commissioning. */
    public void retry(Colony c, Project p) {
        if (p.state != Project.State.BLOCKED) return;
        // Only BLOCKED jobs reset; open ones keep their backoff and attempts.
        for (ColonyJob j : jobs.values()) {
            if (p.id.equals(j.projectId) && j.status == ColonyJob.Status.BLOCKED) {
                j.status = ColonyJob.Status.OPEN;
                j.attempts = 0;
                j.backoffUntil = 0;
            }
        }
        p.state = p.phase == 5 ? Project.State.COMMISSIONING : Project.State.BUILDING;
        p.blockReason = "";
        ServerLevel level = Colonies.level(c);
        // Only COMMISSION reopens here: crank needs its job again, and "runs" needs a fresh window
        // and baseline.
        if (level != null && p.phase == 5) openPhase(c, level, p);
        Colonies.changed();
    }

    public void cancel(Colony c, ServerLevel level, UUID jobId) {
        ColonyJob j = jobs.get(jobId);
        if (j == null) return;
        // stop an assigned worker before the job goes
        if (j.assignee != null && level.getEntity(j.assignee) instanceof ColonyWorker w) {
            // The worker is stopped first so it does not report against a job that no longer
            // exists.
            w.abort(ColonyJob.Failure.WORKER_LOST);
        }
        remove(j);
    }

    /** The block state a PLACE job puts down. */
    public static @Nullable BlockState placeState(ColonyJob j) {
        return j.state;
    }
}
