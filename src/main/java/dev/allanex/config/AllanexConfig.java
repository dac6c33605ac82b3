/*
 * Builds one NeoForge configuration spec that holds every tunable value of the mod, from power
 * grid budgets to logistics, colony, nanite, restoration and tool limits. A static initializer
 * creates a single builder and opens a named section with push. It defines each value with a
 * default and, for numbers, an inclusive minimum and maximum, then closes the section with pop.
 * Once every section is closed it builds SPEC. Each public field is a handle whose get() returns
 * the value currently loaded from the config file, so callers read the handle when they need the
 * value.
 */
package dev.allanex.config;

import net.neoforged.neoforge.common.ModConfigSpec;

/**
 * Holds only static handles and the built spec; the private constructor keeps it from being
 * instantiated.
 */
public final class AllanexConfig {
    /**
     * Assigned last in the static initializer, after every define and pop, so the built spec
     * contains every value declared in this class.
     */
    public static final ModConfigSpec SPEC;

    /**
     * Power values live in the "power" section. The grid budget is in microseconds: the default
     * 3000 is 3 ms, against the 50 ms a tick lasts at 20 ticks per second. The allowed range runs
     * from 0.5 ms to 50 ms.
     */
    public static final ModConfigSpec.IntValue GRID_TICK_BUDGET_MICROS;
    public static final ModConfigSpec.IntValue GRID_REBUILDS_PER_TICK;
    public static final ModConfigSpec.IntValue SPAN_SYNC_INTERVAL;
    /**
     * These double multipliers all default to 1.0. Heat, rope wear, fire chance and snapped-cable
     * damage accept 0.0 as a minimum, while cooling has a floor of 0.1, so cooling can never be
     * set to zero.
     */
    public static final ModConfigSpec.DoubleValue CABLE_HEAT_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue CABLE_COOLING_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue ROPE_WEAR_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue CABLE_FIRE_CHANCE_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue SNAPPED_CABLE_DAMAGE_MULTIPLIER;
    /**
     * The wind reference floor is 0.01 rather than zero, so a stored 0.0 lies outside the range.
     */
    public static final ModConfigSpec.DoubleValue WIND_REFERENCE;
    public static final ModConfigSpec.BooleanValue BOILER_BURST_ENABLED;
    public static final ModConfigSpec.DoubleValue BOILER_BURST_PRESSURE;
    public static final ModConfigSpec.BooleanValue QUENCH_BREAKS_BLOCKS;
    /**
     * Power-side thresholds and counts are ints, except the singularity cost. That one is a
     * LongValue because its define call uses long literals.
     */
    public static final ModConfigSpec.IntValue FLYWHEEL_RELEASE_MIN_FE;
    public static final ModConfigSpec.BooleanValue ROLLING_FLYWHEEL_BREAKS_BLOCKS;
    public static final ModConfigSpec.DoubleValue LIGHTNING_PULSE_SPEED;
    public static final ModConfigSpec.BooleanValue LIGHTNING_SURGE_ENABLED;
    public static final ModConfigSpec.IntValue SPAN_ATTRACT_RADIUS;
    public static final ModConfigSpec.IntValue LIGHTNING_MAST_RADIUS;
    public static final ModConfigSpec.IntValue LIGHTNING_MAST_STRIKE_CHANCE;
    public static final ModConfigSpec.IntValue LIGHTNING_MAST_STRIKE_FE;
    public static final ModConfigSpec.IntValue FUSE_RESET_TICKS;
    /**
     * Declared as LongValue to match the long overload of defineInRange picked by the 50_000L, 0L
     * and 1_000_000_000L literals. With plain int literals the int overload would be chosen, and
     * its IntValue result could not be assigned here.
     */
    public static final ModConfigSpec.LongValue SINGULARITY_FE_PER_EXPLOSION_RADIUS_SQ;

    /**
     * Material processing handles live in the "materials" section. Their keys carry dots, which
     * the builder splits into nested tables, so the energy multiplier sits at materials, then
     * processing, then energyMultiplier.
     */
    public static final ModConfigSpec.DoubleValue PROCESSING_ENERGY_MULTIPLIER;
    public static final ModConfigSpec.DoubleValue PROCESSING_SPEED_MULTIPLIER;
    public static final ModConfigSpec.IntValue QUERN_TURNS_PER_ITEM;
    public static final ModConfigSpec.DoubleValue CRUCIBLE_CAMPFIRE_SPEED;
    public static final ModConfigSpec.DoubleValue CRUCIBLE_FURNACE_SPEED;
    public static final ModConfigSpec.DoubleValue CRUCIBLE_LAVA_SPEED;
    public static final ModConfigSpec.DoubleValue SLUICE_SOURCE_WATER_SPEED;
    public static final ModConfigSpec.BooleanValue FLOTATION_PUMP_FROM_SOURCE;
    public static final ModConfigSpec.DoubleValue GEODE_CHARGED_SHELL_GROWTH_CHANCE;
    public static final ModConfigSpec.BooleanValue WORLDGEN_OUTCROPS_ENABLED;
    /**
     * The two raw-ore multipliers share the range 1 to 16 but default to 6 and 8.
     */
    public static final ModConfigSpec.IntValue MATTER_RAW_ORE_MULTIPLIER_T5;
    public static final ModConfigSpec.IntValue MATTER_RAW_ORE_MULTIPLIER_T6;
    public static final ModConfigSpec.IntValue MATTER_COMPILER_MU_PER_TICK;

