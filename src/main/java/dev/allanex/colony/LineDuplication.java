package dev.allanex.colony;

import dev.allanex.Allanex;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.Grid;
import dev.allanex.energy.GridConnector;
import dev.allanex.energy.GridNetwork;
import dev.allanex.logistics.BeltBlock;
import dev.allanex.logistics.FilterBlockEntity;
import dev.allanex.processing.MachineBlockEntity;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.MachineBlock;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.nikdo53.tinymultiblocklib.block.BaseMultiblock;

import org.jspecify.annotations.Nullable;

/**
 * Capacity expansion as replication. A line type whose machines have a queue
 * and a low S13 reading is copied from its library pattern onto nearby ground.
 *
 * <p>The copy is a {@link ProjectFactory#handlerProject handler project}. Item
 * plumbing is planned with it: the feed side splits the nearest belt that feeds
 * the existing machines and routes a belt to the copy's input; the output side
 * lays a shortest belt corridor to colony storage or an existing belt. Power is
 * a span from the copy's node to the nearest connector of a network with spare
 * generation.
 */
public final class LineDuplication {

    /** Step budget for belt walks, belt routes and the output search. */
    private static final int MAX_ROUTE = 48;
    /** Instance ceiling per line pattern. */
    private static final int MAX_COPIES = 4;
    /**
     * finish() recognises its own projects by this prefix and splits the rest of the plan path
     * into the pattern id and the instance id.
     */
    private static final String PLAN_PREFIX = "line/";

    private LineDuplication() {}

    // ---- demand and site ---------------------------------------------------

    /** Block types used by the colony's enabled line patterns, by short name. */
    public static Set<String> lineTypes(Colony c, ServerLevel level) {
        // Insertion order is kept, so propose() sees types in pattern and palette order, and the
        // first of equal queues wins.
        Set<String> out = new LinkedHashSet<>();
        for (Pattern p : linePatterns(c, level))
            for (BlockState st : p.palette())
                if (st != null) out.add(BuiltInRegistries.BLOCK.getKey(st.getBlock()).getPath());
        return out;
    }

    private static List<Pattern> linePatterns(Colony c, ServerLevel level) {
        List<Pattern> out = new ArrayList<>();
        for (var e : c.library) {
            if (!e.enabled() || !e.role().equalsIgnoreCase("LINE")) continue;
            Pattern p = Pattern.load(level.getServer(), e.pattern());
            if (p != null) out.add(p);
        }
        return out;
    }

    /** The line type with the longest machine queue (S12) among those whose S13
     * reading is below 0.1, copied from the first line pattern containing it
     * that can still take a copy and be sited; null if there is none. */
    public static @Nullable Project propose(Colony c, ServerLevel level, String id, ColonyTemplate tpl) {
        ColonyRuntime rt = ColonyRuntime.of(c);
        String best = null; double queue = 0;
        for (String type : lineTypes(c, level)) {
            double q = rt.snapshot.getOrDefault("S12." + type, 0.0);
            // A missing S13 reading defaults to 1.0 and counts as saturated, and a NaN reading
            // also fails the test. Only a queue strictly above zero can select a type.
            boolean saturated = !(rt.snapshot.getOrDefault("S13." + type, 1.0) < 0.1);
            if (!saturated && q > queue) { best = type; queue = q; }
        }
        if (best == null) return null;
        String type = best;
        // Tracked positions that no longer hold a machine of this type drop out here. An empty
        // list makes build() return null.
        List<MachineBlockEntity> machines = rt.machines.stream()
                .map(level::getBlockEntity)
                .filter(be -> be instanceof MachineBlockEntity m
                        && BuiltInRegistries.BLOCK.getKey(m.getBlockState().getBlock()).getPath().equals(type))
                .map(be -> (MachineBlockEntity) be).toList();
        for (Pattern p : linePatterns(c, level)) {
            if (p.palette().stream().noneMatch(st -> st != null
                    && BuiltInRegistries.BLOCK.getKey(st.getBlock()).getPath().equals(type))) continue;
            if (c.instances.stream().filter(in -> in.pattern().equals(p.id())).count() >= MAX_COPIES) continue;
            Project pr = build(c, level, id, tpl, p, machines, queue);
            if (pr != null) return pr;
        }
        return null;
    }

