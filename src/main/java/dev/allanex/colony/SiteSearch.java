package dev.allanex.colony;

import dev.allanex.energy.CableTier;
import dev.allanex.energy.Grid;
import dev.allanex.energy.GridConnector;
import dev.allanex.energy.GridMember;
import dev.allanex.energy.GridNetwork;
import dev.allanex.energy.Span;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexTags;
import dev.allanex.registry.MachineBlock;
import dev.allanex.worker.WorkerEntity;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.Vec3;
import net.nikdo53.tinymultiblocklib.blockentities.IMultiBlockEntity;

import org.jspecify.annotations.Nullable;

/**
 * Deterministic site evaluation: candidates in the fixed (Chebyshev ring, x, z) order,
 * each tried in four rotations, then accepted and scored.
 */
public final class SiteSearch {

    private static final Rotation[] ROTATIONS = {Rotation.NONE, Rotation.CLOCKWISE_90,
            Rotation.CLOCKWISE_180, Rotation.COUNTERCLOCKWISE_90};
    private static final int MAX_CANDIDATES = 256;

    /** One accepted evaluation. */
    public record Result(BlockPos origin, Rotation rotation, double score, double ruleScore,
                         int floor, long[] cuts, long[] fills, int edits,
                         @Nullable BlockPos connectNode, @Nullable BlockPos relay,
                         CableTier linkTier, @Nullable BlockPos bridge, CableTier portTier) {
        /**
         * Adds to the score and replaces ruleScore. Every other field is carried over unchanged.
         */
        Result withRule(double add, double rule) {
            return new Result(origin, rotation, score + add, rule, floor, cuts, fills, edits, connectNode,
                    relay, linkTier, bridge, portTier);
        }
    }

    /** Height rules score by floor elevation across all accepted sites instead of a per-site rule score. */
    private boolean heightRule() {
        String r = tpl.site().rule();
        return r.equals("SR_HIGH_OPEN") || r.equals("SR_PEAK");
    }

    public final String template;
    private final ColonyTemplate tpl;
    private final ColonyPlans.Plan plan;
    private final BlockPos anchor;
    private final List<BlockPos> netNodes;      // connection node candidates, sorted nearest-first
    private final List<long[]> candidates = new ArrayList<>();
    private final List<Result> accepted = new ArrayList<>();
    private final List<long[]> reserved;        // reserved spaces as inclusive boxes

    private int index;
    private int rot;
    private boolean done;

    private SiteSearch(String template, ColonyTemplate tpl, ColonyPlans.Plan plan, BlockPos anchor,
                       List<BlockPos> netNodes, List<long[]> reserved) {
        this.template = template;
        this.tpl = tpl;
        this.plan = plan;
        this.anchor = anchor;
        this.netNodes = netNodes;
        this.reserved = reserved;
    }

