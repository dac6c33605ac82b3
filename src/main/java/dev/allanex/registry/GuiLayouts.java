/*
 * Builds one GuiLayout per block menu, each created once when the class loads, from a name string,
 * two size values, an array of x,y position pairs, two counts, six ints written as three
 * coordinate pairs, and a final value. Every layout uses 176 as its first size value, and its
 * final value is always the second size value minus 82: 166 gives 84, and 216 gives 134. Within
 * the six-int group, each coordinate pair is either both -1 or both non-negative. Wherever the
 * second coordinate pair is set, the first count equals the number of position pairs whose x is
 * less than that pair's x.
 */
package dev.allanex.registry;

/**
 * Menu layouts of the blocks, one immutable {@link GuiLayout} per block: screen size, slot
 * positions, slot counts and bar coordinates.
 */
public final class GuiLayouts {

    /**
     * Three pairs sit on the row y=35. The count of 1 equals the pairs left of x=79, the x of the
     * second coordinate pair: 56 is left of it, while 116 and 134 are right of it.
     */
    public static final GuiLayout STAMP_MILL = new GuiLayout("stamp_mill",
            176, 166,
            new int[][] {{56, 35}, {116, 35}, {134, 35}},
            1, 5,
            8, 18, 79, 35, -1, -1,
            84);

    /**
     * Two pairs are stacked at x=38, 18 apart, so count 2 covers both of the pairs left of 79.
     * This layout and BOILER are the only ones that set the third coordinate pair.
     */
    public static final GuiLayout CRUCIBLE = new GuiLayout("crucible",
            176, 166,
            new int[][] {{38, 26}, {38, 44}, {116, 35}},
            2, 6,
            -1, -1, 79, 35, 40, 62,
            84);

    /**
     * The 27 pairs form a 9-by-3 grid with x = 8 + 18·column and y = 18 + 18·row, so column 4, row
     * 2 is (80, 54). Both counts are 0 and every coordinate int is -1.
     */
    public static final GuiLayout CRATE = new GuiLayout("crate",
            176, 166,
            new int[][] {
                    {8, 18}, {26, 18}, {44, 18}, {62, 18}, {80, 18}, {98, 18}, {116, 18}, {134, 18}, {152, 18},
                    {8, 36}, {26, 36}, {44, 36}, {62, 36}, {80, 36}, {98, 36}, {116, 36}, {134, 36}, {152, 36},
                    {8, 54}, {26, 54}, {44, 54}, {62, 54}, {80, 54}, {98, 54}, {116, 54}, {134, 54}, {152, 54}},
            0, 0,
            -1, -1, -1, -1, -1, -1,
            84);

    /**
     * One pair at x=26 and a 3-by-2 block at x 56–92 all lie left of x=120, so the count is 7, the
     * whole array.
     */
    public static final GuiLayout WORKER_ASSEMBLER = new GuiLayout("worker_assembler",
            176, 166,
            new int[][] {{26, 35}, {56, 26}, {74, 26}, {92, 26}, {56, 44}, {74, 44}, {92, 44}},
            7, 5,
            8, 18, 120, 35, -1, -1,
            84);

    /**
     * Index 0 is (80, 54), ahead of the two x=8 pairs, so array order is not left to right. Only
     * the third coordinate pair (62, 56) is set.
     */
    public static final GuiLayout BOILER = new GuiLayout("boiler",
            176, 166,
            new int[][] {{80, 54}, {8, 18}, {8, 54}},
            2, 7,
            -1, -1, -1, -1, 62, 56,
            84);

    /**
     * There is a single pair, and only the first coordinate pair (8, 18) is set.
     */
    public static final GuiLayout ENERGY_STORAGE = new GuiLayout("energy_storage",
            176, 166,
            new int[][] {{152, 35}},
            1, 6,
            8, 18, -1, -1, -1, -1,
            84);

    /**
     * The positions match STAMP_MILL, but the first coordinate pair is -1 and the second count is
     * 6.
     */
    public static final GuiLayout SLUICE = new GuiLayout("sluice",
            176, 166,
            new int[][] {{56, 35}, {116, 35}, {134, 35}},
            1, 6,
            -1, -1, 79, 35, -1, -1,
            84);

    /**
     * A column at x=38 with y 17, 35 and 53 gives three pairs left of 79, hence count 3.
     */
    public static final GuiLayout BLAST_SMELTER = new GuiLayout("blast_smelter",
            176, 166,
            new int[][] {{38, 17}, {38, 35}, {38, 53}, {116, 35}, {134, 35}},
            3, 6,
            8, 18, 79, 35, -1, -1,
            84);