    /** Sites the copy near the centroid of the copied machines and plans its
     * cells, wiring, feed, output and power; null if any part cannot be routed. */
    private static @Nullable Project build(Colony c, ServerLevel level, String id,
                                           ColonyTemplate tpl, Pattern p,
                                           List<MachineBlockEntity> machines, double queue) {
        if (machines.isEmpty()) return null;
        Vec3 centroid = Vec3.ZERO;
        for (MachineBlockEntity m : machines) centroid = centroid.add(Vec3.atCenterOf(m.getBlockPos()));
        centroid = centroid.scale(1.0 / machines.size());
        Site site = site(c, level, p, BlockPos.containing(centroid));
        if (site == null) { ColonyRuntime.of(c).log("No site: duplicate_line"); return null; }

        Function<BlockPos, BlockPos> map = ColonyPlans.mapper(p.size(), site.origin, site.rotation);
        Map<Long, BlockState> cells = new HashMap<>();
        int sx = p.size().getX(), sz = p.size().getZ();
        for (int i = 0; i < p.volume(); i++) {
            BlockState st = p.state(i);
            // The pattern index runs x fastest, then z, then y: with sx = 3 and sz = 2, i = 7
            // gives x = 1, z = 0, y = 1.
            if (st != null) cells.put(map.apply(new BlockPos(i % sx, i / (sx * sz), i / sx % sz)).asLong(),
                    st.rotate(site.rotation));
        }
        // Wiring proposed on top of the copy.
        List<Project.SpanRec> spans = new ArrayList<>();
        for (var s : p.spans())
            spans.add(new Project.SpanRec(map.apply(s.a()).asLong(), map.apply(s.b()).asLong(), s.tier()));

        List<Long> cuts = new ArrayList<>();     // the split cell per feed, full state in cells
        Pattern.Port in = port(p, Pattern.PortKind.ITEM_IN);
        Pattern.Port out = port(p, Pattern.PortKind.ITEM_OUT);
        Pattern.Port power = port(p, Pattern.PortKind.POWER);
        // Feed is planned first and output second. output() treats every planned cell, the feed
        // belts included, as occupied, and will not end on one of the plan's own belts.
        if (in != null && !feed(level, machines, map.apply(in.rel()), site.rotation.rotate(in.dir()), cells, cuts)) {
            ColonyRuntime.of(c).log("duplicate_line: no belt route to the copy's input at "
                    + map.apply(in.rel()).toShortString()
                    + " (site " + site.origin.toShortString() + " " + site.rotation + ")");
            return null;
        }
        if (out != null && !output(c, level, map.apply(out.rel()), site.rotation.rotate(out.dir()), cells)) {
            ColonyRuntime.of(c).log("duplicate_line: no belt route from the copy's output at "
                    + map.apply(out.rel()).toShortString()
                    + " (site " + site.origin.toShortString() + " " + site.rotation + ")");
            return null; }
        if (power != null && !power(level, machines, p, map.apply(power.rel()), cells.get(map.apply(power.rel()).asLong()), spans)) {
            ColonyRuntime.of(c).log("duplicate_line: no power route");
            return null;
        }

        List<Project.Cell> list = new ArrayList<>();
        cells.forEach((pos, state) -> list.add(new Project.Cell(pos, state)));
        // A fresh instance id travels in the plan path, where finish() reads it back to register
        // this copy.
        UUID instance = UUID.randomUUID();
        Project pr = ProjectFactory.handlerProject(c, level, id, tpl, PLAN_PREFIX + p.id() + "/" + instance,
                site.origin, list, spans, cuts.stream().mapToLong(Long::longValue).toArray());
        pr.rotation = site.rotation;            // finish() gathers through it
        pr.reason = new Project.Reason("machine_queue", List.of((double) Math.round(queue)));
        return pr;
    }

    private record Site(BlockPos origin, Rotation rotation) {}

