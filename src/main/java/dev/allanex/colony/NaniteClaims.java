package dev.allanex.colony;

import dev.allanex.Allanex;
import dev.allanex.colony.NaniteClaim.State;
import dev.allanex.command.SystemProfiler;
import dev.allanex.config.AllanexConfig;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.worker.NaniteSwarmEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.ai.village.poi.PoiManager;
import net.minecraft.world.entity.ai.village.poi.PoiType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

import org.jspecify.annotations.Nullable;

/**
 * Colony-wide nanite-claim infrastructure: the claim marker POI type, marker pairing around a hive, claim
 * validation at start time (markers, range, size, height, domain, overlap), and per-claim running statistics.
 * The work itself lives in {@code NaniteEngine}.
 */
public final class NaniteClaims {
    public static final DeferredRegister<PoiType> POI =
            DeferredRegister.create(Registries.POINT_OF_INTEREST_TYPE, "allanex");
    /**
     * Every block state of the claim marker counts, so a marker is found whatever its properties.
     */
    public static final DeferredHolder<PoiType, PoiType> MARKER_POI = POI.register("claim_marker", () ->
            new PoiType(Set.copyOf(AllanexBlocks.CLAIM_MARKER.get().getStateDefinition().getPossibleStates()), 0, 1));

    /** Radius of the marker search and of a claim's reach from its hive. */
    public static final int HIVE_RANGE = 64;
    /** Most marker pairs offered at once. */
    public static final int MAX_PAIRS = 8;
    /** Nearest markers considered when pairing. */
    private static final int MARKERS_SCANNED = 16;

    /**
     * This flag lives only in memory. It is never saved and is cleared when the server stops.
     */
    private static boolean halted;
    /**
     * Stats live only in memory, are created on first lookup, and are lost when the server stops.
     */
    private static final Map<UUID, Stats> STATS = new HashMap<>();
    /** The player who started each claim. */
    private static final Map<UUID, ServerPlayer> STARTERS = new HashMap<>();

    /** A candidate marker pair with the top of its box. */
    public record Pair(BlockPos a, BlockPos b, int yMax) {
        public BlockPos low() {
            return new BlockPos(Math.min(a.getX(), b.getX()), Math.min(a.getY(), b.getY()),
                    Math.min(a.getZ(), b.getZ()));
        }

        public BlockPos high() {
            // The top comes from yMax, not from the markers, so the box can rise above both
            // markers to the surface.
            return new BlockPos(Math.max(a.getX(), b.getX()), yMax, Math.max(a.getZ(), b.getZ()));
        }
    }

    private NaniteClaims() {}

    public static void register(IEventBus modBus) {
        POI.register(modBus);
    }

