package dev.allanex.colony;

import dev.allanex.registry.AllanexBlocks;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.server.MinecraftServer;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * A multi-Pattern Seed placed as one site. Each Pattern keeps its own offset and rotation; the
 * layout is their union, rebased onto a zero origin. The first Pattern holds the outpost core, and
 * every Pattern's world placement is derived from the layout's box origin.
 * <p>
 * Pure geometry over {@link Pattern}s: the landing gates (role, overlap, footprint fit) run against
 * this, and the cells and spans to build are produced from it.
 */
public final class SeedLayout {
    /** Largest allowed footprint width and depth. */
    public static final int MAX_XZ = 96;

    /**
     * Largest allowed footprint height.
     */
    public static final int MAX_Y = 48;

    /**
     * The check reports only the first problem found, in the order NOT_OUTPOST, OVERLAP, TOO_BIG,
     * NO_FIT.
     */
    public enum Problem {
        NONE,
        NO_PATTERN,
        NOT_OUTPOST,
        OVERLAP,
        TOO_BIG,
        NO_FIT
    }

    /**
     * One Pattern of the layout: its record and the offset it sits at, rebased onto the
     * layout origin. Rotation is quarter-turns of {@link Rotation} order (NONE/90/180/CCW90).
     */
    public record Placed(Pattern pattern, SeedContents.Entry entry, Vec3i rotated) {
        /** Transform into the layout: Pattern-local -> layout coords. */
        public Function<BlockPos, BlockPos> map() {
            return ColonyPlans.mapper(pattern.size(), new BlockPos(entry.dx(), 0, entry.dz()), rotation(entry.rot()));
        }
    }

    /**
     * core is in layout coordinates and margin is its largest horizontal distance to a far edge;
     * both are 0 or null when no core exists.
     */
    public record Result(Problem problem, List<Placed> placed, Vec3i size, @Nullable BlockPos core, int blocks, int margin) {
        public List<SeedContents.Entry> entries() {
            return placed.stream().map(Placed::entry).toList();
        }
    }

    /**
     * size is the layout size already rotated to the world, and min is the inclusive low corner.
     */
    public record World(Rotation rotation, BlockPos min, Vec3i size) {
        public Function<BlockPos, BlockPos> map(Vec3i layoutSize) {
            return ColonyPlans.mapper(layoutSize, min, rotation);
        }

        public BlockPos max() {
            return min.offset(size.getX() - 1, size.getY() - 1, size.getZ() - 1);
        }
    }

    /**
     * The index is clockwise quarter turns, so COUNTERCLOCKWISE_90 sits at 3.
     */
    private static final Rotation[] ROTATIONS = {
        Rotation.NONE, Rotation.CLOCKWISE_90, Rotation.CLOCKWISE_180, Rotation.COUNTERCLOCKWISE_90
    };

    private SeedLayout() {}

    /** The {@link Rotation} for a normalized quarter-turn index (mod 4). */
    public static Rotation rotation(int quarterTurns) {
        // floorMod keeps negatives in range, e.g. -1 selects COUNTERCLOCKWISE_90.
        return ROTATIONS[Math.floorMod(quarterTurns, 4)];
    }

    public static int quarterTurns(Rotation r) {
        for (int i = 0; i < 4; i++)
            if (ROTATIONS[i] == r) return i;
        return 0;
    }

    /** The world rotation for a facing; any non-horizontal facing maps to none. */
    public static Rotation facing(Direction d) {
        return switch (d) {
            case EAST -> Rotation.CLOCKWISE_90;
            case SOUTH -> Rotation.CLOCKWISE_180;
            case WEST -> Rotation.COUNTERCLOCKWISE_90;
            default -> Rotation.NONE;
        };
    }

