/*
 * Exercises the materials features through a SelfTest: registry, recipe and advancement lookups,
 * plasma separator rigs whose outputs and FE use are counted, shell cluster growth at a raised
 * random tick speed, fake-player mining with drop counts, and a scan of far generated chunks for
 * geodes. Each stage adds steps to the SelfTest through then, waitUntil, repeat and check, and
 * values passed between those steps live in small arrays or a Scan object that the lambdas
 * capture. The geode scan is a per-tick state machine: step force-loads one chunk batch at a time,
 * scanBatch collects shell and cluster positions, groups joins touching shells, and analyse and
 * ray judge each group.
 */
package dev.allanex.command;

import dev.allanex.Allanex;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;

/**
 * Self-test for the M8 materials: registrations and data, the plasma separator,
 * lattice geode shell growth and drops, and lattice geode worldgen.
 */
final class TestM8Materials {

    private TestM8Materials() {}

    /**
     * Stages are added in this order. Each uses its own offset from r.at (separators at x 12, 4
     * and 20 on z 4, the growth shell at 30,3,30, the drop row on z 20), so the rigs do not share
     * blocks.
     */
    static void run(TestM8.Run r) {
        data(r);
        alloy(r);
        separate(r);
        foundation(r);
        growth(r);
        drops(r);
        geode(r);
    }

    // ---- shared state and helpers --------------------------------------------

    /** 14x14 chunks (224 blocks) per batch. */
    private static final int SCAN_CX = 2600;
    /**
     * Scanning starts at chunk 2600,2600, which is block 41,600 on both axes. Every batch shares
     * chunk z 2600 to 2613 and moves along x.
     */
    private static final int SCAN_CZ = 2600;
    /**
     * Side length of a batch in chunks: 14 x 14 = 196 chunks, or 224 x 224 blocks.
     */
    private static final int BATCH = 14;
    /**
     * At most 5 batches are loaded, so at most 980 chunks are scanned.
     */
    private static final int BATCHES = 5;
    /**
     * Columns are scanned from the level's minimum Y up to and including this Y.
     */
    private static final int SCAN_TOP = -8;
    /**
     * Each ray from a geode centre looks at most this many blocks out.
     */
    private static final int RAY = 14;

    /**
     * Result codes returned by ray and tallied by analyse.
     */
    private static final int GOOD = 0;
    private static final int PARTIAL = 1;
    private static final int WRONG = 2;

    /**
     * The six raw metals; each must have a plasma_separating/<metal>_from_raw recipe.
     */
    private static final List<String> METALS =
            List.of("iron", "copper", "gold", "tin", "zinc", "vantite");

    /**
     * Geode scan progress kept across ticks. It is read by the waitUntil condition and by the
     * later checks.
     */
    private static final class Scan {
        /**
         * -1 before the first batch, so the first step moves it to 0.
         */
        int batch = -1;
        /**
         * True while the current batch is force-loaded. Cleared after its scan, or by the cleanup
         * step if the wait ends mid-batch.
         */
        boolean active;
        boolean done;
        /**
         * Set once any geode has at least 3 good rays and no wrong ray.
         */
        boolean layered;
        int chunks;
        int geodes;
        /**
         * clusters and loose are only summed for geodes with no wrong ray.
         */
        int clusters;
        int loose;
        /**
         * Log line of the first passing geode, or of the latest geode examined while none has
         * passed.
         */
        String best = "none";
    }