    // ---- Logistics ----
    public static final ModConfigSpec.IntValue CHUTE_SPEED_PU;
    /**
     * The belt, tube and chute speeds below are whole-number ints, and each has a lower bound of
     * at least 50, so none can be configured to zero.
     */
    public static final ModConfigSpec.IntValue BELT_SPEED_PU;
    public static final ModConfigSpec.IntValue BELT_MAX_LINE_LENGTH;
    public static final ModConfigSpec.IntValue BELT_FE_PER_BLOCK;
    public static final ModConfigSpec.IntValue JAM_WARNING_TICKS;
    public static final ModConfigSpec.IntValue TUBE_SPEED_PU;
    public static final ModConfigSpec.IntValue TUBE_MAX_NETWORK_TUBES;
    public static final ModConfigSpec.IntValue TUBE_MAX_CAPSULES;
    /**
     * Cable car length, launcher range and rail, sled and capsule caps are ints bounded in the
     * logistics section.
     */
    public static final ModConfigSpec.IntValue CABLE_CAR_MAX_LENGTH;
    public static final ModConfigSpec.DoubleValue GONDOLA_WIND_FACTOR;
    public static final ModConfigSpec.IntValue GONDOLA_HOLD_DEGREES;
    public static final ModConfigSpec.IntValue LAUNCHER_MAX_RANGE;
    public static final ModConfigSpec.DoubleValue LAUNCHER_CATCH_RADIUS;
    public static final ModConfigSpec.IntValue LAUNCHER_MAX_IN_FLIGHT;
    public static final ModConfigSpec.IntValue MAG_RAIL_MAX_RAILS;
    public static final ModConfigSpec.IntValue MAG_RAIL_MAX_SLEDS;
    public static final ModConfigSpec.IntValue CONDUIT_ITEMS_PER_TICK;
    /**
     * The rack collapse switch and the three rack thresholds are stored separately. Each range is
     * checked only on its own value.
     */
    public static final ModConfigSpec.BooleanValue RACK_COLLAPSE_ENABLED;
    public static final ModConfigSpec.DoubleValue RACK_BEND_THRESHOLD;
    public static final ModConfigSpec.DoubleValue RACK_CRITICAL_THRESHOLD;
    public static final ModConfigSpec.IntValue RACK_COLLAPSE_TICKS;
    public static final ModConfigSpec.DoubleValue RACK_IMPACT_THRESHOLD;
    /**
     * A falling crate cap of 0 is within range.
     */
    public static final ModConfigSpec.IntValue FALLING_CRATE_CAP;
    /**
     * The warehouse and matter-buffer values follow the rack settings inside the same "logistics"
     * section, not a section of their own.
     */
    public static final ModConfigSpec.IntValue WAREHOUSE_RADIUS;
    public static final ModConfigSpec.IntValue WAREHOUSE_QUEUE_SIZE;
    public static final ModConfigSpec.IntValue MATTER_BUFFER_CAPACITY;
    public static final ModConfigSpec.IntValue MATTER_RESERVE;
    public static final ModConfigSpec.IntValue STOCK_SYNC_INTERVAL_TICKS;

    // ---- Colony ----
    public static final ModConfigSpec.BooleanValue COLONY_ENABLED;
    /**
     * Colony handles live in the "colony" section. Their keys also start with "colony.", so each
     * one is nested one table deeper, for example colony, then colony, then enabled.
     */
    public static final ModConfigSpec.IntValue COLONY_MAX_COLONIES_PER_PLAYER;
    public static final ModConfigSpec.BooleanValue COLONY_STARTER_PORTER;
    public static final ModConfigSpec.BooleanValue COLONY_STARTER_MANUAL;
    public static final ModConfigSpec.IntValue COLONY_SENSOR_PERIOD_TICKS;
    public static final ModConfigSpec.IntValue COLONY_PLANNER_PERIOD_TICKS;
    /**
     * The smoothing factor is a double bounded between 0.05 and 1.0, with a default of 0.25.
     */
    public static final ModConfigSpec.DoubleValue COLONY_EMA_ALPHA;
    public static final ModConfigSpec.IntValue COLONY_MAX_OPEN_PROPOSALS;
    public static final ModConfigSpec.IntValue COLONY_ASSISTED_DELAY_TICKS;
    public static final ModConfigSpec.DoubleValue COLONY_BUDGET_MULTIPLIER;
    public static final ModConfigSpec.IntValue COLONY_SITE_EVALS_PER_TICK;
    public static final ModConfigSpec.IntValue COLONY_JOB_ASSIGN_PER_PASS;
    public static final ModConfigSpec.IntValue COLONY_JOB_RETRY_LIMIT;
    public static final ModConfigSpec.BooleanValue COLONY_SIGNS;
    public static final ModConfigSpec.IntValue COLONY_GHOST_MAX_BLOCKS;