    /** Rings out from the anchor in steps of two; the first position, rotation
     * and height offset where the copy fits. */
    private static @Nullable Site site(Colony c, ServerLevel level, Pattern p, BlockPos anchor) {
        List<int[]> candidates = new ArrayList<>();
        // Only even offsets are tried: 4r positions for each ring r > 0, plus the anchor itself.
        for (int r = 0; r <= 24; r += 2)
            for (int dx = -r; dx <= r; dx += 2)
                for (int dz = -r; dz <= r; dz += 2)
                    if (Math.max(Math.abs(dx), Math.abs(dz)) == r)
                        candidates.add(new int[]{anchor.getX() + dx, anchor.getZ() + dz});
        // The 256 cap ends the search inside ring 16. Rings 0 to 14 hold 225 positions and ring 16
        // adds 64, so the outer rings up to 24 are never reached.
        for (int[] xz : candidates.subList(0, Math.min(256, candidates.size()))) {
            for (Rotation rot : List.of(Rotation.NONE, Rotation.CLOCKWISE_90,
                    Rotation.CLOCKWISE_180, Rotation.COUNTERCLOCKWISE_90)) {
                // Origins start one below the anchor, and dy then tries heights from two below it
                // to one above it.
                BlockPos origin = new BlockPos(xz[0], anchor.getY() - 1, xz[1]);
                for (int dy = -1; dy <= 2; dy++) {
                    BlockPos o = origin.above(dy);
                    if (fits(c, level, p, o, rot)) return new Site(o, rot);
                }
            }
        }
        return null;
    }

    private static boolean fits(Colony c, ServerLevel level, Pattern p, BlockPos origin, Rotation rot) {
        Vec3i size = ColonyPlans.rotatedSize(p.size(), rot);
        // The clear-space check covers a one-cell margin around the footprint. The floor check
        // below applies only under the footprint itself.
        for (int x = -1; x <= size.getX(); x++)
            for (int z = -1; z <= size.getZ(); z++) {
                for (int y = 0; y < size.getY(); y++) {
                    BlockPos q = origin.offset(x, y, z);
                    if (!level.isLoaded(q) || !Colonies.insideActive(c, q)
                            || !level.getBlockState(q).canBeReplaced() || level.getBlockEntity(q) != null) return false;
                }
                BlockPos floor = origin.offset(x, -1, z);
                if (x >= 0 && z >= 0 && x < size.getX() && z < size.getZ()
                        && !level.getBlockState(floor).isFaceSturdy(level, floor, Direction.UP)) return false;
            }
        return c.instances.stream().noneMatch(in -> overlaps(in, origin, size));
    }

    private static boolean overlaps(Colony.Instance in, BlockPos o, Vec3i s) {
        // Bounds are compared inclusively, so boxes that share a face count as overlapping. A gap
        // of one cell is needed between instances.
        return o.getX() <= in.origin().getX() + in.size().getX() && in.origin().getX() <= o.getX() + s.getX()
                && o.getZ() <= in.origin().getZ() + in.size().getZ() && in.origin().getZ() <= o.getZ() + s.getZ()
                && o.getY() <= in.origin().getY() + in.size().getY() && in.origin().getY() <= o.getY() + s.getY();
    }

    private static Pattern.@Nullable Port port(Pattern p, Pattern.PortKind kind) {
        return p.ports().stream().filter(x -> x.kind() == kind).findFirst().orElse(null);
    }

    // ---- item plumbing -----------------------------------------------------