    /**
     * Verify and place a Seed's Patterns as one site: loads each record (a miss is NO_PATTERN),
     * rebases the union onto a zero origin, requires an outpost-role first Pattern holding the core
     * block, and rejects footprint overlap between any two Patterns and oversized layouts.
     * {@code supportBudget} is the largest allowed horizontal distance from the core to the far edge.
     */
    public static Result check(
            MinecraftServer server, List<SeedContents.Entry> entries, int supportBudget) {
        List<Pattern> patterns = new ArrayList<>();
        for (var e : entries) {
            var p = Pattern.load(server, e.pattern());
            // One missing record fails the whole Seed.
            if (p == null) return new Result(Problem.NO_PATTERN, List.of(), Vec3i.ZERO, null, 0, 0);
            patterns.add(p);
        }
        // This also guards the placed.get(0) calls below.
        if (patterns.isEmpty()) return new Result(Problem.NO_PATTERN, List.of(), Vec3i.ZERO, null, 0, 0);

        // Rotated extents of each Pattern and the smallest offsets to rebase onto.
        int minDx = Integer.MAX_VALUE, minDz = Integer.MAX_VALUE;
        List<Vec3i> rotated = new ArrayList<>();
        for (int i = 0; i < patterns.size(); i++) {
            rotated.add(ColonyPlans.rotatedSize(patterns.get(i).size(), rotation(entries.get(i).rot())));
            minDx = Math.min(minDx, entries.get(i).dx());
            minDz = Math.min(minDz, entries.get(i).dz());
        }

        List<Placed> placed = new ArrayList<>();
        int w = 0, h = 0, d = 0;
        for (int i = 0; i < patterns.size(); i++) {
            var e = entries.get(i);
            var n = new SeedContents.Entry(e.pattern(), e.dx() - minDx, e.dz() - minDz, Math.floorMod(e.rot(), 4));
            placed.add(new Placed(patterns.get(i), n, rotated.get(i)));
            // Every Pattern sits at layout y 0, so the height is the tallest Pattern and not a
            // sum.
            w = Math.max(w, n.dx() + rotated.get(i).getX());
            h = Math.max(h, rotated.get(i).getY());
            d = Math.max(d, n.dz() + rotated.get(i).getZ());
        }
        var size = new Vec3i(w, h, d);
        var core = core(placed.get(0));
        int blocks = placed.stream().mapToInt(SeedLayout::blocks).sum();
        // Largest horizontal distance from the core to the layout's far edge.
        int margin = core == null ? 0 : Math.max(
                Math.max(core.getX(), size.getX() - 1 - core.getX()),
                Math.max(core.getZ(), size.getZ() - 1 - core.getZ()));
        var problem = Problem.NONE;
        if (!placed.get(0).pattern().role().equalsIgnoreCase("outpost") || core == null) problem = Problem.NOT_OUTPOST;
        else if (overlap(placed)) problem = Problem.OVERLAP;
        else if (w > MAX_XZ || d > MAX_XZ || h > MAX_Y) problem = Problem.TOO_BIG;
        else if (margin > supportBudget) problem = Problem.NO_FIT;
        return new Result(problem, placed, size, core, blocks, margin);
    }

    /** Whether any two Patterns' normalized footprints intersect. */
    private static boolean overlap(List<Placed> placed) {
        for (int i = 0; i < placed.size(); i++)
            for (int j = i + 1; j < placed.size(); j++) {
                var a = placed.get(i).entry();
                var b = placed.get(j).entry();
                var ra = placed.get(i).rotated();
                var rb = placed.get(j).rotated();
                // Intervals are half-open, so Patterns that share only an edge do not overlap,
                // e.g. dx 0 with width 5 and dx 5; height is ignored.
                if (a.dx() < b.dx() + rb.getX() && b.dx() < a.dx() + ra.getX()
                        && a.dz() < b.dz() + rb.getZ() && b.dz() < a.dz() + ra.getZ()) return true;
            }
        return false;
    }

    /** The core block in a placed Pattern, mapped to layout coords. */
    private static @Nullable BlockPos core(Placed p) {
        var pat = p.pattern();
        var map = p.map();
        // The first core in index order wins if a Pattern holds several.
        for (int i = 0; i < pat.volume(); i++) {
            var st = pat.state(i);
            if (st != null && st.is(AllanexBlocks.OUTPOST_CORE.get())) return map.apply(rel(pat, i));
        }
        return null;
    }

    /** Index -> Pattern-local position (x + sx*(z + sz*y)). */
    public static BlockPos rel(Pattern p, int i) {
        int sx = p.size().getX(), sz = p.size().getZ();
        // This inverts the index: with sx 4 and sz 3, i 17 gives x 1, y 1, z 1, and 1 + 4*(1 +
        // 3*1) = 17.
        return new BlockPos(i % sx, i / (sx * sz), (i / sx) % sz);
    }

    /** A cell of a Pattern that gets built: not empty, not a part cell and not the core. */
    private static boolean placedCell(Pattern p, int i, java.util.Set<Integer> parts) {
        BlockState st = p.state(i);
        // The core is excluded because landing plants it separately before the unpack.
        return st != null && !st.isAir() && !parts.contains(i) && !st.is(AllanexBlocks.OUTPOST_CORE.get());
    }

    /** Number of cells a placed Pattern builds. */
    private static int blocks(Placed p) {
        java.util.Set<Integer> parts = new java.util.HashSet<>(p.pattern().parts());
        int n = 0;
        for (int i = 0; i < p.pattern().volume(); i++) n += placedCell(p.pattern(), i, parts) ? 1 : 0;
        return n;
    }