    // ---- Colony Memory ----
    public static final ModConfigSpec.IntValue MEMORY_HALF_LIFE_TICKS;
    public static final ModConfigSpec.IntValue MEMORY_MAX_ENTRIES;

    // ---- Pattern storage ----
    public static final ModConfigSpec.IntValue PATTERN_SCAN_CELLS_PER_TICK;
    public static final ModConfigSpec.IntValue PATTERN_REPAIR_SCAN_CELLS_PER_TICK;
    public static final ModConfigSpec.IntValue PATTERN_REPAIR_SCAN_PERIOD_TICKS;

    // ---- Outpost ----
    public static final ModConfigSpec.BooleanValue OUTPOST_CHUNK_TICKETS;
    public static final ModConfigSpec.IntValue OUTPOST_MAX;
    public static final ModConfigSpec.IntValue OUTPOST_MAX_DISTANCE;
    public static final ModConfigSpec.IntValue OUTPOST_MIN_SPACING;
    public static final ModConfigSpec.IntValue OUTPOST_CATCH_UP_CAP_TICKS;
    public static final ModConfigSpec.DoubleValue OUTPOST_CATCH_UP_EFFICIENCY;
    public static final ModConfigSpec.BooleanValue OUTPOST_HV_LINK_LAMPS;

    // ---- Replicator ----
    public static final ModConfigSpec.BooleanValue REPLICATOR_ENABLED;
    public static final ModConfigSpec.IntValue REPLICATOR_MAX_PER_DOMAIN;

    // ---- Nanite ----
    public static final ModConfigSpec.BooleanValue NANITE_ENABLED;
    public static final ModConfigSpec.IntValue NANITE_GLOBAL_EDITS_PER_TICK;
    public static final ModConfigSpec.IntValue NANITE_MAX_CLAIM_XZ;
    public static final ModConfigSpec.IntValue NANITE_MAX_CLAIM_Y;
    public static final ModConfigSpec.IntValue NANITE_FE_BASE;
    public static final ModConfigSpec.IntValue NANITE_FE_PER_HARDNESS;
    public static final ModConfigSpec.IntValue NANITE_FE_CAP;
    public static final ModConfigSpec.IntValue NANITE_MAX_STREAMS_PER_TICK;

    // ---- Seed ----
    public static final ModConfigSpec.BooleanValue SEED_ENABLED;
    public static final ModConfigSpec.IntValue SEED_TARGET_RISE_TICKS;
    public static final ModConfigSpec.IntValue SEED_MAX_RISING_PER_TICK;
    public static final ModConfigSpec.IntValue SEED_MAX_RISING_ENTITIES;

    // ---- Restoration ----
    public static final ModConfigSpec.BooleanValue RESTORATION_ENABLED;
    public static final ModConfigSpec.IntValue RESTORATION_CELLS_PER_TICK_PER_PROJECTOR;
    public static final ModConfigSpec.IntValue RESTORATION_GLOBAL_CELLS_PER_TICK;
    public static final ModConfigSpec.IntValue RESTORATION_SCAN_CELLS_PER_TICK;
    public static final ModConfigSpec.IntValue RESTORATION_FE_PER_BLOCK;

    // ---- Absorb ----
    public static final ModConfigSpec.BooleanValue ABSORB_ENABLED;

    // ---- Workers ----
    public static final ModConfigSpec.BooleanValue WORKER_BLOCK_EDITS;
    public static final ModConfigSpec.DoubleValue WORKER_CAP_MULTIPLIER;
    public static final ModConfigSpec.BooleanValue WORKERS_DAMAGEABLE_BY_NON_MEMBERS;
    public static final ModConfigSpec.IntValue PATH_BUDGET_PER_DOMAIN;
    public static final ModConfigSpec.IntValue IDLE_BRAIN_INTERVAL;
    public static final ModConfigSpec.IntValue MAX_TRAVEL_TICKETS;
    public static final ModConfigSpec.IntValue DOCK_CHARGE_RATE;
    public static final ModConfigSpec.IntValue WINDING_FE_PER_TENSION;
    public static final ModConfigSpec.IntValue NANITE_BLOCKS_PER_SECOND;
    public static final ModConfigSpec.DoubleValue SENTINEL_ARC_DAMAGE;
    public static final ModConfigSpec.BooleanValue STUCK_ALERTS;