    /** Resolves the anchor for the template's site rule and prepares the search; null when the rule
     * has no anchor yet. Rules without a search throw. */
    public static @Nullable SiteSearch start(Colony c, ServerLevel level, String template,
                                             ColonyTemplate tpl, ColonyPlans.Plan plan) {
        ColonyRuntime rt = ColonyRuntime.of(c);
        String rule = tpl.site().rule();
        List<BlockPos> netNodes = new ArrayList<>();
        BlockPos anchor;
        if (rule.equals("SR_NEAR_NET") || rule.equals("SR_HIGH_OPEN")) {
            GridNetwork best = null;
            for (GridNetwork n : Grid.of(level).networks()) {
                if (!rt.networks.contains(n.id)) {
                    continue;
                }
                // Shortfall is demand minus generation. The strict comparison keeps the earlier
                // network on equal shortfall.
                if (best == null || n.avgDemand - n.avgGeneration
                                > best.avgDemand - best.avgGeneration) {
                    best = n; // largest shortfall; the first network wins ties
                }
            }
            if (best == null) {
                return null;
            }
            long sx = 0;
            long sy = 0;
            long sz = 0;
            for (int i = 0; i < best.nodes.size(); i++) {
                BlockPos p = BlockPos.of(best.nodes.getLong(i));
                netNodes.add(p);
                sx += p.getX();
                sy += p.getY();
                sz += p.getZ();
            }
            // Long division truncates toward zero, so negative coordinates round up, e.g. -3/2
            // gives -1 rather than -2.
            BlockPos centroid = new BlockPos((int) (sx / netNodes.size()), (int) (sy / netNodes.size()),
                    (int) (sz / netNodes.size()));
            netNodes.sort(Comparator.comparingDouble((BlockPos p) -> p.distSqr(centroid))
                    .thenComparingLong(BlockPos::asLong));
            // The anchor is the network node nearest the centroid, so it always sits on a real
            // node.
            anchor = netNodes.get(0);
        } else if (rule.equals("SR_NEAR_STORAGE")) {
            anchor = centroid(rt.storages, c.corePos);
        } else if (rule.equals("SR_WORK_CENTER")) {
            List<BlockPos> work = new ArrayList<>();
            for (Colony.WorkerEntry w : c.workers.values()) {
                if (level.getEntity(w.id()) instanceof WorkerEntity we) {
                    work.add(we.workPos());
                }
            }
            anchor = centroid(work, c.corePos);
        } else if (rule.equals("SR_FLOW_WATER") || rule.equals("SR_PEAK")) {
            anchor = surfaceAnchor(c, level, rule.equals("SR_FLOW_WATER"));
            if (anchor == null) {
                return null; // no water / empty domain
            }
        } else if (rule.equals("SR_WATER_COLUMN")) {
            if (rt.waterColumn == null) {
                return null; // no discovered water column
            }
            anchor = new BlockPos(rt.waterColumn[0], rt.waterColumn[1], rt.waterColumn[2]);
        } else if (rule.equals("SR_PERIMETER")) {
            List<BlockPos> edge = FrontierSignals.perimeter(c);
            int best = 0;
            for (int i = 1; i < edge.size(); i++) { // highest edge count wins; ties keep the lowest index
                // Missing stats count as 0, and the strict comparison keeps the lower index on
                // ties.
                best = c.stats.getOrDefault("S23.edge." + i, 0L) > c.stats.getOrDefault("S23.edge." + best, 0L) ? i : best;
            }
            anchor = edge.get(best);
        } else if (rule.equals("SR_EVENT_CLUSTER")) {
            anchor = Restoration.clusterAnchor(c);
            if (anchor == null) {
                return null; // no event cluster yet
            }
        } else {
            throw new IllegalStateException("Site rule " + rule + " of template " + template
                    + " has no search (handler rules place directly)");
        }

        // rules anchored away from the grid still need connection nodes for the port:
        // every colony network's nodes, nearest to the anchor first
        if ((rule.equals("SR_FLOW_WATER") || rule.equals("SR_PEAK")
                || rule.equals("SR_WATER_COLUMN") || rule.equals("SR_PERIMETER")
                || rule.equals("SR_EVENT_CLUSTER"))
                && plan.port().isPresent()) {
            for (GridNetwork n : Grid.of(level).networks()) {
                if (rt.networks.contains(n.id)) {
                    for (int i = 0; i < n.nodes.size(); i++) {
                        netNodes.add(BlockPos.of(n.nodes.getLong(i)));
                    }
                }
            }
            BlockPos a = anchor;
            netNodes.sort(Comparator.comparingDouble((BlockPos p) -> p.distSqr(a))
                    .thenComparingLong(BlockPos::asLong));
        }

        List<long[]> reserved = new ArrayList<>();
        for (Project p : c.openProjects()) { // open projects reserve their committed space
            // Each sequential cell reserves a 3×3 column from the cell up to 8 blocks above it.
            if (OutpostProjects.sequential(p)) {
                // sequential projects reserve only a small column around each cell,
                // not their whole bounding box
                for (Project.Cell cell : p.cells) {
                    BlockPos b = BlockPos.of(cell.pos());
                    reserved.add(new long[]{b.getX() - 1L, b.getY(), b.getZ() - 1L,
                            b.getX() + 1L, b.getY() + 8L, b.getZ() + 1L});
                }
            } else if (!p.cells.isEmpty() || p.cuts.length > 0 || p.fills.length > 0) {
                // Reaches box only when the project has at least one cell, cut or fill.
                reserved.add(box(p));
            }
        }
        for (Colony.Instance in : c.instances) {
            if (in.watched()) {
                BlockPos o = in.origin();
                // Sizes are counts, so max = origin + size - 1 keeps the box inclusive.
                reserved.add(new long[]{o.getX(), o.getY(), o.getZ(), o.getX() + in.size().getX() - 1L,
                        o.getY() + in.size().getY() - 1L, o.getZ() + in.size().getZ() - 1L});
            }
        }
        SiteSearch s = new SiteSearch(template, tpl, plan, anchor, netNodes, reserved);
        s.buildCandidates(c);
        return s;
    }