    /**
     * This is STAMP_MILL without the (134, 35) pair.
     */
    public static final GuiLayout PLATE_PRESS = new GuiLayout("plate_press",
            176, 166,
            new int[][] {{56, 35}, {116, 35}},
            1, 5,
            8, 18, 79, 35, -1, -1,
            84);

    /**
     * Pairs at x=38 and x=56 are the two left of 79, hence count 2.
     */
    public static final GuiLayout WIRE_DRAWER = new GuiLayout("wire_drawer",
            176, 166,
            new int[][] {{38, 35}, {56, 35}, {116, 35}},
            2, 5,
            8, 18, 79, 35, -1, -1,
            84);

    /**
     * This is a 3-by-3 grid at x 98–134, y 17–53, with count 0 and no coordinate pair set.
     */
    public static final GuiLayout BELT_SPLITTER = new GuiLayout("belt_splitter",
            176, 166,
            new int[][] {
                    {98, 17}, {116, 17}, {134, 17},
                    {98, 35}, {116, 35}, {134, 35},
                    {98, 53}, {116, 53}, {134, 53}},
            0, 5,
            -1, -1, -1, -1, -1, -1,
            84);

    /**
     * Every argument but the name equals BELT_SPLITTER's, yet this layout builds its own array.
     */
    public static final GuiLayout SORTING_CHUTE = new GuiLayout("sorting_chute",
            176, 166,
            new int[][] {
                    {98, 17}, {116, 17}, {134, 17},
                    {98, 35}, {116, 35}, {134, 35},
                    {98, 53}, {116, 53}, {134, 53}},
            0, 5,
            -1, -1, -1, -1, -1, -1,
            84);

    /**
     * Two pairs at y=18, 40 apart, precede a 9-by-3 grid from y=60, and count 2 equals those
     * leading pairs. The final value is 216 − 82 = 134.
     */
    public static final GuiLayout RACK_2 = new GuiLayout("rack_2",
            176, 216,
            new int[][] {
                    {8, 18}, {48, 18},
                    {8, 60}, {26, 60}, {44, 60}, {62, 60}, {80, 60}, {98, 60}, {116, 60}, {134, 60}, {152, 60},
                    {8, 78}, {26, 78}, {44, 78}, {62, 78}, {80, 78}, {98, 78}, {116, 78}, {134, 78}, {152, 78},
                    {8, 96}, {26, 96}, {44, 96}, {62, 96}, {80, 96}, {98, 96}, {116, 96}, {134, 96}, {152, 96}},
            2, 6,
            -1, -1, -1, -1, -1, -1,
            134);

    /**
     * There is one pair with count 1 and a second count of 9, and no coordinate pair is set.
     */
    public static final GuiLayout PATTERN_LOOM = new GuiLayout("pattern_loom",
            176, 166,
            new int[][] {{152, 18}},
            1, 9,
            -1, -1, -1, -1, -1, -1,
            84);

    /**
     * The position array is empty, and only the second count, 4, is non-zero.
     */
    public static final GuiLayout FUSE_BOX = new GuiLayout("fuse_box",
            176, 166,
            new int[][] {},
            0, 4,
            -1, -1, -1, -1, -1, -1,
            84);

    /**
     * There are no positions, yet the first coordinate pair (8, 18) is set.
     */
    public static final GuiLayout STEAM_TURBINE = new GuiLayout("steam_turbine",
            176, 166,
            new int[][] {},
            0, 6,
            8, 18, -1, -1, -1, -1,
            84);

    /**
     * The arguments are identical to STAMP_MILL's apart from the name.
     */
    public static final GuiLayout JAW_CRUSHER = new GuiLayout("jaw_crusher",
            176, 166,
            new int[][] {{56, 35}, {116, 35}, {134, 35}},
            1, 5,
            8, 18, 79, 35, -1, -1,
            84);

    /**
     * A fourth pair at x=152 continues the 18-step row. The count stays 1 because only x=56 is
     * left of 79.
     */
    public static final GuiLayout MAGNETIC_SEPARATOR = new GuiLayout("magnetic_separator",
            176, 166,
            new int[][] {{56, 35}, {116, 35}, {134, 35}, {152, 35}},
            1, 5,
            8, 18, 79, 35, -1, -1,
            84);