    public static void registerGame() {
        // Runs once per server level per tick, and the time spent is charged to the nanite
        // profiler part.
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            if (e.getLevel() instanceof ServerLevel level) {
                long t0 = System.nanoTime();
                NaniteEngine.tick(level);
                SystemProfiler.add(SystemProfiler.Part.NANITES, t0);
            }
        });
        // Clears all static state, so a world loaded later on the same process starts unhalted and
        // with no stale claims or players.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            halted = false;
            STATS.clear();
            STARTERS.clear();
            NaniteEngine.clear();
        });
    }

    /** Config flag and the runtime stop both gate the entire subsystem. */
    public static boolean running() { return AllanexConfig.NANITE_ENABLED.get() && !halted; }
    public static boolean halted() { return halted; }
    public static void stop() { halted = true; }
    public static void resume() { halted = false; }

    /** What a claim is showing: the stored state, except unfinished work reads as PAUSED while the subsystem is
     *  not running. */
    public static State shown(NaniteClaim cl) {
        // DONE is always shown as DONE. Any other state reads PAUSED while the config flag is off
        // or the subsystem is halted.
        return cl.state == State.DONE || running() ? cl.state : State.PAUSED;
    }

    /** Running statistics of one claim. */
    public static final class Stats {
        /**
         * Integer.MIN_VALUE means no edit has been recorded yet.
         */
        public int firstEditY = Integer.MIN_VALUE;
        public long units;
        public int streams;
        public final Set<BlockPos> bubbled = new HashSet<>();
    }

    public static Stats stats(UUID claimId) {
        return STATS.computeIfAbsent(claimId, k -> new Stats());
    }
    static @Nullable ServerPlayer starter(UUID claimId) {
        ServerPlayer p = STARTERS.get(claimId);
        // A stored player who has since disconnected is treated as absent.
        return p == null || p.hasDisconnected() ? null : p;
    }
    static void forget(UUID claimId) {
        STATS.remove(claimId);
        STARTERS.remove(claimId);
    }

    /** Resolve a claim by its colony and claim ids. */
    public static @Nullable NaniteClaim find(@Nullable UUID colonyId, UUID claimId) {
        Colony c = colonyId == null || Colonies.server() == null ? null : Colonies.registry().get(colonyId);
        if (c == null) return null;
        for (NaniteClaim cl : c.claims) if (cl.id.equals(claimId)) return cl;
        return null;
    }
    /** The colony's claim from this hive that is not yet done. */
    public static @Nullable NaniteClaim hiveClaim(Colony c, BlockPos hive) {
        // start() allows at most one open claim per hive, so the first match is the only one.
        for (NaniteClaim cl : c.claims)
            if (cl.hivePos.equals(hive) && cl.state != State.DONE) return cl;
        return null;
    }
    /** The most recent claim from this hive, open or done. */
    public static @Nullable NaniteClaim lastClaim(Colony c, BlockPos hive) {
        NaniteClaim last = null;
        for (NaniteClaim cl : c.claims) if (cl.hivePos.equals(hive)) last = cl;   // the list is in start order
        return last;
    }

    /** Integer split into near-equal shares; the remainder goes to the front. */
    public static int[] shares(int total, int n) {
        int[] out = new int[n];
        // For total 10 and n 3 this gives 4, 3, 3. When n is 0 the loop never runs and the array
        // is empty.
        for (int i = 0; i < n; i++) out[i] = total / n + (i < total % n ? 1 : 0);
        return out;
    }

    /** Top of a pair's box: the highest marker or surface block over its footprint, capped at the configured
     *  height above the lower marker. */
    public static int yMax(ServerLevel level, BlockPos a, BlockPos b) {
        // WORLD_SURFACE gives the y just above the top block, hence the - 1. With refY 60 and an
        // allowance of 32, the top is capped at 91.
        int refY = Math.min(a.getY(), b.getY());
        int top = Math.max(a.getY(), b.getY());
        for (int x = Math.min(a.getX(), b.getX()); x <= Math.max(a.getX(), b.getX()); x++)
            for (int z = Math.min(a.getZ(), b.getZ()); z <= Math.max(a.getZ(), b.getZ()); z++)
                top = Math.max(top, level.getHeight(Heightmap.Types.WORLD_SURFACE, x, z) - 1);
        return Math.min(refY + AllanexConfig.NANITE_MAX_CLAIM_Y.get() - 1, top);
    }

    /** The marker pairs near the hive that would pass the start gate, nearest box centre first. */
    public static List<Pair> pairs(ServerLevel level, Colony c, BlockPos hive) {
        // The search is a square of HIVE_RANGE around the hive, with the same limit on height.
        // Only the 16 nearest markers are kept, which bounds pairing to 120 pairs.
        List<BlockPos> markers = level.getPoiManager()
                .getInSquare(holder -> holder.is(MARKER_POI.key()), hive, HIVE_RANGE, PoiManager.Occupancy.ANY)
                .map(r -> r.getPos().immutable())
                .filter(p -> Math.abs(p.getY() - hive.getY()) <= HIVE_RANGE)
                .sorted(Comparator.comparingDouble(p -> p.distSqr(hive)))
                .limit(MARKERS_SCANNED)
                .toList();
        List<Pair> out = new ArrayList<>();
        for (int i = 0; i < markers.size(); i++) for (int j = i + 1; j < markers.size(); j++) {
            BlockPos a = markers.get(i), b = markers.get(j);
            // Unloaded markers are skipped silently, without a refusal.
            if (!level.isLoaded(a) || !level.isLoaded(b)) continue;
            int top = yMax(level, a, b);
            // Pairs are offered at depth 0, so a deeper start can still be refused later.
            if (refusal(level, c, hive, a, b, top, 0) != null) continue;
            out.add(new Pair(a, b, top));
        }
        // Pairs are sorted by the horizontal distance from the hive to the centre of each box, not
        // to the markers.
        out.sort(Comparator.comparingDouble((Pair p) -> {
            double dx = (p.low().getX() + p.high().getX()) / 2.0 - hive.getX();
            double dz = (p.low().getZ() + p.high().getZ()) / 2.0 - hive.getZ();
            return dx * dx + dz * dz;
        }));
        return out.size() > MAX_PAIRS ? List.copyOf(out.subList(0, MAX_PAIRS)) : out;
    }

    /**
     * The shared start gate. {@code depth} is how far the floor goes below the lower marker. Returns a lang key on
     * refusal, or null.
     */
    public static @Nullable String refusal(ServerLevel level, Colony c, BlockPos hivePos, BlockPos a, BlockPos b,
                                           int yMax, int depth) {
        if (!level.isLoaded(a) || !level.isLoaded(b)
                || !level.getBlockState(a).is(AllanexBlocks.CLAIM_MARKER.get())
                || !level.getBlockState(b).is(AllanexBlocks.CLAIM_MARKER.get()) || a.equals(b)) {
            return "message.allanex.nanite.markers";
        }
        // Chessboard distance also counts height, so each marker must be within 64 of the hive on
        // every axis.
        if (Math.max(a.distChessboard(hivePos), b.distChessboard(hivePos)) > HIVE_RANGE) return "message.allanex.nanite.range";
        int maxXz = AllanexConfig.NANITE_MAX_CLAIM_XZ.get();
        // Both spans are inclusive: markers at x 0 and x 31 make a box 32 wide.
        if (Math.abs(a.getX() - b.getX()) + 1 > maxXz || Math.abs(a.getZ() - b.getZ()) + 1 > maxXz)
            return "message.allanex.nanite.size";
        int refY = Math.min(a.getY(), b.getY());
        // The full height, floor lowered by depth, must fit the allowance and stay inside the world.
        if (depth < 0 || yMax - (refY - depth) + 1 > AllanexConfig.NANITE_MAX_CLAIM_Y.get() || refY - depth < level.getMinY())
            return "message.allanex.nanite.height";
        BlockPos lo = new BlockPos(Math.min(a.getX(), b.getX()), refY - depth, Math.min(a.getZ(), b.getZ()));
        BlockPos hi = new BlockPos(Math.max(a.getX(), b.getX()), yMax, Math.max(a.getZ(), b.getZ()));
        // Every corner column of the box must be within HIVE_RANGE of the hive horizontally.
        for (int x : new int[]{lo.getX(), hi.getX()}) for (int z : new int[]{lo.getZ(), hi.getZ()}) {
            // Column centres are compared against a circle, so a box can fail at its corners even
            // when both markers pass the square test above.
            double dx = x + 0.5 - (hivePos.getX() + 0.5), dz = z + 0.5 - (hivePos.getZ() + 0.5);
            if (dx * dx + dz * dz > HIVE_RANGE * (double) HIVE_RANGE) return "message.allanex.nanite.range";
        }
        // Every column of the box must lie in the colony's domain.
        List<int[]> squares = Colonies.squares(c);
        // This costs one domain lookup per column, at most the configured width squared.
        for (int x = lo.getX(); x <= hi.getX(); x++) for (int z = lo.getZ(); z <= hi.getZ(); z++) {
            if (!inSquares(squares, x, z)) return "message.allanex.nanite.domain";
        }
        return overlap(level, c, lo, hi) ? "message.allanex.nanite.overlap" : null;
    }

    /** Inclusive check against {x, z, radius} domain squares. */
    private static boolean inSquares(List<int[]> squares, int x, int z) {
        // The radius is inclusive, so a square of radius r spans 2r + 1 columns.
        for (int[] s : squares) if (Math.abs(x - s[0]) <= s[2] && Math.abs(z - s[1]) <= s[2]) return true;
        return false;
    }

    /** Does the box touch another open claim in this dimension, a watched instance of this colony, or a cell of
     *  one of its open projects? */
    private static boolean overlap(ServerLevel level, Colony c, BlockPos lo, BlockPos hi) {
        // Open claims of every colony in this dimension block, including this colony's own. DONE
        // claims never block.
        for (Colony o : Colonies.registry().all()) {
            if (!o.dimension.equals(level.dimension())) continue;
            for (NaniteClaim cl : o.claims) {
                if (cl.state != State.DONE && cl.intersects(lo, hi)) return true;
            }
        }
        for (Colony.Instance in : c.instances) {
            // The instance's far corner is inclusive: origin plus size minus one.
            BlockPos end = in.origin().offset(in.size().getX() - 1, in.size().getY() - 1, in.size().getZ() - 1);
            if (in.watched() && boxes(lo, hi, in.origin(), end)) return true;
        }
        for (Project p : c.openProjects()) for (Project.Cell cell : p.cells) {
            // Cell positions are stored packed as longs.
            BlockPos q = BlockPos.of(cell.pos());
            if (boxes(lo, hi, q, q)) return true;
        }
        return false;
    }

    private static boolean boxes(BlockPos lo, BlockPos hi, BlockPos a, BlockPos b) {
        // Inclusive box overlap. Both boxes must have their low corner passed first.
        return lo.getX() <= b.getX() && hi.getX() >= a.getX()
            && lo.getY() <= b.getY() && hi.getY() >= a.getY()
            && lo.getZ() <= b.getZ() && hi.getZ() >= a.getZ();
    }

    /** Open a claim after full validation. Returns a lang key on refusal, or null. */
    public static @Nullable String start(ServerLevel level, Colony c, BlockPos hivePos, BlockPos a, BlockPos b,
                                         int depth, boolean terrace, @Nullable ServerPlayer starter) {
        // The hive must be a center block and belong to this same colony.
        if (!(level.getBlockEntity(hivePos) instanceof NaniteHiveBlockEntity hive) || !hive.isCenter()
                || Colonies.at(level, hivePos) != c) {
            return "message.allanex.nanite.no_hive";
        }
        // One open claim per hive.
        if (hiveClaim(c, hivePos) != null) return "message.allanex.nanite.busy";
        // Claims need colony tier 5.
        if (c.tier < 5) return "message.allanex.nanite.tier";
        // A first gate at the lower marker bounds the footprint before the surface scan; the box
        // only grows with its top, so it refuses nothing the gate below accepts. The top is then
        // worked out, so refusal() also checks the same box that gets created.
        String why = refusal(level, c, hivePos, a, b, Math.min(a.getY(), b.getY()), depth);
        if (why != null) return why;
        int top = yMax(level, a, b);
        why = refusal(level, c, hivePos, a, b, top, depth);
        if (why != null) return why;
        int refY = Math.min(a.getY(), b.getY());
        // The floor drops by depth, but refY stays at the lower marker, so terrace insets are
        // measured from the marker and not from the floor.
        NaniteClaim cl = NaniteClaim.create(hivePos,
                new BlockPos(Math.min(a.getX(), b.getX()), refY - depth, Math.min(a.getZ(), b.getZ())),
                new BlockPos(Math.max(a.getX(), b.getX()), top, Math.max(a.getZ(), b.getZ())), refY, terrace,
                level.getGameTime());
        // Claims are appended, which keeps the list in start order as lastClaim expects.
        c.claims.add(cl);
        if (starter != null) STARTERS.put(cl.id, starter);
        Colonies.changed();
        Allanex.LOG.info("[nanite] claim {} started by hive {}: {} to {}, ref_y {}, terrace {}",
                cl.id.toString().substring(0, 8), hivePos.toShortString(), cl.min.toShortString(),
                cl.max.toShortString(), refY, terrace);
        return null;
    }

    /** Pause or resume the hive's open claim. Returns whether the hive has one. */
    public static boolean pause(Colony c, BlockPos hivePos, boolean paused) {
        NaniteClaim cl = hiveClaim(c, hivePos);
        // Only a real change is written. Pausing from a WAIT state stores PAUSED, and resuming
        // always stores RUN.
        if (cl != null && paused != (cl.state == State.PAUSED)) {
            cl.state = paused ? State.PAUSED : State.RUN;
            Colonies.changed();
            return true;
        }
        return cl != null;
    }

    /** Start request from a player: hive, two markers, depth and terrace flag; the outcome goes to the action bar. */
    static void startAction(ServerPlayer player, Colony c, ServerLevel level, List<String> args) {
        // The arguments are the hive and two markers as packed longs, then depth, then the terrace
        // flag. Only "on" turns terrace on.
        BlockPos hivePos = BlockPos.of(Long.parseLong(args.get(0)));
        BlockPos a = BlockPos.of(Long.parseLong(args.get(1)));
        BlockPos b = BlockPos.of(Long.parseLong(args.get(2)));
        String why = start(level, c, hivePos, a, b, Integer.parseInt(args.get(3)), args.get(4).equals("on"), player);
        player.sendOverlayMessage(Component.translatable(why == null ? "message.allanex.nanite.started" : why));
    }

    /** A hive is gone: recall its swarms and end its claims. */
    public static void hiveRemoved(ServerLevel level, BlockPos hivePos) {
        for (Colony c : Colonies.registry().all()) {
            if (!c.dimension.equals(level.dimension())) continue;
            // The loop runs over a snapshot of the claim list.
            for (NaniteClaim cl : List.copyOf(c.claims)) {
                if (!cl.hivePos.equals(hivePos)) continue;
                // Swarms are recalled even for claims that are already DONE.
                for (UUID s : cl.swarms) if (level.getEntity(s) instanceof NaniteSwarmEntity sw) sw.recall();
                if (cl.state != State.DONE) {
                    cl.state = State.DONE;
                    cl.ended = level.getGameTime();
                    Colonies.changed();
                }
            }
        }
    }

    /** Bookkeeping a swarm's death owes its colony: the worker comes off the roster and off its claim. */
    public static void swarmGone(@Nullable UUID colonyId, @Nullable UUID claimId, UUID swarmId) {
        Colony c = colonyId == null || Colonies.server() == null ? null : Colonies.registry().get(colonyId);
        if (c == null) return;
        boolean changed = c.workers.remove(swarmId) != null;
        NaniteClaim cl = claimId == null ? null : find(colonyId, claimId);
        // Both removals count, so losing either the roster entry or the claim link alone still
        // marks the colony changed.
        if (cl != null) changed |= cl.swarms.remove(swarmId);
        if (changed) Colonies.changed();
    }

    /** A status snapshot: one header line, then one line per claim. */
    public static List<String> status() {
        List<String> out = new ArrayList<>();
        out.add("nanite.enabled " + AllanexConfig.NANITE_ENABLED.get() + ", stopped " + halted
                + ", edits last tick " + String.format(Locale.ROOT, "%.3f", NaniteEngine.editsLastTick())
                + " of " + AllanexConfig.NANITE_GLOBAL_EDITS_PER_TICK.get());
        for (Colony c : Colonies.registry().all()) for (NaniteClaim cl : c.claims) {
            out.add(c.name + " claim " + cl.id.toString().substring(0, 8) + " hive " + cl.hivePos.toShortString()
                    + " " + shown(cl).getSerializedName() + " " + cl.percent() + "%"
                    + " layer " + Math.min(cl.layer(), cl.layers()) + "/" + cl.layers()
                    + " cursor y " + cl.cursorY + " i " + cl.cursorI
                    + " swarms " + cl.swarms.size());
        }
        return out;
    }
}
