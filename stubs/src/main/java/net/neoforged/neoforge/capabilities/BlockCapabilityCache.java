// Stand-in for the loader's cached block capability lookup (net.neoforged.neoforge.capabilities.BlockCapabilityCache).
package net.neoforged.neoforge.capabilities;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.function.BooleanSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * A capability lookup bound to one position. getCapability asks the capability afresh each time;
 * {@link #invalidate} (called by the host when the block or block entity at a position changes)
 * runs the invalidation listener of every still-valid cache at that position.
 */
public final class BlockCapabilityCache<T, C> {
    private static final Map<BlockCapabilityCache<?, ?>, Boolean> LIVE = Collections.synchronizedMap(new WeakHashMap<>());

    private final BlockCapability<T, C> capability;
    private final ServerLevel level;
    private final BlockPos pos;
    private final C context;
    private final BooleanSupplier isValid;
    private final Runnable invalidationListener;

    private BlockCapabilityCache(BlockCapability<T, C> capability, ServerLevel level, BlockPos pos, C context,
                                 BooleanSupplier isValid, Runnable invalidationListener) {
        this.capability = capability;
        this.level = level;
        this.pos = pos.immutable();
        this.context = context;
        this.isValid = isValid;
        this.invalidationListener = invalidationListener;
    }

    public static <T, C> BlockCapabilityCache<T, C> create(BlockCapability<T, C> capability, ServerLevel level, BlockPos pos,
                                                           C context, BooleanSupplier isValid, Runnable invalidationListener) {
        BlockCapabilityCache<T, C> cache = new BlockCapabilityCache<>(capability, level, pos, context, isValid, invalidationListener);
        LIVE.put(cache, Boolean.TRUE);
        return cache;
    }

    public @Nullable T getCapability() {
        return capability.getCapability(level, pos, null, null, context);
    }

    /** The capabilities at pos may have changed: notifies the caches there; invalid ones are dropped. */
    public static void invalidate(Level level, BlockPos pos) {
        List<BlockCapabilityCache<?, ?>> hit = new ArrayList<>();
        synchronized (LIVE) {
            for (BlockCapabilityCache<?, ?> c : LIVE.keySet()) {
                if (c.level == level && c.pos.equals(pos)) hit.add(c);
            }
        }
        for (BlockCapabilityCache<?, ?> c : hit) {
            if (c.isValid.getAsBoolean()) {
                c.invalidationListener.run();
            } else {
                LIVE.remove(c);
            }
        }
    }
}
