package dev.allanex.colony;

import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.Grid;
import dev.allanex.energy.GridConnector;
import dev.allanex.energy.GridLevel;
import dev.allanex.energy.GridMember;
import dev.allanex.energy.GridNetwork;
import dev.allanex.energy.Span;
import dev.allanex.registry.AllanexBlocks;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.nikdo53.tinymultiblocklib.block.BaseMultiblock;

import org.jspecify.annotations.Nullable;

/**
 * Proposes span projects for a colony: bridging remembered quenched cryo
 * spans, rebuilding hot rope paths in copper, and raising hot cable paths
 * one tier.
 */
final class SpanUpgrade {
    /**
     * Upper limit on spans in one project. Longer paths are turned down rather than split into
     * several projects.
     */
    private static final int MAX_SPANS = 16;

    private SpanUpgrade() {}

    /**
     * A quench repair comes first; otherwise the first hot span that yields a
     * project (rope rebuilt, any other tier upgraded) wins.
     */
    static @Nullable Project propose(Colony colony, ServerLevel level, String id, ColonyTemplate template) {
        // A pending quench repair takes priority over every hot span.
        GridLevel grid = Grid.of(level);
        Project repair = quenchRepair(colony, level, id, template, grid);
        if (repair != null) return repair;
        // Hot spans are tried in stored order. Ids no longer present in the grid are skipped.
        for (int spanId : ColonyRuntime.of(colony).hotSpans) {
            Span hot = grid.data().spans.get(spanId);
            if (hot == null) continue;
            var pr = hot.tier == CableTier.ROPE
                    ? build(colony, level, id, template, grid, hot)
                    : upgrade(colony, level, id, template, grid, hot);
            if (pr != null) return pr;
        }
        return null;
    }

    /**
     * Colony tier needed before a cable tier can be built. The switch covers every constant, so
     * adding a tier without a case here fails to compile.
     */
    static int unlockTier(CableTier c) {
        return switch (c) {
            case ROPE -> 1;
            case COPPER -> 2;
            case INSULATED -> 3;
            case HV -> 4;
            case SUPERCONDUCTOR -> 5;
            case PHASE -> 6;
        };
    }

    /**
     * While the colony remembers a quench, superconductor spans are limited to
     * three quarters of their normal reach.
     */
    static double maxSpan(Colony colony, ServerLevel level, CableTier tier) {
        // Example: with the quench signal at 0.5 or more, a reach of 40 becomes 30. Every other
        // tier keeps its full reach.
        if (tier == CableTier.SUPERCONDUCTOR && Planner.signal(colony, level, "mem.quench") >= 0.5) {
            return tier.maxSpan * 0.75;
        }
        return tier.maxSpan;
    }

    /** The connector that replaces a given hotspot connector at {@code to}. */
    static @Nullable BlockState connectorFor(CableTier to) {
        return switch (to) {
            case INSULATED -> AllanexBlocks.STEEL_PYLON.get().defaultBlockState();
            case HV -> AllanexBlocks.HV_PYLON.get().defaultBlockState();
            case SUPERCONDUCTOR -> AllanexBlocks.CRYO_NODE.get().defaultBlockState();
            case PHASE -> AllanexBlocks.PHASE_NODE.get().defaultBlockState();
            default -> null; // copper uses the wooden pole via build(), not upgrade()
        };
    }

    private static boolean upgradable(BlockState state, CableTier from) {
        return switch (from) {
            case COPPER -> state.is(AllanexBlocks.WOODEN_POLE.get());
            case INSULATED -> state.is(AllanexBlocks.STEEL_PYLON.get());
            case HV -> state.is(AllanexBlocks.HV_PYLON.get());
            case SUPERCONDUCTOR -> state.is(AllanexBlocks.CRYO_NODE.get());
            default -> false;
        };
    }