    /**
     * Two pairs (x 38, 56) lie left of 79 and two lie right of it, so the count is 2.
     */
    public static final GuiLayout ELECTROLYZER = new GuiLayout("electrolyzer",
            176, 166,
            new int[][] {{38, 35}, {56, 35}, {116, 35}, {134, 35}},
            2, 5,
            8, 18, 79, 35, -1, -1,
            84);

    /**
     * A 3-by-3 grid at x 30–66 is followed by (124, 55). The second coordinate pair sits at x=94,
     * leaving the nine grid pairs left of it, so the count is 9.
     */
    public static final GuiLayout FABRICATOR = new GuiLayout("fabricator",
            176, 166,
            new int[][] {
                    {30, 17}, {48, 17}, {66, 17},
                    {30, 35}, {48, 35}, {66, 35},
                    {30, 53}, {48, 53}, {66, 53},
                    {124, 55}},
            9, 6,
            8, 18, 94, 35, -1, -1,
            84);

    /**
     * This is RACK_2 plus a third top pair at x=88, 40 past 48, with count 3.
     */
    public static final GuiLayout RACK_3 = new GuiLayout("rack_3",
            176, 216,
            new int[][] {
                    {8, 18}, {48, 18}, {88, 18},
                    {8, 60}, {26, 60}, {44, 60}, {62, 60}, {80, 60}, {98, 60}, {116, 60}, {134, 60}, {152, 60},
                    {8, 78}, {26, 78}, {44, 78}, {62, 78}, {80, 78}, {98, 78}, {116, 78}, {134, 78}, {152, 78},
                    {8, 96}, {26, 96}, {44, 96}, {62, 96}, {80, 96}, {98, 96}, {116, 96}, {134, 96}, {152, 96}},
            3, 6,
            -1, -1, -1, -1, -1, -1,
            134);

    /**
     * There are no positions and no coordinate pairs, and the second count is 5.
     */
    public static final GuiLayout WAREHOUSE_CONTROLLER = new GuiLayout("warehouse_controller",
            176, 166,
            new int[][] {},
            0, 5,
            -1, -1, -1, -1, -1, -1,
            84);

    /**
     * A second size value of 176 gives a final value of 94, the same 82 gap.
     */
    public static final GuiLayout OUTPOST_CORE = new GuiLayout("outpost_core",
            176, 176,
            new int[][] {},
            0, 7,
            -1, -1, -1, -1, -1, -1,
            94);

    /**
     * 27 pairs form three 3-by-3 blocks whose left columns are 7, 63 and 119, each 56 apart, on
     * rows 44, 62 and 80. Count 9 equals the first block.
     */
    public static final GuiLayout CAPSULE_STATION = new GuiLayout("capsule_station",
            176, 230,
            new int[][] {
                    {7, 44}, {25, 44}, {43, 44},
                    {7, 62}, {25, 62}, {43, 62},
                    {7, 80}, {25, 80}, {43, 80},
                    {63, 44}, {81, 44}, {99, 44},
                    {63, 62}, {81, 62}, {99, 62},
                    {63, 80}, {81, 80}, {99, 80},
                    {119, 44}, {137, 44}, {155, 44},
                    {119, 62}, {137, 62}, {155, 62},
                    {119, 80}, {137, 80}, {155, 80}},
            9, 8,
            -1, -1, -1, -1, -1, -1,
            148);

    /**
     * The y=164 row comes first, then (152, 105), then rows 124 and 142, so array order is not top
     * to bottom. Count 10 covers the nine y=164 pairs plus (152, 105).
     */
    public static final GuiLayout LEDGER_TERMINAL = new GuiLayout("ledger_terminal",
            176, 268,
            new int[][] {
                    {8, 164}, {26, 164}, {44, 164}, {62, 164}, {80, 164}, {98, 164}, {116, 164}, {134, 164}, {152, 164},
                    {152, 105},
                    {8, 124}, {26, 124}, {44, 124}, {62, 124}, {80, 124}, {98, 124}, {116, 124}, {134, 124}, {152, 124},
                    {8, 142}, {26, 142}, {44, 142}, {62, 142}, {80, 142}, {98, 142}, {116, 142}, {134, 142}, {152, 142}},
            10, 0,
            -1, -1, -1, -1, -1, -1,
            186);