    /**
     * The world {@link BlockState} of the core at the landing site: the first Pattern's stored core
     * turned by that Pattern's entry rotation and then by the world rotation. Throws when the first
     * Pattern has no core.
     */
    public static BlockState coreState(Result r, Rotation world) {
        var p = r.placed().get(0);
        for (int i = 0; i < p.pattern().volume(); i++) {
            var st = p.pattern().state(i);
            if (st != null && st.is(AllanexBlocks.OUTPOST_CORE.get()))
                return st.rotate(rotation(p.entry().rot())).rotate(world);
        }
        throw new IllegalStateException("Seed layout without an outpost_core in its first Pattern " + p.pattern().id());
    }

    /** The core block's world position for a placed layout. */
    public static BlockPos coreWorld(Result r, World w) {
        var p = r.placed().get(0);
        // This uses the same box corner and rotation as cells, so the core lands where the built
        // cells expect it.
        var map = ColonyPlans.mapper(p.pattern().size(), entryMin(r, w, 0), entryRotation(r, w, 0));
        for (int i = 0; i < p.pattern().volume(); i++) {
            var st = p.pattern().state(i);
            if (st != null && st.is(AllanexBlocks.OUTPOST_CORE.get())) return map.apply(rel(p.pattern(), i));
        }
        throw new IllegalStateException("Seed layout without an outpost_core in its first Pattern " + p.pattern().id());
    }

    /** Center the footprint's AABB horizontally on an anchor above local support, rotated to {@code world}. */
    public static World place(Result r, int x, int floor, int z, Rotation world) {
        // Integer halving puts the extra column of an even width on the low side, e.g. width 8
        // spans x-4 to x+3; the base sits one above the floor.
        var rs = ColonyPlans.rotatedSize(r.size(), world);
        return new World(world,
                new BlockPos(x - rs.getX() / 2, floor + 1, z - rs.getZ() / 2), rs);
    }

    /** The world-space minimum corner of Pattern {@code i}'s box within placement {@code w}. */
    public static BlockPos entryMin(Result r, World w, int i) {
        var p = r.placed().get(i);
        var map = w.map(r.size());
        // Two opposite corners are mapped and their minimum taken, because a rotation can swap
        // which corner is lowest.
        var a = map.apply(new BlockPos(p.entry().dx(), 0, p.entry().dz()));
        var b = map.apply(new BlockPos(
                p.entry().dx() + p.rotated().getX() - 1,
                p.rotated().getY() - 1,
                p.entry().dz() + p.rotated().getZ() - 1));
        return new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()), Math.min(a.getZ(), b.getZ()));
    }

    public static Rotation entryRotation(Result r, World w, int i) {
        // Entry and world quarter turns add, and rotation() wraps the sum mod 4.
        return rotation(r.placed().get(i).entry().rot() + quarterTurns(w.rotation()));
    }

    /**
     * Every built cell of the layout in world coordinates as {@link Project.Cell}s with rotated
     * states, sorted bottom-up, then by horizontal distance from the footprint center (nearest
     * first), then by position.
     */
    public static List<Project.Cell> cells(Result r, World w) {
        List<Project.Cell> out = new ArrayList<>();
        for (int k = 0; k < r.placed().size(); k++) {
            var pat = r.placed().get(k).pattern();
            var map = ColonyPlans.mapper(pat.size(), entryMin(r, w, k), entryRotation(r, w, k));
            var rot = entryRotation(r, w, k);
            java.util.Set<Integer> parts = new java.util.HashSet<>(pat.parts());
            for (int i = 0; i < pat.volume(); i++) {
                if (!placedCell(pat, i, parts)) continue;
                out.add(new Project.Cell(map.apply(rel(pat, i)).asLong(), pat.state(i).rotate(rot)));
            }
        }
        // Horizontal center of the world footprint box.
        double cx = w.min().getX() + w.size().getX() / 2.0, cz = w.min().getZ() + w.size().getZ() / 2.0;
        // The final position tie-break makes the order fully deterministic.
        out.sort(java.util.Comparator
                .comparingInt((Project.Cell c) -> net.minecraft.core.BlockPos.of(c.pos()).getY())
                .thenComparingDouble(c -> {
                    var p = net.minecraft.core.BlockPos.of(c.pos());
                    double a = p.getX() + 0.5 - cx, b = p.getZ() + 0.5 - cz;
                    return a * a + b * b;
                })
                .thenComparingLong(Project.Cell::pos));
        return out;
    }

    public static List<Project.SpanRec> spans(Result r, World w) {
        List<Project.SpanRec> out = new ArrayList<>();
        for (int k = 0; k < r.placed().size(); k++) {
            var pat = r.placed().get(k).pattern();
            var map = ColonyPlans.mapper(pat.size(), entryMin(r, w, k), entryRotation(r, w, k));
            for (var s : pat.spans())
                out.add(new Project.SpanRec(map.apply(s.a()).asLong(), map.apply(s.b()).asLong(), s.tier()));
        }
        return out;
    }
}
