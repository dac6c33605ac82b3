package dev.allanex.command;

import dev.allanex.Allanex;
import dev.allanex.colony.ColonyPlans;
import dev.allanex.colony.ColonyTemplate;
import dev.allanex.equipment.AreaMining;
import dev.allanex.equipment.SlingShotEntity;
import dev.allanex.equipment.SteamRepeaterItem;
import dev.allanex.equipment.ToolMode;
import dev.allanex.processing.BlastSmelterBlockEntity;
import dev.allanex.processing.MachineBlockEntity;
import dev.allanex.processing.MachineStatus;
import dev.allanex.processing.SluiceBlockEntity;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.AllanexItems;
import dev.allanex.storage.RackBlockEntity;

import java.util.Arrays;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

/**
 * M5 self-tests: the data, the sluice washing (03#11), the blast smelter
 * (03#12, 03#13), the forming machines (03#14) and the equipment (07#4, 07#5,
 * 07#6), followed by the logistics and colony parts.
 */
public final class TestM5 {
    private TestM5() {}

    /** One M5 run: the test and the base position of its platform. */
    record Run(SelfTest t, BlockPos base) {
        BlockPos at(int x, int y, int z) { return base.offset(x, y, z); }
    }

    // --- Entry --------------------------------------------------------------

    public static int run(CommandSourceStack src) {
        SelfTest t = SelfTest.create("m5", src);
        BlockPos o = t.origin;
        // The platform sits 8 above the origin but never below y 120. For example, an origin at y
        // 64 gives 120, and one at y 130 gives 138.
        Run r = new Run(t, new BlockPos(o.getX(), Math.max(o.getY() + 8, 120), o.getZ()));
        // The steps below are only queued here and run in queue order once start() is called. The
        // reset is queued first, so every test finds a cleared platform.
        t.then(x -> reset(r));
        data(r);
        sluice(r);
        smelter(r);
        forming(r);
        equipment(r);
        TestM5Colony.setup(r);
        TestM5Logistics.run(r);
        TestM5Colony.run(r);
        // The area reset force-loaded is released last, after every test has run.
        t.then(x -> x.command("forceload remove " + (r.base().getX() - 8) + " " + (r.base().getZ() - 8) + " " + (r.base().getX() + 72) + " " + (r.base().getZ() + 136)));
        return t.start();
    }

    // --- Platform -----------------------------------------------------------

