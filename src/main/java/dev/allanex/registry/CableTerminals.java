/*
 * Holds a fixed table that maps each cable-hosting block id to its array of cable sockets, and
 * answers three lookups on it. `of` returns a block's whole array. `takesRope` and `takesMetal`
 * both go through `has`, which scans that array for a socket of one `Kind`. The table is built
 * once when the class initialises and is never changed afterwards, so the methods share no mutable
 * state and need no call order. An id that is not in the table counts as hosting no cable: `of`
 * gives null and both predicates give false.
 */
package dev.allanex.registry;

import java.util.Map;

/**
 * The cable-socket positions of every cable-hosting block, in the block's local frame, keyed by
 * block id. Each block maps to its array of terminals.
 */
public final class CableTerminals {

    /** A far-end shape: a fixed metal end, or a rope end wrapped around a wheel. */
    public enum Kind { POINT, RIM }

    /**
     * x/y/z is the socket model point. outX/outZ is the direction the cable leaves the block
     * along. rim is the wheel radius — 0 for a metal terminal.
     */
    public record Terminal(Kind kind, double x, double y, double z, double outX, double outZ, double rim) {}

    /**
     * Each value is one block's sockets in its local frame. In the trailing comments, the middle
     * number is y divided by 50 and x and z are shown unscaled: for example, 44.5 / 50 = 0.89 and
     * 73.5 / 50 = 1.47. The exit direction has only x and z parts, so it always lies in the
     * horizontal plane. Most non-zero pairs have length close to 1; for example, 0.9417² + 0.3363²
     * ≈ 0.8868 + 0.1131 ≈ 1.0. Several single-socket blocks give 0, 0, so any code that uses the
     * direction must cope with a zero vector. Every RIM entry here has radius 3 and every POINT
     * entry has radius 0. Map.ofEntries rejects duplicate ids and null keys or values when it
     * builds the map. Such an entry would therefore make class initialisation fail rather than
     * quietly replace the earlier one.
     */
    private static final Map<String, Terminal[]> TERMINALS = Map.ofEntries(
        Map.entry("wooden_pole", new Terminal[] {
            new Terminal(Kind.POINT, 6.0, 44.5, 0, 1, 0, 0),    // center +x (6, 0.89, 0)
            new Terminal(Kind.POINT, -6.0, 44.5, 0, -1, 0, 0),  // center -x (-6, 0.89, 0)
        }),
        Map.entry("steel_pylon", new Terminal[] {
            new Terminal(Kind.POINT, 6.5, 73.5, 0, 1, 0, 0),    // upper +x (6.5, 1.47, 0)
            new Terminal(Kind.POINT, -6.5, 73.5, 0, -1, 0, 0),  // upper -x (-6.5, 1.47, 0)
            new Terminal(Kind.POINT, 6.5, 59.5, 0, 1, 0, 0),    // lower +x (6.5, 1.19, 0)
            new Terminal(Kind.POINT, -6.5, 59.5, 0, -1, 0, 0),  // lower -x (-6.5, 1.19, 0)
        }),
        Map.entry("hv_pylon", new Terminal[] {
            new Terminal(Kind.POINT, 6.5, 94.0, 0, 1, 0, 0),    // upper +x (6.5, 1.88, 0)
            new Terminal(Kind.POINT, -6.5, 94.0, 0, -1, 0, 0),  // upper -x (-6.5, 1.88, 0)
            new Terminal(Kind.POINT, 6.5, 81.0, 0, 1, 0, 0),    // lower +x (6.5, 1.62, 0)
            new Terminal(Kind.POINT, -6.5, 81.0, 0, -1, 0, 0),  // lower -x (-6.5, 1.62, 0)
        }),
        Map.entry("cryo_node", new Terminal[] {
            new Terminal(Kind.POINT, 10.5, 45.0, 0, 1, 0, 0),   // link-east +x (10.5, 0.90, 0)
            new Terminal(Kind.POINT, -10.5, 45.0, 0, -1, 0, 0), // link-west -x (-10.5, 0.90, 0)
            new Terminal(Kind.POINT, 0, 45.0, 10.5, 0, 1, 0),   // link-south +z (0, 0.90, 10.5)
            new Terminal(Kind.POINT, 0, 45.0, -10.5, 0, -1, 0), // link-north -z (0, 0.90, -10.5)
        }),
        Map.entry("transformer", new Terminal[] {
            new Terminal(Kind.POINT, 4.0, 20.5, 0, 1, 0, 0),    // tie +x (4, 0.41, 0)
            new Terminal(Kind.POINT, -4.0, 20.5, 0, -1, 0, 0),  // tie -x (-4, 0.41, 0)
        }),
        Map.entry("fuse_box", new Terminal[] {
            new Terminal(Kind.POINT, 4.0, 20.5, 3, 0.8, 0.6, 0), // pt_fuse_east (4, 0.41, 3)
            new Terminal(Kind.POINT, -4.0, 20.5, 3, -0.8, 0.6, 0), // pt_fuse_west (-4, 0.41, 3)
        }),
        Map.entry("hand_crank", new Terminal[] {
            new Terminal(Kind.RIM, 0, 20.5, 2, 0, 0, 3),        // pt_rope_handle (0, 0.41, 2), wheel r 3
            new Terminal(Kind.POINT, 6.5, 14.5, 6.5, 0, 0, 0),  // pt_ascender (6.5, 0.29, 6.5)
        }),
        Map.entry("treadwheel", new Terminal[] {
            new Terminal(Kind.RIM, 0, 26.5, 12, 0, 1, 3),       // rope_frontR (0, 0.53, 12), wheel r 3
            new Terminal(Kind.RIM, 0, 26.5, -12, 0, -1, 3),     // rope_frontL (0, 0.53, -12), wheel r 3
            new Terminal(Kind.POINT, 21, 6.5, 7.5, 0.9417, 0.3363, 0), // pt_axle_east (21, 0.13, 7.5)
            new Terminal(Kind.POINT, -21, 6.5, -7.5, -0.9417, -0.3363, 0), // pt_axle_west (-21, 0.13, -7.5)
        }),
        Map.entry("windmill", new Terminal[] {
            new Terminal(Kind.RIM, 0, 10.5, 12, 0, 1, 3),       // rope_hubR (0, 0.21, 12)
            new Terminal(Kind.RIM, 5, 10.5, -12, 0.3846, -0.9231, 3), // rope_hubL (5, 0.21, -12)
            new Terminal(Kind.RIM, 12, 10.5, 0, 1, 0, 3),       // rope_fan_vaneR (12, 0.21, 0)
            new Terminal(Kind.RIM, -12, 10.5, 0, -1, 0, 3),     // rope_fan_vaneL (-12, 0.21, 0)
            new Terminal(Kind.POINT, 5, 4, 12.5, 0.3714, 0.9285, 0), // pt_shaft_east (5, 0.08, 12.5)
            new Terminal(Kind.POINT, -5, 4, -12.5, -0.3714, -0.9285, 0), // pt_shaft_west (-5, 0.08, -12.5)
        }),
        Map.entry("stone_flywheel", new Terminal[] {
            new Terminal(Kind.RIM, 0, 33.5, 12, 0, 1, 3),       // rope_frontR (0, 0.67, 12)
            new Terminal(Kind.RIM, 0, 33.5, -12, 0, -1, 3),     // rope_frontL (0, 0.67, -12)
            new Terminal(Kind.POINT, 23, 7.5, 7, 0.9567, 0.2912, 0), // pt_axle_east (23, 0.15, 7)
            new Terminal(Kind.POINT, -23, 7.5, -7, -0.9567, -0.2912, 0), // pt_axle_west (-23, 0.15, -7)
        }),
        Map.entry("stamp_mill", new Terminal[] {
            new Terminal(Kind.RIM, 0, 36.5, 0, 0, 0, 3),        // rope_drive (0, 0.73, 0)
            new Terminal(Kind.POINT, 6.5, 7.5, 6.5, 0.7071, 0.7071, 0),   // pt_ear_rootNE (6.5, 0.15, 6.5)
            new Terminal(Kind.POINT, -6.5, 7.5, -6.5, -0.7071, -0.7071, 0), // pt_ear_rootSW (-6.5, 0.15, -6.5)
        }),
        Map.entry("winding_post", new Terminal[] {
            new Terminal(Kind.RIM, 0, 20.5, 0, 0, 0, 3),        // rope_hub (0, 0.41, 0)
            new Terminal(Kind.POINT, 8.5, 11.5, 0, 1, 0, 0),    // pt_right (8.5, 0.23, 0)
            new Terminal(Kind.POINT, -8.5, 11.5, 0, -1, 0, 0),  // pt_left (-8.5, 0.23, 0)
        }),
        Map.entry("worker_assembler", new Terminal[] {
            new Terminal(Kind.RIM, 22.5, 36.5, 22.5, 0.7071, 0.7071, 3), // rope_spool_tN (22.5, 0.73, 22.5)
            new Terminal(Kind.RIM, -6.5, 36.5, -6.5, -0.7071, -0.7071, 3), // rope_spool_tS (-6.5, 0.73, -6.5)
            new Terminal(Kind.RIM, 22.5, 36.5, -6.5, 0.7071, -0.7071, 3), // rope_spool_tE (22.5, 0.73, -6.5)
            new Terminal(Kind.RIM, -6.5, 36.5, 22.5, -0.7071, 0.7071, 3), // rope_spool_tW (-6.5, 0.73, 22.5)
            new Terminal(Kind.POINT, 28.5, 21, 22.5, 0.8164, 0.5775, 0), // pt_tether_tN (28.5, 0.42, 22.5)
            new Terminal(Kind.POINT, -12.5, 21, -6.5, -0.8164, -0.5775, 0), // pt_tether_tS (-12.5, 0.42, -6.5)
        }),
        Map.entry("industrial_lamp", new Terminal[] {
            new Terminal(Kind.POINT, 4, 20.5, 4, 0, 0, 0),      // post_node (4, 0.41, 4)
        }),
        Map.entry("capacitor_bank", new Terminal[] {
            new Terminal(Kind.POINT, 4, 20.5, 4, 0, 0, 0),      // pt_top_node (4, 0.41, 4)
        }),
        Map.entry("lightning_mast", new Terminal[] {
            new Terminal(Kind.POINT, 0, 12, 9.5, 0, 1, 0),      // pt_tether_east (0, 0.24, 9.5)
            new Terminal(Kind.POINT, 0, 12, -9.5, 0, -1, 0),    // pt_tether_west (0, 0.24, -9.5)
        }),
        Map.entry("waterwheel", new Terminal[] {
            new Terminal(Kind.POINT, 12.5, 23, 0, 1, 0, 0),     // axle_east (12.5, 0.46, 0)
            new Terminal(Kind.POINT, -12.5, 23, 0, -1, 0, 0),   // axle_west (-12.5, 0.46, 0)
            new Terminal(Kind.RIM, 12, 29.5, 0, 1, 0, 3),       // rope tie east (12, 0.59, 0), seg r 3
            new Terminal(Kind.RIM, -12, 29.5, 0, -1, 0, 3),     // rope tie west (-12, 0.59, 0), seg r 3
        }),
        Map.entry("steam_engine", new Terminal[] {
            new Terminal(Kind.POINT, 6.5, 7.5, 21, 0.4472, 0.8944, 0), // boiler_tip (6.5, 0.15, 21)
            new Terminal(Kind.POINT, -5, 7.5, -5, -0.359, -0.9333, 0), // boiler_root (-5, 0.15, -5)
            new Terminal(Kind.POINT, 6.5, 7.5, 8, 1, 0, 0),     // plate_back (6.5, 0.15, 8)
            new Terminal(Kind.POINT, -12.5, 1.5, 18, -0.7809, 0.6247, 0), // chimney_cap (-12.5, 0.03, 18)
            new Terminal(Kind.RIM, 6.5, 16.5, 15, 0.6805, 0.7328, 3), // coupler_rim_boiler (6.5, 0.33, 15), wheel r 3
            new Terminal(Kind.RIM, -12, 12.5, 15, -0.8638, 0.5039, 3), // coupler_rim_free (-12, 0.25, 15), wheel r 3
        }),
        Map.entry("blast_smelter", new Terminal[] {
            new Terminal(Kind.POINT, 8, 30.5, 15.5, 0, 1, 0),   // oxidizer_north (8, 0.61, 15.5)
            new Terminal(Kind.POINT, 8, 30.5, 0.5, 0, -1, 0),   // oxidizer_south (8, 0.61, 0.5)
        }),
        Map.entry("plate_press", new Terminal[] {
            new Terminal(Kind.POINT, -5, 19.5, 5.5, 0, 0, 0),   // heat_guide (-5, 0.39, 5.5)
        }),
        Map.entry("wire_drawer", new Terminal[] {
            new Terminal(Kind.POINT, 4.5, 19.5, 5, 0, 0, 0),    // lube_intake (4.5, 0.39, 5)
        }),
        Map.entry("steam_turbine", new Terminal[] {
            new Terminal(Kind.POINT, 27.5, 22, 9, 0.9993, 0.0363, 0), // peripheral_intake (27.5, 0.44, 9)
            new Terminal(Kind.POINT, -27.5, 22, 9, -0.9993, 0.0363, 0), // peripheral_outlet (-27.5, 0.44, 9)
        }),
        Map.entry("battery_bank", new Terminal[] {
            new Terminal(Kind.POINT, 4, 20.5, 4, 0, 0, 0),      // pt_top_node (4, 0.41, 4)
        }),
        Map.entry("jaw_crusher", new Terminal[] {
            new Terminal(Kind.POINT, 8, 14, 26.5, 0, 1, 0),     // chain_intake_south (8, 0.28, 26.5)
            new Terminal(Kind.POINT, 25.5, 14, 8, 1, 0, 0),     // chain_outlet_east (25.5, 0.28, 8)
        }),
        Map.entry("magnetic_separator", new Terminal[] {
            new Terminal(Kind.POINT, 5.5, 20.5, 5.5, 0, 0, 0),  // feed_intake (5.5, 0.41, 5.5)
        }),
        Map.entry("electrolyzer", new Terminal[] {
            new Terminal(Kind.POINT, 4.5, 19.5, 5, 0, 0, 0),    // charge_intake (4.5, 0.39, 5)
        }),
        Map.entry("fabricator", new Terminal[] {
            new Terminal(Kind.POINT, 16, 36.5, 4, 0, 0, 0),     // conveyor_intake (16, 0.73, 4)
        }),
        Map.entry("warehouse_controller", new Terminal[] {
            new Terminal(Kind.POINT, 4, 20.5, 4, 0, 0, 0),      // pt_top_node (4, 0.41, 4)
        }),
        Map.entry("capsule_station", new Terminal[] {
            new Terminal(Kind.POINT, 5.5, 17.5, 5.5, 0.7071, 0.7071, 0),   // pt_fuel_resN (5.5, 0.35, 5.5)
            new Terminal(Kind.POINT, -5.5, 17.5, 5.5, -0.7071, 0.7071, 0), // pt_fuel_resC (-5.5, 0.35, 5.5)
        }),
        Map.entry("domain_beacon", new Terminal[] {
            new Terminal(Kind.POINT, 6, 7.5, 0, 1, 0, 0),       // pt_scatter_east (6, 0.15, 0)
            new Terminal(Kind.POINT, -6, 7.5, 0, -1, 0, 0),     // pt_scatter_west (-6, 0.15, 0)
        }),
        Map.entry("recharge_dock", new Terminal[] {
            new Terminal(Kind.POINT, 5.5, 18.5, 6, 0.6757, 0.7372, 0), // pt_coil_nE (5.5, 0.37, 6)
            new Terminal(Kind.POINT, -5.5, 18.5, 6, -0.6757, 0.7372, 0), // pt_coil_nW (-5.5, 0.37, 6)
        }),
        Map.entry("outpost_core", new Terminal[] {
            new Terminal(Kind.POINT, 22.5, 7.5, 8, 1, 0, 0),     // vent_EE (22.5, 0.15, 8)
            new Terminal(Kind.POINT, -6.5, 7.5, 8, -1, 0, 0),    // vent_WW (-6.5, 0.15, 8)
            new Terminal(Kind.POINT, 8, 7.5, 22.5, 0, 1, 0),     // vent_EN (8, 0.15, 22.5)
            new Terminal(Kind.POINT, 8, 7.5, -6.5, 0, -1, 0),    // vent_ES (8, 0.15, -6.5)
        }),
        Map.entry("cable_car_station", new Terminal[] {
            new Terminal(Kind.POINT, 28.5, 26, 22.5, 0.8164, 0.5775, 0), // lower_tie_E (28.5, 0.52, 22.5)
            new Terminal(Kind.POINT, 28.5, 26, -6.5, 0.8164, -0.5775, 0), // lower_tie_E (28.5, 0.52, -6.5)
            new Terminal(Kind.POINT, -12.5, 26, 22.5, -0.8164, 0.5775, 0), // lower_tie_W (-12.5, 0.52, 22.5)
            new Terminal(Kind.POINT, -12.5, 26, -6.5, -0.8164, -0.5775, 0), // lower_tie_W (-12.5, 0.52, -6.5)
        }),
        Map.entry("crate_launcher", new Terminal[] {
            new Terminal(Kind.POINT, 7, 29.5, -6, 0.7593, -0.6508, 0), // rail_contactE (7, 0.59, -6)
            new Terminal(Kind.POINT, -7, 29.5, -6, -0.7593, -0.6508, 0), // rail_contactW (-7, 0.59, -6)
        }),
        Map.entry("froth_flotation_plant", new Terminal[] {
            new Terminal(Kind.POINT, 14.85, 44.5, 14.85, 0.7071, 0.7071, 0), // p_cornerNE (14.85, 0.89, 14.85)
            new Terminal(Kind.POINT, -14.85, 44.5, 14.85, -0.7071, 0.7071, 0), // p_cornerNW (-14.85, 0.89, 14.85)
            new Terminal(Kind.POINT, 14.85, 44.5, -14.85, 0.7071, -0.7071, 0), // p_cornerSE (14.85, 0.89, -14.85)
            new Terminal(Kind.POINT, -14.85, 44.5, -14.85, -0.7071, -0.7071, 0), // p_cornerSW (-14.85, 0.89, -14.85)
        }),
        Map.entry("hydro_turbine", new Terminal[] {
            new Terminal(Kind.POINT, 21, 14.5, 21, 0.7071, 0.7071, 0), // p_cornerFenceNE (21, 0.29, 21)
            new Terminal(Kind.POINT, -21, 14.5, 21, -0.7071, 0.7071, 0), // p_cornerFenceNW (-21, 0.29, 21)
            new Terminal(Kind.POINT, 21, 14.5, -21, 0.7071, -0.7071, 0), // p_cornerFenceSE (21, 0.29, -21)
            new Terminal(Kind.POINT, -21, 14.5, -21, -0.7071, -0.7071, 0), // p_cornerFenceSW (-21, 0.29, -21)
        }),
        Map.entry("wind_tower", new Terminal[] {
            new Terminal(Kind.POINT, 6, 8.5, 6, 0.7071, 0.7071, 0), // strut_NE (6, 0.17, 6)
            new Terminal(Kind.POINT, -6, 8.5, 6, -0.7071, 0.7071, 0), // strut_NW (-6, 0.17, 6)
            new Terminal(Kind.POINT, 6, 8.5, -6, 0.7071, -0.7071, 0), // strut_SE (6, 0.17, -6)
            new Terminal(Kind.POINT, -6, 8.5, -6, -0.7071, -0.7071, 0), // strut_SW (-6, 0.17, -6)
        }),
        Map.entry("magma_tap", new Terminal[] {
            new Terminal(Kind.POINT, 5, 30.5, 5, 0, 0, 0),      // pt_vent (5, 0.61, 5)
        }),
        Map.entry("replicator_foundry", new Terminal[] {
            new Terminal(Kind.POINT, 20, 51.5, 20, 0.7071, 0.7071, 0), // pt_cornerPortN (20, 1.03, 20)
            new Terminal(Kind.POINT, -20, 51.5, 20, -0.7071, 0.7071, 0), // pt_cornerPortE (-20, 1.03, 20)
            new Terminal(Kind.POINT, 20, 51.5, -20, 0.7071, -0.7071, 0), // pt_cornerPortS (20, 1.03, -20)
            new Terminal(Kind.POINT, -20, 51.5, -20, -0.7071, -0.7071, 0), // pt_cornerPortW (-20, 1.03, -20)
        }),
        Map.entry("plasma_separator", new Terminal[] {
            new Terminal(Kind.POINT, 12, 32.5, 18, 0, 0, 0),    // cradle_plate_N (12, 0.65, 18)
        }),
        Map.entry("superconducting_coil", new Terminal[] {
            new Terminal(Kind.POINT, 8, 36.5, 8, 0, 0, 0),      // pt_trough_lN (8, 0.73, 8)
        }),
        Map.entry("plasma_generator", new Terminal[] {
            new Terminal(Kind.POINT, 21.5, 52.5, 21.5, 0.7071, 0.7071, 0), // pt_pad_tN (21.5, 1.05, 21.5)
            new Terminal(Kind.POINT, -21.5, 52.5, 21.5, -0.7071, 0.7071, 0), // pt_pad_tE (-21.5, 1.05, 21.5)
            new Terminal(Kind.POINT, 21.5, 52.5, -21.5, 0.7071, -0.7071, 0), // pt_pad_tS (21.5, 1.05, -21.5)
            new Terminal(Kind.POINT, -21.5, 52.5, -21.5, -0.7071, -0.7071, 0), // pt_pad_tW (-21.5, 1.05, -21.5)
        }),
        Map.entry("mag_rail_station", new Terminal[] {
            new Terminal(Kind.POINT, 12.5, 2, 4.5, 0.9409, 0.3387, 0), // phys_near (12.5, 0.04, 4.5)
            new Terminal(Kind.POINT, -12.5, 2, -4.5, -0.9409, -0.3387, 0), // phys_far (-12.5, 0.04, -4.5)
        }),
        Map.entry("nanite_hive", new Terminal[] {
            new Terminal(Kind.POINT, 27.5, 10, -5.5, 0.8222, -0.5692, 0), // swarm_site (27.5, 0.20, -5.5)
            new Terminal(Kind.POINT, -11.5, 10, 21.5, -0.8222, 0.5692, 0), // swarm_site (-11.5, 0.20, 21.5)
            new Terminal(Kind.POINT, 21.5, 10, 27.5, 0.5692, 0.8222, 0), // swarm_site (21.5, 0.20, 27.5)
            new Terminal(Kind.POINT, -5.5, 10, -11.5, -0.5692, -0.8222, 0), // swarm_site (-5.5, 0.20, -11.5)
        }),
        Map.entry("restoration_projector", new Terminal[] {
            new Terminal(Kind.POINT, 5, 10.5, 5, 0.7071, 0.7071, 0), // shelf_near1 (5, 0.21, 5)
            new Terminal(Kind.POINT, -5, 10.5, 5, -0.7071, 0.7071, 0), // shelf_near2 (-5, 0.21, 5)
            new Terminal(Kind.POINT, 5, 10.5, -5, 0.7071, -0.7071, 0), // shelf_far1 (5, 0.21, -5)
            new Terminal(Kind.POINT, -5, 10.5, -5, -0.7071, -0.7071, 0), // shelf_far2 (-5, 0.21, -5)
        }),
        Map.entry("forge_of_ascension", new Terminal[] {
            new Terminal(Kind.POINT, 20, 68.5, 20, 0.7071, 0.7071, 0), // success_node (20, 1.37, 20)
            new Terminal(Kind.POINT, -20, 68.5, 20, -0.7071, 0.7071, 0), // success_node (-20, 1.37, 20)
            new Terminal(Kind.POINT, 20, 68.5, -20, 0.7071, -0.7071, 0), // success_node (20, 1.37, -20)
            new Terminal(Kind.POINT, -20, 68.5, -20, -0.7071, -0.7071, 0), // success_node (-20, 1.37, -20)
        }),
        Map.entry("seed_matrix", new Terminal[] {
            new Terminal(Kind.POINT, 12, 8.5, 21, 0.4961, 0.8682, 0), // phys_promote_east (12, 0.17, 21)
            new Terminal(Kind.POINT, -12, 8.5, -21, -0.4961, -0.8682, 0), // phys_promote_west (-12, 0.17, -21)
            new Terminal(Kind.POINT, 21, 8.5, -12, 0.8682, -0.4961, 0), // phys_lush_east (21, 0.17, -12)
            new Terminal(Kind.POINT, -21, 8.5, 12, -0.8682, 0.4961, 0), // phys_lush_west (-21, 0.17, 12)
        }),
        Map.entry("matter_compiler", new Terminal[] {
            new Terminal(Kind.POINT, 16, 36.5, 16, 0, 0, 0),    // pt_hopper (16, 0.73, 16)
        }),
        Map.entry("matter_conduit", new Terminal[] {
            new Terminal(Kind.POINT, 5, 20.5, 5, 0, 0, 0),      // pt_top_node (5, 0.41, 5)
        }),
        Map.entry("domain_archive", new Terminal[] {
            new Terminal(Kind.POINT, 4, 20.5, 4, 0, 0, 0),      // pt_top_node (4, 0.41, 4)
        }),
        Map.entry("singularity_core", new Terminal[] {
            new Terminal(Kind.POINT, 12, 12.5, 30, 0.3714, 0.9285, 0), // cradle_rope_oneA (12, 0.25, 30)
            new Terminal(Kind.POINT, -12, 12.5, -30, -0.3714, -0.9285, 0), // cradle_rope_oneB (-12, 0.25, -30)
            new Terminal(Kind.POINT, 30, 12.5, -12, 0.9285, -0.3714, 0), // cradle_rope_twoA (30, 0.25, -12)
            new Terminal(Kind.POINT, -30, 12.5, 12, -0.9285, 0.3714, 0), // cradle_rope_twoB (-30, 0.25, 12)
        }),
        Map.entry("gyro_heart", new Terminal[] {
            new Terminal(Kind.POINT, -34, 8.5, -24, -0.817, -0.5767, 0), // phys_hole0 (-34, 0.17, -24)
            new Terminal(Kind.POINT, 24, 8.5, -34, 0.5767, -0.817, 0), // phys_hole1 (24, 0.17, -34)
            new Terminal(Kind.POINT, 34, 8.5, 24, 0.817, 0.5767, 0), // phys_hole2 (34, 0.17, 24)
            new Terminal(Kind.POINT, -24, 8.5, 34, -0.5767, 0.817, 0), // phys_hole3 (-24, 0.17, 34)
        }));