    /**
     * Sets every block in the inclusive box between the two r.at offsets. The flags leave out
     * UPDATE_NEIGHBORS, so the foundations are placed without neighbour block updates.
     */
    private static void box(TestM8.Run r, int x0, int y0, int z0, int x1, int y1, int z1, net.minecraft.world.level.block.state.BlockState s) {
        for (BlockPos p : BlockPos.betweenClosed(r.at(x0, y0, z0), r.at(x1, y1, z1))) {
            r.t().level.setBlock(p, s, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
    }

    /**
     * Looks up the block entity again on every call and gives null when it is missing or of
     * another type. Every caller checks for null, and a check counts null as a failure.
     */
    private static dev.allanex.processing.PlasmaSeparatorBlockEntity separator(SelfTest t, BlockPos p) {
        return t.level.getBlockEntity(p) instanceof dev.allanex.processing.PlasmaSeparatorBlockEntity s ? s : null;
    }

    // ==== data: registrations, recipes and advancements =======================

    private static void data(TestM8.Run r) {
        SelfTest t = r.t();
        // Returns false at the first missing id and logs it. The item count of 13 is the 5 block
        // items plus the 8 plain items.
        t.check("data: the M8 materials blocks, items, block entity, menu, recipe type, geode feature and placed feature register",
                () -> {
                    for (String id : List.of("lattice_cluster", "lattice_geode_shell",
                            "lattice_alloy_block", "lattice_block", "plasma_separator")) {
                        if (!BuiltInRegistries.BLOCK.containsKey(Allanex.id(id))
                                || !BuiltInRegistries.ITEM.containsKey(Allanex.id(id))) {
                            Allanex.LOG.info("[TEST m8] missing block or block item {}", id);
                            return false;
                        }
                    }
                    for (String id : List.of("lattice_shard", "lattice_crystal",
                            "lattice_alloy_ingot", "nanite_paste", "ai_core",
                            "lattice_fuel_cell", "coolant_cell", "core_upgrade_t5")) {
                        if (!BuiltInRegistries.ITEM.containsKey(Allanex.id(id))) {
                            Allanex.LOG.info("[TEST m8] missing item {}", id);
                            return false;
                        }
                    }
                    // Feature and placed feature come from the level's registryAccess because they
                    // are data-driven registries, not BuiltInRegistries. lookupOrThrow throws if
                    // the registry itself is absent.
                    return BuiltInRegistries.BLOCK_ENTITY_TYPE.containsKey(Allanex.id("plasma_separator"))
                            && BuiltInRegistries.MENU.containsKey(Allanex.id("plasma_separator"))
                            && BuiltInRegistries.RECIPE_TYPE.containsKey(Allanex.id("plasma_separating"))
                            && t.level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.FEATURE)
                            .containsKey(Allanex.id("lattice_geode"))
                            && t.level.registryAccess().lookupOrThrow(net.minecraft.core.registries.Registries.PLACED_FEATURE)
                            .containsKey(Allanex.id("lattice_geode"));
                },
                () -> "5 blocks, 13 items, 1 block entity type, 1 menu, 1 recipe type, 1 feature, 1 placed feature");
        // 17 recipes is the 11 listed ids plus the 6 plasma_separating ids added from METALS.
        t.check("data: the 17 M8 materials recipes and 2 advancements load; each plasma_separating recipe gives 6 ingots and a 20% secondary ingot",
                () -> {
                    for (String a : List.of("materials/lattice", "materials/plasma")) {
                        if (t.level.getServer().getAdvancements().get(Allanex.id(a)) == null) {
                            Allanex.LOG.info("[TEST m8] missing advancement {}", a);
                            return false;
                        }
                    }
                    net.minecraft.world.item.crafting.RecipeMap map = t.level.recipeAccess().recipeMap();
                    List<String> ids = new java.util.ArrayList<>(List.of(
                            "lattice_crystal", "lattice_alloy_block",
                            "lattice_alloy_ingot_from_lattice_alloy_block", "lattice_block",
                            "plasma_separator", "alloying/lattice_alloy_ingot",
                            "fabricating/nanite_paste", "fabricating/ai_core",
                            "fabricating/lattice_fuel_cell", "fabricating/coolant_cell",
                            "fabricating/core_upgrade_t5"));
                    // Adds one plasma separating recipe id per metal, so the list grows from 11 to
                    // 17 entries.
                    METALS.forEach(m -> ids.add("plasma_separating/" + m + "_from_raw"));
                    for (String id : ids) {
                        var h = map.byKey(net.minecraft.resources.ResourceKey.create(
                                net.minecraft.core.registries.Registries.RECIPE, Allanex.id(id)));
                        if (h == null) {
                            Allanex.LOG.info("[TEST m8] missing recipe {}", id);
                            return false;
                        }
                        // Only plasma separating recipes get the output shape test.
                        if (id.startsWith("plasma_separating/")) {
                            var recipe = h.value();
                            // The primary result must be a certain stack of 6, and the secondary
                            // must have a chance that compares exactly equal to the float 0.2f. A
                            // recipe of another class fails as well.
                            if (!(recipe instanceof dev.allanex.processing.MachineRecipe m)
                                    || m.results().size() != 2
                                    || m.results().get(0).item().create().getCount() != 6
                                    || !m.results().get(0).certain()
                                    || m.results().get(1).chance() != 0.2f) {
                                Allanex.LOG.info("[TEST m8] plasma recipe {} does not give 6 ingots + 20% secondary", id);
                                return false;
                            }
                        }
                    }
                    return true;
                },
                () -> "17 recipes, 2 advancements");
    }

    // ---- alloying in the plasma separator ------------------------------------

    private static void alloy(TestM8.Run r) {
        SelfTest t = r.t();
        // The separator's footprint is x 12 to 13 and z 4 to 5, so the box below lays 4
        // foundations at y -1 under it.
        BlockPos sep = r.at(12, 0, 4);
        // Running total of alloy ingots taken out, kept across ticks.
        int[] out = new int[1];
        t.then(x -> {
            box(r, 12, -1, 4, 13, -1, 5, AllanexBlocks.FOUNDATION.get().defaultBlockState());
            boolean ok = TestM1.placeBig(x, sep, AllanexBlocks.PLASMA_SEPARATOR.get(), Direction.NORTH);
            // insertAt reports how many items went in. The crystal goes first and is expected in
            // slot A; the steel is then checked in inventory slot 1.
            int a = TestM1.insertAt(x.level, sep, new ItemStack(AllanexItems.LATTICE_CRYSTAL.get()));
            int b = TestM1.insertAt(x.level, sep, new ItemStack(AllanexItems.VANTITE_STEEL_INGOT.get()));
            var p = separator(x, sep);
            boolean inB = p != null
                    && p.inventory().get(1)
                    .is(AllanexItems.VANTITE_STEEL_INGOT.get());
            x.report("03#21 rig: plasma separator on 4 foundations, lattice crystal in slot A, vantite steel ingot in slot B",
                    ok && a == 1 && b == 1 && inB, "placed " + ok + ", crystal " + a + ", steel " + b + ", steel in B " + inB);
        });
        // Each tick tops up 16,384 FE and removes any finished ingot. The last lambda describes
        // the machine state if the 600-tick limit runs out.
        t.waitUntil("03#21 the plasma separator alloys the lattice crystal and the vantite steel ingot", 600,
                () -> out[0] >= 1, x -> {
                    TestM1.pushEnergy(x, sep, 16384);
                    var p = separator(x, sep);
                    if (p != null) out[0] += TestM6.take(p,
                            AllanexItems.LATTICE_ALLOY_INGOT.get());
                },
                () -> separator(t, sep) == null ? "no separator"
                        : separator(t, sep).machineStatus().state().toString());
        // Energy is 200 ticks x 4,096 FE/t = 819,200. Queue 0 shows both inputs were consumed by
        // one operation.
        t.check("03#21 exactly 1 lattice alloy ingot, both inputs used, 819,200 FE (200 ticks x 4,096 FE/t)",
                () -> separator(t, sep) != null && out[0] == 1
                        && separator(t, sep).inventory().queue() == 0
                        && separator(t, sep).energyUsed() == 819_200,
                () -> out[0] + " ingots, queue "
                        + (separator(t, sep) == null ? -1 : separator(t, sep).inventory().queue())
                        + ", " + (separator(t, sep) == null ? -1 : separator(t, sep).energyUsed()) + " FE used");
    }

    // ==== 03#20 plasma separating raw zinc =====================================

    /** 64 raw zinc give 6 zinc ingots each and a secondary copper ingot at 20 percent */
    private static void separate(TestM8.Run r) {
        SelfTest t = r.t();
        // This rig has its own foundations at x 4 to 5, z 4 to 5.
        BlockPos sep = r.at(4, 0, 4);
        int[] n = new int[3]; // in, zinc, copper
        t.then(x -> {
            box(r, 4, -1, 4, 5, -1, 5, AllanexBlocks.FOUNDATION.get().defaultBlockState());
            boolean ok = TestM1.placeBig(x, sep, AllanexBlocks.PLASMA_SEPARATOR.get(), Direction.NORTH);
            // All 64 raw zinc must be accepted, or the rig report fails.
            n[0] = TestM1.insertAt(x.level, sep, new ItemStack(AllanexItems.RAW_ZINC.get(), 64));
            x.report("03#20 rig: plasma separator on 4 foundations with 64 raw zinc",
                    ok && n[0] == 64, "placed " + ok + ", raw zinc " + n[0]);
        });
        // The wait ends at 64 x 6 = 384 zinc ingots. The separator gets 8,192 FE per tick, and
        // zinc and vanilla copper ingots are taken out every tick.
        t.waitUntil("03#20 the plasma separator turns 64 raw zinc into zinc ingots", 7000,
                () -> n[1] >= 384, x -> {
                    TestM1.pushEnergy(x, sep, 8192);
                    var p = separator(x, sep);
                    if (p != null) {
                        n[1] += TestM6.take(p, AllanexItems.ZINC_INGOT.get());
                        n[2] += TestM6.take(p, Items.COPPER_INGOT);
                    }
                },
                () -> n[1] + " zinc, " + n[2] + " copper, "
                        + (separator(t, sep) == null ? "no separator"
                        : separator(t, sep).machineStatus().state()));
        // Zinc and energy are exact: 26,214,400 FE / 64 = 409,600 FE per raw zinc. Copper is
        // random, so its count goes to SelfTest.binomial with 64 trials at p 0.2 (mean 12.8)
        // instead of an exact value.
        t.check("03#20 exactly 384 zinc ingots, copper ingots in the 99.9% range of 64 x 0.2 (3 to 23), 26,214,400 FE used",
                () -> separator(t, sep) != null && n[1] == 384 && SelfTest.binomial(n[2], 64, 0.2D)
                        && separator(t, sep).energyUsed() == 26_214_400
                        && separator(t, sep).inventory().queue() == 0,
                () -> n[1] + " zinc ingots, " + n[2] + " copper ingots, "
                        + (separator(t, sep) == null ? -1 : separator(t, sep).energyUsed()) + " FE used");
    }

    // ==== foundation rule: without foundations the separator does not run ===========

    private static void foundation(TestM8.Run r) {
        SelfTest t = r.t();
        // No box call here, so the separator stands on the test area's ground with no foundations.
        BlockPos sep = r.at(20, 0, 4);
        t.then(x -> {
            TestM1.placeBig(x, sep, AllanexBlocks.PLASMA_SEPARATOR.get(), Direction.NORTH);
            TestM1.insertAt(x.level, sep, new ItemStack(AllanexItems.RAW_ZINC.get()));
        });
        // 25 rounds of energy give the machine a chance to draw power, so zero FE used shows the
        // foundation rule blocks it.
        t.repeat(25, x -> TestM1.pushEnergy(x, sep, 8192));
        // Queue 1 means the single raw zinc was never consumed.
        t.check("foundation rule: a plasma separator on stone stays NO_CONDITION, uses no FE and keeps its raw zinc",
                () -> separator(t, sep) != null
                        && separator(t, sep).machineStatus().state()
                        == dev.allanex.processing.MachineStatus.State.NO_CONDITION
                        && separator(t, sep).energyUsed() == 0
                        && separator(t, sep).inventory().queue() == 1,
                () -> separator(t, sep) == null ? "no separator"
                        : separator(t, sep).machineStatus().state() + ", "
                        + separator(t, sep).energyUsed() + " FE used, queue "
                        + separator(t, sep).inventory().queue());
    }

    // ==== 03#5 growth: charged shell grows clusters away from the shell =============

    private static int grown(SelfTest t, BlockPos shell, boolean facingOnly) {
        // Counts lattice clusters on the six face neighbours of the shell. With facingOnly, a
        // cluster also needs a FACING equal to the direction from the shell to it. For example, a
        // cluster above the shell must face UP, and one to its north must face NORTH.
        int n = 0;
        for (Direction d : Direction.values()) {
            var s = t.level.getBlockState(shell.relative(d));
            if (s.is(AllanexBlocks.LATTICE_CLUSTER.get())
                    && (!facingOnly
                    || s.getValue(net.minecraft.world.level.block.AmethystClusterBlock.FACING) == d)) {
                n++;
            }
        }
        return n;
    }

    private static void growth(TestM8.Run r) {
        SelfTest t = r.t();
        BlockPos shell = r.at(30, 3, 30);
        // Holds the world's random tick speed so it can be restored after the growth wait.
        int[] speed = new int[1];
        t.then(x -> {
            TestM1.place(x, shell, AllanexBlocks.LATTICE_GEODE_SHELL.get().defaultBlockState()
                    .setValue(dev.allanex.processing.LatticeGeodeShellBlock.CHARGED, true));
            speed[0] = x.level.getGameRules().get(net.minecraft.world.level.gamerules.GameRules.RANDOM_TICK_SPEED);
            // A rate of 300 gives the shell far more random ticks per tick, so clusters appear
            // within the 4,000-tick limit.
            x.level.getGameRules().set(net.minecraft.world.level.gamerules.GameRules.RANDOM_TICK_SPEED,
                    300, x.level.getServer());
        });
        // Growth needs no per-tick action; the wait only polls for at least 2 clusters.
        t.waitUntil("03#5 a charged lattice geode shell grows lattice clusters at random tick speed 300", 4000,
                () -> grown(t, shell, false) >= 2, x -> {},
                () -> grown(t, shell, false) + " clusters");
        t.then(x -> x.level.getGameRules().set(net.minecraft.world.level.gamerules.GameRules.RANDOM_TICK_SPEED,
                speed[0], x.level.getServer()));
        // The two counts match only when no grown cluster points in another direction.
        t.check("03#5 every grown cluster stands on the shell and points away from it",
                () -> grown(t, shell, false) >= 2 && grown(t, shell, true) == grown(t, shell, false),
                () -> grown(t, shell, true) + " of " + grown(t, shell, false) + " clusters face away");
    }

    // ==== 03#5 drop rule: charged shell drops nothing, only the excavator gets shards ==

    private static int itemsNear(SelfTest t, BlockPos p) {
        // Sums stack sizes of all item entities, of any item, in the block's unit box grown by 1.5
        // on every side. That gives a 4 x 4 x 4 block region.
        int sum = 0;
        for (var e : t.level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                new net.minecraft.world.phys.AABB(p).inflate(1.5D))) sum += e.getItem().getCount();
        return sum;
    }