    // ---- Aegis ----
    public static final ModConfigSpec.IntValue AEGIS_FE_PER_DAMAGE;
    public static final ModConfigSpec.IntValue AEGIS_TETHER_RANGE;
    public static final ModConfigSpec.IntValue AEGIS_REPEAT_WINDOW_TICKS;

    // ---- Reform ----
    public static final ModConfigSpec.IntValue REFORM_MATTER_COST;
    public static final ModConfigSpec.IntValue REFORM_COOLDOWN_SECONDS;
    public static final ModConfigSpec.IntValue REFORM_OFFSET_BLOCKS;

    // ---- Bastion ----
    public static final ModConfigSpec.IntValue BASTION_FE_RESERVE;

    // ---- Tools & weapons ----
    public static final ModConfigSpec.IntValue TOOLS_MAX_FELL_LOGS;
    public static final ModConfigSpec.IntValue TOOLS_MAX_VEIN_BLOCKS;
    public static final ModConfigSpec.IntValue TOOLS_MATTER_STREAM_RANGE;
    public static final ModConfigSpec.BooleanValue WEAPONS_LANCE_ALLOW_TERRAIN;
    public static final ModConfigSpec.IntValue WEAPONS_DISASSEMBLER_MAX_RESISTANCE;

    // ---- Forge buffer ----
    public static final ModConfigSpec.IntValue FORGE_FE_TOTAL;

