package dev.allanex.colony;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/**
 * Non-persisted per-colony state, keyed by colony id.
 */
public final class ColonyRuntime {
    private static final Map<UUID, ColonyRuntime> ALL = new HashMap<>();

    public static ColonyRuntime of(Colony c) {
        return ALL.computeIfAbsent(c.id, k -> new ColonyRuntime());
    }

    public static void forget(Colony c) { ALL.remove(c.id); }

    public static void clearAll() { ALL.clear(); }

    /** signal id -> last evaluated value. */
    public final Map<String, Double> snapshot = new LinkedHashMap<>();
    /** Overrides: signal id -> value + absolute game-time expiry. */
    public record Forced(double value, long until) {}
    public final Map<String, Forced> forced = new LinkedHashMap<>();

    public final List<Integer> hotSpans = new ArrayList<>();
    public final List<BlockPos> storages = new ArrayList<>();
    public final List<BlockPos> chargers = new ArrayList<>();
    public final List<BlockPos> generators = new ArrayList<>();
    public final List<BlockPos> boards = new ArrayList<>();
    public final List<BlockPos> transports = new ArrayList<>();
    public final List<BlockPos> machines = new ArrayList<>();
    public final Map<UUID, Integer> patternMissing = new LinkedHashMap<>();
    public final Map<UUID, Integer> patternConflicts = new LinkedHashMap<>();
    public final List<UUID> pendingInstances = new ArrayList<>();
    /** The last repair scan, and when it ran. */
    public PatternRepair.@Nullable Scan repairScan;
    public long repairScanAt = -1L;
    public String rackWarning = "";
    public final List<Integer> networks = new ArrayList<>();
    public final JobBoard jobs = new JobBoard();
    public @Nullable SiteSearch search;
    public final Map<String, Double> bestSite = new LinkedHashMap<>();
    public final List<String> log = new ArrayList<>();
    public final List<double[]> powerHistory = new ArrayList<>();
    public final Map<UUID, Integer> missingWorkers = new HashMap<>();
    public long lastSample = -1L;
    public int @Nullable [] waterColumn;
    public long waterColumnAt = -1L;

    private ColonyRuntime() {}

    /** Marks and separates the parts of a keyed log entry. */
    public static final char LOG_KEY = '\u0001';

    public void logKey(String key, String... args) {
        StringBuilder sb = new StringBuilder().append(LOG_KEY).append(key);
        for (String a : args) sb.append(LOG_KEY).append(a);
        log(sb.toString());
    }

    /** Appends to the log, keeping the newest 32 lines. */
    public void log(String line) {
        log.add(line);
        while (log.size() > 32) log.remove(0);
    }

    /** Reads a signal, preferring an unexpired override and dropping an expired one. */
    public double signal(String id, long gameTime, double fallback) {
        Forced f = forced.get(id);
        if (f != null) {
            if (gameTime <= f.until()) return f.value();
            forced.remove(id);
        }
        return snapshot.getOrDefault(id, fallback);
    }
}