    /**
     * 56 pairs: a 9-by-3 grid at y 31–67, two pairs at y=94, then the same 27 grid positions
     * again. Count 29 equals the pairs before the repeat, so indices 0 and 29 both sit at (8, 31).
     */
    public static final GuiLayout CABLE_CAR_STATION = new GuiLayout("cable_car_station",
            176, 232,
            new int[][] {
                    {8, 31}, {26, 31}, {44, 31}, {62, 31}, {80, 31}, {98, 31}, {116, 31}, {134, 31}, {152, 31},
                    {8, 49}, {26, 49}, {44, 49}, {62, 49}, {80, 49}, {98, 49}, {116, 49}, {134, 49}, {152, 49},
                    {8, 67}, {26, 67}, {44, 67}, {62, 67}, {80, 67}, {98, 67}, {116, 67}, {134, 67}, {152, 67},
                    {8, 94}, {26, 94},
                    {8, 31}, {26, 31}, {44, 31}, {62, 31}, {80, 31}, {98, 31}, {116, 31}, {134, 31}, {152, 31},
                    {8, 49}, {26, 49}, {44, 49}, {62, 49}, {80, 49}, {98, 49}, {116, 49}, {134, 49}, {152, 49},
                    {8, 67}, {26, 67}, {44, 67}, {62, 67}, {80, 67}, {98, 67}, {116, 67}, {134, 67}, {152, 67}},
            29, 9,
            -1, -1, -1, -1, -1, -1,
            150);

    /**
     * A 9-by-3 grid plus (8, 78) gives 28 pairs, and the count of 28 covers them all.
     */
    public static final GuiLayout CRATE_LAUNCHER = new GuiLayout("crate_launcher",
            176, 232,
            new int[][] {
                    {8, 18}, {26, 18}, {44, 18}, {62, 18}, {80, 18}, {98, 18}, {116, 18}, {134, 18}, {152, 18},
                    {8, 36}, {26, 36}, {44, 36}, {62, 36}, {80, 36}, {98, 36}, {116, 36}, {134, 36}, {152, 36},
                    {8, 54}, {26, 54}, {44, 54}, {62, 54}, {80, 54}, {98, 54}, {116, 54}, {134, 54}, {152, 54},
                    {8, 78}},
            28, 9,
            -1, -1, -1, -1, -1, -1,
            150);

    /**
     * 54 pairs form a 9-by-6 grid from y=32 to 122 in steps of 18. Both counts are 0, and the
     * final value is 236 − 82 = 154.
     */
    public static final GuiLayout DEPOT = new GuiLayout("depot",
            176, 236,
            new int[][] {
                    {8, 32}, {26, 32}, {44, 32}, {62, 32}, {80, 32}, {98, 32}, {116, 32}, {134, 32}, {152, 32},
                    {8, 50}, {26, 50}, {44, 50}, {62, 50}, {80, 50}, {98, 50}, {116, 50}, {134, 50}, {152, 50},
                    {8, 68}, {26, 68}, {44, 68}, {62, 68}, {80, 68}, {98, 68}, {116, 68}, {134, 68}, {152, 68},
                    {8, 86}, {26, 86}, {44, 86}, {62, 86}, {80, 86}, {98, 86}, {116, 86}, {134, 86}, {152, 86},
                    {8, 104}, {26, 104}, {44, 104}, {62, 104}, {80, 104}, {98, 104}, {116, 104}, {134, 104}, {152, 104},
                    {8, 122}, {26, 122}, {44, 122}, {62, 122}, {80, 122}, {98, 122}, {116, 122}, {134, 122}, {152, 122}},
            0, 0,
            -1, -1, -1, -1, -1, -1,
            154);

    /**
     * The positions, count and coordinate pairs equal WORKER_ASSEMBLER's; only the name and the
     * second count, 7 instead of 5, differ.
     */
    public static final GuiLayout REPLICATOR_FOUNDRY = new GuiLayout("replicator_foundry",
            176, 166,
            new int[][] {{26, 35}, {56, 26}, {74, 26}, {92, 26}, {56, 44}, {74, 44}, {92, 44}},
            7, 7,
            8, 18, 120, 35, -1, -1,
            84);

    /**
     * (26, 53) is listed after (56, 35). Both lie left of x=73, giving count 2, while 98, 116 and
     * 134 lie right of it.
     */
    public static final GuiLayout FROTH_FLOTATION_PLANT = new GuiLayout("froth_flotation_plant",
            176, 166,
            new int[][] {{56, 35}, {26, 53}, {98, 35}, {116, 35}, {134, 35}},
            2, 6,
            8, 18, 73, 35, -1, -1,
            84);

