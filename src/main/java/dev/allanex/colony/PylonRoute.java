package dev.allanex.colony;

import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.Grid;
import dev.allanex.energy.GridConnector;
import dev.allanex.energy.GridNetwork;
import dev.allanex.energy.GridSavedData;
import dev.allanex.energy.IndustrialLampBlock;
import dev.allanex.energy.PoleBlock;
import dev.allanex.energy.Span;
import dev.allanex.energy.TransformerBlock;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlocks;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import net.nikdo53.tinymultiblocklib.block.BaseMultiblock;
import net.nikdo53.tinymultiblocklib.blockentities.IMultiBlockEntity;

import org.jspecify.annotations.Nullable;

/**
 * Plans an HV pylon chain from an outpost back to the colony's main grid. The chain ends at the nearest HV node
 * of the main grid or, failing that, at a transformer placed beside the nearest insulated node.
 */
final class PylonRoute {

    /** Lateral offsets tried for each pylon position; the first workable one counts. */
    private static final int[] SHIFTS = {0, 1, -1, 2, -2, 3, -3};
    /** Wider lateral offsets tried for the first pylon of the chain. */
    private static final int[] FIRST_SHIFTS = {0, 1, -1, 2, -2, 3, -3, 4, -4, 5, -5, 6, -6,
            7, -7, 8, -8, 9, -9, 10, -10, 11, -11, 12, -12};
    /** Shortest step tried between pylons. */
    private static final int MIN_STEP = 12;
    /**
     * Most pylons one chain may contain; the plan fails once this many are placed and the end is
     * still out of reach.
     */
    private static final int MAX_PYLONS = 64;
    /** Most tree blocks a single span may cut through. */
    private static final int MAX_CUTS = 48;

    /**
     * Cells to build, spans to string, and packed positions of tree blocks to clear, without
     * duplicates.
     */
    record Plan(List<Project.Cell> cells, List<Project.SpanRec> spans, long[] cuts) {}

    /** An endpoint of a route: the node, its attach point, and possibly a transformer placed next to it. */
    private record End(BlockPos node, Vec3 attach, @Nullable BlockPos transformer, @Nullable Vec3 transformerAttach) {}

    private PylonRoute() {}

