package dev.allanex.logistics;

import dev.allanex.config.AllanexConfig;
import dev.allanex.registry.AllanexEntities;
import dev.allanex.storage.FallingCrateEntity;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.atomic.AtomicLong;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** A magnetic rail line: the chain of connected track cells (rails and stations) reachable from
 *  a cell. Lines are traced from the world on demand and cached per level until the network
 *  version changes. A line over the rail or station cap is marked overCap. */
public final class MagRailLine {

    public static final int MAX_STATIONS = 16;

    /** Minimum distance, in line cells, kept between sleds on a line. */
    public static final double SPACING = 8.0;

    // -------- network version: bumped on every track change; per-level caches clear on mismatch
    private static final AtomicLong VERSION = new AtomicLong();

    public static void changed() {
        VERSION.incrementAndGet();
    }

    /**
     * Keys are held weakly, so an unloaded level's cache can be collected without explicit
     * cleanup.
     */
    private static final Map<Level, Cache> CACHE = new WeakHashMap<>();

    private static final class Cache {
        /**
         * -1 never equals VERSION, which starts at 0 and only grows, so the first lookup always
         * clears and stamps the cache.
         */
        long version = -1;
        final Map<Long, MagRailLine> lines = new HashMap<>();
        /**
         * No game time equals Long.MIN_VALUE, so the first sleds() call always reads the level.
         */
        long sledTick = Long.MIN_VALUE;
        List<FallingCrateEntity> sleds = List.of();
    }

    /** The line containing {@code cell}; null for an unloaded or non-track cell. Cached per level-version. */
    public static @Nullable MagRailLine of(ServerLevel level, BlockPos cell) {
        if (!level.isLoaded(cell) || !MagRailBlock.isTrack(level.getBlockState(cell))) return null;
        Cache cache = CACHE.computeIfAbsent(level, l -> new Cache());
        long version = VERSION.get();
        // Any track change anywhere drops every cached line of this level at once.
        if (cache.version != version) {
            cache.lines.clear();
            cache.version = version;
        }
        MagRailLine line = cache.lines.get(cell.asLong());
        // a partial trace (it reached an unloaded cell) is only reused within the tick it was traced
        if (line == null || (line.partial && line.tracedAt != level.getGameTime())) {
            line = trace(level, cell);
            // Every cell of the line maps to the same instance, so a lookup from any of its cells
            // hits the cache.
            for (BlockPos p : line.cells) cache.lines.put(p.asLong(), line);
        }
        return line;
    }

    // -------- topology --------------------------------------------------------------------------

    public final List<BlockPos> cells; // line order = the canonical walk
    public final boolean loop, partial, overCap;
    public final int rails;
    private final Long2IntOpenHashMap index = new Long2IntOpenHashMap();
    private final IntOpenHashSet stationIndex = new IntOpenHashSet();
    private final List<Integer> stations; // line indices of station cells
    private final long tracedAt;

    private MagRailLine(List<BlockPos> cells, boolean loop, boolean partial, boolean tooMany, ServerLevel level) {
        this.cells = List.copyOf(cells);
        this.loop = loop;
        this.partial = partial;
        this.tracedAt = level.getGameTime();
        index.defaultReturnValue(-1);
        List<Integer> st = new ArrayList<>();
        int rails = 0;
        for (int i = 0; i < cells.size(); i++) {
            index.put(cells.get(i).asLong(), i);
            if (level.getBlockState(cells.get(i)).getBlock() instanceof MagRailStationBlock) {
                st.add(i);
                stationIndex.add(i);
            } else rails++;
        }
        this.rails = rails;
        this.stations = List.copyOf(st);
        // Over cap when the trace hit its limit, the rails exceed the config cap, or there are
        // more than MAX_STATIONS stations.
        this.overCap = tooMany || rails > AllanexConfig.MAG_RAIL_MAX_RAILS.get() || st.size() > MAX_STATIONS;
    }