    /** Fills an area with one state. Coordinates relative to {@link Run#base()}. */
    static void box(Run r, int x0, int y0, int z0, int x1, int y1, int z1, BlockState s) {
        for (BlockPos p : BlockPos.betweenClosed(r.at(x0, y0, z0), r.at(x1, y1, z1))) {
            // Clients see the change, but neighbours get no shape updates, so clearing a large
            // area does not cascade through neighbouring blocks.
            r.t().level.setBlock(p, s, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
    }

    private static void reset(Run r) {
        SelfTest t = r.t();
        // Force-load the area before clearing it and laying the stone floor.
        t.command("forceload add " + (r.base().getX() - 8) + " " + (r.base().getZ() - 8) + " " + (r.base().getX() + 72) + " " + (r.base().getZ() + 136));
        t.command("weather clear");
        AABB area = new AABB(Vec3.atCenterOf(r.at(-8, -6, -8)), Vec3.atCenterOf(r.at(72, 24, 136)));
        // Players are kept, and every other entity in the area is removed, including drops and
        // shots left by an earlier run.
        t.level.getEntitiesOfClass(Entity.class, area, e -> !(e instanceof Player)).forEach(e -> e.discard());
        box(r, -2, 0, -2, 64, 16, 132, Blocks.AIR.defaultBlockState());
        box(r, -2, -1, -2, 64, -1, 132, Blocks.STONE.defaultBlockState());
        Allanex.LOG.info("[TEST m5] platform at {}", r.base().toShortString());
    }

    /**
     * Returns the raw block entity, which may be null. Callers pattern-match it to the expected
     * type and treat anything else as missing.
     */
    static Object be(SelfTest t, BlockPos p) {
        return t.level.getBlockEntity(p);
    }

    // --- Data ---------------------------------------------------------------

    private static void data(Run r) {
        SelfTest t = r.t();
        t.check("data: the M5 advancements, recipes, tags and template 9 load", () -> {
            for (String path : List.of("materials/tin", "materials/bronze", "materials/crushed",
                    "materials/washed", "materials/steel", "logistics/root",
                    "logistics/belt_line", "logistics/sorted", "logistics/rack_collapse",
                    "workers/debris_crab", "equipment/bronze_age", "equipment/full_pressure",
                    "colony/pattern_recorded")) {
                if (t.level.getServer().getAdvancements().get(Allanex.id(path)) == null) {
                    return false;
                }
            }
            RecipeMap map = t.level.recipeAccess().recipeMap();
            for (String id : List.of("washing/washed_iron", "washing/washed_zinc", "alloying/iron_from_washed", "alloying/steel_ingot",
                    "alloying/brass_ingot", "pressing/steel_plate", "pressing/brass_plate", "drawing/copper_coil", "drawing/copper_wire_spool",
                    "belt", "wood_rack", "pattern_loom", "steel_sledgehammer", "steam_repeater",
                    "worker_assembly/hauler_crab", "crab_frame", "smelting/zinc_ingot_from_raw_zinc")) {
                if (map.byKey(ResourceKey.create(Registries.RECIPE, Allanex.id(id))) == null) {
                    Allanex.LOG.info("[TEST m5] missing recipe {}", id);
                    return false;
                }
            }
            ColonyTemplate tpl = ColonyPlans.templates().get("wood_racks");
            var plan = ColonyPlans.plan(Allanex.id("rack_row_wood"));
            // Template wood_racks must be tier 2, and the rack_row_wood plan must have exactly 8
            // cells.
            return tpl != null && tpl.tier() == 2 && plan != null && plan.cells().size() == 8
                    // The dense and heavy item tags are loaded.
                    && new ItemStack(Items.IRON_INGOT).is(RackBlockEntity.DENSE)
                    && new ItemStack(Items.IRON_BLOCK).is(RackBlockEntity.HEAVY);
        }, () -> "13 advancements, 17 recipes, template wood_racks, load tags");
    }

    /** Takes an item out of the output slots of a machine, returning how many were taken. */
    private static int take(MachineBlockEntity m, Item item) {
        int n = 0;
        // Output slots follow the inputs, so only indices from inputs() upward are scanned.
        // Emptying them each tick keeps the outputs from filling up and lets callers add the
        // result to a running total.
        for (int i = m.inventory().inputs(); i < m.inventory().size(); i++) {
            ItemStack s = m.inventory().get(i);
            if (s.is(item)) {
                n += s.getCount();
                m.inventory().put(i, ItemStack.EMPTY);
            }
        }
        return n;
    }

    // --- 03#11 Water sluice ---------------------------------------------------

    /**
     * 03#11: with flowing water the sluice washes crushed iron into washed iron and
     * zinc nuggets, without water it stops, and on a plain source it washes slowly.
     */
    private static void sluice(Run r) {
        SelfTest t = r.t();
        BlockPos c = r.at(4, 0, 6);
        BlockPos crate = r.at(4, 0, 4);
        // fed counts only what insertAt actually accepted, so a rejected portion is offered again
        // on a later tick.
        int[] fed = new int[1];
        // [ticks waited, ticks where the head saw no plain source]
        int[] doneAt = new int[2];

        // The rig: the sluice, a crate in front of it and a walled water channel behind it.
        t.then(x -> {
            TestM1.placeBig(x, c, AllanexBlocks.SLUICE.get(), Direction.NORTH);
            TestM1.place(x, crate, AllanexBlocks.CRATE.get().defaultBlockState());
            box(r, 3, 0, 8, 3, 1, 10, Blocks.STONE.defaultBlockState());
            box(r, 5, 0, 8, 5, 1, 10, Blocks.STONE.defaultBlockState());
            box(r, 4, 0, 10, 4, 1, 10, Blocks.STONE.defaultBlockState());
            TestM1.place(x, r.at(4, 0, 9), Blocks.WATER.defaultBlockState());
        });
        // No per-tick action is needed here; this only waits up to 60 ticks for the water to flow
        // up to the head.
        t.waitUntil("03#11 flowing water reaches the head", 60, () -> {
            return be(t, c) instanceof SluiceBlockEntity s && s.water() == SluiceBlockEntity.Water.FLOWING;
        }, x -> { });

        // Keep the input topped up in portions of up to 8 until 96 crushed iron are fed.
        t.waitUntil("03#11 the sluice washes 96 crushed iron into the crate in front of the tail", 510 * 20,
                () -> TestM1.crateCount(t, crate, AllanexItems.WASHED_IRON.get()) == 96, x -> {
                    // Checked every tick for up to 510 * 20 = 10200 ticks. A new portion is added
                    // only once slot 0 holds fewer than 8, and the last portion is cut to what
                    // remains. For example, with 90 fed the next portion is 6.
                    if (fed[0] < 96) {
                        var b = x.level.getBlockEntity(c);
                        if (b instanceof SluiceBlockEntity s && s.inventory().get(0).getCount() < 8) {
                            fed[0] += TestM1.insertAt(x.level, c, new ItemStack(AllanexItems.CRUSHED_IRON.get(), Math.min(8, 96 - fed[0])));
                        }
                    }
                });
        // The washed iron must be exactly 96, one per crushed iron fed. The zinc nuggets from
        // those 96 may be anywhere from 4 to 16.
        t.check("03#11 96 washed iron and 4 to 16 zinc nuggets", () -> {
            int z = TestM1.crateCount(t, crate, AllanexItems.ZINC_NUGGET.get());
            return TestM1.crateCount(t, crate, AllanexItems.WASHED_IRON.get()) == 96 && z >= 4 && z <= 16;
        }, () -> TestM1.crateCount(t, crate, AllanexItems.WASHED_IRON.get()) + " washed, "
                + TestM1.crateCount(t, crate, AllanexItems.ZINC_NUGGET.get()) + " nuggets");

        // Drain the channel and feed two more items.
        t.then(x -> {
            // This removes only the water at x 4, z 8..9. The stone walls stay for the source
            // placed later.
            box(r, 4, 0, 8, 4, 1, 9, Blocks.AIR.defaultBlockState());
            TestM1.insertAt(x.level, c, new ItemStack(AllanexItems.CRUSHED_IRON.get(), 2));
        });
        // These 40 ticks give the sluice time to notice that the water is gone before its status
        // is read.
        t.waitTicks(40);
        t.check("03#11 without water the sluice stops: NO_CONDITION", () -> {
            return be(t, c) instanceof SluiceBlockEntity s
                    && s.water() == SluiceBlockEntity.Water.NONE
                    && s.machineStatus().state() == MachineStatus.State.NO_CONDITION;
        }, () -> {
            return be(t, c) instanceof SluiceBlockEntity s ? s.machineStatus().state().toString() : "missing";
        });

        // A plain source next to the head: the first item should take about 200 ticks.
        t.then(x -> TestM1.place(x, r.at(4, 0, 8), Blocks.WATER.defaultBlockState()));
        // The crate already holds 96, so 97 means the first of the two items fed during the drain
        // is done. The 400-tick timeout is about twice the expected 200.
        t.waitUntil("03#11 with a source only the first item takes about 200 ticks", 400,
                () -> {
                    return TestM1.crateCount(t, crate, AllanexItems.WASHED_IRON.get()) >= 97;
                }, x -> {
                    doneAt[0]++;
                    var b = x.level.getBlockEntity(c);
                    // Counts ticks where the head reported anything other than SOURCE. At most 1
                    // is allowed, for the tick before the placed water is noticed.
                    if (b instanceof SluiceBlockEntity s && s.water() != SluiceBlockEntity.Water.SOURCE) {
                        doneAt[1]++;
                    }
                });
        // doneAt[0] is the number of ticks waited, so this accepts 195 to 210 ticks for one
        // source-only item.
        t.check("03#11 the source-only item took 195 to 210 ticks and the head saw only a source",
                () -> doneAt[0] >= 195 && doneAt[0] <= 210 && doneAt[1] <= 1,
                () -> doneAt[0] + " ticks, " + doneAt[1] + " ticks without a plain source");
    }

    // --- 03#12 Blast smelter --------------------------------------------------

    /**
     * 03#12 and 03#13: the blast smelter on its foundations turns washed iron into
     * iron ingots and slag, iron and coal into steel, and stops without its foundation.
     */
    private static void smelter(Run r) {
        SelfTest t = r.t();
        BlockPos c = r.at(12, 0, 6);
        int[] out = new int[4]; // [iron, slag, unused, early outputs]
        int[] fed = new int[1];
        // The start time is taken right after placement, so the first 100 ticks are measured from
        // when the smelter stands.
        long[] start = new long[1];

        t.then(x -> {
            // Foundations under the smelter.
            box(r, 12, -1, 6, 13, -1, 7, AllanexBlocks.FOUNDATION.get().defaultBlockState());
            boolean ok = TestM1.placeBig(x, c, AllanexBlocks.BLAST_SMELTER.get(), Direction.NORTH);
            start[0] = x.level.getGameTime();
            x.report("03#12 the blast smelter stands on 4 foundations", ok, c.toShortString());
        });
        // 96 washed iron must give exactly 128 ingots, which is 4 ingots for every 3 washed iron,
        // within 7300 ticks.
        t.waitUntil("03#12 the blast smelter makes 128 iron ingots from 96 washed iron", 7300,
                () -> out[0] == 128, x -> {
                    // Energy is pushed every tick, so the run is never limited by power.
                    TestM1.pushEnergy(x, c, 256);
                    var b = x.level.getBlockEntity(c);
                    if (b instanceof BlastSmelterBlockEntity s) {
                        // Top up with at most 24 washed iron while the queue holds fewer than 30.
                        if (fed[0] < 96 && s.inventory().queue() < 30) {
                            fed[0] += TestM1.insertAt(x.level, c, new ItemStack(AllanexItems.WASHED_IRON.get(), Math.min(24, 96 - fed[0])));
                        }
                        // Early outputs: none in the first 100 ticks.
                        if (x.level.getGameTime() - start[0] < 100
                                && s.inventory().get(3).getCount() + s.inventory().get(4).getCount() > 0) {
                            out[3]++;
                        }
                        // Outputs are drained every tick, so out[0] and out[1] are totals over the
                        // whole run.
                        out[0] += take(s, Items.IRON_INGOT);
                        out[1] += take(s, AllanexItems.SLAG.get());
                    }
                });
        t.check("03#12 exactly 128 iron, 4 to 16 slag, nothing in the first 100 ticks",
                () -> out[0] == 128 && out[1] >= 4 && out[1] <= 16 && out[3] == 0,
                () -> out[0] + " iron, " + out[1] + " slag, early outputs " + out[3]);

        int[] steel = new int[2]; // [steel, slag]
        // Steel: 10 iron ingots and 20 coal.
        t.then(x -> {
            TestM1.insertAt(x.level, c, new ItemStack(Items.IRON_INGOT, 10));
            TestM1.insertAt(x.level, c, new ItemStack(Items.COAL, 20));
        });
        // Energy and draining work as in the iron run, with up to 2400 ticks for the 10 steel
        // ingots.
        t.waitUntil("03#13 10 iron + 20 coal make 10 steel", 2400, () -> steel[0] == 10, x -> {
            TestM1.pushEnergy(x, c, 256);
            var b = x.level.getBlockEntity(c);
            if (b instanceof BlastSmelterBlockEntity s) {
                steel[0] += take(s, AllanexItems.STEEL_INGOT.get());
                steel[1] += take(s, AllanexItems.SLAG.get());
            }
        });
        t.check("03#13 10 steel ingots and 0 to 6 slag", () -> steel[0] == 10 && steel[1] <= 6,
                () -> steel[0] + " steel, " + steel[1] + " slag");

        // Replace one foundation with stone and give the smelter work.
        t.then(x -> {
            // UPDATE_ALL includes UPDATE_NEIGHBORS, so the smelter above this foundation gets a
            // neighbour update, unlike blocks set through box().
            x.level.setBlock(r.at(12, -1, 6), Blocks.STONE.defaultBlockState(), Block.UPDATE_ALL);
            // Three washed iron give the smelter input, so its status is checked while it has
            // work.
            TestM1.insertAt(x.level, c, new ItemStack(AllanexItems.WASHED_IRON.get(), 3));
        });
        t.waitTicks(25);
        t.check("03 heavy machine: without its foundation the blast smelter is NO_CONDITION", () -> {
            return be(t, c) instanceof BlastSmelterBlockEntity s
                    && s.machineStatus().state() == MachineStatus.State.NO_CONDITION;
        }, () -> {
            return be(t, c) instanceof BlastSmelterBlockEntity s ? s.machineStatus().state().toString() : "missing";
        });
    }

    // --- 03#14 Forming ----------------------------------------------------------

    /**
     * 03#14: the plate press makes steel plates from steel ingots, and the wire
     * drawer makes copper coils from copper only while iron is there as a core.
     */
    private static void forming(Run r) {
        SelfTest t = r.t();
        BlockPos press = r.at(20, 0, 6);
        BlockPos drawer = r.at(22, 0, 6);
        int[] got = new int[4]; // [plates, coils, wrong coils, spools]
        t.then(x -> {
            TestM1.place(x, press, AllanexBlocks.PLATE_PRESS.get().defaultBlockState());
            TestM1.place(x, drawer, AllanexBlocks.WIRE_DRAWER.get().defaultBlockState());
            TestM1.insertAt(x.level, press, new ItemStack(AllanexItems.STEEL_INGOT.get(), 10));
            TestM1.insertAt(x.level, drawer, new ItemStack(Items.COPPER_INGOT, 8));
            TestM1.insertAt(x.level, drawer, new ItemStack(Items.IRON_INGOT, 2));
        });
        // Both machines get energy and are drained every tick, within 200 * 7 = 1400 ticks.
        t.waitUntil("03#14 10 steel plates and 4 copper coils", 200 * 7,
                () -> got[0] == 10 && got[1] == 4, x -> {
                    TestM1.pushEnergy(x, press, 200);
                    TestM1.pushEnergy(x, drawer, 200);
                    var p = x.level.getBlockEntity(press);
                    if (p instanceof MachineBlockEntity m) {
                        got[0] += take(m, AllanexItems.STEEL_PLATE.get());
                    }
                    var d = x.level.getBlockEntity(drawer);
                    if (d instanceof MachineBlockEntity m) {
                        got[1] += take(m, AllanexItems.COPPER_COIL.get());
                    }
                });
        // With the iron used up the drawer has no core: more copper must give no coil.
        t.then(x -> TestM1.insertAt(x.level, drawer, new ItemStack(Items.COPPER_INGOT, 4)));
        // 4 copper are expected to give 2 wire spools. The wait ends on the spools, and any coil
        // made on the way is counted as wrong.
        t.waitUntil("03#14 without a core the drawer makes no coil (2 copper make a wire spool)", 200 * 3,
                () -> got[3] == 2, x -> {
                    TestM1.pushEnergy(x, drawer, 200);
                    var d = x.level.getBlockEntity(drawer);
                    if (d instanceof MachineBlockEntity m) {
                        got[2] += take(m, AllanexItems.COPPER_COIL.get());
                        // The copper makes wire spools instead; only the coil count is checked.
                        got[3] += take(m, AllanexItems.COPPER_WIRE_SPOOL.get());
                    }
                });
        t.check("03#14 no coil without a core", () -> got[2] == 0, () -> got[2] + " coils, " + got[3] + " spools");
    }

    // --- 07 Equipment ---------------------------------------------------------

    /**
     * 07#4 to 07#6 on a fake player: pickaxe tiers, the sledgehammer in 3x3 mode and
     * the steam repeater.
     */
    private static void equipment(Run r) {
        SelfTest t = r.t();
        // The same fake player is used for 07#5 and then 07#6.
        FakePlayer fake = FakePlayerFactory.getMinecraft(t.level);

        // 07#4. Checked through isCorrectToolForDrops, without breaking a block.
        t.check("07#4 a steel pickaxe drops obsidian (diamond level), a bronze pickaxe drops nothing", () -> {
            var obs = Blocks.OBSIDIAN.defaultBlockState();
            return new ItemStack(AllanexItems.STEEL_PICKAXE.get()).isCorrectToolForDrops(obs)
                    && !new ItemStack(AllanexItems.BRONZE_PICKAXE.get()).isCorrectToolForDrops(obs);
        }, () -> "obsidian is in #minecraft:needs_diamond_tool like vantite_ore");

        // 07#5. One break per face against a stone wall; the 3x3 plane lies across
        //       the axis of that face.
        int[] broken = new int[3];
        int[] used = new int[3];
        t.then(x -> {
            ItemStack hammer = new ItemStack(AllanexItems.STEEL_SLEDGEHAMMER.get());
            hammer.set(AllanexComponents.TOOL_MODE.get(), ToolMode.AREA3);
            fake.setItemInHand(InteractionHand.MAIN_HAND, hammer);
            Direction[] faces = {Direction.NORTH, Direction.UP, Direction.EAST};
            BlockPos[] centers = {r.at(32, 2, 6), r.at(40, 2, 6), r.at(48, 2, 6)};
            for (int k = 0; k < 3; k++) {
                // A solid 5x5x5 stone block around the center.
                box(r, 30 + k * 8, 0, 4, 34 + k * 8, 4, 8, Blocks.STONE.defaultBlockState());
                int before = hammer.getDamageValue();
                // The face is set before each destroyBlock because it decides which 3x3 plane is
                // broken.
                AreaMining.remember(fake, faces[k]);
                fake.gameMode.destroyBlock(centers[k]);
                // The hammer is expected to lose 1 durability per broken block, which is 9 for a
                // full plane.
                used[k] = hammer.getDamageValue() - before;
                // Count the air in the plane around the center.
                int air = 0;
                for (int a = -1; a <= 1; a++) {
                    for (int b = -1; b <= 1; b++) {
                        // The face's axis is held fixed and the other two vary. For example, NORTH
                        // lies on Z, so the plane spans x and y.
                        BlockPos p = switch (faces[k].getAxis()) {
                            case X -> centers[k].offset(0, a, b);
                            case Y -> centers[k].offset(a, 0, b);
                            case Z -> centers[k].offset(a, b, 0);
                        };
                        air += x.level.getBlockState(p).isAir() ? 1 : 0;
                    }
                }
                broken[k] = air;
            }
            // Clear the dropped items.
            x.level.getEntitiesOfClass(ItemEntity.class,
                            AABB.encapsulatingFullBlocks(r.at(28, 0, 2), r.at(52, 6, 10)))
                    .forEach(e -> e.discard());
        });
        t.check("07#5 the sledgehammer in 3x3 breaks 9 blocks in the plane of each of 3 faces, 9 durability each",
                () -> broken[0] == 9 && broken[1] == 9 && broken[2] == 9
                        && used[0] == 9 && used[1] == 9 && used[2] == 9,
                () -> Arrays.toString(broken) + " broken, " + Arrays.toString(used) + " used");

        // 07#6. Pump for 40 ticks while sneaking, then fire for 60 ticks with
        //       10 steel nuggets in the inventory.
        int[] shots = new int[3]; // [shots, pressure after firing, pressure after pumping]
        t.then(x -> {
            ItemStack rep = new ItemStack(AllanexItems.STEAM_REPEATER.get());
            fake.setItemInHand(InteractionHand.MAIN_HAND, rep);
            // Only the repeater and the 10 nuggets in the inventory.
            fake.getInventory().clearContent();
            fake.setItemInHand(InteractionHand.MAIN_HAND, rep);
            fake.getInventory().add(new ItemStack(AllanexItems.STEEL_NUGGET.get(), 10));
            // Yaw 0 faces south (+Z), and pitch -10 aims slightly upward from the block center at
            // (56, 1, 20).
            fake.snapTo(r.at(56, 1, 20).getX() + 0.5, r.at(56, 1, 20).getY(), r.at(56, 1, 20).getZ() + 0.5, 0.0F, -10.0F);
            fake.setShiftKeyDown(true);
            // onUseTick is called directly, with the remaining use ticks counting down from dur
            // just as during a real use.
            int dur = rep.getUseDuration(fake);
            for (int tick = 0; tick < 40; tick++) {
                // Sneaking through these 40 ticks is the pumping phase, which is expected to reach
                // pressure 100.
                rep.getItem().onUseTick(x.level, fake, rep, dur - tick);
            }
            shots[2] = SteamRepeaterItem.pressure(rep);
            fake.setShiftKeyDown(false);
            // Ticks 40 to 99 continue the same countdown, giving 60 ticks of firing without
            // sneaking.
            for (int tick = 40; tick < 100; tick++) {
                rep.getItem().onUseTick(x.level, fake, rep, dur - tick);
            }
            // Shots are counted within 64 blocks of the firing point. There should be 10, one per
            // nugget, each costing 1 durability.
            shots[0] = x.level.getEntitiesOfClass(SlingShotEntity.class, new AABB(r.at(56, 1, 20)).inflate(64)).size();
            shots[1] = SteamRepeaterItem.pressure(rep);
            int left = 0;
            for (ItemStack s : fake.getInventory()) {
                if (s.is(AllanexItems.STEEL_NUGGET.get())) {
                    left += s.getCount();
                }
            }
            x.report("07#6 the steam repeater pumps to 100 in 40 ticks and fires 10 shots to 0 pressure with 10 nuggets",
                    shots[2] == 100 && shots[0] == 10 && shots[1] == 0 && left == 0 && rep.getDamageValue() == 10,
                    "pumped " + shots[2] + ", " + shots[0] + " shots, pressure " + shots[1]
                            + ", " + left + " nuggets left, " + rep.getDamageValue() + " durability");
            // The shots are removed so that later tests in this area do not find them.
            x.level.getEntitiesOfClass(SlingShotEntity.class, new AABB(r.at(56, 1, 20)).inflate(64)).forEach(e -> e.discard());
        });
    }

}
