package dev.allanex.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/**
 * Treats the loaded Matter Buffers standing inside one colony as one volume.
 * A withdrawal commits all or nothing. Tracking and the withdrawal log are
 * kept in memory only.
 */
public final class MatterBank {
    public static final int LOG_SIZE = 16;
    public static final String DEFAULT_REASON = "Matter";

    /**
     * Keyed weakly by level, so a discarded level does not stay reachable through this map. Each
     * level holds the positions of tracked buffer centers.
     */
    private static final Map<Level, Set<BlockPos>> LIVE = new WeakHashMap<>();
    /**
     * One log per colony id, kept in memory only.
     */
    private static final Map<UUID, ArrayDeque<Withdrawal>> LOG = new HashMap<>();

    /** Summed used, free and capacity of a colony's buffers. */
    public record Totals(long used, long free, long capacity) {
        /** {@code (used + free) / capacity}, 0 when there is no capacity. */
        public double fill() {
            // For example, used 30, free 10 and capacity 80 give 0.5.
            return capacity <= 0 ? 0 : (double) (used + free) / capacity;
        }
    }

    /**
     * One entry of a colony's withdrawal log. {@code time} is the server game
     * time of the withdrawal.
     */
    public record Withdrawal(long time, long amount, String reason) {
        public static final Codec<Withdrawal> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.LONG.fieldOf("time").forGetter(Withdrawal::time),
                Codec.LONG.fieldOf("amount").forGetter(Withdrawal::amount),
                Codec.STRING.fieldOf("reason").forGetter(Withdrawal::reason)
        ).apply(i, Withdrawal::new));
    }

    private MatterBank() {
    }

    // ---- tracking -------------------------------------------------------

    static void track(ServerLevel level, BlockPos center, boolean loaded) {
        if (loaded) {
            // Stored immutable, so a mutable position passed in cannot change the set entry later.
            LIVE.computeIfAbsent(level, k -> new HashSet<>()).add(center.immutable());
        } else {
            var s = LIVE.get(level);
            if (s != null) s.remove(center);
        }
    }

    // ---- queries --------------------------------------------------------

    /** Loaded buffer centers of this level, sorted by position. */
    public static List<MatterBufferBlockEntity> loaded(ServerLevel level) {
        var out = new ArrayList<MatterBufferBlockEntity>();
        // Iterates a copy of the set. Stale positions are skipped: unloaded, no longer a buffer,
        // removed, or not a center.
        for (var p : List.copyOf(LIVE.getOrDefault(level, Set.of()))) {
            if (level.isLoaded(p) && level.getBlockEntity(p) instanceof MatterBufferBlockEntity b
                    && !b.isRemoved() && b.isCenter()) out.add(b);
        }
        // Packed-position order keeps results the same between calls.
        out.sort(Comparator.comparingLong(b -> b.getBlockPos().asLong()));
        return out;
    }

    /** A colony's loaded buffers on this level, deterministic order.
     * Empty whenever the domain dimension is not this level's. */
    public static List<MatterBufferBlockEntity> inDomain(ServerLevel level, Colony c) {
        // Buffers of other dimensions never count for the colony.
        if (!c.dimension.equals(level.dimension())) return List.of();
        return loaded(level).stream().filter(b -> Colonies.inside(c, b.getBlockPos())).toList();
    }

    /** Free matter in the colony's buffers. A check, never a commitment. */
    public static long available(ServerLevel level, Colony c) {
        return inDomain(level, c).stream().mapToLong(MatterBufferBlockEntity::free).sum();
    }

    /** Summed numbers of the colony's buffers. */
    public static Totals totals(ServerLevel level, Colony c) {
        long used = 0, free = 0, cap = 0;
        for (var b : inDomain(level, c)) {
            used += b.used();
            free += b.free();
            cap += b.capacity();
        }
        return new Totals(used, free, cap);
    }

    // ---- commitment -----------------------------------------------------

    /** Draws {@code amount} from the colony's buffers. All or nothing. */
    public static boolean withdraw(ServerLevel level, Colony c, long amount) {
        return withdraw(level, c, amount, DEFAULT_REASON);
    }

    /** {@link #withdraw(ServerLevel, Colony, long)} with a reason for the log. */
    public static boolean withdraw(ServerLevel level, Colony c, long amount, String reason) {
        // Zero or negative amounts succeed without drawing or logging.
        if (amount <= 0) return true;
        // Copied into a mutable list, because Stream.toList cannot be sorted.
        var buffers = new ArrayList<>(inDomain(level, c));
        // check first, so nothing is drawn when the total falls short
        if (buffers.stream().mapToLong(MatterBufferBlockEntity::free).sum() < amount) return false;

        // most free matter first, then by position
        buffers.sort(Comparator.<MatterBufferBlockEntity>comparingLong(b -> -b.free())
                .thenComparingLong(b -> b.getBlockPos().asLong()));
        long left = amount;
        for (var b : buffers) {
            // Buffers with free 50, 30 and 20 and an amount of 70 give 50 from the first and 20
            // from the second.
            long take = Math.min(left, b.free());
            if (take > 0 && b.takeFree(take)) left -= take;
            // Stops once the amount is covered, so later buffers are untouched.
            if (left == 0) break;
        }
        // Appends the entry and drops the oldest ones beyond LOG_SIZE (16).
        var log = LOG.computeIfAbsent(c.id, k -> new ArrayDeque<>());
        log.addLast(new Withdrawal(level.getGameTime(), amount, reason));
        while (log.size() > LOG_SIZE) log.removeFirst();
        return true;
    }

    /** The last withdrawals of a colony, oldest first (capped at
     * {@link #LOG_SIZE}). Empty for a colony nobody has drawn from. */
    public static List<Withdrawal> log(Colony c) {
        var log = LOG.get(c.id);
        if (log == null) return List.of();
        return List.copyOf(log);
    }

    /**
     * The nearest loaded buffer within {@code range} of {@code pos}, or null.
     */
    public static @Nullable MatterBufferBlockEntity nearest(ServerLevel level, BlockPos pos, int range) {
        MatterBufferBlockEntity best = null;
        // Squared distances are compared, and the range is squared as a double so large ranges
        // cannot overflow int. With <=, a tie goes to the later buffer in position order.
        double bestD = (double) range * range;
        for (var b : loaded(level)) {
            double d = b.getBlockPos().distSqr(pos);
            if (d <= bestD) {
                bestD = d;
                best = b;
            }
        }
        return best;
    }
}