    private static @Nullable Project upgrade(Colony colony, ServerLevel level, String id, ColonyTemplate template,
                                             GridLevel grid, Span hot) {
        CableTier from = hot.tier;
        CableTier to = from.next();
        BlockState connector = connectorFor(to);
        // Upgrading copper to insulated, for example, needs colony tier 3.
        if (connector == null || to == from || colony.tier < unlockTier(to)) return null;

        // The set drops duplicate spans and keeps walk order. The hot span comes first, so the
        // first cell belongs to it.
        Set<Span> path = new LinkedHashSet<>(pathToGenerator(grid, hot));
        if (path.isEmpty() || path.size() > MAX_SPANS) return null;

        // pos → the replacement node's position (the node itself when in place)
        Map<Long, BlockPos> moved = new HashMap<>();
        List<Project.Cell> cells = new ArrayList<>();
        List<Project.SpanRec> spans = new ArrayList<>();
        var cuts = new LongArrayList();
        for (Span span : path) {
            // Any single failure rejects the whole project; partial plans are never returned.
            if (port(level, span.a) && port(level, span.b)) return null; // both ends are ports: nothing to replace
            for (long node : new long[]{span.a, span.b}) {
                // Each node is planned once, even though it ends two spans of the path.
                if (moved.containsKey(node)) continue;
                BlockPos pos = BlockPos.of(node);
                boolean offPath = false;
                // Looks for any span at this node that lies outside the path.
                for (int i = 0; i < grid.data().at(node).size(); i++) {
                    Span other = grid.data().spans.get(grid.data().at(node).getInt(i));
                    offPath |= other != null && !path.contains(other);
                }
                if (port(level, node)) {
                    if (offPath) return null; // a port also feeding spans outside the path can't be rewired here
                    moved.put(node, pos);
                    continue;
                }
                // Every non-port node must hold the connector expected for the old tier and lie
                // inside the colony.
                if (!upgradable(level.getBlockState(pos), from) || !Colonies.inside(colony, pos)) return null;
                // A node that also carries spans outside the path keeps its old
                // connector: the replacement goes beside it and the two are
                // joined through a transformer. Otherwise it is replaced in place.
                BlockPos spot = offPath ? beside(level, pos, connector, cells) : pos; // clear of same-pass cells too
                // For an in-place swap, the old connector's own column does not count as blocking.
                if (spot == null || !fits(level, spot, connector, offPath ? null : pos)) return null;
                moved.put(node, spot);
                cells.add(new Project.Cell(spot.asLong(), connector));
                if (offPath) {
                    // The transformer joins the kept old connector, on the old tier, to the new
                    // one, on the new tier.
                    BlockPos t = transformerSpot(level, pos, spot, cells);
                    if (t == null) return null;
                    cells.add(new Project.Cell(t.asLong(), AllanexBlocks.TRANSFORMER.get().defaultBlockState()));
                    spans.add(new Project.SpanRec(pos.asLong(), t.asLong(), from));
                    spans.add(new Project.SpanRec(t.asLong(), spot.asLong(), to));
                } else {
                    // Only nodes replaced in place are cut. Nodes that keep their connector leave
                    // their off-path spans attached.
                    cuts.add(pos.asLong());
                }
            }
        }
        // Reach can only be checked here, once every node has its final position. Every path end
        // is in moved by this point.
        double max = maxSpan(colony, level, to);
        for (Span span : path) {
            BlockPos p = moved.get(span.a), q = moved.get(span.b);
            // Straight-line distance, height included. For example, 30 across and 40 along gives
            // 50.
            if (Math.sqrt(p.distSqr(q)) > max) return null; // out of reach for the new tier
            spans.add(new Project.SpanRec(p.asLong(), q.asLong(), to));
        }
        if (cells.isEmpty()) return null;

        // The project is anchored at the first planned cell.
        return ProjectFactory.handlerProject(colony, level, id, template, "span_upgrade",
                BlockPos.of(cells.get(0).pos()), cells, spans, cuts.toLongArray());
    }