    /**
     * Two pairs at x=38 give count 2, and three pairs sit at (116, 26), (134, 26) and (116, 44).
     */
    public static final GuiLayout PLASMA_SEPARATOR = new GuiLayout("plasma_separator",
            176, 166,
            new int[][] {{38, 26}, {38, 44}, {116, 26}, {134, 26}, {116, 44}},
            2, 5,
            8, 18, 79, 35, -1, -1,
            84);

    /**
     * Four pairs run along y=18 from x=8 in steps of 18, and count 4 equals the array length.
     */
    public static final GuiLayout CRYO_NODE = new GuiLayout("cryo_node",
            176, 166,
            new int[][] {{8, 18}, {26, 18}, {44, 18}, {62, 18}},
            4, 8,
            -1, -1, -1, -1, -1, -1,
            84);

    /**
     * This is CRYO_NODE's positions with second count 9 and a first coordinate pair at (152, 18).
     */
    public static final GuiLayout SUPERCONDUCTING_COIL = new GuiLayout("superconducting_coil",
            176, 166,
            new int[][] {{8, 18}, {26, 18}, {44, 18}, {62, 18}},
            4, 9,
            152, 18, -1, -1, -1, -1,
            84);

    /**
     * There is one pair at (30, 18) with count 1, a second count of 8, and first coordinate pair
     * (8, 18).
     */
    public static final GuiLayout PLASMA_GENERATOR = new GuiLayout("plasma_generator",
            176, 166,
            new int[][] {{30, 18}},
            1, 8,
            8, 18, -1, -1, -1, -1,
            84);

    /**
     * Four top pairs at x 8, 48, 88 and 128, each 40 apart, precede the grid. Like RACK_2's 2 and
     * RACK_3's 3, the count equals this top row.
     */
    public static final GuiLayout RACK_4 = new GuiLayout("rack_4",
            176, 216,
            new int[][] {
                    {8, 18}, {48, 18}, {88, 18}, {128, 18},
                    {8, 60}, {26, 60}, {44, 60}, {62, 60}, {80, 60}, {98, 60}, {116, 60}, {134, 60}, {152, 60},
                    {8, 78}, {26, 78}, {44, 78}, {62, 78}, {80, 78}, {98, 78}, {116, 78}, {134, 78}, {152, 78},
                    {8, 96}, {26, 96}, {44, 96}, {62, 96}, {80, 96}, {98, 96}, {116, 96}, {134, 96}, {152, 96}},
            4, 6,
            -1, -1, -1, -1, -1, -1,
            134);

    /**
     * The array is empty and both counts are 0, while 222 and 140 keep the 82 gap.
     */
    public static final GuiLayout MATTER_BUFFER = new GuiLayout("matter_buffer",
            176, 222,
            new int[][] {},
            0, 0,
            -1, -1, -1, -1, -1, -1,
            140);

    /**
     * 64 pairs: a grid at y 44–80, (8, 104), the same 27 grid positions again, then a 3-by-3 block
     * at x 116–152, y 106–142. Count 28 equals the pairs before the repeat.
     */
    public static final GuiLayout MAG_RAIL_STATION = new GuiLayout("mag_rail_station",
            176, 256,
            new int[][] {
                    {8, 44}, {26, 44}, {44, 44}, {62, 44}, {80, 44}, {98, 44}, {116, 44}, {134, 44}, {152, 44},
                    {8, 62}, {26, 62}, {44, 62}, {62, 62}, {80, 62}, {98, 62}, {116, 62}, {134, 62}, {152, 62},
                    {8, 80}, {26, 80}, {44, 80}, {62, 80}, {80, 80}, {98, 80}, {116, 80}, {134, 80}, {152, 80},
                    {8, 104},
                    {8, 44}, {26, 44}, {44, 44}, {62, 44}, {80, 44}, {98, 44}, {116, 44}, {134, 44}, {152, 44},
                    {8, 62}, {26, 62}, {44, 62}, {62, 62}, {80, 62}, {98, 62}, {116, 62}, {134, 62}, {152, 62},
                    {8, 80}, {26, 80}, {44, 80}, {62, 80}, {80, 80}, {98, 80}, {116, 80}, {134, 80}, {152, 80},
                    {116, 106}, {134, 106}, {152, 106},
                    {116, 124}, {134, 124}, {152, 124},
                    {116, 142}, {134, 142}, {152, 142}},
            28, 8,
            -1, -1, -1, -1, -1, -1,
            174);