    /** The feed belts: for every horizontal neighbour belt facing into a part
     * of a machine, its run followed back upstream for at most MAX_ROUTE belts. */
    private static List<BlockPos> feedLine(ServerLevel level, List<MachineBlockEntity> machines) {
        List<BlockPos> out = new ArrayList<>();
        for (MachineBlockEntity m : machines) {
            var shape = m.getBlockState().getBlock() instanceof BaseMultiblock mb
                    ? mb.getMultiblockShape(level, m.getBlockPos(), m.getBlockState())
                    : null;
            Set<BlockPos> parts = shape == null ? Set.of(m.getBlockPos()) : shape.getGlobalPositions();
            for (BlockPos part : parts) {
                for (Direction d : Direction.Plane.HORIZONTAL) {
                    // A belt in the cell behind the part that faces d points into the part.
                    // Neighbouring cells of the same multiblock are skipped.
                    BlockPos b = part.relative(d.getOpposite());
                    if (parts.contains(b) || !BeltBlock.beltFacing(level.getBlockState(b), d)) continue;
                    // This belt feeds the part: follow its run back upstream.
                    int k = 0;
                    // The walk stops at a non-belt, after MAX_ROUTE belts, or at a belt already
                    // collected, so runs shared by several parts or machines are listed once.
                    for (BlockPos cur = b; k < MAX_ROUTE && level.getBlockState(cur).getBlock() instanceof BeltBlock
                            && !out.contains(cur);
                         cur = cur.relative(level.getBlockState(cur).getValue(MachineBlock.HORIZONTAL_FACING).getOpposite()), k++)
                        out.add(cur.immutable());
                }
            }
        }
        return out;
    }

    /** Feeds the copy's input: the target is the upstream end of any planned
     * belt already behind the port, else the cell in front of it. The nearest
     * feed belt with a route from one of its sides becomes a splitter and the
     * route is laid as belts. */
    private static boolean feed(ServerLevel level, List<MachineBlockEntity> machines,
                                BlockPos inPort, Direction inDir,
                                Map<Long, BlockState> cells, List<Long> cuts) {
        BlockPos goal = inPort.relative(inDir);
        Direction into = inDir.getOpposite();
        // Belts the plan already places behind the port are followed upstream, so the new route
        // joins their far end instead of cutting into them. into keeps the facing the joining belt
        // needs.
        for (int k = 0; k < MAX_ROUTE && cells.containsKey(goal.asLong())
                && cells.get(goal.asLong()).getBlock() instanceof BeltBlock; k++) {
            into = cells.get(goal.asLong()).getValue(MachineBlock.HORIZONTAL_FACING);
            goal = goal.relative(into.getOpposite());
        }
        BlockPos entry = goal;
        // With no planned belts behind the port, this is the direction from entry into the port.
        Direction last = into;
        // Ties in distance are broken by packed position, so the choice does not depend on scan
        // order.
        List<BlockPos> line = new ArrayList<>(feedLine(level, machines));
        // Nearest feed belt first.
        line.sort(Comparator.<BlockPos>comparingDouble(b -> b.distSqr(entry))
                .thenComparingLong(BlockPos::asLong));
        for (BlockPos split : line) {
            Direction f = level.getBlockState(split).getValue(MachineBlock.HORIZONTAL_FACING);
            // The branch leaves from either side perpendicular to the belt, on the belt's own
            // level. route() rejects a start or goal at another height.
            for (Direction side : List.of(f.getCounterClockWise(), f.getClockWise())) {
                List<BlockPos> path = route(level, split.relative(side), entry, cells, split.getY());
                if (path == null) continue;
                // The branch point becomes a splitter facing the same way as the belt.
                cuts.add(split.asLong());
                cells.put(split.asLong(), AllanexBlocks.BELT_SPLITTER.get().defaultBlockState()
                        .setValue(MachineBlock.HORIZONTAL_FACING, f));
                // The branch's last belt takes the facing found above, pointing into the port or
                // into the planned belt it joins.
                lay(path, last, cells);
                return true;
            }
        }
        return false;
    }