    static {
        // One builder is shared by every section. Each push must be matched by a pop before the
        // next section starts, otherwise the following sections would be nested inside the one
        // left open.
        ModConfigSpec.Builder b = new ModConfigSpec.Builder();

        b.push("power");
        // Ints are passed in the order default, minimum, maximum. Here 3000 is the default, and a
        // stored value outside 500 to 50000 fails validation and is corrected when the file is
        // loaded.
        GRID_TICK_BUDGET_MICROS = b.defineInRange("gridTickBudgetMicros", 3000, 500, 50000);
        GRID_REBUILDS_PER_TICK = b.defineInRange("gridRebuildsPerTick", 8, 1, 64);
        SPAN_SYNC_INTERVAL = b.defineInRange("spanSyncInterval", 10, 1, 40);
        CABLE_HEAT_MULTIPLIER = b.defineInRange("cableHeatMultiplier", 1.0, 0.0, 10.0);
        // Cooling is the one multiplier in this group with a floor above zero.
        CABLE_COOLING_MULTIPLIER = b.defineInRange("cableCoolingMultiplier", 1.0, 0.1, 10.0);
        ROPE_WEAR_MULTIPLIER = b.defineInRange("ropeWearMultiplier", 1.0, 0.0, 10.0);
        CABLE_FIRE_CHANCE_MULTIPLIER = b.defineInRange("cableFireChanceMultiplier", 1.0, 0.0, 10.0);
        SNAPPED_CABLE_DAMAGE_MULTIPLIER = b.defineInRange("snappedCableDamageMultiplier", 1.0, 0.0, 10.0);
        WIND_REFERENCE = b.defineInRange("windReference", 0.5, 0.01, 100.0);
        BOILER_BURST_ENABLED = b.define("boilerBurstEnabled", true);
        // The burst pressure must lie between 10.5 and 50.0, so values such as 10.0 are outside
        // the range. Its default is 12.0.
        BOILER_BURST_PRESSURE = b.defineInRange("boilerBurstPressure", 12.0, 10.5, 50.0);
        QUENCH_BREAKS_BLOCKS = b.define("quenchBreaksBlocks", false);
        FLYWHEEL_RELEASE_MIN_FE = b.defineInRange("flywheelReleaseMinFE", 2000, 0, 40000);
        ROLLING_FLYWHEEL_BREAKS_BLOCKS = b.define("rollingFlywheelBreaksBlocks", true);
        LIGHTNING_PULSE_SPEED = b.defineInRange("lightningPulseSpeed", 2.0, 0.5, 16.0);
        LIGHTNING_SURGE_ENABLED = b.define("lightningSurgeEnabled", true);
        SPAN_ATTRACT_RADIUS = b.defineInRange("spanAttractRadius", 16, 0, 64);
        LIGHTNING_MAST_RADIUS = b.defineInRange("lightningMastRadius", 48, 8, 128);
        // The underscore literals are ordinary ints. The largest bound here, 10_000_000, fits well
        // inside Integer.MAX_VALUE.
        LIGHTNING_MAST_STRIKE_CHANCE = b.defineInRange("lightningMastStrikeChance", 3000, 100, 1_000_000);
        LIGHTNING_MAST_STRIKE_FE = b.defineInRange("lightningMastStrikeFE", 120_000, 0, 10_000_000);
        FUSE_RESET_TICKS = b.defineInRange("fuseResetTicks", 200, 20, 6000);
        // The long literals select the LongValue overload that the field's type requires.
        SINGULARITY_FE_PER_EXPLOSION_RADIUS_SQ = b.defineInRange("singularityFePerExplosionRadiusSq", 50_000L, 0L, 1_000_000_000L);
        // Closes "power", so the next push opens "materials" at the top level instead of inside
        // "power".
        b.pop();

        b.push("materials");
        // The dotted key nests a "processing" table inside "materials". The energy and speed
        // multipliers each allow 0.1 to 10.0 around a default of 1.0.
        PROCESSING_ENERGY_MULTIPLIER = b.defineInRange("processing.energyMultiplier", 1.0, 0.1, 10.0);
        PROCESSING_SPEED_MULTIPLIER = b.defineInRange("processing.speedMultiplier", 1.0, 0.1, 10.0);
        QUERN_TURNS_PER_ITEM = b.defineInRange("quern.turnsPerItem", 8, 1, 64);
        // The three crucible speeds share the range 0.1 to 4.0 and differ only in their defaults:
        // 0.5, 1.0 and 1.5.
        CRUCIBLE_CAMPFIRE_SPEED = b.defineInRange("crucible.campfireSpeed", 0.5, 0.1, 4.0);
        CRUCIBLE_FURNACE_SPEED = b.defineInRange("crucible.furnaceSpeed", 1.0, 0.1, 4.0);
        CRUCIBLE_LAVA_SPEED = b.defineInRange("crucible.lavaSpeed", 1.5, 0.1, 4.0);
        // Both this speed and the geode growth chance below are limited to 0.0 through 1.0.
        SLUICE_SOURCE_WATER_SPEED = b.defineInRange("sluice.sourceWaterSpeed", 0.5, 0.0, 1.0);
        FLOTATION_PUMP_FROM_SOURCE = b.define("flotation.pumpFromSource", true);
        GEODE_CHARGED_SHELL_GROWTH_CHANCE = b.defineInRange("geode.chargedShellGrowthChance", 0.2, 0.0, 1.0);
        WORLDGEN_OUTCROPS_ENABLED = b.define("worldgen.outcropsEnabled", true);
        MATTER_RAW_ORE_MULTIPLIER_T5 = b.defineInRange("matter.rawOreMultiplierT5", 6, 1, 16);
        MATTER_RAW_ORE_MULTIPLIER_T6 = b.defineInRange("matter.rawOreMultiplierT6", 8, 1, 16);
        MATTER_COMPILER_MU_PER_TICK = b.defineInRange("matter.compilerMuPerTick", 32, 1, 4096);
        b.pop();

        b.push("logistics");
        // Chute, belt and tube speeds have defaults of 150, 100 and 400, each with its own bounds.
        CHUTE_SPEED_PU = b.defineInRange("chuteSpeedPu", 150, 50, 500);
        BELT_SPEED_PU = b.defineInRange("beltSpeedPu", 100, 50, 400);
        BELT_MAX_LINE_LENGTH = b.defineInRange("beltMaxLineLength", 128, 16, 512);
        BELT_FE_PER_BLOCK = b.defineInRange("beltFePerBlock", 1, 0, 16);
        // At 20 ticks per second, the default of 600 ticks is 30 seconds, and the range covers 5
        // seconds to 5 minutes.
        JAM_WARNING_TICKS = b.defineInRange("jamWarningTicks", 600, 100, 6000);
        TUBE_SPEED_PU = b.defineInRange("tubeSpeedPu", 400, 100, 1000);
        TUBE_MAX_NETWORK_TUBES = b.defineInRange("tubeMaxNetworkTubes", 512, 64, 2048);
        TUBE_MAX_CAPSULES = b.defineInRange("tubeMaxCapsules", 64, 8, 256);
        CABLE_CAR_MAX_LENGTH = b.defineInRange("cableCarMaxLength", 160, 32, 256);
        GONDOLA_WIND_FACTOR = b.defineInRange("gondolaWindFactor", 0.02, 0.0, 0.2);
        GONDOLA_HOLD_DEGREES = b.defineInRange("gondolaHoldDegrees", 45, 20, 60);
        LAUNCHER_MAX_RANGE = b.defineInRange("launcherMaxRange", 96, 16, 160);
        LAUNCHER_CATCH_RADIUS = b.defineInRange("launcherCatchRadius", 1.5, 0.5, 3.0);
        LAUNCHER_MAX_IN_FLIGHT = b.defineInRange("launcherMaxInFlight", 8, 1, 32);
        MAG_RAIL_MAX_RAILS = b.defineInRange("magRailMaxRails", 2048, 256, 8192);
        MAG_RAIL_MAX_SLEDS = b.defineInRange("magRailMaxSleds", 32, 4, 128);
        CONDUIT_ITEMS_PER_TICK = b.defineInRange("conduitItemsPerTick", 64, 1, 512);
        RACK_COLLAPSE_ENABLED = b.define("rackCollapseEnabled", true);
        // Bend allows 0.5 to 2.0 and critical allows 1.0 to 3.0, so the two ranges overlap. A bend
        // of 1.5 with a critical of 1.2 passes validation because each value is checked alone.
        RACK_BEND_THRESHOLD = b.defineInRange("rackBendThreshold", 1.0, 0.5, 2.0);
        RACK_CRITICAL_THRESHOLD = b.defineInRange("rackCriticalThreshold", 1.2, 1.0, 3.0);
        // The default of 1200 ticks is 60 seconds.
        RACK_COLLAPSE_TICKS = b.defineInRange("rackCollapseTicks", 1200, 100, 12000);
        RACK_IMPACT_THRESHOLD = b.defineInRange("rackImpactThreshold", 1.5, 1.0, 5.0);
        FALLING_CRATE_CAP = b.defineInRange("fallingCrateCap", 24, 0, 128);

        WAREHOUSE_RADIUS = b.defineInRange("warehouseRadius", 16, 8, 32);
        WAREHOUSE_QUEUE_SIZE = b.defineInRange("warehouseQueueSize", 16, 4, 64);
        // Capacity defaults to 1048576, which is 2^20. It ranges from 65536 (2^16) to 16777216
        // (2^24).
        MATTER_BUFFER_CAPACITY = b.defineInRange("matterBufferCapacity", 1048576, 65536, 16777216);
        // The reserve's upper bound of 1048576 equals the buffer's default capacity. The two
        // values are validated independently of each other.
        MATTER_RESERVE = b.defineInRange("matterReserve", 65536, 0, 1048576);
        STOCK_SYNC_INTERVAL_TICKS = b.defineInRange("stockSyncIntervalTicks", 100, 20, 1200);
        b.pop();

        // ---- Colony ----
        b.push("colony");
        // Because the key repeats the section name, the stored path is colony, then colony, then
        // enabled.
        COLONY_ENABLED = b.define("colony.enabled", true);
        COLONY_MAX_COLONIES_PER_PLAYER = b.defineInRange("colony.maxColoniesPerPlayer", 1, 1, 16);
        COLONY_STARTER_PORTER = b.define("colony.starterPorter", true);
        COLONY_STARTER_MANUAL = b.define("colony.starterManual", true);
        COLONY_SENSOR_PERIOD_TICKS = b.defineInRange("colony.sensorPeriodTicks", 100, 20, 1200);
        COLONY_PLANNER_PERIOD_TICKS = b.defineInRange("colony.plannerPeriodTicks", 500, 100, 6000);
        COLONY_EMA_ALPHA = b.defineInRange("colony.emaAlpha", 0.25, 0.05, 1.0);
        COLONY_MAX_OPEN_PROPOSALS = b.defineInRange("colony.maxOpenProposals", 8, 1, 32);
        // The default of 24000 ticks is one in-game day. The range runs from 1200 ticks (one
        // minute) to 168000 ticks (seven in-game days).
        COLONY_ASSISTED_DELAY_TICKS = b.defineInRange("colony.assistedDelayTicks", 24000, 1200, 168000);
        COLONY_BUDGET_MULTIPLIER = b.defineInRange("colony.budgetMultiplier", 1.0, 0.1, 10.0);
        COLONY_SITE_EVALS_PER_TICK = b.defineInRange("colony.siteEvalsPerTick", 64, 8, 1024);
        COLONY_JOB_ASSIGN_PER_PASS = b.defineInRange("colony.jobAssignPerPass", 16, 1, 128);
        COLONY_JOB_RETRY_LIMIT = b.defineInRange("colony.jobRetryLimit", 3, 1, 10);
        COLONY_SIGNS = b.define("colony.signs", true);
        // Ghost block limits share the same shape as the mag-rail cap, 256 to 8192 with a default
        // of 2048.
        COLONY_GHOST_MAX_BLOCKS = b.defineInRange("colony.ghostMaxBlocks", 2048, 256, 8192);
        b.pop();

        // ---- Colony memory ----
        b.push("memory");
        // The default half-life of 168000 ticks is seven in-game days. The bounds are one day
        // (24000) and seventy days (1680000).
        MEMORY_HALF_LIFE_TICKS = b.defineInRange("memory.halfLifeTicks", 168000, 24000, 1680000);
        MEMORY_MAX_ENTRIES = b.defineInRange("memory.maxEntries", 256, 16, 1024);
        b.pop();

        // ---- Pattern storage ----
        b.push("pattern");
        // The normal scan has a default of 4096 cells, twice the repair scan's 2048. The repair
        // scan repeats every 1200 ticks, one minute, by default.
        PATTERN_SCAN_CELLS_PER_TICK = b.defineInRange("pattern.scanCellsPerTick", 4096, 512, 32768);
        PATTERN_REPAIR_SCAN_CELLS_PER_TICK = b.defineInRange("pattern.repairScanCellsPerTick", 2048, 256, 16384);
        PATTERN_REPAIR_SCAN_PERIOD_TICKS = b.defineInRange("pattern.repairScanPeriodTicks", 1200, 200, 24000);
        b.pop();

        // ---- Outpost ----
        b.push("outpost");
        OUTPOST_CHUNK_TICKETS = b.define("outpost.chunkTickets", true);
        // The default equals the upper bound of 6, so this can only be lowered. A value of 0 is
        // allowed.
        OUTPOST_MAX = b.defineInRange("outpost.max", 6, 0, 6);
        OUTPOST_MAX_DISTANCE = b.defineInRange("outpost.maxDistance", 512, 64, 2048);
        OUTPOST_MIN_SPACING = b.defineInRange("outpost.minSpacing", 64, 32, 512);
        // The default of 72000 ticks is one hour at 20 ticks per second, or three in-game days. A
        // value of 0 is within range.
        OUTPOST_CATCH_UP_CAP_TICKS = b.defineInRange("outpost.catchUpCapTicks", 72000, 0, 240000);
        // The efficiency is a fraction bounded between 0.0 and 1.0, with a default of 0.75.
        OUTPOST_CATCH_UP_EFFICIENCY = b.defineInRange("outpost.catchUpEfficiency", 0.75, 0.0, 1.0);
        OUTPOST_HV_LINK_LAMPS = b.define("outpost.hvLinkLamps", true);
        b.pop();

        // ---- Replicator ----
        b.push("replicator");
        REPLICATOR_ENABLED = b.define("replicator.enabled", true);
        // The range is 0 to 4, so zero per domain is an accepted setting.
        REPLICATOR_MAX_PER_DOMAIN = b.defineInRange("replicator.maxPerDomain", 2, 0, 4);
        b.pop();

        // ---- Nanite ----
        b.push("nanite");
        NANITE_ENABLED = b.define("nanite.enabled", true);
        NANITE_GLOBAL_EDITS_PER_TICK = b.defineInRange("nanite.globalEditsPerTick", 48, 0, 256);
        // Both claim limits default to their own maximums of 32 and 48, so a config can only
        // shrink them, down to a floor of 8.
        NANITE_MAX_CLAIM_XZ = b.defineInRange("nanite.maxClaimXZ", 32, 8, 32);
        NANITE_MAX_CLAIM_Y = b.defineInRange("nanite.maxClaimY", 48, 8, 48);
        NANITE_FE_BASE = b.defineInRange("nanite.feBase", 200, 0, 100_000);
        NANITE_FE_PER_HARDNESS = b.defineInRange("nanite.fePerHardness", 50, 0, 100_000);
        // The base cost, per-hardness cost and cap all share the range 0 to 100_000, with defaults
        // of 200, 50 and 2000.
        NANITE_FE_CAP = b.defineInRange("nanite.feCap", 2000, 0, 100_000);
        NANITE_MAX_STREAMS_PER_TICK = b.defineInRange("nanite.maxStreamsPerTick", 8, 0, 64);
        b.pop();

        // ---- Seed ----
        b.push("seed");
        SEED_ENABLED = b.define("seed.enabled", true);
        // The default of 900 ticks is 45 seconds, within a range of 10 seconds (200) to 3 minutes
        // (3600).
        SEED_TARGET_RISE_TICKS = b.defineInRange("seed.targetRiseTicks", 900, 200, 3600);
        SEED_MAX_RISING_PER_TICK = b.defineInRange("seed.maxRisingPerTick", 64, 4, 128);
        SEED_MAX_RISING_ENTITIES = b.defineInRange("seed.maxRisingEntities", 512, 64, 2048);
        b.pop();

        // ---- Restoration ----
        b.push("restoration");
        RESTORATION_ENABLED = b.define("restoration.enabled", true);
        // These definitions wrap onto a second line without changing the builder call or its
        // argument order.
        RESTORATION_CELLS_PER_TICK_PER_PROJECTOR =
                b.defineInRange("restoration.cellsPerTickPerProjector", 8, 1, 64);
        RESTORATION_GLOBAL_CELLS_PER_TICK =
                b.defineInRange("restoration.globalCellsPerTick", 32, 1, 256);
        RESTORATION_SCAN_CELLS_PER_TICK =
                b.defineInRange("restoration.scanCellsPerTick", 4096, 256, 32768);
        // A per-block cost of 0 is within range.
        RESTORATION_FE_PER_BLOCK = b.defineInRange("restoration.fePerBlock", 512, 0, 100_000);
        b.pop();

        // ---- Absorb ----
        b.push("absorb");
        // The "absorb" section holds only this switch.
        ABSORB_ENABLED = b.define("absorb.enabled", true);
        b.pop();

        // ---- Workers ----
        b.push("workers");
        WORKER_BLOCK_EDITS = b.define("workerBlockEdits", true);
        // The cap multiplier is a double from 0.25 to 4.0, with a default of 1.0.
        WORKER_CAP_MULTIPLIER = b.defineInRange("workerCapMultiplier", 1.0, 0.25, 4.0);
        WORKERS_DAMAGEABLE_BY_NON_MEMBERS = b.define("workersDamageableByNonMembers", false);
        PATH_BUDGET_PER_DOMAIN = b.defineInRange("pathBudgetPerDomain", 2, 1, 16);
        IDLE_BRAIN_INTERVAL = b.defineInRange("idleBrainInterval", 4, 1, 20);
        MAX_TRAVEL_TICKETS = b.defineInRange("maxTravelTickets", 4, 0, 16);
        DOCK_CHARGE_RATE = b.defineInRange("dockChargeRate", 2000, 100, 100_000);
        // The minimum and the default are both 2, so this value can only be raised, up to 10.
        WINDING_FE_PER_TENSION = b.defineInRange("windingFePerTension", 2, 2, 10);
        NANITE_BLOCKS_PER_SECOND = b.defineInRange("naniteBlocksPerSecond", 8, 1, 40);
        // A double damage value from 1.0 to 40.0, with a default of 8.0.
        SENTINEL_ARC_DAMAGE = b.defineInRange("sentinelArcDamage", 8.0, 1.0, 40.0);
        STUCK_ALERTS = b.define("stuckAlerts", true);
        b.pop();

        // ---- Aegis ----
        b.push("aegis");
        // The minimum of 1 keeps this cost from being configured to zero.
        AEGIS_FE_PER_DAMAGE = b.defineInRange("aegis.fePerDamage", 50_000, 1, 10_000_000);
        AEGIS_TETHER_RANGE = b.defineInRange("aegis.tetherRange", 64, 8, 256);
        // The default window of 10 ticks is half a second, and 0 is within range.
        AEGIS_REPEAT_WINDOW_TICKS = b.defineInRange("aegis.repeatWindowTicks", 10, 0, 40);
        b.pop();

        // ---- Reform ----
        b.push("reform");
        REFORM_MATTER_COST = b.defineInRange("reform.matterCost", 2000, 0, 1_000_000);
        // Counted in seconds: the default of 30 matches 600 ticks, and the maximum of 3600 is one
        // hour.
        REFORM_COOLDOWN_SECONDS = b.defineInRange("reform.cooldownSeconds", 30, 0, 3600);
        REFORM_OFFSET_BLOCKS = b.defineInRange("reform.offsetBlocks", 3, 1, 8);
        b.pop();

        // ---- Bastion ----
        b.push("bastion");
        // The upper bound of 1_000_000_000 is still within int range, so an IntValue is enough
        // here.
        BASTION_FE_RESERVE = b.defineInRange("bastion.feReserve", 1_000_000, 0, 1_000_000_000);
        b.pop();

        // ---- Tools & weapons ----
        b.push("tools");
        TOOLS_MAX_FELL_LOGS = b.defineInRange("tools.maxFellLogs", 256, 16, 1024);
        TOOLS_MAX_VEIN_BLOCKS = b.defineInRange("tools.maxVeinBlocks", 64, 8, 512);
        TOOLS_MATTER_STREAM_RANGE = b.defineInRange("tools.matterStreamRange", 32, 8, 128);
        b.pop();
        // Opens "weapons" as a sibling of "tools", because the pop just above closed "tools".
        b.push("weapons");
        WEAPONS_LANCE_ALLOW_TERRAIN = b.define("weapons.lanceAllowTerrain", true);
        // Resistance limit from 0 to 1200, with a default of 50.
        WEAPONS_DISASSEMBLER_MAX_RESISTANCE = b.defineInRange("weapons.disassemblerMaxResistance", 50, 0, 1200);
        b.pop();

        // ---- Forge buffer ----
        b.push("forge");
        // Defaults to 50_000_000 and is capped at 1_000_000_000, the same ceiling as the bastion
        // reserve.
        FORGE_FE_TOTAL = b.defineInRange("forge.feTotal", 50_000_000, 0, 1_000_000_000);
        b.pop();

        // Built only after the final pop, so every push above has already been closed.
        SPEC = b.build();
    }

    /**
     * Private, so the class is used only through its static members.
     */
    private AllanexConfig() {
    }
}