    /**
     * The second count, 68, is the largest of any layout. There is one pair at (152, 76), and the
     * first coordinate pair is (156, 18).
     */
    public static final GuiLayout NANITE_HIVE = new GuiLayout("nanite_hive",
            176, 242,
            new int[][] {{152, 76}},
            1, 68,
            156, 18, -1, -1, -1, -1,
            160);

    /**
     * There are no positions, the second count is 11, and the final value is 180 − 82 = 98.
     */
    public static final GuiLayout SINGULARITY_CORE = new GuiLayout("singularity_core",
            176, 180,
            new int[][] {},
            0, 11,
            8, 18, -1, -1, -1, -1,
            98);

    /**
     * Only (38, 35) lies left of 79, so the count is 1. The other four pairs form a 2-by-2 block
     * at x 116–134, y 26–44.
     */
    public static final GuiLayout MATTER_COMPILER = new GuiLayout("matter_compiler",
            176, 166,
            new int[][] {{38, 35}, {116, 26}, {134, 26}, {116, 44}, {134, 44}},
            1, 7,
            8, 18, 79, 35, -1, -1,
            84);

    /**
     * A 3-by-3 grid at x 26–62 has count 0, and the second coordinate pair is unset.
     */
    public static final GuiLayout MATTER_CONDUIT = new GuiLayout("matter_conduit",
            176, 166,
            new int[][] {{26, 17}, {44, 17}, {62, 17}, {26, 35}, {44, 35}, {62, 35}, {26, 53}, {44, 53}, {62, 53}},
            0, 10,
            8, 18, -1, -1, -1, -1,
            84);

    /**
     * A 9-by-3 grid at y 138–174 sits on a 288-high screen, with first coordinate pair (159, 16).
     * The final value is 288 − 82 = 206.
     */
    public static final GuiLayout DOMAIN_ARCHIVE = new GuiLayout("domain_archive",
            176, 288,
            new int[][] {
                    {8, 138}, {26, 138}, {44, 138}, {62, 138}, {80, 138}, {98, 138}, {116, 138}, {134, 138}, {152, 138},
                    {8, 156}, {26, 156}, {44, 156}, {62, 156}, {80, 156}, {98, 156}, {116, 156}, {134, 156}, {152, 156},
                    {8, 174}, {26, 174}, {44, 174}, {62, 174}, {80, 174}, {98, 174}, {116, 174}, {134, 174}, {152, 174}},
            0, 8,
            159, 16, -1, -1, -1, -1,
            206);

    /**
     * These are the same 27 grid positions as CRATE, but the count is 27, the whole array, instead
     * of 0.
     */
    public static final GuiLayout FORGE_OF_ASCENSION = new GuiLayout("forge_of_ascension",
            176, 208,
            new int[][] {
                    {8, 18}, {26, 18}, {44, 18}, {62, 18}, {80, 18}, {98, 18}, {116, 18}, {134, 18}, {152, 18},
                    {8, 36}, {26, 36}, {44, 36}, {62, 36}, {80, 36}, {98, 36}, {116, 36}, {134, 36}, {152, 36},
                    {8, 54}, {26, 54}, {44, 54}, {62, 54}, {80, 54}, {98, 54}, {116, 54}, {134, 54}, {152, 54}},
            27, 6,
            -1, -1, -1, -1, -1, -1,
            126);

    /**
     * Eight pairs form a column at x=8 from y=17 to 143 in steps of 18, then (152, 163) follows.
     * Count 8 covers the column.
     */
    public static final GuiLayout SEED_MATRIX = new GuiLayout("seed_matrix",
            176, 288,
            new int[][] {{8, 17}, {8, 35}, {8, 53}, {8, 71}, {8, 89}, {8, 107}, {8, 125}, {8, 143}, {152, 163}},
            8, 36,
            -1, -1, -1, -1, -1, -1,
            206);

    /**
     * There are no positions, the second count is 13, and the first coordinate pair is (152, 18).
     */
    public static final GuiLayout RESTORATION_PROJECTOR = new GuiLayout("restoration_projector",
            176, 186,
            new int[][] {},
            0, 13,
            152, 18, -1, -1, -1, -1,
            104);

    /**
     * The private constructor means the class cannot be instantiated from outside; only its static
     * layouts are used.
     */
    private GuiLayouts() {}
}