    /** Walks the track in both directions from {@code start}, stopping at the cell limit
     *  (an over-cap line need not be traced whole). */
    private static MagRailLine trace(ServerLevel level, BlockPos start) {
        // Reaching this many cells proves the line over cap: with 100 allowed rails the limit is
        // 118, and 118 cells need more than 100 rails or more than 16 stations.
        final int limit = AllanexConfig.MAG_RAIL_MAX_RAILS.get() + MAX_STATIONS + 2;
        List<MagRailBlock.Link> links = MagRailBlock.links(level, start);
        Walk a = links.isEmpty() ? new Walk(List.of(), false, false) : walk(level, start, links.get(0), limit);
        // A closed loop already covers every cell from the first side, and a cell with fewer than
        // two links has no second side; the second walk only gets the budget the first left.
        Walk b = a.loop() || links.size() < 2
                ? new Walk(List.of(), false, false) : walk(level, start, links.get(1), limit - a.cells().size());
        // Order becomes: far end of side b, ..., start, ..., far end of side a.
        List<BlockPos> out = new ArrayList<>(b.cells());
        Collections.reverse(out);
        out.add(start);
        out.addAll(a.cells());
        // canonical direction: lowest packed position first
        if (!a.loop() && out.get(0).asLong() > out.get(out.size() - 1).asLong()) Collections.reverse(out);
        return new MagRailLine(out, a.loop(), a.partial() || b.partial(), out.size() >= limit, level);
    }

    private static Walk walk(ServerLevel level, BlockPos start, MagRailBlock.Link first, int limit) {
        List<BlockPos> out = new ArrayList<>();
        BlockPos prev = start;
        MagRailBlock.Link cur = first;
        while (!cur.unloaded()) {
            BlockPos c = cur.pos();
            // The start cell is not added again; this walk reports a loop.
            if (c.equals(start)) return new Walk(out, false, true); // loop closed
            out.add(c);
            // Stops without partial or loop; the caller flags the line as too many cells.
            if (out.size() >= limit) return new Walk(out, false, false); // too big to move
            // follow the first link that does not lead back; an unloaded link ends the walk as partial
            MagRailBlock.Link next = null;
            for (MagRailBlock.Link l : MagRailBlock.links(level, c)) {
                // An unloaded link is taken even if it points back, so the walk ends as partial.
                if (l.unloaded() || !l.pos().equals(prev)) { next = l; break; }
            }
            if (next == null) return new Walk(out, false, false); // dead end
            prev = c;
            cur = next;
        }
        // Only reached when the next link is unloaded, so the line is partial.
        return new Walk(out, true, false);
    }

    private record Walk(List<BlockPos> cells, boolean partial, boolean loop) {}

    // -------- queries ---------------------------------------------------------------------------

    /** Line index of {@code cell}, or -1 if it is not on this line. */
    public int indexOf(BlockPos cell) {
        return index.get(cell.asLong());
    }

    public int size() { return cells.size(); }
    public List<Integer> stations() { return stations; }
    public boolean isStation(int i) { return stationIndex.contains(i); }

    /** Cells from line index s to d, both inclusive. */
    public List<BlockPos> path(int s, int d) {
        List<BlockPos> out = new ArrayList<>();
        int dir = Integer.signum(d - s);
        for (int i = s; ; i += dir) {
            out.add(cells.get(i));
            if (i == d || dir == 0) break;
        }
        return out;
    }

    /** Non-station cells between s and d, both inclusive. */
    public int railsBetween(int s, int d) {
        int n = 0;
        for (int i = Math.min(s, d); i <= Math.max(s, d); i++) if (!isStation(i)) n++;
        return n;
    }

    // -------- sleds on the line -------------------------------------------------------------------

    /** Forces the level's sled list to be re-read on the next query. */
    public static void invalidateSleds(ServerLevel level) {
        Cache cache = CACHE.get(level);
        if (cache != null) cache.sledTick = Long.MIN_VALUE;
    }

    /** Living sleds with a route on this level, re-read at most once per tick. */
    public static List<FallingCrateEntity> sleds(ServerLevel level) {
        Cache cache = CACHE.computeIfAbsent(level, l -> new Cache());
        if (cache.sledTick != level.getGameTime()) {
            // One immutable snapshot is shared by all callers within the same tick.
            cache.sleds = List.copyOf(level.getEntities(AllanexEntities.FALLING_CRATE.get(),
                    s -> s.rail() != null && s.isAlive()));
            cache.sledTick = level.getGameTime();
        }
        return cache.sleds;
    }

    /** Where one sled is in line coordinates this tick. */
    public record SledView(FallingCrateEntity entity, double canon, int dir, int dest, boolean arrived) {}

