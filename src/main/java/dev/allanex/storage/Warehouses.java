package dev.allanex.storage;

import dev.allanex.config.AllanexConfig;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/**
 * Registry of warehouse controllers per level: coverage is a fixed cube
 * around each controller, so finding the warehouse that owns a position
 * iterates only the registered controllers.
 */
public final class Warehouses {

    /**
     * Weak keys, so a level that is no longer referenced elsewhere is not kept alive by this
     * registry.
     */
    private static final Map<ServerLevel, Set<BlockPos>> CONTROLLERS = new WeakHashMap<>();

    private Warehouses() {
    }

    static void add(ServerLevel level, BlockPos pos) {
        // An immutable copy, so a mutable position cannot change its hash while it sits in the
        // set.
        CONTROLLERS.computeIfAbsent(level, k -> new HashSet<>()).add(pos.immutable());
    }

    static void remove(ServerLevel level, BlockPos pos) {
        Set<BlockPos> set = CONTROLLERS.get(level);
        if (set != null) set.remove(pos);
    }

    /** Chebyshev distance within the configured warehouse radius. */
    public static boolean covers(BlockPos c, BlockPos pos) {
        // The coverage cube is 2r+1 blocks on a side, e.g. 17 for r = 8.
        int r = AllanexConfig.WAREHOUSE_RADIUS.get();
        return Math.abs(c.getX() - pos.getX()) <= r
                && Math.abs(c.getY() - pos.getY()) <= r
                && Math.abs(c.getZ() - pos.getZ()) <= r;
    }

    /** The covering controller nearest the pos, ties broken by position. */
    public static @Nullable WarehouseControllerBlockEntity ownerOf(ServerLevel level, BlockPos pos) {
        BlockPos best = null;
        for (BlockPos c : CONTROLLERS.getOrDefault(level, Set.of())) {
            if (!covers(c, pos)) continue;
            // Ties on distance go to the lower asLong, so the owner does not depend on set
            // iteration order.
            if (best == null || c.distSqr(pos) < best.distSqr(pos)
                    || (c.distSqr(pos) == best.distSqr(pos) && c.asLong() < best.asLong())) {
                best = c;
            }
        }
        // Null when no controller covers the position or its block entity is gone.
        return best != null && level.getBlockEntity(best) instanceof WarehouseControllerBlockEntity w ? w : null;
    }

    /** A rack's contents changed: reindex the warehouse that owns it, if any. */
    public static void rackChanged(ServerLevel level, BlockPos rack) {
        var w = ownerOf(level, rack);
        // A content change marks only the owner. A layout change below marks every covering
        // controller.
        if (w != null) w.markIndexDirty(false);
    }

    /** The layout at pos changed: mark every covering controller's index dirty. */
    public static void layoutChanged(ServerLevel level, BlockPos pos) {
        // Iterates a snapshot, so the registry can change while controllers are marked.
        for (BlockPos c : Set.copyOf(CONTROLLERS.getOrDefault(level, Set.of()))) {
            if (!covers(c, pos)) continue;
            if (level.getBlockEntity(c) instanceof WarehouseControllerBlockEntity w) {
                w.markIndexDirty(true);
            }
        }
    }

    public static Set<BlockPos> all(ServerLevel level) {
        // A copy is returned, so callers cannot change the registry.
        return Set.copyOf(CONTROLLERS.getOrDefault(level, Set.of()));
    }
}