    /**
     * The starting point: the outpost's HV pylon closest to its core that still accepts an HV span, or null.
     * With {@code load} chunks are loaded; otherwise only already loaded chunks are searched.
     */
    static @Nullable BlockPos start(ServerLevel level, Colony c, Colony.Outpost o, boolean load) {
        // Chunk range covering the core ± h blocks. For example, core x = 100 and h = 40 gives
        // chunk x from 3 to 8.
        int h = ColonyTiers.outpostHalf(c.tier);
        BlockPos best = null;
        for (int cx = (o.corePos.getX() - h) >> 4; cx <= (o.corePos.getX() + h) >> 4; cx++) {
            for (int cz = (o.corePos.getZ() - h) >> 4; cz <= (o.corePos.getZ() + h) >> 4; cz++) {
                LevelChunk chunk = load ? level.getChunk(cx, cz) : level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    BlockPos p = be.getBlockPos();
                    if (be.getType() != AllanexBlockEntities.HV_PYLON.get()
                            || !(be instanceof IMultiBlockEntity m) || !m.isCenter()
                            || OutpostProjects.outpostAt(c, p) != o
                            || !accepts(level, p, CableTier.HV)) continue;
                    if (best == null || p.distSqr(o.corePos) < best.distSqr(o.corePos)) best = p.immutable();
                }
            }
        }
        return best;
    }

    /**
     * The maximum span load of the HV component reachable from {@code start} without entering the main
     * colony area.
     */
    static double load(ServerLevel level, Colony c, BlockPos start) {
        // Nodes inside the main area are marked seen but never expanded. Spans touching the main
        // area still count toward the load, but the main grid beyond them does not. Non-HV spans
        // are neither counted nor followed.
        GridSavedData data = Grid.of(level).data();
        LongOpenHashSet seen = new LongOpenHashSet();
        ArrayDeque<Long> queue = new ArrayDeque<>();
        queue.add(start.asLong());
        seen.add(start.asLong());
        double max = 0;
        while (!queue.isEmpty()) {
            long node = queue.poll();
            for (int i = 0, n = data.at(node).size(); i < n; i++) {
                Span s = data.spans.get(data.at(node).getInt(i));
                if (s == null || s.tier != CableTier.HV) continue;
                max = Math.max(max, s.load);
                long other = s.a == node ? s.b : s.a;
                if (seen.add(other) && !OutpostProjects.inMain(c, BlockPos.of(other)))
                    queue.add(other);
            }
        }
        return max;
    }

    /** The line plan, or null if the route is unworkable. {@code lateral} shifts the chain sideways. */
    static @Nullable Plan plan(ServerLevel level, Colony c, BlockPos start, int lateral) {
        End end = end(level, c, start);
        if (end == null) return null;
        // With a transformer, the HV chain ends at the transformer, which then links to the
        // insulated node.
        BlockPos last = end.transformer != null ? end.transformer : end.node;
        Vec3 lastAttach = end.transformer != null ? end.transformerAttach : end.attach;
        BlockState pylon = AllanexBlocks.HV_PYLON.get().defaultBlockState().setValue(BaseMultiblock.CENTER, true);
        LongArrayList cuts = new LongArrayList();
        List<BlockPos> pylons = new ArrayList<>();
        BlockPos prev = start;
        Vec3 prevAttach = attach(level, start);
        while (true) {
            // Every round first tries to close straight to the end. This succeeds only within the
            // HV span limit and when the chord needs nothing but tree cuts.
            List<Long> direct = prevAttach.distanceTo(lastAttach) <= CableTier.HV.maxSpan
                    ? chordCuts(level, prevAttach, lastAttach, prev, last) : null;
            if (direct != null) {
                cuts.addAll(direct);
                break;
            }
            BlockPos next = null;
            double remain = OutpostProjects.horizontal(prev, last);
            // Longest step first, shrinking by 4 down to MIN_STEP. Here remain exceeds step, which
            // is at least MIN_STEP, so the division below is never by zero.
            for (int step = CableTier.HV.maxSpan - 4; step >= MIN_STEP && next == null; step -= 4) {
                if (step >= remain) continue; // the end is already within reach - don't overshoot
                double dx = (last.getX() - prev.getX()) / remain;
                double dz = (last.getZ() - prev.getZ()) / remain;
                // Shifts run perpendicular to the line, and lateral moves every shift. For
                // example, prev (0,0), last (100,0), step 20 and shift 2 give (20,2).
                for (int base : pylons.isEmpty() ? FIRST_SHIFTS : SHIFTS) {
                    base += lateral;
                    BlockPos b = base(level, c,
                            (int) Math.round(prev.getX() + dx * step - dz * base),
                            (int) Math.round(prev.getZ() + dz * step + dx * base));
                    if (b == null) continue;
                    Vec3 a = AllanexBlocks.HV_PYLON.get().attachPoint(b, pylon);
                    // A sideways shift can push the candidate past the span limit, so the distance
                    // is checked again here.
                    List<Long> cut = a.distanceTo(prevAttach) <= CableTier.HV.maxSpan
                            ? chordCuts(level, prevAttach, a, prev, b) : null;
                    if (cut != null) {
                        cuts.addAll(cut);
                        next = b;
                        // The first workable shift of the longest workable step wins. prev itself
                        // moves only after the search.
                        prevAttach = a;
                        break;
                    }
                }
            }
            if (next == null || pylons.size() >= MAX_PYLONS) return null;
            pylons.add(next);
            prev = next;
        }
        List<Project.Cell> cells = new ArrayList<>();
        List<Project.SpanRec> spans = new ArrayList<>();
        BlockPos from = start;
        for (BlockPos p : pylons) {
            cells.add(new Project.Cell(p.asLong(), pylon));
            // Optionally an industrial lamp beside each new pylon.
            BlockPos lamp = AllanexConfig.OUTPOST_HV_LINK_LAMPS.get() ? lamp(level, from, p) : null;
            if (lamp != null) cells.add(new Project.Cell(lamp.asLong(),
                    AllanexBlocks.INDUSTRIAL_LAMP.get().defaultBlockState()));
            spans.add(new Project.SpanRec(from.asLong(), p.asLong(), CableTier.HV));
            from = p;
        }
        spans.add(new Project.SpanRec(from.asLong(), last.asLong(), CableTier.HV));
        if (end.transformer != null) {
            cells.add(new Project.Cell(end.transformer.asLong(),
                    AllanexBlocks.TRANSFORMER.get().defaultBlockState()));
            // The transformer bridges the HV chain to the insulated node with an insulated span.
            spans.add(new Project.SpanRec(end.transformer.asLong(), end.node.asLong(), CableTier.INSULATED));
        }
        // Neighbouring spans can cut the same block, so the cuts are deduplicated here.
        return new Plan(cells, spans, new LongOpenHashSet(cuts).toLongArray());
    }

    // Attach point of the node's connector via Grid.resolve, or the block centre when there is none.
    private static Vec3 attach(ServerLevel level, BlockPos node) {
        Grid.Node n = Grid.resolve(level, node);
        return n != null && n.connector() != null
                ? n.connector().attachPoint(n.pos(), n.state()) : Vec3.atCenterOf(node);
    }

    private static java.util.List<Span> spansAt(ServerLevel level, BlockPos node) {
        GridSavedData data = Grid.of(level).data();
        it.unimi.dsi.fastutil.ints.IntArrayList ids = data.at(node.asLong());
        java.util.List<Span> out = new java.util.ArrayList<>();
        for (int i = 0; i < ids.size(); i++) {
            Span s = data.spans.get(ids.getInt(i));
            if (s != null) out.add(s);
        }
        return out;
    }

    /**
     * True only for an OK result. A node that does not resolve, or has no connector, never
     * accepts.
     */
    private static boolean accepts(ServerLevel level, BlockPos node, CableTier tier) {
        Grid.Node n = Grid.resolve(level, node);
        GridConnector con = n == null ? null : n.connector();
        return con != null && con.accepts(tier, spansAt(level, node)) == Grid.SpanResult.OK;
    }

    /**
     * The route's endpoint: the main grid's HV node nearest to {@code start}, or else the nearest insulated node
     * together with a transformer spot beside it.
     */
    private static @Nullable End end(ServerLevel level, Colony c, BlockPos start) {
        // Only networks the colony runtime lists are used, and only their HV or insulated nodes in
        // the main area that still accept that tier. Any HV node wins over every insulated node,
        // however far away it is.
        ColonyRuntime rt = ColonyRuntime.of(c);
        BlockPos hv = null;
        BlockPos ins = null;
        for (GridNetwork n : Grid.of(level).networks()) {
            if (!rt.networks.contains(n.id)) continue;
            if (n.tier != CableTier.HV && n.tier != CableTier.INSULATED) continue;
            for (int i = 0; i < n.nodes.size(); i++) {
                BlockPos p = BlockPos.of(n.nodes.getLong(i));
                if (!OutpostProjects.inMain(c, p) || !accepts(level, p, n.tier)) continue;
                if (n.tier == CableTier.HV) {
                    if (hv == null || closer(start, p, hv)) hv = p;
                } else if (ins == null || closer(start, p, ins)) ins = p;
            }
        }
        if (hv != null) return new End(hv, attach(level, hv), null, null);
        if (ins == null) return null;
        // Transformer spot: a free surface block in the main area near the insulated node, not directly next
        // to it, with a clear insulated span to it.
        Vec3 insAttach = attach(level, ins);
        BlockPos best = null;
        Vec3 bestAttach = null;
        for (int dx = -4; dx <= 4; dx++) {
            for (int dz = -4; dz <= 4; dz++) {
                // Skips the node and its four orthogonal neighbours; diagonal spots are allowed.
                // This searches a 9x9 square.
                if (Math.abs(dx) + Math.abs(dz) < 2) continue;
                BlockPos t = surface(level, c, ins.getX() + dx, ins.getZ() + dz, 1);
                // A spot no closer than the current best is skipped before the more costly chord
                // test.
                if (t == null || !OutpostProjects.inMain(c, t)
                        || (best != null && !closer(start, t, best))) continue;
                Vec3 a = Vec3.atCenterOf(t).add(0, 0.5, 0);
                List<Long> cut = a.distanceTo(insAttach) <= CableTier.INSULATED.maxSpan
                        ? chordCuts(level, a, insAttach, t, ins) : null;
                // The span to the transformer must be fully clear; even tree cuts rule a spot out.
                if (cut != null && cut.isEmpty()) {
                    best = t;
                    bestAttach = a;
                }
            }
        }
        return best == null ? null : new End(ins, insAttach, best, bestAttach);
    }

    private static boolean closer(BlockPos to, BlockPos a, BlockPos b) {
        double da = OutpostProjects.horizontal(to, a);
        double db = OutpostProjects.horizontal(to, b);
        // Ties are broken by packed position, so the choice does not depend on iteration order.
        return da < db || da == db && a.asLong() < b.asLong();
    }

    /** Pylon base at the surface with room for the full pylon height. */
    private static @Nullable BlockPos base(ServerLevel level, Colony c, int x, int z) {
        return surface(level, c, x, z, AllanexBlocks.HV_PYLON.get().height());
    }

    /**
     * A surface spot over sturdy dry ground with {@code height} free blocks above it, not claimed by another
     * colony.
     */
    private static @Nullable BlockPos surface(ServerLevel level, Colony c, int x, int z, int height) {
        // Forces the chunk to load so the heightmap and block reads are real. This happens even
        // when start searched loaded chunks only.
        level.getChunk(x >> 4, z >> 4);
        // Leaves are ignored by this heightmap, so a base can lie under a canopy. The height loop
        // below then has to find those leaves replaceable.
        BlockPos base = new BlockPos(x, level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
        BlockPos ground = base.below();
        BlockState g = level.getBlockState(ground);
        if (!g.getFluidState().isEmpty() || !g.isFaceSturdy(level, ground, Direction.UP)) return null;
        for (int i = 0; i < height; i++) {
            BlockState st = level.getBlockState(base.above(i));
            if (!Builds.replaceable(st) || !st.getFluidState().isEmpty() || st.hasBlockEntity()) return null;
        }
        Colony other = Colonies.at(level, base);
        // The spot is refused if a different colony claims it.
        return other == null || other == c ? base : null;
    }

    /**
     * A lamp spot beside the pylon, across the line's direction (clockwise side first): a replaceable,
     * dry block over sturdy ground.
     */
    private static @Nullable BlockPos lamp(ServerLevel level, BlockPos from, BlockPos pylon) {
        Direction along = Direction.getApproximateNearest(
                pylon.getX() - from.getX(), 0, pylon.getZ() - from.getZ());
        for (Direction side : java.util.List.of(along.getClockWise(), along.getCounterClockWise())) {
            BlockPos p = pylon.relative(side);
            BlockState st = level.getBlockState(p);
            if (!Builds.replaceable(st) || !st.getFluidState().isEmpty()) continue;
            if (!level.getBlockState(p.below()).isFaceSturdy(level, p.below(), Direction.UP)) continue;
            return p;
        }
        return null;
    }

    /**
     * Blocks whose collision shape the straight chord between two attach points passes through. Logs and leaves
     * become cuts; anything else, or more than {@link #MAX_CUTS} cuts, makes the span fail with null. The
     * columns of both nodes are ignored.
     */
    private static @Nullable List<Long> chordCuts(ServerLevel level, Vec3 a, Vec3 b,
                                                  BlockPos nodeA, BlockPos nodeB) {
        List<Long> out = new ArrayList<>();
        // Samples every 0.1 block, with at least 2 steps. Both endpoints are skipped: a 25-block
        // chord gives 250 steps and 249 samples.
        int steps = Math.max(2, (int) Math.ceil(a.distanceTo(b) / 0.1));
        for (int i = 1; i < steps; i++) {
            Vec3 p = a.lerp(b, (double) i / steps);
            BlockPos bp = BlockPos.containing(p);
            // The nodes' own columns are not obstacles.
            if (bp.getX() == nodeA.getX() && bp.getZ() == nodeA.getZ()
                    || bp.getX() == nodeB.getX() && bp.getZ() == nodeB.getZ()) continue;
            if (out.contains(bp.asLong())) continue;
            BlockState st = level.getBlockState(bp);
            VoxelShape shape = st.getCollisionShape(level, bp);
            if (shape.isEmpty()) continue;
            // The point is tested in block-local coordinates, so a part of a block outside its
            // collision boxes is no obstacle.
            if (!inside(shape, p.subtract(bp.getX(), bp.getY(), bp.getZ()))) continue;
            // Only trees may be cleared; any other obstacle fails the span.
            if (!st.is(BlockTags.LOGS) && !st.is(BlockTags.LEAVES) || out.size() >= MAX_CUTS) return null;
            out.add(bp.asLong());
        }
        return out;
    }

    private static boolean inside(VoxelShape shape, Vec3 local) {
        for (AABB box : shape.toAabbs()) {
            if (box.contains(local)) return true;
        }
        return false;
    }
}
