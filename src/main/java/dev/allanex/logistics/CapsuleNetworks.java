package dev.allanex.logistics;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Process-global index: which owner stations hold which capsule networks,
 * and the client's per-block render index. Weak keys, so levels aren't
 * kept alive.
 */
public final class CapsuleNetworks {
    /** Per-level counter, bumped when a tube topology may have changed. */
    private static final Map<Level, int[]> EPOCH = new WeakHashMap<>();

    public static void bump(Level level) {
        // A one-element array lets the counter be bumped in place through computeIfAbsent.
        EPOCH.computeIfAbsent(level, l -> new int[1])[0]++;
    }

    public static int epoch(Level level) {
        // Reading creates the entry, so a level never seen before reads 0.
        return EPOCH.computeIfAbsent(level, l -> new int[1])[0];
    }

    // Server: owner station position -> network
    private static final Map<Level, Map<Long, CapsuleNetwork>> HOLDERS = new WeakHashMap<>();

    // Client: owner station position -> (block position -> capsules occupying it)
    private static final Map<Level, Map<Long, Map<Long, List<Capsule>>>> CLIENT = new WeakHashMap<>();

    private CapsuleNetworks() {}

    /** Networks currently in the CLOGGED state. */
    public static int cloggedNetworks(Level level) {
        int n = 0; for (CapsuleNetwork net : HOLDERS.getOrDefault(level, Map.of()).values())
            if (net.state() == CapsuleNetwork.State.CLOGGED) n++;
        return n;
    }

    public static int capsulesWaiting(Level level) {
        int n = 0; for (var net : HOLDERS.getOrDefault(level, Map.of()).values()) n += net.waiting();
        return n;
    }

    /** The anchor network whose topology contains this tube block. */
    public static @Nullable CapsuleNetwork containing(Level level, long tube) {
        for (var net : HOLDERS.getOrDefault(level, Map.of()).values()) {
            // Only anchors count, since a non-anchor holder may still carry a topology it no
            // longer ticks.
            if (net.topology().tubes.contains(tube) && net.isAnchor()) return net;
        }
        return null;
    }

    /** A tube block disappeared: every registered network drops the
     *  capsules riding it. Iterates over a copy of the networks. */
    public static void tubeRemoved(ServerLevel sl, BlockPos pos) {
        for (var net : java.util.List.copyOf(HOLDERS.getOrDefault(sl, Map.of()).values()))
            net.dropIn(sl, pos.asLong());
    }

    public static @Nullable CapsuleStationBlockEntity station(Level level, long pos) {
        BlockPos p = BlockPos.of(pos);
        // isLoaded is checked first so a lookup does not pull in an unloaded chunk; removed block
        // entities count as absent.
        return level.isLoaded(p) && level.getBlockEntity(p) instanceof CapsuleStationBlockEntity s
                && !s.isRemoved() ? s : null;
    }

    // ---- client-side render index --------------------------------------------

    public static List<Capsule> clientAt(Level level, BlockPos pos) {
        Map<Long, Map<Long, List<Capsule>>> all = CLIENT.get(level);
        if (all == null) return List.of();
        List<Capsule> out = new ArrayList<>();
        // One block can hold capsules from several owners' networks, so all are merged into a new
        // list.
        for (Map<Long, List<Capsule>> byBlock : all.values()) {
            out.addAll(byBlock.getOrDefault(pos.asLong(), List.of()));
        }
        return out;
    }

    // ---- internals (package) ---------------------------------------------------

    static void register(Level l, long owner, CapsuleNetwork net) {
        // A later register for the same owner position replaces the earlier network.
        HOLDERS.computeIfAbsent(l, k -> new HashMap<>()).put(owner, net);
    }

    static void unregister(Level l, long owner, CapsuleNetwork net) {
        var m = HOLDERS.get(l);
        if (m != null) m.remove(owner, net);
    }

    static void publish(Level l, long owner, Map<Long, List<Capsule>> byBlock) {
        // Each clientTick replaces this owner's whole block map rather than merging into it.
        CLIENT.computeIfAbsent(l, k -> new HashMap<>()).put(owner, byBlock);
    }

    static void unpublish(Level l, long owner) {
        var m = CLIENT.get(l);
        if (m != null) m.remove(owner);
    }
}