    /**
     * Multiblocks need every shape cell replaceable, plus a sturdy top face under the base. A
     * single block only needs its base cell free, or to be the node it replaces.
     */
    private static boolean fits(ServerLevel level, BlockPos base, BlockState connector, @Nullable BlockPos old) {
        if (connector.getBlock() instanceof BaseMultiblock mb) {
            BlockState center = connector.setValue(BaseMultiblock.CENTER, true);
            for (BlockPos at : mb.getMultiblockShape(level, base, center).getGlobalPositions()) {
                BlockState s = level.getBlockState(at);
                // Only X and Z are compared, so any connector cell in the old node's column counts
                // as its own.
                boolean self = old != null && s.getBlock() instanceof GridConnector && at.getX() == old.getX() && at.getZ() == old.getZ();
                if (!s.canBeReplaced() && !self) return false;
            }
            BlockPos below = base.below();
            return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
        }
        return level.getBlockState(base).canBeReplaced() || (old != null && base.equals(old));
    }

    /** A free foundation beside {@code node}, 2+ blocks out so geometries never interlock, clear of this project's other cells. */
    private static @Nullable BlockPos beside(ServerLevel level, BlockPos node, BlockState connector, List<Project.Cell> taken) {
        // The nearer ring is tried first, and the first candidate that fits wins.
        for (int r = 2; r <= 3; r++) {
            for (Direction dir : Direction.Plane.HORIZONTAL) {
                BlockPos c = node.relative(dir, r);
                // Skips candidates on or next to a cell already planned in this pass (Manhattan
                // distance 0 or 1).
                if (taken.stream().anyMatch(t -> BlockPos.of(t.pos()).distManhattan(c) < 2)) continue;
                if (fits(level, c, connector, null)) return c;
            }
        }
        return null;
    }

    /** A free spot on firm ground at or next to the midpoint between the two nodes. */
    private static @Nullable BlockPos transformerSpot(ServerLevel level, BlockPos oldNode, BlockPos newNode, List<Project.Cell> taken) {
        // Integer division rounds toward zero. X of 10 and 13 gives 11; X of -3 and 0 gives -1.
        // Height is taken from the old node.
        BlockPos mid = new BlockPos((oldNode.getX() + newNode.getX()) / 2, oldNode.getY(),
                (oldNode.getZ() + newNode.getZ()) / 2);
        for (BlockPos c : List.of(mid, mid.north(), mid.south(), mid.east(), mid.west())) {
            if (c.equals(oldNode) || c.equals(newNode)) continue;
            // Only an exact clash with a planned cell is skipped here.
            if (taken.stream().anyMatch(t -> t.pos() == c.asLong())) continue;
            if (!level.getBlockState(c).canBeReplaced()) continue;
            if (!level.getBlockState(c.below()).isFaceSturdy(level, c.below(), Direction.UP)) continue;
            return c;
        }
        return null;
    }

    /**
     * Bridges a remembered quenched span between two cryo nodes with a new cryo
     * node at its midpoint, once the colony has reached tier 5.
     */
    private static @Nullable Project quenchRepair(Colony colony, ServerLevel level, String id,
                                                  ColonyTemplate template, GridLevel grid) {
        // The half-life is read as an int, then widened for the weight calculation.
        double half = AllanexConfig.MEMORY_HALF_LIFE_TICKS.get().intValue();
        BlockState cryoNode = AllanexBlocks.CRYO_NODE.get().defaultBlockState();
        for (var m : colony.memories) {
            // Splits only at a hyphen that follows a digit, so negative packed positions survive.
            // For example, "5--7" becomes "5" and "-7".
            String[] ends = m.key().split("(?<=\\d)-");
            if (!m.type().equals("quench") || ends.length != 2) continue;
            // Memories weighted below 0.5 are ignored.
            if (m.weightAt(colony.clock, half) < 0.5) continue; // memory has faded
            // Tier 5 is the unlock tier for superconductor.
            if (colony.tier < 5) continue;
            BlockPos a = BlockPos.of(Long.parseLong(ends[0])), b = BlockPos.of(Long.parseLong(ends[1]));
            // Both ends must still be cryo nodes.
            if (!level.getBlockState(a).is(AllanexBlocks.CRYO_NODE.get()) || !level.getBlockState(b).is(AllanexBlocks.CRYO_NODE.get())) continue;
            // Already strung between the two nodes: nothing to repair.
            if (Builds.strung(level, a.asLong(), b.asLong())) continue;
            // Uses the lower of the two heights; groundAt then moves it to the surface.
            BlockPos mid = new BlockPos((a.getX() + b.getX()) / 2, Math.min(a.getY(), b.getY()), (a.getZ() + b.getZ()) / 2);
            BlockPos base = groundAt(level, mid);
            // The first memory that passes every check is repaired; the rest wait for a later
            // proposal.
            if (base == null || !fits(level, base, cryoNode, null) || !Colonies.inside(colony, base)) continue;
            var cells = new ArrayList<Project.Cell>(List.of(new Project.Cell(base.asLong(), cryoNode)));
            var spans = List.of(
                    new Project.SpanRec(a.asLong(), base.asLong(), CableTier.SUPERCONDUCTOR),
                    new Project.SpanRec(base.asLong(), b.asLong(), CableTier.SUPERCONDUCTOR));
            // Nothing is cut: both cryo nodes stay and are joined through the new one.
            return ProjectFactory.handlerProject(colony, level, id, template, "span_upgrade", base, cells, spans, new long[0]);
        }
        return null;
    }