    private static BlockPos centroid(List<BlockPos> list, BlockPos fallback) {
        if (list.isEmpty()) {
            return fallback;
        }
        long x = 0;
        long y = 0;
        long z = 0;
        for (BlockPos p : list) {
            x += p.getX();
            y += p.getY();
            z += p.getZ();
        }
        return new BlockPos((int) (x / list.size()), (int) (y / list.size()), (int) (z / list.size()));
    }

    private static long[] box(Project p) {
        int x0 = Integer.MAX_VALUE;
        int y0 = Integer.MAX_VALUE;
        int z0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE;
        int y1 = Integer.MIN_VALUE;
        int z1 = Integer.MIN_VALUE;
        LongArrayList all = new LongArrayList();
        p.cells.forEach(c -> all.add(c.pos()));
        all.addElements(all.size(), p.cuts);
        all.addElements(all.size(), p.fills);
        for (long l : all) {
            BlockPos b = BlockPos.of(l);
            x0 = Math.min(x0, b.getX());
            y0 = Math.min(y0, b.getY());
            z0 = Math.min(z0, b.getZ());
            x1 = Math.max(x1, b.getX());
            y1 = Math.max(y1, b.getY());
            z1 = Math.max(z1, b.getZ());
        }
        // With no positions this returns an inverted box whose max lies below its min.
        return all.isEmpty() ? new long[]{0, 0, 0, -1, -1, -1} : new long[]{x0, y0, z0, x1, y1, z1};
    }

    /** Candidates in the fixed (Chebyshev ring, x, z) order, filtered to the active polygon. */
    private void buildCandidates(Colony c) {
        int r = tpl.site().radius();
        List<long[]> list = new ArrayList<>();
        // Offsets step by 2 from -r. The anchor column itself is a candidate only when the radius
        // is even; e.g. radius 3 gives offsets -3, -1, 1, 3.
        for (int dx = -r; dx <= r; dx += 2) { // candidates on a 2-block grid
            for (int dz = -r; dz <= r; dz += 2) {
                int x = anchor.getX() + dx;
                int z = anchor.getZ() + dz;
                if (Colonies.insideActive(c, new BlockPos(x, 0, z))) {
                    list.add(new long[]{Math.max(Math.abs(dx), Math.abs(dz)), x, z});
                }
            }
        }
        // a[0] is the Chebyshev ring, so inner rings come first. Within a ring, x then z fixes the
        // order and makes the search deterministic.
        list.sort(Comparator.comparingLong((long[] a) -> a[0]).thenComparingLong(a -> a[1])
                .thenComparingLong(a -> a[2]));
        // The cap is applied after sorting, so the innermost rings survive. Radius 32 yields 33×33
        // = 1089 grid points, of which the first 256 are kept.
        candidates.addAll(list.subList(0, Math.min(MAX_CANDIDATES, list.size())));
    }

    public boolean done() {
        return done;
    }

    /** Evaluate up to {@code budget} (candidate × rotation) pairs this tick. */
    public void step(Colony c, ServerLevel level, int budget) {
        // The budget counts (candidate, rotation) pairs. index and rot persist between ticks, so a
        // candidate's four rotations may span several calls.
        for (int n = 0; n < budget && !done; n++) {
            if (index >= candidates.size()) {
                done = true;
                return;
            }
            long[] cand = candidates.get(index);
            Result r = evaluate(c, level, (int) cand[1], (int) cand[2], ROTATIONS[rot]);
            if (r != null) {
                accepted.add(r);
            }
            // All four rotations of a candidate are tried before moving to the next one.
            if (++rot == ROTATIONS.length) {
                rot = 0;
                index++;
            }
        }
    }

