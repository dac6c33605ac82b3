package dev.allanex.logistics;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.NavigableMap;
import java.util.Set;
import java.util.TreeMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The physical shape of one tube network: an immutable snapshot of what a flood found.
 *
 * <p>Each station records the tube block in front of its mouth, so {@link #path} can rebuild the
 * tube route between two points of the network.
 */
public final class CapsuleTopology {
    /** Upper bound on stations per network. */
    public static final int MAX_STATIONS = 32;
    /**
     * Shared result for a loaded start that is not a tube. It has no stations and is not
     * incomplete, so it is never runnable.
     */
    public static final CapsuleTopology EMPTY = new CapsuleTopology(Set.of(), Collections.emptyNavigableMap(), List.of(), false, false);

    /**
     * Cached once because Direction.values() returns a new array on every call.
     */
    private static final Direction[] DIRS = Direction.values();

    /**
     * Turns a byte from path back into a Direction. The index must be 0 to 5.
     */
    public static Direction dir(int index) {
        return DIRS[index];
    }

    /** Tube blocks, station blocks excluded. */
    public final Set<Long> tubes;
    /** station block → the tube block in front of its mouth. */
    public final NavigableMap<Long, Long> stations;
    /** One block per chunk the flood touched — {@link #loaded} asks the level about exactly these. */
    public final List<BlockPos> chunkProbes;
    /** The flood hit the tube cap or {@link #MAX_STATIONS} and stopped early. */
    public final boolean tooLarge;
    /** Part of the network borders on unloaded chunks. */
    public final boolean incomplete;

    //from -> BFS parent map starting at `from`, memoised so repeated routes don't search again
    private final Map<Long, Map<Long, Long>> parents = new HashMap<>();

    private CapsuleTopology(Set<Long> tubes, NavigableMap<Long, Long> stations,
            List<BlockPos> chunkProbes, boolean tooLarge, boolean incomplete) {
        this.tubes = tubes;
        this.stations = stations;
        this.chunkProbes = chunkProbes;
        this.tooLarge = tooLarge;
        this.incomplete = incomplete;
    }

    /**
     * Flood the network containing {@code start}. Only loaded chunks are walked; a neighbour in
     * an unloaded chunk marks the result {@link #incomplete}.
     */
    public static CapsuleTopology flood(Level level, BlockPos start, int tubeCap) {
        // An unloaded start gives an empty but incomplete result, so callers flood again later. A
        // loaded non-tube start gives EMPTY.
        if (!level.isLoaded(start) || !CapsuleTubeBlock.isTube(level.getBlockState(start))) {
            return level.isLoaded(start) ? EMPTY : new CapsuleTopology(Set.of(), Collections.emptyNavigableMap(), List.of(), false, true);
        }
        Set<Long> tubes = new HashSet<>();
        var stations = new TreeMap<Long, Long>();
        // Keeps the first block found in each chunk, in flood order. One probe per chunk is enough
        // for loaded().
        var probes = new LinkedHashMap<Long, BlockPos>(); //pack → probe
        var queue = new ArrayDeque<BlockPos>();
        boolean tooLarge = false, incomplete = false;
        tubes.add(start.asLong());
        probes.put(ChunkPos.pack(start), start.immutable());
        queue.add(start.immutable());
        search:
        while (!queue.isEmpty()) {
            BlockPos p = queue.poll();
            for (Direction d : DIRS) {
                BlockPos n = p.relative(d);
                long nl = n.asLong();
                // Each block is taken once. Stations are stored but never queued, so the flood
                // does not pass through them.
                if (tubes.contains(nl) || stations.containsKey(nl)) continue;
                if (!level.isLoaded(n)) {
                    incomplete = true;
                    continue;
                }
                BlockState s = level.getBlockState(n);
                if (CapsuleTubeBlock.isTube(s)) {
                    // The cap is checked before adding, so tubes never grows past tubeCap. The
                    // start already counts as one, so with a cap of 1 any second tube marks the
                    // result tooLarge.
                    if (tubes.size() >= tubeCap) {
                        tooLarge = true;
                        break search;
                    }
                    tubes.add(nl);
                    queue.add(n);
                } else if (CapsuleStationBlock.mouthOf(s) == d.getOpposite()) {
                    if (stations.size() >= MAX_STATIONS) {
                        tooLarge = true;
                        break search;
                    }
                    stations.put(nl, p.asLong());
                } else {
                    // Foreign blocks may be looked at again from another tube. They add no chunk
                    // probe.
                    continue; //foreign block: looked at, not stored
                }
                probes.putIfAbsent(ChunkPos.pack(n), n);
            }
        }
        // Copies make the snapshot immutable. Only the memo map changes after this.
        return new CapsuleTopology(Set.copyOf(tubes),
                Collections.unmodifiableNavigableMap(stations),
                List.copyOf(probes.values()), tooLarge, incomplete);
    }

    /** Deterministic anchor: the lowest-keyed station. */
    public @Nullable Long anchor() {
        // TreeMap order gives the smallest packed position, whichever block the flood started
        // from.
        return stations.isEmpty() ? null : stations.firstKey();
    }

    /** Neither too large nor incomplete, and with at least one station. */
    public boolean runnable() {
        return !tooLarge && !incomplete && !stations.isEmpty();
    }

    /** Every probe chunk is loaded. */
    public boolean loaded(Level level) {
        for (BlockPos p : chunkProbes) {
            if (!level.isLoaded(p)) return false;
        }
        return true;
    }

    public boolean contains(long block) {
        return tubes.contains(block) || stations.containsKey(block);
    }

    /**
     * The route from block {@code from} to station {@code to}, as one {@link Direction} ordinal
     * per step.
     *
     * @return null if {@code from} equals {@code to}, {@code from} is not in the network,
     *         {@code to} is not a station, or there is no route.
     */
    public byte @Nullable [] path(long from, long to) {
        // A route to itself returns null, not an empty array.
        if (from == to || !contains(from) || !stations.containsKey(to)) return null;
        // Never cleared, because tubes and stations never change after construction.
        Map<Long, Long> par = parents.computeIfAbsent(from, this::bfs);
        if (!par.containsKey(to)) return null;
        List<Long> chain = new ArrayList<>();
        // Walks parent links back from the target. It ends because every key in par leads back to
        // from.
        for (long b = to; b != from; b = par.get(b)) chain.add(b);
        chain.add(from);
        Collections.reverse(chain);
        // N+1 blocks give N steps. For tube A, tube T, station S the chain is [A, T, S] and the
        // result holds 2 ordinals.
        byte[] out = new byte[chain.size() - 1];
        for (int i = 0; i < out.length; i++) {
            out[i] = (byte) step(chain.get(i), chain.get(i + 1));
        }
        return out;
    }

    /**
     * Does this capsule's route still hold? Every block from where it stands up to the end of its
     * path must still be a tube, and the final block must still be its target station, reached
     * through that station's mouth.
     */
    public boolean intact(Capsule c) {
        if (c.path.length == 0) return false;
        long[] b = c.blocks();
        // Blocks the capsule has already left are not checked.
        for (int i = c.occIndex(c.pos); i < c.path.length; i++) {
            if (!tubes.contains(b[i])) return false;
        }
        // Long against long unboxes, so this compares values. The last block must be a station
        // whose recorded mouth is the block just before it.
        Long mouth = stations.get(b[c.path.length]);
        return mouth != null && mouth == b[c.path.length - 1] && b[c.path.length] == c.target;
    }

    private Map<Long, Long> bfs(long from) {
        Map<Long, Long> par = new HashMap<>();
        par.put(from, from);
        var queue = new ArrayDeque<Long>();
        queue.add(from);
        while (!queue.isEmpty()) {
            long block = queue.poll();
            // Any station other than the start is an end point. Routes never run through a
            // station.
            if (block != from && stations.containsKey(block)) continue; //reachable, not a conduit
            for (long n : neighbours(block)) {
                if (par.containsKey(n)) continue;
                par.put(n, block);
                queue.add(n);
            }
        }
        return par;
    }

    private List<Long> neighbours(long block) {
        Long mouth = stations.get(block);
        if (mouth != null) return List.of(mouth); //the mouth is this station's only link
        List<Long> out = new ArrayList<>(6);
        BlockPos p = BlockPos.of(block);
        for (Direction d : DIRS) {
            long n = p.relative(d).asLong();
            Long m = stations.get(n);
            // A neighbouring station counts only when this tube is its recorded mouth.
            if (tubes.contains(n) || (m != null && m == block)) out.add(n);
        }
        return out;
    }

    /** Direction ordinal of the single unit step between two adjacent blocks. */
    private static int step(long fromBlock, long toBlock) {
        BlockPos pa = BlockPos.of(fromBlock);
        BlockPos pb = BlockPos.of(toBlock);
        for (Direction d : DIRS) {
            if (pa.relative(d).equals(pb)) return d.ordinal();
        }
        // Cannot happen for chains built from neighbours(), which are always one step apart.
        throw new IllegalStateException("Route blocks " + pa.toShortString() + " and " + pb.toShortString() + " are not adjacent");
    }
}