    /** The surface position above {@code near}, if it lies within 8 blocks of its height. */
    private static @Nullable BlockPos groundAt(ServerLevel level, BlockPos near) {
        // The height is the first free block above the highest motion-blocking, non-leaf block.
        int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, near.getX(), near.getZ());
        BlockPos anchor = new BlockPos(near.getX(), y, near.getZ());
        // Example: near at y 64 accepts a surface at y 72 and rejects one at y 73.
        return Math.abs(y - near.getY()) <= 8 ? anchor : null;
    }

    /** Rebuilds a rope path in copper: each rope pulley is replaced by a wooden pole. */
    private static @Nullable Project build(Colony colony, ServerLevel level, String id,
                                           ColonyTemplate template, GridLevel grid, Span hot) {
        // rope spans sharing a port end with the path are pulled into the plan too
        Set<Span> path = new LinkedHashSet<>(pathToGenerator(grid, hot));
        // Iterates a copy because path grows inside the loop. Spans pulled in here are not
        // expanded further.
        for (Span s : List.copyOf(path)) {
            for (long node : new long[]{s.a, s.b}) {
                if (!port(level, node)) continue;
                var at = grid.data().at(node);
                for (int i = 0; i < at.size(); i++) {
                    Span other = grid.data().spans.get(at.getInt(i));
                    if (other != null && other.tier == CableTier.ROPE) path.add(other);
                }
            }
        }
        // The limit applies after the extra rope spans have been pulled in.
        if (path.isEmpty() || path.size() > MAX_SPANS) return null;

        var moved = new HashMap<Long, BlockPos>();
        var cells = new ArrayList<Project.Cell>();
        var cuts = new LongArrayList();
        for (Span span : path) {
            if (port(level, span.a) && port(level, span.b)) return null; // both ends are ports: nothing to replace
            for (long node : new long[]{span.a, span.b}) {
                if (moved.containsKey(node)) continue;
                BlockPos pos = BlockPos.of(node);
                if (port(level, node)) {
                    // a port also feeding spans outside the plan can't be rewired here
                    var at = grid.data().at(node);
                    for (int i = 0; i < at.size(); i++) {
                        Span other = grid.data().spans.get(at.getInt(i));
                        // Any span at this port outside the plan rejects the whole rebuild.
                        if (other != null && !path.contains(other)) return null;
                    }
                    moved.put(node, pos);
                    continue;
                }
                if (!level.getBlockState(pos).is(AllanexBlocks.ROPE_PULLEY.get()) || !Colonies.inside(colony, pos)) return null;
                // Adds the old post and pulley to cuts. If this fails, the whole project is
                // dropped, and those cuts with it.
                BlockPos pole = poleSpot(level, pos, cuts);
                if (pole == null) return null;
                moved.put(node, pole);
                cells.add(new Project.Cell(pole.asLong(), AllanexBlocks.WOODEN_POLE.get().defaultBlockState()));
            }
        }

        var spans = new ArrayList<Project.SpanRec>();
        for (Span span : path) {
            BlockPos p = moved.get(span.a), q = moved.get(span.b);
            // Copper reach always applies here; the quench limit only affects superconductor.
            if (Math.sqrt(p.distSqr(q)) > CableTier.COPPER.maxSpan) return null;
            spans.add(new Project.SpanRec(p.asLong(), q.asLong(), CableTier.COPPER));
        }
        if (cells.isEmpty()) return null;

        return ProjectFactory.handlerProject(colony, level, id, template, "span_upgrade",
                BlockPos.of(cells.get(0).pos()), cells, spans, cuts.toLongArray());
    }

    /** Whether {@code node} is a fixed port rather than a node we own and can replace. */
    private static boolean port(ServerLevel level, long node) {
        // Any block that is not a grid connector counts as a port, air included.
        return !(level.getBlockState(BlockPos.of(node)).getBlock() instanceof GridConnector);
    }

    /**
     * Pole base under a pulley: walks down its fence post, marks the old post
     * for removal, and needs clear space above and firm ground below.
     */
    private static @Nullable BlockPos poleSpot(ServerLevel level, BlockPos pulley, LongArrayList cuts) {
        BlockPos base = pulley;
        // follow up to two fence blocks of the old post downwards
        while (level.getBlockState(base.below()).is(Blocks.OAK_FENCE) && pulley.getY() - base.getY() < 2) {
            base = base.below();
        }
        // Checks the column from the base up to base+2. Cells at or below the pulley are cut;
        // cells above it must be replaceable.
        for (int y = base.getY(); y <= base.getY() + 2; y++) {
            BlockPos cell = new BlockPos(base.getX(), y, base.getZ());
            BlockState state = level.getBlockState(cell);
            if (cell.getY() <= pulley.getY()) {
                cuts.add(cell.asLong()); // the old post and pulley are removed
            } else if (!state.canBeReplaced()) {
                return null; // blocked above the pulley
            }
        }
        BlockState ground = level.getBlockState(base.below());
        return ground.isFaceSturdy(level, base.below(), Direction.UP) ? base : null;
    }

    /** Spans walked from {@code hot} toward its generator along same-tier links. */
    private static List<Span> pathToGenerator(GridLevel grid, Span hot) {
        // Generators come from the network at hot.a only. With no network, only hot is returned.
        GridNetwork net = grid.network(hot.a);
        Set<Long> generators = new LinkedHashSet<>();
        if (net != null) {
            for (GridNetwork.Attached att : net.members) {
                if (att.member.gridRole() == GridMember.Role.GENERATOR) generators.add(att.node);
            }
        }
        Map<Long, Span> via = new LinkedHashMap<>();
        ArrayDeque<Long> queue = new ArrayDeque<>();
        // The search is breadth-first from both ends, so the first generator reached lies the
        // fewest spans away.
        via.put(hot.a, hot);
        via.put(hot.b, hot);
        queue.add(hot.a);
        queue.add(hot.b);
        List<Span> out = new ArrayList<>(List.of(hot));
        // If no generator is reachable over same-tier spans, only the hot span is returned.
        while (!queue.isEmpty()) {
            long cur = queue.poll();
            if (generators.contains(cur)) {
                // walk back from the generator to the hot span, collecting the spine
                long step = cur;
                // Stops once the walk reaches an end of the hot span. Spans are added from the
                // generator back toward hot.
                while (via.get(step) != hot) {
                    Span s = via.get(step);
                    out.add(s);
                    step = s.a == step ? s.b : s.a;
                }
                return out.size() > MAX_SPANS ? List.of() : out;
            }
            var at = grid.data().at(cur);
            for (int i = 0; i < at.size(); i++) {
                Span s = grid.data().spans.get(at.getInt(i));
                if (s == null || s.tier != hot.tier) continue;
                long other = s.a == cur ? s.b : s.a;
                if (via.containsKey(other)) continue;
                via.put(other, s);
                queue.add(other);
            }
        }
        return out;
    }
}