    /** The best accepted result; near-equal scores go to the lowest origin.
     * Null when the best score is below 0.2. */
    public @Nullable Result best() {
        if (accepted.isEmpty()) {
            return null;
        }
        List<Result> scored = accepted;
        if (heightRule()) { // rule score is the floor normalized across all accepted sites
            int minF = scored.stream().mapToInt(Result::floor).min().orElse(0);
            int maxF = scored.stream().mapToInt(Result::floor).max().orElse(0);
            double wR = tpl.site().weights().get(0);
            scored = scored.stream().map(r -> {
                // Floors are rescaled to 0..1 across every accepted site, e.g. floors 64, 67 and
                // 70 give 0, 0.5 and 1. When all floors are equal, max(1, …) avoids a division by
                // zero and every site gets 0.
                double rule = (double) (r.floor() - minF) / Math.max(1, maxF - minF);
                return r.withRule(wR * rule, rule);
            }).toList();
        }
        Result best = null;
        for (Result r : scored) {
            // Scores within 1e-9 count as equal, and the lower origin asLong wins. This keeps the
            // choice stable against floating-point noise.
            if (best == null || r.score() > best.score() + 1e-9
                    || (Math.abs(r.score() - best.score()) <= 1e-9 && r.origin().asLong() < best.origin().asLong())) {
                best = r;
            }
        }
        // The 0.2 threshold applies after any height-rule normalization.
        return best == null || best.score() < 0.2 ? null : best;
    }

    /** Scores one explicit footprint center and rotation without requiring it to be the
     * search winner: null when it fails acceptance. Height rules get the full rule score,
     * as there are no other sites to normalize against. */
    public @Nullable Result evaluateAt(Colony c, ServerLevel level, int cx, int cz, Rotation r) {
        Result res = evaluate(c, level, cx, cz, r);
        if (res != null && heightRule()) {
            // rule = 1.0, so the full rule weight is added to the score.
            return res.withRule(tpl.site().weights().get(0), 1.0);
        }
        return res;
    }

