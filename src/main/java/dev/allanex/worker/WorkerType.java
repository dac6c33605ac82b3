/*
 * Describes each worker kind as an immutable record of combat and movement stats, energy figures,
 * accepted job types, shown model bones, repair item and per-core-tier caps, with one static
 * constant per kind. Derived properties such as FE use, flight, cable tier, stringing cost, lamp
 * colour and model scale come from the tier, the rig name, or a reference comparison against those
 * constants. Lookups by entity type or by id path work only after bind has been called for that
 * kind, and both throw when nothing was bound. subCap reads the config multiplier at each call, so
 * the config must be loaded before caps are asked for.
 */
package dev.allanex.worker;

import dev.allanex.Allanex;
import dev.allanex.colony.ColonyJob;
import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.CableTier;
import dev.allanex.registry.AllanexItems;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Supplier;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.item.Item;

/**
 * Stats, jobs and model parts of each worker kind.
 */
public record WorkerType(
        Identifier id,
        int tier,
        String rig,
        double health,
        double armor,
        double speed,
        int capacity,
        int idleDrain,
        int moveDrain,
        int carryDrain,
        int placeCost,
        int cargoStacks,
        Set<ColonyJob.Type> jobs,
        List<String> shownBones,
        Supplier<Item> repairItem,
        float repairHealth,
        int capCost,
        double reach,
        List<Integer> subCaps) { // cap per core tier 1 to 6

    /**
     * Tier 3 is the threshold for FE, and maxCable and stringCost use the same threshold; for
     * example, BUILDER_DRONE (tier 3) gives true and HAULER_CRAB (tier 2) gives false.
     */
    public boolean fe() { return tier >= 3; }
    /**
     * Only the exact rig name "drone" counts, which here covers the builder drone, surveyor, cable
     * layer and sentinel. The literal is on the left, so a null rig gives false rather than
     * throwing.
     */
    public boolean flying() { return "drone".equals(rig); }
    /** Rope below tier 3, insulated from tier 3, phase for the cable layer. */
    public CableTier maxCable() {
        // Records compare by reference with ==, so only the CABLE_LAYER constant itself matches,
        // not an equal record built elsewhere. This check must come before the tier test, because
        // the cable layer is tier 4 and would otherwise get INSULATED.
        if (this == CABLE_LAYER) return CableTier.PHASE;
        return tier >= 3 ? CableTier.INSULATED : CableTier.ROPE;
    }
    /** Energy to string a cable; free for workers without FE. */
    public int stringCost() {
        // Checked before fe() because the cable layer is tier 4 and would otherwise fall through
        // to the 1000 that other FE workers pay.
        if (this == CABLE_LAYER) return 2000;
        return fe() ? 1000 : 0;
    }

    /** Lamp colour, ARGB. */
    public int lamp() {
        // Each kind is tested by reference in turn and the first match returns; any kind not named
        // here gets the shared fallback colour below.
        if (this == SURVEYOR) return 0xFF7CFF6B;
        if (this == CABLE_LAYER) return 0xFFFF9A3C;
        if (this == SENTINEL) return 0xFFFF3B3B;
        if (this == REPLICATOR) return 0xFFFF5CF0;
        if (this == BUILDER_DRONE) return 0xFF4FE3FF;
        if (this == LOADER) return 0xFFF2F2F2;
        if (this == LINEMAN) return 0xFFFFE066;
        // Porters, hauler crabs and nanite swarms share one colour.
        return 0xFFFFC040;
    }

    /**
     * Only the replicator steps up one and a half blocks; every other kind steps one block.
     */
    public double stepHeight() { return this == REPLICATOR ? 1.5 : 1.0; }
    /**
     * This is a model size multiplier: the replicator is drawn two and a half times normal size,
     * the surveyor smaller, and unlisted kinds at 1.0.
     */
    public float scale() {
        if (this == REPLICATOR) return 2.5F;
        if (this == SURVEYOR) return 0.8F;
        if (this == CABLE_LAYER) return 1.3F;
        if (this == SENTINEL) return 1.1F;
        if (this == LOADER) return 1.2F;
        return 1.0F;
    }

    /**
     * Cap for the given core tier (clamped to 1 to 6), scaled by the config multiplier. A zero cap
     * stays zero; any other is at least 1.
     */
    public int subCap(int coreTier) {
        // The tier is clamped before indexing, so a core tier of 0 reads index 0 and a tier of 9
        // reads index 5. The list must therefore hold six entries, or get throws for the missing
        // index.
        int base = subCaps.get(Math.max(1, Math.min(6, coreTier)) - 1);
        // The cast truncates toward zero, and the max keeps a nonzero base from vanishing. For
        // example, base 4 with multiplier 0.1 gives 0.4, which truncates to 0 and is raised to 1;
        // base 6 with multiplier 1.5 gives 9.
        return base == 0 ? 0 : Math.max(1, (int) (base * AllanexConfig.WORKER_CAP_MULTIPLIER.get().doubleValue()));
    }

    /** Bones that are not shown on every worker. */
    public static final List<String> OPTIONAL_BONES = List.of(
            "carry_rack", "spring_key", "battery_pack", "tool_belt",
            "climb_spikes", "cable_reel", "leg_aux_l", "leg_aux_r", "drill",
            "pod_shell_top", "pod_shell_l", "pod_shell_r", "lamp_mast",
            "claw_l", "claw_r", "cargo_bed", "debris_scoop",
            "fork_mast", "fork_carriage", "fork_tines", "pallet_slot",
            "upg_armor", "upg_cargo", "upg_range", "upg_speed",
            "cargo_claw", "weld_arm", "weld_tip", "nozzle",
            "scanner_dish", "scanner_beam", "spool", "winch_hook", "heavy_plates",
            "arc_gun", "arc_coil");

    /** Bones of the installable upgrades. */
    public static final List<String> UPGRADE_BONES = List.of("upg_speed", "upg_cargo", "upg_armor", "upg_range");

    /** Tier 1 walker, repaired with bronze. */
    public static final WorkerType PORTER = new WorkerType(
            Allanex.id("porter"), 1, "walker", 20, 2, 0.25,
            6000, 1, 20, 10, 40, 1,
            Set.of(ColonyJob.Type.FETCH, ColonyJob.Type.CARRY, ColonyJob.Type.DELIVER,
                    ColonyJob.Type.LEVEL_CUT, ColonyJob.Type.LEVEL_FILL, ColonyJob.Type.PLACE,
                    ColonyJob.Type.STRING_CABLE, ColonyJob.Type.CRANK, ColonyJob.Type.SIGN,
                    ColonyJob.Type.FOUND_OUTPOST),
            List.of("carry_rack", "spring_key"), () -> AllanexItems.BRONZE_INGOT.get(), 4,
            1, 3.5, List.of(4, 6, 6, 6, 6, 6));

    /** Tier 2 crab hauler that also collects debris, repaired with brass. */
    public static final WorkerType HAULER_CRAB = new WorkerType(
            Allanex.id("hauler_crab"), 2, "crab", 30, 4, 0.22,
            12000, 1, 24, 12, 40, 4,
            Set.of(ColonyJob.Type.FETCH, ColonyJob.Type.CARRY, ColonyJob.Type.DELIVER,
                    ColonyJob.Type.COLLECT_DEBRIS, ColonyJob.Type.FOUND_OUTPOST),
            List.of("claw_l", "claw_r", "cargo_bed", "debris_scoop", "spring_key"),
            () -> AllanexItems.BRASS_PLATE.get(), 6,
            1, 2.5, List.of(0, 4, 6, 6, 8, 8));

    /** Tier 3 building drone. */
    public static final WorkerType BUILDER_DRONE = new WorkerType(
            Allanex.id("builder_drone"), 3, "drone", 16, 2, 0.5,
            80000, 100, 400, 0, 250, 2,
            Set.of(ColonyJob.Type.LEVEL_CUT, ColonyJob.Type.LEVEL_FILL, ColonyJob.Type.PLACE,
                    ColonyJob.Type.STRING_CABLE, ColonyJob.Type.SIGN, ColonyJob.Type.DELIVER),
            List.of("cargo_claw", "weld_arm", "weld_tip", "nozzle", "battery_pack"),
            () -> AllanexItems.STEEL_PLATE.get(), 6,
            1, 4.0, List.of(0, 0, 4, 6, 8, 10));

    /** Tier 3 forklift with a large cargo hold, also serving warehouses. */
    public static final WorkerType LOADER = new WorkerType(
            Allanex.id("loader"), 3, "crab", 40, 8, 0.20,
            120000, 20, 300, 100, 0, 27,
            Set.of(ColonyJob.Type.FETCH, ColonyJob.Type.CARRY, ColonyJob.Type.DELIVER,
                    ColonyJob.Type.WAREHOUSE_DELIVER, ColonyJob.Type.WAREHOUSE_STORE),
            List.of("battery_pack", "fork_mast", "fork_carriage", "fork_tines", "pallet_slot"),
            () -> AllanexItems.STEEL_PLATE.get(), 6,
            1, 2.5, List.of(0, 0, 2, 3, 4, 4));

    /** Tier 3 walker that places, strings and cuts cable spans. */
    public static final WorkerType LINEMAN = new WorkerType(
            Allanex.id("lineman"), 3, "walker", 28, 4, 0.25,
            60000, 20, 200, 0, 500, 3,
            Set.of(ColonyJob.Type.PLACE, ColonyJob.Type.STRING_CABLE, ColonyJob.Type.CUT_SPAN),
            List.of("battery_pack", "tool_belt", "climb_spikes", "cable_reel"),
            () -> AllanexItems.STEEL_PLATE.get(), 6,
            1, 3.0, List.of(0, 0, 2, 3, 4, 4));

    /** Tier 4 survey drone. */
    public static final WorkerType SURVEYOR = new WorkerType(
            Allanex.id("surveyor"), 4, "drone", 14, 2, 0.7,
            60000, 100, 300, 0, 0, 1,
            Set.of(ColonyJob.Type.SURVEY),
            List.of("scanner_dish", "scanner_beam", "battery_pack"),
            () -> AllanexItems.STEEL_PLATE.get(), 6,
            1, 4.0, List.of(0, 0, 0, 2, 3, 3).subList(0, 0).isEmpty() ? List.of(0, 0, 0, 2, 2, 3) : List.of(0, 0, 0, 2, 2, 3));

    /** Tier 4 cable-laying drone, the only one that handles phase cable. */
    public static final WorkerType CABLE_LAYER = new WorkerType(
            Allanex.id("cable_layer_drone"), 4, "drone", 30, 6, 0.45,
            200000, 200, 600, 0, 5000, 3,
            Set.of(ColonyJob.Type.PLACE, ColonyJob.Type.STRING_CABLE),
            List.of("cargo_claw", "spool", "winch_hook", "heavy_plates", "battery_pack"),
            () -> AllanexItems.STEEL_PLATE.get(), 6,
            1, 4.0, List.of(0, 0, 0, 2, 3, 4));

    /** Tier 4 armed escort drone. */
    public static final WorkerType SENTINEL = new WorkerType(
            Allanex.id("sentinel"), 4, "drone", 40, 10, 0.6,
            150000, 100, 400, 0, 0, 0,
            Set.of(ColonyJob.Type.ESCORT),
            List.of("arc_gun", "arc_coil", "heavy_plates", "battery_pack"),
            () -> AllanexItems.STEEL_PLATE.get(), 6,
            1, 4.0, List.of(0, 0, 0, 4, 6, 8));

    /** Tier 5 outpost founder. */
    public static final WorkerType REPLICATOR = new WorkerType(
            Allanex.id("replicator_walker"), 5, "walker", 150, 14, 0.18,
            1000000, 100, 1000, 0, 0, 0,
            Set.of(ColonyJob.Type.FOUND_OUTPOST),
            List.of("battery_pack", "leg_aux_l", "leg_aux_r", "drill",
                    "pod_shell_top", "pod_shell_l", "pod_shell_r", "lamp_mast"),
            () -> AllanexItems.LATTICE_ALLOY_INGOT.get(), 20,
            3, 4.0, List.of(0, 0, 0, 0, 2, 2));

    /** Tier 5 swarm without a model rig or jobs of its own. */
    public static final WorkerType NANITE_SWARM = new WorkerType(
            Allanex.id("nanite_swarm"), 5, "none", 40, 0, 0.3,
            50000, 50, 50, 0, 0, 0,
            Set.of(),
            List.of(),
            () -> AllanexItems.NANITE_PASTE.get(), 0,
            2, 0, List.of(0, 0, 0, 0, 2, 3));

    public static final int DEPLOY_RESERVE = 200_000;
    /** Energy per debris block. */
    public static final int DEBRIS_COST = 30;
    /** Energy per survey scan. */
    public static final int SCAN_COST = 2000;
    /** Energy per arc-gun shot. */
    public static final int ARC_SHOT_COST = 1500;

    /**
     * Filled only by bind. Binding the same entity type again replaces the earlier worker kind.
     */
    private static final Map<EntityType<?>, WorkerType> BY_TYPE = new HashMap<>();
    /**
     * Keyed by the id path alone, without the namespace. Two kinds whose ids share a path but
     * differ in namespace would overwrite each other here.
     */
    private static final Map<String, WorkerType> BY_PATH = new HashMap<>();

    /**
     * Both maps are plain HashMaps that are written here and read by of and byPath. Every worker
     * entity type must be bound before either lookup is used for it.
     */
    public static void bind(EntityType<?> type, WorkerType worker) {
        BY_TYPE.put(type, worker);
        BY_PATH.put(worker.id().getPath(), worker);
    }

    public static WorkerType byPath(String path) {
        WorkerType w = BY_PATH.get(path);
        // Throws instead of returning null, so callers never need a null check; an unknown or
        // unbound path stops the caller at once.
        if (w == null) throw new IllegalStateException("No worker type '" + path + "'");
        return w;
    }

    public static WorkerType of(EntityType<?> type) {
        WorkerType w = BY_TYPE.get(type);
        // As with byPath, an entity type that was never passed to bind throws here rather than
        // yielding null.
        if (w == null) throw new IllegalStateException("Entity type " + type + " has no worker type");
        return w;
    }

    /**
     * This is moveDrain divided by 2.5; for example, the porter's 20 gives 8.0 and the
     * replicator's 1000 gives 400.0.
     */
    public double drainPerBlock() { return moveDrain / 2.5; }
}