    /** Sleds on this line: position in canonical line units, travel direction +1/-1 and
     *  destination index. */
    public List<SledView> sledsOn(ServerLevel level) {
        List<SledView> out = new ArrayList<>();
        for (FallingCrateEntity s : sleds(level)) {
            MagRailSled.Route r = s.rail();
            if (r == null || s.isRemoved()) continue;
            int ci = r.cellIndex();
            int li = indexOf(r.cell(ci));
            int dest = indexOf(r.cell(r.last()));
            // Skips a sled whose current cell or destination is not on this line.
            if (li < 0 || dest < 0) continue; // not on this line
            int dir;
            if (ci < r.last()) {
                int ln = indexOf(r.cell(ci + 1));
                dir = ln > li ? 1 : -1;
            } else { // at the last cell: direction from the previous cell
                // For a one-cell route lp equals li and the direction is +1.
                int lp = indexOf(r.cell(Math.max(0, ci - 1)));
                dir = li >= lp ? 1 : -1;
            }
            // Example: line index 5, direction -1, fraction 0.3 gives canon 4.7.
            out.add(new SledView(s, li + dir * r.fraction(), dir, dest, r.arrived()));
        }
        return out;
    }

    public enum Hold { NONE, LOCK, SPACING }

    /** May a sled for travel s→d depart now? (canonical indices). LOCK = an opposite-direction
     *  sled is on the span; SPACING = an arrived sled or same-direction traffic is within SPACING. */
    public Hold startHold(ServerLevel level, int s, int d) {
        int dir = Integer.signum(d - s);
        double lo = Math.min(s, d), hi = Math.max(s, d);
        Hold hold = Hold.NONE;
        for (SledView s2 : sledsOn(level)) {
            // Keeps scanning instead of returning, because a later LOCK still wins over SPACING.
            if (s2.arrived()) { // an arrived sled near the start counts as traffic
                if (Math.abs(s2.canon() - s) < SPACING) hold = Hold.SPACING;
                continue;
            }
            if (s2.dir() != dir) {
                double a = Math.min(s2.canon(), s2.dest()), b = Math.max(s2.canon(), s2.dest());
                // Open-interval overlap: spans that only touch at an end point do not lock.
                if (b > lo && hi > a) return Hold.LOCK; // opposite traffic overlaps the span
            } else {
                // same direction: too close ahead, or just behind and heading past the start
                double u = (s2.canon() - s) * dir; // >0 = ahead in my direction, in line units
                // Example: s=10, dir=+1, a sled at 4 bound for 20 gives u=-6, within -8, and heads
                // past 10, so SPACING.
                if (u >= 0 ? u < SPACING : u > -SPACING && (s2.dest() - s) * dir > 0) hold = Hold.SPACING;
            }
        }
        return hold;
    }

    /** Distance in line units from {@code selfCanon} to the nearest sled ahead that travels the
     *  same direction or has arrived; Double.MAX_VALUE if none. */
    public double gapAhead(ServerLevel level, FallingCrateEntity self, double selfCanon, int dir) {
        double gap = Double.MAX_VALUE;
        for (SledView v : sledsOn(level)) {
            // Arrived sleds count whatever their direction; opposite-direction moving sleds are
            // ignored.
            if (v.entity() == self || v.dir() != dir && !v.arrived()) continue;
            double ahead = (v.canon() - selfCanon) * dir;
            // The 1e-6 floor ignores sleds at the same position as this one and everything behind
            // it.
            if (ahead > 1e-6 && ahead < gap) gap = ahead;
        }
        return gap;
    }

    /** Sleds waiting on this level: the stations' locked count plus every arrived sled. */
    public static int sledsWaiting(ServerLevel level) {
        int waiting = MagRailStationBlockEntity.levelLocked(level);
        for (FallingCrateEntity s : sleds(level)) {
            var r = s.rail();
            if (r != null && r.arrived()) waiting++;
        }
        return waiting;
    }

    // -------- ride physics ----------------------------------------------------------------------

    /** Height of a track cell's top surface above its block Y: 0.25 for a station, 0.5625 for a
     *  slope, 0.0625 otherwise. */
    public static double trackHeight(BlockState state) {
        if (state.getBlock() instanceof MagRailStationBlock) return 0.25;
        return state.getBlock() instanceof MagRailBlock && state.getValue(MagRailBlock.SHAPE).isSlope()
                ? 0.5625 : 0.0625;
    }
}