    /** Evaluates the footprint centered on (cx, cz) in rotation r; null when rejected. */
    private @Nullable Result evaluate(Colony c, ServerLevel level, int cx, int cz, Rotation r) {
        Vec3i size = ColonyPlans.rotatedSize(plan.size(), r);
        // A 5-wide footprint spans cx-2..cx+2. A 4-wide one spans cx-2..cx+1, so even sizes lean
        // toward the low side.
        int x0 = cx - size.getX() / 2;
        int z0 = cz - size.getZ() / 2;
        int x1 = x0 + size.getX() - 1;
        int z1 = z0 + size.getZ() - 1;
        // the footprint plus a 1-block ring outside it must lie in the active area
        if (!Colonies.insideActive(c, new BlockPos(x0 - 1, 0, z0 - 1))
                || !Colonies.insideActive(c, new BlockPos(x1 + 1, 0, z1 + 1))
                || !Colonies.insideActive(c, new BlockPos(x0 - 1, 0, z1 + 1))
                || !Colonies.insideActive(c, new BlockPos(x1 + 1, 0, z0 - 1))) {
            return null;
        }
        // a denied site blocks its chunk for this template until the denial expires
        long chunk = ChunkPos.pack(x0 >> 4, z0 >> 4);
        for (Colony.DeniedSite d : c.template(template).deniedSites) {
            if (d.chunk() == chunk && d.until() > c.clock) {
                return null;
            }
        }
        int cols = size.getX() * size.getZ();
        int[] h = new int[cols];
        int k = 0;
        String ruleId = tpl.site().rule();
        // Water-column sites take the ocean floor as ground, so the water above it is not treated
        // as terrain.
        Heightmap.Types ground = ruleId.equals("SR_WATER_COLUMN")
                ? Heightmap.Types.OCEAN_FLOOR : Heightmap.Types.MOTION_BLOCKING_NO_LEAVES;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                if (!level.hasChunk(x >> 4, z >> 4)) {
                    return null; // chunks must be loaded
                }
                // getHeight returns the first y above the top block, so -1 gives the top block
                // itself.
                h[k++] = level.getHeight(ground, x, z) - 1; // top solid block; leaves excluded
            }
        }
        int[] sorted = h.clone();
        Arrays.sort(sorted);
        // Lower median, so a single high or low column doesn't move the foundation. For 9 columns
        // it is index 4, and for 10 columns also index 4, the lower of the two middle values.
        int floor = sorted[(sorted.length - 1) / 2]; // lower median
        int maxDiff = ColonyTiers.maxColumnDiff(c.tier);
        LongArrayList cuts = new LongArrayList();
        LongArrayList fills = new LongArrayList();
        int edits = 0;
        k = 0;
        int sy = size.getY();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                int hc = h[k++];
                if (Math.abs(hc - floor) > maxDiff) {
                    return null;
                }
                // Clearing runs from floor+1 to floor+sy, top down. Air and replaceable blocks
                // cost nothing, and logs and leaves cost 2 edits each.
                for (int y = floor + sy; y >= floor + 1; y--) { // strip up to the ceiling
                    BlockPos p = new BlockPos(x, y, z);
                    BlockState st = level.getBlockState(p);
                    if (st.isAir() || st.canBeReplaced()) {
                        continue;
                    }
                    cuts.add(p.asLong());
                    edits += st.is(BlockTags.LOGS) || st.is(BlockTags.LEAVES) ? 2 : 1;
                }
                // Only columns below the median get fills. Columns above it are already handled by
                // the strip loop, since their solid blocks from floor+1 up to their top are cut.
                for (int y = hc + 1; y <= floor; y++) { // fill voids up to the foundation level
                    fills.add(new BlockPos(x, y, z).asLong());
                    edits++;
                }
            }
        }
        int maxEdits = ColonyTiers.maxLevelingEdits(c.tier);
        boolean water = ruleId.equals("SR_FLOW_WATER") || ruleId.equals("SR_WATER_COLUMN");
        // The free check covers the footprint plus its 1-block ring, from the floor up to the
        // ceiling.
        if (edits > maxEdits || !free(c, level, x0 - 1, floor, z0 - 1, x1 + 1, floor + sy, z1 + 1, water)) {
            return null;
        }
        double rule = 1.0;
        if (ruleId.equals("SR_FLOW_WATER")) {
            // Flow is sampled at floor level, the layer the foundation top occupies.
            rule = flowScore(level, x0, z0, x1, z1, floor, r);
            if (rule <= 0.0) {
                return null; // ruleScore must exceed 0
            }
        }
        if (ruleId.equals("SR_PEAK") && machineNear(level, cx, floor, cz)) {
            return null; // no grid member within 8 blocks of a peak site
        }
        BlockPos origin = new BlockPos(x0, floor + 1, z0);
        ColonyPlans.Placed placed = ColonyPlans.place(plan, origin, r);
        if (ruleId.equals("SR_WATER_COLUMN")) {
            rule = columnScore(level, placed);
            if (rule <= 0.0) {
                return null;
            }
        }
        BlockPos connect = null;
        BlockPos relay = null;
        BlockPos bridge = null;
        CableTier link = CableTier.ROPE;
        CableTier portTier = CableTier.ROPE;
        if (placed.port().isPresent() && !netNodes.isEmpty()) {
            BlockPos port = placed.port().get();
            BlockState portState = placed.cells().stream().filter(cl -> cl.rel().equals(port))
                    .map(ColonyPlans.Cell::state).findFirst().orElse(null);
            // 1. nearest free node whose tier the port accepts
            connect = nearestFreeNode(level, port, portState, true);
            boolean fitting = connect != null;
            // 2. otherwise the nearest free node at all
            if (connect == null) {
                connect = nearestFreeNode(level, port, portState, false);
            }
            if (connect == null) { // no free node
                return null;
            }
            link = linkTier(level, connect);
            portTier = link;
            if (!fitting) {
                // 2b. a port that can't take the node's tier connects through a bridge near the node
                if (c.tier < SpanUpgrade.unlockTier(CableTier.INSULATED)) {
                    return null; // bridges need the INSULATED unlock tier
                }
                // A bridge port prefers ROPE and falls back to COPPER when the port doesn't accept
                // rope.
                portTier = Grid.accepts(portState, CableTier.ROPE) ? CableTier.ROPE : CableTier.COPPER;
                bridge = bridgeSpot(c, level, placed, port, connect, portTier, link);
                // Both legs must be clear: port to bridge and bridge to node.
                if (bridge == null || !routeClear(level, placed, port, bridge)
                        || !routeClear(level, placed, bridge, connect)) {
                    return null; // no bridge spot or a blocked route
                }
            } else {
                // This is the straight 3D distance. A relay is needed only when it lies in
                // (maxSpan, 2·maxSpan].
                double dist = Math.sqrt(port.distSqr(connect));
                if (dist > link.maxSpan) {
                    // 3. a span longer than the tier's max span gets a relay at the midpoint
                    if (ruleId.equals("SR_NEAR_NET") || dist > 2 * link.maxSpan) {
                        return null; // near-net sites never get relays; a relay covers at most two spans
                    }
                    relay = relaySpot(c, level, port, connect, link);
                    if (relay == null) {
                        return null;
                    }
                }
                // 4. the route must be free space apart from its endpoints
                boolean clear = relay == null
                        ? routeClear(level, placed, port, connect)
                        : routeClear(level, placed, port, relay) && routeClear(level, placed, relay, connect);
                if (!clear) {
                    return null;
                }
            }
        }
        if (ruleId.equals("SR_HIGH_OPEN")) {
            // open sky above the center
            if (!level.canSeeSky(new BlockPos(cx, floor + sy + 1, cz))) {
                return null;
            }
        }
        List<Double> w = tpl.site().weights(); // rule, anchor distance, leveling, adjacency
        // Horizontal distance from the candidate center to the anchor. The score term reaches 0 at
        // the search radius, e.g. radius 16 and d = 8 gives 0.5.
        double d = Math.sqrt(Math.pow(cx - anchor.getX(), 2) + Math.pow(cz - anchor.getZ(), 2));
        // Chebyshev gap from the anchor to the footprint box. It is negative when the anchor lies
        // inside, and max(0) then makes adj = 1. A gap of 4 gives adj = 0.5.
        int gap = Math.max(Math.max(x0 - anchor.getX(), anchor.getX() - x1),
                Math.max(z0 - anchor.getZ(), anchor.getZ() - z1));
        double adj = 1.0 / (1.0 + Math.max(0, gap) / 4.0);
        double base = w.get(1) * Math.max(0.0, 1.0 - d / tpl.site().radius())
                + w.get(2) * (1.0 - (double) edits / maxEdits)
                + w.get(3) * adj;
        // Height rules leave the rule term out here; best() or evaluateAt adds it.
        double score = heightRule() ? base : base + w.get(0) * rule;
        return new Result(origin, r, score, rule, floor, cuts.toLongArray(), fills.toLongArray(),
                edits, connect, relay, link, bridge, portTier);
    }

    /** Tier for a link to the node: with a connector COPPER if accepted, else the highest of
     * SUPERCONDUCTOR, HV, INSULATED it accepts, else ROPE; without one the tier of its first span. */
    public static CableTier linkTier(ServerLevel level, BlockPos node) {
        Grid.Node n = Grid.resolve(level, node);
        if (n != null && n.connector() != null) {
            if (n.connector().acceptsTier(CableTier.COPPER)) {
                return CableTier.COPPER;
            }
            for (CableTier t : List.of(CableTier.SUPERCONDUCTOR, CableTier.HV, CableTier.INSULATED)) {
                if (n.connector().acceptsTier(t)) {
                    return t;
                }
            }
            return CableTier.ROPE;
        }
        IntArrayList ids = Grid.of(level).data().at(node.asLong());
        for (int i = 0; i < ids.size(); i++) {
            Span s = Grid.of(level).data().spans.get(ids.getInt(i));
            if (s != null) {
                return s.tier;
            }
        }
        return CableTier.ROPE;
    }

    /** Water mode: centroid of the flowing surface water within domain_half of the core, null when
     * none. Otherwise the highest surface block. Unloaded chunks are skipped. */
    private static @Nullable BlockPos surfaceAnchor(Colony c, ServerLevel level, boolean water) {
        int h = ColonyTiers.domainHalf(c.tier);
        long sx = 0;
        long sz = 0;
        int n = 0;
        BlockPos peak = null;
        for (int x = c.corePos.getX() - h; x <= c.corePos.getX() + h; x++) {
            for (int z = c.corePos.getZ() - h; z <= c.corePos.getZ() + h; z++) {
                if (!level.hasChunk(x >> 4, z >> 4)) {
                    continue;
                }
                int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
                BlockPos p = new BlockPos(x, y, z);
                if (water) {
                    FluidState f = level.getFluidState(p);
                    if (f.is(FluidTags.WATER) && !f.isSource()) {
                        sx += x;
                        sz += z;
                        n++;
                    }
                } else {
                    // highest surface block; ties by lowest asLong
                    if (peak == null || y > peak.getY() || (y == peak.getY() && p.asLong() < peak.asLong())) {
                        peak = p;
                    }
                }
            }
        }
        if (!water) {
            return peak; // null when no chunk is loaded
        }
        // Only x and z are averaged; y is taken from the core.
        return n == 0 ? null : new BlockPos((int) (sx / n), c.corePos.getY(), (int) (sz / n));
    }

    /** Counts flowing water cells at floor level whose flow runs along the rotation's axis;
     * 3 or more give the full score. */
    private static double flowScore(ServerLevel level, int x0, int z0, int x1, int z1, int floor, Rotation r) {
        // Quarter-turn rotations count flow along x, the others along z.
        boolean alongX = r == Rotation.CLOCKWISE_90 || r == Rotation.COUNTERCLOCKWISE_90;
        int n = 0;
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                BlockPos p = new BlockPos(x, floor, z); // the foundation top is the surface layer
                FluidState f = level.getFluidState(p);
                if (f.is(FluidTags.WATER) && !f.isSource()) {
                    Vec3 flow = f.getFlow(level, p);
                    if (Math.abs(alongX ? flow.x : flow.z) > 1.0e-3) {
                        n++;
                    }
                }
            }
        }
        // Each qualifying cell is worth a third: 1 cell gives 0.33, and 3 or more give 1.0.
        return Math.min(1.0, n / 3.0);
    }

    /** A GridMember block entity closer than 8 blocks on every axis, in loaded chunks only. */
    private static boolean machineNear(ServerLevel level, int cx, int y, int cz) {
        // Arithmetic shift floors negative coordinates, so chunks west or north of zero are
        // covered too.
        for (int chx = (cx - 8) >> 4; chx <= (cx + 8) >> 4; chx++) {
            for (int chz = (cz - 8) >> 4; chz <= (cz + 8) >> 4; chz++) {
                LevelChunk chunk = level.getChunkSource().getChunkNow(chx, chz);
                if (chunk == null) {
                    continue;
                }
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    BlockPos p = be.getBlockPos();
                    // The test is strict, so a member counts only within 7 blocks on every axis.
                    if (be instanceof GridMember && Math.abs(p.getX() - cx) < 8 && Math.abs(p.getZ() - cz) < 8
                            && Math.abs(p.getY() - y) < 8) {
                        return true;
                    }
                }
            }
        }
        return false;
    }

    /** Turbine head and outlet: a water head below 6 blocks scores 0, 12+ blocks saturate;
     * the outlet two blocks ahead must be air or water. */
    private static double columnScore(ServerLevel level, ColonyPlans.Placed placed) {
        for (ColonyPlans.Cell cell : placed.cells()) {
            if (!cell.state().is(AllanexBlocks.HYDRO_TURBINE.get())) {
                continue;
            }
            BlockState out = level.getBlockState(cell.rel().relative(MachineBlock.front(cell.state()), 2));
            int head = 0;
            // p moves before each test, so the first water block checked is 3 above the turbine.
            // The head is capped at 32.
            BlockPos.MutableBlockPos p = cell.rel().above(2).mutable();
            while (head < 32 && level.getBlockState(p.move(0, 1, 0)).is(Blocks.WATER)) {
                head++;
            }
            // E.g. a head of 9 scores 0.75. Only the first turbine cell found is scored.
            return head >= 6 && (out.isAir() || out.is(Blocks.WATER)) ? Math.min(1.0, head / 12.0) : 0.0;
        }
        return 0.0;
    }

    /** Node with fewer than 4 spans nearest the port (asLong ties). The port must accept the
     * node's tier, except in the non-fitting pass for ports that are no grid connector. */
    private @Nullable BlockPos nearestFreeNode(ServerLevel level, BlockPos port, @Nullable BlockState portState,
                                               boolean fitting) {
        BlockPos best = null;
        for (BlockPos n : netNodes) {
            int count = Grid.of(level).data().at(n.asLong()).size();
            // Nodes that already carry 4 or more spans are skipped.
            if (count >= 4) {
                continue;
            }
            // The tier check is skipped only in the non-fitting pass, and only when the port state
            // is null or not a GridConnector. In the fitting pass the port must always accept the
            // node's link tier.
            if (!(!fitting && (portState == null || !(portState.getBlock() instanceof GridConnector)))
                    && !Grid.accepts(portState, linkTier(level, n))) {
                continue;
            }
            if (best == null || n.distSqr(port) < best.distSqr(port)
                    || (n.distSqr(port) == best.distSqr(port) && n.asLong() < best.asLong())) {
                best = n;
            }
        }
        return best;
    }

    /** Surface spot 2–3 blocks from the node: outside the plan, inside the colony, replaceable on
     * a sturdy block, within the port tier's span of the port and the link's span of the node;
     * nearest the port wins, the first found on ties. */
    private @Nullable BlockPos bridgeSpot(Colony c, ServerLevel level, ColonyPlans.Placed placed,
                                          BlockPos port, BlockPos node, CableTier portTier, CableTier link) {
        BlockPos best = null;
        for (int r = 2; r <= 3; r++) {
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos col = node.relative(d, r);
                // Heightmap height is the first block above terrain, so the bridge stands on the
                // surface.
                BlockPos p = new BlockPos(col.getX(), level.getHeight(
                        Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, col.getX(), col.getZ()), col.getZ());
                boolean inPlan = placed.cells().stream().anyMatch(cl -> cl.rel().equals(p));
                if (!inPlan && Colonies.inside(c, p) && level.getBlockState(p).canBeReplaced()
                        && level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP)
                        && Math.sqrt(p.distSqr(port)) <= portTier.maxSpan
                        && Math.sqrt(p.distSqr(node)) <= link.maxSpan
                        && (best == null || p.distSqr(port) < best.distSqr(port))) {
                    best = p;
                }
            }
        }
        return best;
    }

    /** Relay at the span midpoint; the three blocks from terrain height up must be free. */
    private @Nullable BlockPos relaySpot(Colony c, ServerLevel level, BlockPos a, BlockPos b, CableTier tier) {
        int x = (a.getX() + b.getX()) / 2;
        int z = (a.getZ() + b.getZ()) / 2;
        int g = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z);
        // rope relays stand two above terrain, other tiers at terrain height
        BlockPos pulley = new BlockPos(x, tier == CableTier.ROPE ? g + 2 : g, z);
        if (!Colonies.inside(c, pulley)
                || pulley.distSqr(a) > tier.maxSpan * tier.maxSpan
                || pulley.distSqr(b) > tier.maxSpan * tier.maxSpan) {
            return null;
        }
        for (int y = g; y <= g + 2; y++) {
            BlockState st = level.getBlockState(new BlockPos(x, y, z));
            if (!st.isAir() && !st.canBeReplaced()) {
                return null;
            }
        }
        return pulley;
    }

    /** Free space along the straight line between both endpoints, sampled every 0.25 blocks. */
    private static boolean routeClear(ServerLevel level, ColonyPlans.Placed placed, BlockPos a, BlockPos b) {
        Vec3 pa = Vec3.atCenterOf(a);
        Vec3 pb = Vec3.atCenterOf(b);
        // At least 2 steps. Samples run strictly between the ends, e.g. a 3-block line gives 12
        // steps and 11 samples.
        int steps = Math.max(2, (int) Math.ceil(pa.distanceTo(pb) / 0.25));
        for (int i = 1; i < steps; i++) {
            BlockPos p = BlockPos.containing(pa.lerp(pb, (double) i / steps));
            if (p.equals(a) || p.equals(b)) {
                continue; // the endpoints themselves don't count
            }
            // Any sample inside the placed plan's bounding box rejects the route, unless it falls
            // on an endpoint block.
            if (p.getX() >= placed.min().getX() && p.getX() <= placed.max().getX()
                    && p.getY() >= placed.min().getY() && p.getY() <= placed.max().getY()
                    && p.getZ() >= placed.min().getZ() && p.getZ() <= placed.max().getZ()) {
                return false;
            }
            // multiblock parts belonging to either endpoint don't block
            boolean ownPart = level.getBlockEntity(p) instanceof IMultiBlockEntity m
                    && (m.getCenter().equals(a) || m.getCenter().equals(b));
            if (!ownPart && !level.getBlockState(p).getCollisionShape(level, p).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    private boolean free(Colony c, ServerLevel level, int x0, int y0, int z0, int x1, int y1, int z1,
                         boolean water) {
        for (long[] b : reserved) {
            // Inclusive box overlap on all three axes; touching faces count as overlap.
            if (x0 <= b[3] && x1 >= b[0] && y0 <= b[4] && y1 >= b[1] && z0 <= b[5] && z1 >= b[2]) {
                return false;
            }
        }
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int x = x0; x <= x1; x++) {
            for (int z = z0; z <= z1; z++) {
                p.set(x, 0, z);
                // Every column of the area, ring included, must belong to this same colony
                // instance.
                if (Colonies.at(level, p) != c) {
                    return false;
                }
                for (int y = y0; y <= y1; y++) {
                    p.set(x, y, z);
                    BlockState st = level.getBlockState(p);
                    if (st.hasBlockEntity() || st.is(AllanexTags.PLANNER_PROTECTED)
                            || (!water && st.getFluidState().isSource()) || st.is(Blocks.BEDROCK)) {
                        return false;
                    }
                }
            }
        }
        return true;
    }
}