    private static void drops(TestM8.Run r) {
        SelfTest t = r.t();
        net.neoforged.neoforge.common.util.FakePlayer fake =
                net.neoforged.neoforge.common.util.FakePlayerFactory.getMinecraft(t.level);
        // The four targets are 4 blocks apart on x, so each 4-block-wide count box around one
        // target ends where the next one's begins.
        BlockPos charged = r.at(4, 0, 20);
        BlockPos plain = r.at(8, 0, 20);
        BlockPos steel = r.at(12, 0, 20);
        BlockPos vantite = r.at(16, 0, 20);
        List<BlockPos> all = List.of(charged, plain, steel, vantite);
        boolean[] broken = new boolean[4];
        t.then(x -> {
            var shell = AllanexBlocks.LATTICE_GEODE_SHELL.get().defaultBlockState();
            var cluster = AllanexBlocks.LATTICE_CLUSTER.get().defaultBlockState()
                    .setValue(net.minecraft.world.level.block.AmethystClusterBlock.FACING, Direction.UP);
            TestM1.place(x, charged, shell.setValue(
                    dev.allanex.processing.LatticeGeodeShellBlock.CHARGED, true));
            TestM1.place(x, plain, shell);
            TestM1.place(x, steel, cluster);
            TestM1.place(x, vantite, cluster);
            // Removes stray items near every target before breaking, so the counts only see new
            // drops.
            all.forEach(p -> TestM1.killItems(x, p, 3.0));
            fake.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND,
                    new ItemStack(AllanexItems.STEEL_PICKAXE.get()));
            // The steel pickaxe breaks the charged shell, the plain shell and the first cluster.
            // destroyBlock's result is stored for the checks.
            broken[0] = fake.gameMode.destroyBlock(charged);
            broken[1] = fake.gameMode.destroyBlock(plain);
            broken[2] = fake.gameMode.destroyBlock(steel);
            ItemStack excavator = new ItemStack(AllanexItems.VANTITE_EXCAVATOR.get());
            // The excavator gets 2,000,000 stored energy first, because the check expects a
            // charged tool.
            dev.allanex.equipment.PoweredItem.setEnergy(excavator, 2_000_000);
            fake.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, excavator);
            broken[3] = fake.gameMode.destroyBlock(vantite);
            // Empties the fake player's hand so no tool is left in it.
            fake.setItemInHand(net.minecraft.world.InteractionHand.MAIN_HAND, ItemStack.EMPTY);
        });
        // Two ticks pass before the checks count the drops.
        t.waitTicks(2);
        // The uncharged shell must drop exactly one item, and that item must be the shell block
        // itself.
        t.check("03#5 a charged lattice geode shell mined with a pickaxe drops nothing; an uncharged shell drops itself",
                () -> broken[0] && broken[1] && itemsNear(t, charged) == 0
                        && TestM1.countItems(t, plain, 1.5,
                        AllanexItems.LATTICE_GEODE_SHELL.get()) == 1
                        && itemsNear(t, plain) == 1,
                () -> "broken " + broken[0] + "/" + broken[1] + ", charged drops "
                        + itemsNear(t, charged) + " items, uncharged drops "
                        + TestM1.countItems(t, plain, 1.5,
                        AllanexItems.LATTICE_GEODE_SHELL.get()) + " shells");
        // The excavator spot must hold exactly 2 items, and both must be lattice shards.
        t.check("03#5 lattice cluster: a steel pickaxe gets no shards; a charged vantite_excavator gets 2",
                () -> broken[2] && broken[3] && itemsNear(t, steel) == 0
                        && TestM1.countItems(t, vantite, 1.5,
                        AllanexItems.LATTICE_SHARD.get()) == 2
                        && itemsNear(t, vantite) == 2,
                () -> "broken " + broken[2] + "/" + broken[3] + ", steel pickaxe drops "
                        + itemsNear(t, steel) + " items, excavator drops "
                        + TestM1.countItems(t, vantite, 1.5,
                        AllanexItems.LATTICE_SHARD.get()) + " shards");
        // Clears the drops after the checks.
        t.then(x -> all.forEach(p -> TestM1.killItems(x, p, 3.0)));
    }

    // ==== 03#4 worldgen: up to 980 far chunks scanned for lattice geodes =============

    private static int cx0(int batch) {
        // First chunk x of a batch. For example, batch 2 starts at 2600 + 2 x 14 = 2628.
        return SCAN_CX + batch * BATCH;
    }

    /**
     * Block corners for the forceload command. Batch 0 gives "41600 41600 41823 41823", since
     * 41,600 + 224 - 1 = 41,823.
     */
    private static String area(int batch) {
        int x0 = cx0(batch) * 16;
        int z0 = SCAN_CZ * 16;
        return x0 + " " + z0 + " " + (x0 + BATCH * 16 - 1) + " " + (z0 + BATCH * 16 - 1);
    }

    /**
     * getChunkNow gives null for a chunk that is not loaded yet. The batch counts as ready only
     * when all 196 chunks are present.
     */
    private static boolean loaded(SelfTest t, int batch) {
        for (int cx = cx0(batch); cx < cx0(batch) + BATCH; cx++) {
            for (int cz = SCAN_CZ; cz < SCAN_CZ + BATCH; cz++) {
                if (t.level.getChunkSource().getChunkNow(cx, cz) == null) return false;
            }
        }
        return true;
    }

    private static void geode(TestM8.Run r) {
        SelfTest t = r.t();
        Scan s = new Scan();
        // step runs every tick until s.done. The 60,100-tick limit bounds the wait if chunks never
        // finish loading.
        t.waitUntil("03#4 rig: up to 5 batches of 196 far chunks from chunk 2600 2600 are generated and scanned for lattice geodes", 60_100,
                () -> s.done, x -> step(x, s),
                () -> "batch " + s.batch + (s.active ? " loading" : "") + ", " + s.chunks + " chunks scanned");
        // If the wait ended with a batch still force-loaded, its forceload is removed here.
        t.then(x -> {
            if (s.active) {
                x.command("forceload remove " + area(s.batch));
                s.active = false;
            }
        });
        t.check("03#4 a lattice geode generates: from its centre at least 3 of 6 axis rays cross lattice_geode_shell, calcite, blackstone in this order and none in another order",
                () -> s.layered, () -> s.geodes + " complete geodes in " + s.chunks + " chunks, best: " + s.best);
        // The check needs at least one counted cluster, so a scan with no qualifying geode fails
        // instead of passing empty.
        t.check("03#4 every lattice_cluster of the scanned whole geodes (no ray crosses another geode) sits next to a charged shell",
                () -> s.clusters > 0 && s.loose == 0,
                () -> s.clusters + " clusters, " + s.loose + " without a charged shell beside them");
    }

    /**
     * An inactive Scan either finishes or force-loads the next batch. An active one waits for
     * loading, then scans, unloads and counts 196 chunks. && binds tighter than ||, so the scan
     * stops when a layered geode with clusters was found, or once batch 4 is done. Trace: batch -1
     * gives 0 < 5, so batch 0 is added.
     */
    private static void step(SelfTest t, Scan s) {
        if (s.done) return;
        if (!s.active) {
            if (s.layered && s.clusters > 0 || s.batch + 1 >= BATCHES) {
                s.done = true;
                return;
            }
            s.batch++;
            t.command("forceload add " + area(s.batch));
            s.active = true;
            return;
        }
        // Returns each tick until every chunk of the batch is loaded.
        if (!loaded(t, s.batch)) return;
        scanBatch(t, s, s.batch);
        t.command("forceload remove " + area(s.batch));
        s.active = false;
        // Adds 14 x 14 = 196 chunks to the count.
        s.chunks += BATCH * BATCH;
    }

    /**
     * Collects every shell and cluster position in the batch, then groups the shells and analyses
     * each group against the whole batch's cluster list.
     */
    private static void scanBatch(SelfTest t, Scan s, int batch) {
        net.minecraft.server.level.ServerLevel level = t.level;
        int x0 = cx0(batch) * 16;
        int z0 = SCAN_CZ * 16;
        int x1 = x0 + BATCH * 16 - 1;
        int z1 = z0 + BATCH * 16 - 1;
        java.util.Set<BlockPos> shells = new java.util.HashSet<>();
        List<BlockPos> clusters = new java.util.ArrayList<>();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int cx = cx0(batch); cx < cx0(batch) + BATCH; cx++) {
            for (int cz = SCAN_CZ; cz < SCAN_CZ + BATCH; cz++) {
                // The chunk is non-null because step only scans after loaded returned true.
                net.minecraft.world.level.chunk.LevelChunk ch = level.getChunkSource().getChunkNow(cx, cz);
                for (int lx = 0; lx < 16; lx++) {
                    for (int lz = 0; lz < 16; lz++) {
                        for (int y = level.getMinY(); y <= SCAN_TOP; y++) {
                            // p is reused for every block, so positions are stored through
                            // immutable().
                            p.set(cx * 16 + lx, y, cz * 16 + lz);
                            var st = ch.getBlockState(p);
                            if (st.is(AllanexBlocks.LATTICE_GEODE_SHELL.get())) {
                                shells.add(p.immutable());
                            } else if (st.is(AllanexBlocks.LATTICE_CLUSTER.get())) {
                                clusters.add(p.immutable());
                            }
                        }
                    }
                }
            }
        }
        // Each group is one candidate geode. All groups share the same cluster list.
        for (List<BlockPos> g : groups(shells)) {
            analyse(level, s, g, clusters, x0, z0, x1, z1);
        }
        Allanex.LOG.info("[TEST m8] geode batch {}: {} shell blocks, {} clusters; totals {} geodes, {} clusters, {} loose",
                batch, shells.size(), clusters.size(), s.geodes, s.clusters, s.loose);
    }

    /** 26-neighbourhood walk that groups touching shell blocks into one geode */
    private static List<List<BlockPos>> groups(java.util.Set<BlockPos> shells) {
        // Breadth-first flood fill over the 3 x 3 x 3 neighbourhood. seen.add is false for a
        // visited position, so each shell lands in exactly one group and a start already reached
        // is skipped.
        List<List<BlockPos>> out = new java.util.ArrayList<>();
        java.util.Set<BlockPos> seen = new java.util.HashSet<>();
        for (BlockPos start : shells) {
            if (!seen.add(start)) continue;
            List<BlockPos> g = new java.util.ArrayList<>();
            java.util.ArrayDeque<BlockPos> queue = new java.util.ArrayDeque<>(List.of(start));
            while (!queue.isEmpty()) {
                BlockPos q = queue.poll();
                g.add(q);
                for (BlockPos n : BlockPos.betweenClosed(q.offset(-1, -1, -1), q.offset(1, 1, 1))) {
                    // betweenClosed yields one mutable position it keeps changing, so a stored
                    // copy must be immutable.
                    if (shells.contains(n) && seen.add(n.immutable())) queue.add(n.immutable());
                }
            }
            out.add(g);
        }
        return out;
    }

    /** geodes of at least 24 shell blocks, 6 blocks inside the batch, get their 6 axis rays and clusters checked */
    private static void analyse(net.minecraft.server.level.ServerLevel level, Scan s, List<BlockPos> g,
                                List<BlockPos> clusters, int x0, int z0, int x1, int z1) {
        // One pass builds the group's bounding box, the coordinate sums for its centroid, and the
        // charged shell count.
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, minZ = Integer.MAX_VALUE;
        int maxX = Integer.MIN_VALUE, maxY = Integer.MIN_VALUE, maxZ = Integer.MIN_VALUE;
        double sx = 0, sy = 0, sz = 0;
        int charged = 0;
        for (BlockPos q : g) {
            minX = Math.min(minX, q.getX());
            minY = Math.min(minY, q.getY());
            minZ = Math.min(minZ, q.getZ());
            maxX = Math.max(maxX, q.getX());
            maxY = Math.max(maxY, q.getY());
            maxZ = Math.max(maxZ, q.getZ());
            sx += q.getX();
            sy += q.getY();
            sz += q.getZ();
            charged += level.getBlockState(q).getValue(
                    dev.allanex.processing.LatticeGeodeShellBlock.CHARGED) ? 1 : 0;
        }
        // Skips groups whose x or z extent comes within 6 blocks of the batch edge, since they may
        // continue into unscanned chunks. Also skips groups under 24 blocks. Y is not bounded.
        if (minX - 6 < x0 || maxX + 6 > x1 || minZ - 6 < z0 || maxZ + 6 > z1 || g.size() < 24) {
            return;
        }
        s.geodes++;
        // containing floors the mean. For example, shells at x 10 and 13 average 11.5, which gives
        // x 11.
        BlockPos centre = BlockPos.containing(sx / g.size(), sy / g.size(), sz / g.size());
        int good = 0, wrong = 0;
        // One ray per axis direction, six in all; PARTIAL rays add to neither tally.
        for (Direction d : Direction.values()) {
            int k = ray(level, centre, d, x0, z0, x1, z1);
            good += k == GOOD ? 1 : 0;
            wrong += k == WRONG ? 1 : 0;
        }
        int found = 0, loose = 0;
        // Clusters inside the group's bounding box grown by 1 are counted. Each one must touch a
        // charged shell through one of its six faces, or it counts as loose.
        for (BlockPos c : clusters) {
            if (c.getX() < minX - 1 || c.getX() > maxX + 1 || c.getY() < minY - 1
                    || c.getY() > maxY + 1 || c.getZ() < minZ - 1 || c.getZ() > maxZ + 1) continue;
            found++;
            boolean beside = false;
            for (Direction d : Direction.values()) {
                var n = level.getBlockState(c.relative(d));
                beside |= n.is(AllanexBlocks.LATTICE_GEODE_SHELL.get())
                        && n.getValue(dev.allanex.processing.LatticeGeodeShellBlock.CHARGED);
            }
            loose += beside ? 0 : 1;
        }
        // Only geodes with no wrong ray add to the cluster totals, so a ray crossing another geode
        // does not spoil the cluster check.
        if (wrong == 0) {
            s.clusters += found;
            s.loose += loose;
        }
        String line = String.format(Locale.ROOT,
                "geode at %s: %d shell blocks (%d charged), %d clusters (%d loose), rays %d good %d wrong",
                centre.toShortString(), g.size(), charged, found, loose, good, wrong);
        Allanex.LOG.info("[TEST m8] {}", line);
        // Only the first passing geode fills best. Until one passes, best follows the latest geode
        // examined.
        if (good >= 3 && wrong == 0) {
            if (!s.layered) s.best = line;
            s.layered = true;
        } else if (!s.layered) {
            s.best = line;
        }
    }

    /** GOOD if the ray crosses shell, calcite, blackstone in this order, WRONG if two of them come in another order, else PARTIAL */
    private static int ray(net.minecraft.server.level.ServerLevel level, BlockPos centre, Direction d,
                           int x0, int z0, int x1, int z1) {
        // Step index of the first hit for each layer, or -1 if that layer was never hit.
        int shell = -1;
        int calcite = -1;
        int blackstone = -1;
        for (int i = 1; i <= RAY; i++) {
            BlockPos q = centre.relative(d, i);
            // The ray stops at the batch's x and z bounds, the same area whose blocks were
            // scanned.
            if (q.getX() < x0 || q.getX() > x1 || q.getZ() < z0 || q.getZ() > z1) break;
            var st = level.getBlockState(q);
            if (st.is(AllanexBlocks.LATTICE_GEODE_SHELL.get())) {
                shell = shell < 0 ? i : shell;
            } else if (st.is(net.minecraft.world.level.block.Blocks.CALCITE)) {
                calcite = calcite < 0 ? i : calcite;
            } else if (st.is(net.minecraft.world.level.block.Blocks.BLACKSTONE)) {
                blackstone = blackstone < 0 ? i : blackstone;
            } else if (!st.canBeReplaced() && !st.is(AllanexBlocks.LATTICE_CLUSTER.get())) {
                break; // the ray left the geode into other terrain
            }
        }
        // Any pair of layers hit out of order makes the ray WRONG. For example, calcite at 2 and
        // shell at 3 is WRONG.
        boolean wrong = shell >= 0 && calcite >= 0 && calcite < shell
                || calcite >= 0 && blackstone >= 0 && blackstone < calcite
                || shell >= 0 && blackstone >= 0 && blackstone < shell;
        if (wrong) return WRONG;
        // GOOD needs all three layers in strict order, such as shell 3, calcite 4, blackstone 5.
        // Only shell and calcite in order gives PARTIAL.
        return shell >= 0 && calcite > shell && blackstone > calcite ? GOOD : PARTIAL;
    }
}
