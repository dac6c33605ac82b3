package dev.allanex.colony;

import dev.allanex.config.AllanexConfig;

/**
 * Fixed tier table, indexed tier 1..6; out-of-range tiers are clamped.
 */
public final class ColonyTiers {

    private static final int[] DOMAIN_HALF = {16, 24, 32, 48, 64, 96};
    private static final int[] WORKER_CAP = {4, 8, 14, 20, 26, 32};
    private static final int[] MAX_ACTIVE = {1, 2, 3, 4, 6, 8};
    private static final int[] BUDGET = {64, 160, 400, 1000, 2500, 6000};
    private static final int[] LEVELING_EDITS = {64, 128, 256, 512, 1024, 2048};
    private static final int[] COLUMN_DIFF = {2, 3, 4, 5, 6, 8};
    // Pattern Library capacity and max recipe size.
    private static final int[] PATTERN_SLOTS = {0, 4, 12, 24, 48, 128};
    private static final int[] PATTERN_MAX = {0, 16, 24, 32, 40, 48};
    // Administration Beacon count and coverage half domain.
    private static final int[] MAX_BEACONS = {0, 0, 2, 3, 4, 6};
    private static final int[] BEACON_HALF = {0, 0, 16, 16, 24, 24};

    // Outposts: coverage half domain and count, available from tier 4.
    private static final int[] OUTPOST_HALF = {0, 0, 0, 24, 32, 32};
    private static final int[] MAX_OUTPOSTS = {0, 0, 0, 6, 6, 6};
    /** Worker cap per outpost. */
    private static final int[] OUTPOST_WORKER_CAP = {0, 0, 0, 6, 8, 10};

    public static int outpostHalf(int tier) {
        return at(OUTPOST_HALF, tier);
    }

    /** Table cap, further bounded by the outpost cap in config. */
    public static int maxOutposts(int tier) {
        // The config value can lower the table cap but never raise it.
        return Math.min(at(MAX_OUTPOSTS, tier),
                AllanexConfig.OUTPOST_MAX.get());
    }

    public static int outpostWorkerCap(int tier) {
        return at(OUTPOST_WORKER_CAP, tier);
    }

    public static int maxBeacons(int tier) {
        return at(MAX_BEACONS, tier);
    }

    public static int beaconHalf(int tier) {
        return at(BEACON_HALF, tier);
    }

    public static int patternSlots(int tier) {
        return at(PATTERN_SLOTS, tier);
    }

    public static int patternMax(int tier) {
        return at(PATTERN_MAX, tier);
    }

    private ColonyTiers() {
    }

    /**
     * Clamps the tier to 1..6 before indexing, e.g. tier 0 reads the tier 1 entry and tier 9 reads
     * tier 6. Every table must hold exactly six entries.
     */
    private static int at(int[] table, int tier) {
        return table[Math.max(1, Math.min(6, tier)) - 1];
    }

    public static int domainHalf(int tier) {
        return at(DOMAIN_HALF, tier);
    }

    /** Table cap times the global worker cap multiplier, at least 1. */
    public static int workerCap(int tier) {
        // The cast truncates, e.g. 14 × 0.5 = 7, while 4 × 0.2 = 0.8 becomes 0 and is raised to 1.
        return Math.max(1, (int) (at(WORKER_CAP, tier) * AllanexConfig.WORKER_CAP_MULTIPLIER.get()));
    }

    public static int maxActiveProjects(int tier) {
        return at(MAX_ACTIVE, tier);
    }

    public static int dailyBudget(int tier) {
        return at(BUDGET, tier);
    }

    public static int maxLevelingEdits(int tier) {
        return at(LEVELING_EDITS, tier);
    }

    public static int maxColumnDiff(int tier) {
        return at(COLUMN_DIFF, tier);
    }

}