    /** A shortest belt corridor from the output exit to colony storage or an
     * existing belt. */
    private static boolean output(Colony c, ServerLevel level, BlockPos outPort,
                                  Direction outDir, Map<Long, BlockState> cells) {
        BlockPos exit = outPort.relative(outDir);
        // An exit cell that is planned, blocked or lacking a sturdy floor ends the search at once.
        if (!walkable(level, exit, cells)) return false;
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(List.of(exit));
        Map<BlockPos, BlockPos> from = new HashMap<>(); from.put(exit, exit);
        while (!queue.isEmpty()) {
            BlockPos cur = queue.poll();
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos next = cur.relative(d);
                // Storage counts only inside the colony, and a belt counts only if the plan does
                // not already cover that cell.
                boolean storage = level.getBlockEntity(next) instanceof ColonyStorage && Colonies.inside(c, next);
                if (storage || level.getBlockState(next).getBlock() instanceof BeltBlock
                        && !cells.containsKey(next.asLong())) {
                    List<BlockPos> path = new ArrayList<>();
                    for (BlockPos p = cur; ; p = from.get(p)) {
                        path.add(0, p);
                        if (p.equals(exit)) break;
                    }
                    lay(path, d, cells);     // the last belt faces into the target
                    return true;
                }
                if (from.containsKey(next) || !walkable(level, next, cells)
                        || depth(from, next, cur) > MAX_ROUTE) continue;
                from.put(next, cur);
                queue.add(next);
            }
        }
        return false;
    }

    private static int depth(Map<BlockPos, BlockPos> from, BlockPos next, BlockPos cur) {
        // This gives the steps from exit to next: 1 when cur is exit itself, and one more for each
        // parent step back.
        int n = 1;
        for (BlockPos p = cur; !from.get(p).equals(p); p = from.get(p)) n++;
        return n;
    }

    private static boolean walkable(ServerLevel level, BlockPos p, Map<Long, BlockState> cells) {
        return !cells.containsKey(p.asLong()) && level.getBlockState(p).canBeReplaced()
                && level.getBlockEntity(p) == null
                && level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP);
    }

    /** BFS for a belt path on one level, bounded by MAX_ROUTE. */
    private static @Nullable List<BlockPos> route(ServerLevel level, BlockPos start, BlockPos goal,
                                                  Map<Long, BlockState> cells, int y) {
        // Both ends must lie on level y and be free, so the goal cannot be a cell the plan already
        // fills.
        if (start.getY() != y || goal.getY() != y || !walkable(level, start, cells)
                || !walkable(level, goal, cells)) return null;
        ArrayDeque<BlockPos> queue = new ArrayDeque<>(List.of(start));
        Map<BlockPos, BlockPos> from = new HashMap<>(); from.put(start, start);
        while (!queue.isEmpty()) {
            BlockPos cur = queue.poll();
            if (cur.equals(goal)) {
                List<BlockPos> path = new ArrayList<>();
                for (BlockPos p = cur; ; p = from.get(p)) { path.add(0, p); if (p.equals(start)) break; }
                // A path longer than MAX_ROUTE cells is refused even when found.
                return path.size() <= MAX_ROUTE ? path : null;
            }
            for (Direction d : Direction.Plane.HORIZONTAL) {
                BlockPos next = cur.relative(d);
                if (from.containsKey(next) || !walkable(level, next, cells)) continue;
                // This prunes the search to a Manhattan radius of MAX_ROUTE around start.
                if (Math.abs(next.getX() - start.getX()) + Math.abs(next.getZ() - start.getZ())
                        > MAX_ROUTE) continue;
                from.put(next, cur);
                queue.add(next);
            }
        }
        return null;
    }

    /** Lays belts along the path: each cell points at its successor, the last
     * takes the given facing. */
    private static void lay(List<BlockPos> path, Direction last, Map<Long, BlockState> cells) {
        for (int i = 0; i < path.size(); i++) {
            BlockPos p = path.get(i);
            Direction f = i + 1 < path.size() ? Direction.getApproximateNearest(
                    path.get(i + 1).getX() - p.getX(), 0, path.get(i + 1).getZ() - p.getZ()) : last;
            cells.put(p.asLong(), AllanexBlocks.BELT.get().defaultBlockState()
                    .setValue(MachineBlock.HORIZONTAL_FACING, f));
        }
    }

    // ---- power -------------------------------------------------------------

    /** Connects the copy's power node to the nearest grid connector within span
     * of a network whose spare generation covers the copied machines' demand
     * and whose tier the node accepts. */
    private static boolean power(ServerLevel level, List<MachineBlockEntity> machines, Pattern p, BlockPos node,
                                 @Nullable BlockState nodeState, List<Project.SpanRec> spans) {
        double demand = 0;
        Map<String, Integer> perType = new HashMap<>();
        // Each block type in the pattern is counted, since the copy adds that many machines of it.
        for (int i = 0; i < p.volume(); i++) {
            BlockState st = p.state(i);
            if (st != null) perType.merge(BuiltInRegistries.BLOCK.getKey(st.getBlock()).getPath(), 1, Integer::sum);
        }
        for (MachineBlockEntity m : machines) {
            String type = BuiltInRegistries.BLOCK.getKey(m.getBlockState().getBlock()).getPath();
            // remove() makes each type count once, from the first matching machine. Three of a
            // type with capacity 10000 add 10000 / 200 * 3 = 150.
            if (m.energy() != null && perType.containsKey(type))
                demand += m.energy().capacity() / 200.0 * perType.remove(type);
        }
        GridNetwork best = null; BlockPos target = null;
        for (GridNetwork net : Grid.of(level).networks()) {
            CableTier tier = net.tier == CableTier.PHASE ? CableTier.INSULATED : net.tier; // phase spans are laid as insulated
            // A network qualifies only if its average generation minus average work covers the
            // demand, and the node accepts the tier the span will be laid at.
            if (net.avgGeneration - net.avgWork < demand || !Grid.accepts(nodeState, tier)) continue;
            for (int i = 0; i < net.nodes.size(); i++) {
                BlockPos n = BlockPos.of(net.nodes.getLong(i));
                // The reach limit uses the network's own tier, not the substituted one.
                if (!(level.getBlockState(n).getBlock() instanceof GridConnector)
                        || Math.sqrt(n.distSqr(node)) > net.tier.maxSpan) continue;
                // The nearest connector over all qualifying networks wins, and strict less-than
                // keeps the first one found on ties.
                if (target == null || n.distSqr(node) < target.distSqr(node)) { best = net; target = n; }
            }
        }
        if (best == null) return false;
        spans.add(new Project.SpanRec(node.asLong(), target.asLong(),
                best.tier == CableTier.PHASE ? CableTier.INSULATED : best.tier));
        return true;
    }

    // ---- completion --------------------------------------------------------

    /** Registers the finished copy as an instance, restores it through
     * PatternRepair, then sets each splitter's side from where the neighbouring
     * cells were placed. */
    public static void finish(Colony c, ServerLevel level, Project pr) {
        String path = pr.plan.getPath();
        if (!path.startsWith(PLAN_PREFIX)) return;
        String[] ids = path.substring(PLAN_PREFIX.length()).split("/");
        // The plan path is line/<pattern>/<instance>, as built in build().
        UUID pattern = UUID.fromString(ids[0]), instance = UUID.fromString(ids[1]);
        Pattern p = Pattern.load(level.getServer(), pattern);
        if (p == null) return;
        // The instance is recorded with its rotated size, so later overlap checks in fits() see
        // the copy's real footprint.
        c.instances.add(new Colony.Instance(instance, pattern, pr.origin, pr.rotation,
                ColonyPlans.rotatedSize(p.size(), pr.rotation), true, new long[0]));
        PatternRepair.restore(c, level, pr, instance);
        // The splitter's side is computed from where the planned cells landed.
        Set<Long> placed = new HashSet<>();
        pr.cells.forEach(cell -> placed.add(cell.pos()));
        for (Project.Cell cl : pr.cells) {
            BlockPos at = BlockPos.of(cl.pos());
            // The branch left the split belt from one of its two perpendicular sides. A planned
            // cell on the clockwise side means the right side.
            if (cl.state().is(AllanexBlocks.BELT_SPLITTER.get())
                    && level.getBlockEntity(at) instanceof FilterBlockEntity splitter) {
                splitter.setRightSide(placed.contains(at.relative(cl.state()
                        .getValue(MachineBlock.HORIZONTAL_FACING).getClockWise()).asLong()));
            }
        }
        Allanex.LOG.info("[colony] {} duplicated line {} at {}", c.name, p.name(), pr.origin.toShortString());
    }
}