    /**
     * The constructor is private and the class is final, so the class is used only through its
     * static lookups and is never instantiated.
     */
    private CableTerminals() {}

    /** The block's sockets, or null when it hosts no cable. */
    public static Terminal[] of(String id) {
        // This returns null for any id not in the table, so callers must check the result before
        // indexing it. For example, "steel_pylon" yields four POINT sockets, while an unlisted
        // block id yields null. Maps built by Map.ofEntries do not accept null keys, so passing a
        // null id throws instead of returning null.
        return TERMINALS.get(id);
    }

    /** Whether this block has a rope (RIM) socket. */
    public static boolean takesRope(String id) {
        // This is true when at least one socket of the block is RIM. A block can take both cable
        // kinds: "hand_crank" has one RIM and one POINT socket, so both takesRope and takesMetal
        // return true for it.
        return has(id, Kind.RIM);
    }

    /** Whether this block has a metal (POINT) socket. */
    public static boolean takesMetal(String id) {
        // This is true when at least one socket of the block is POINT. For example, "wooden_pole"
        // has only POINT sockets, so it takes metal but not rope. "windmill" has four RIM and two
        // POINT sockets, so it takes both.
        return has(id, Kind.POINT);
    }

    /**
     * This is the shared check behind both predicates. It looks the id up, then walks the block's
     * sockets in array order until one has the requested kind. The cost grows with the number of
     * sockets, and no block here has more than six.
     */
    private static boolean has(String id, Kind kind) {
        Terminal[] ts = TERMINALS.get(id);
        // An unknown id is answered with false here rather than by iterating over a null array.
        // This lets the predicates accept any id that is not null.
        if (ts == null) return false;
        // The loop stops at the first socket of the requested kind. For "hand_crank" and RIM, it
        // matches at the first entry, so the POINT entry after it is never examined.
        for (Terminal t : ts) if (t.kind() == kind) return true;
        // This line is reached only when no socket of the block has the requested kind. For
        // example, "stamp_mill" asked about POINT matches at its second entry and returns true
        // earlier, while "fuse_box" asked about RIM scans both POINT entries and ends here with
        // false.
        return false;
    }
}
