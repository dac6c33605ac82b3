/*
 * Builds and runs the M6 self-test on a stone platform above the caller, then hands the queued
 * steps to SelfTest.start. run lays out a Run and queues the steps in order: platform reset, data
 * checks, then the fuse, turbine, transformer and ore sections and the equipment, logistics,
 * colony and line sections, which are skipped or kept depending on where `from` starts. Every
 * later step shares the same Run, so all sections build relative to one base. Lambdas handed to
 * then, waitUntil and repeat run later, one tick or step at a time, so measurements are carried
 * between them in small arrays captured by each section. release queues the last step, which
 * undoes the force-load that reset added.
 */
package dev.allanex.command;

import dev.allanex.Allanex;
import dev.allanex.colony.ColonyPlans;
import dev.allanex.colony.ColonyTemplate;
import dev.allanex.energy.BoilerBlockEntity;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.FuseBoxBlockEntity;
import dev.allanex.energy.Grid;
import dev.allanex.energy.Span;
import dev.allanex.energy.SteamTurbineBlockEntity;
import dev.allanex.energy.StorageBankBlockEntity;
import dev.allanex.energy.TransformerBlockEntity;
import dev.allanex.processing.MachineBlockEntity;
import dev.allanex.processing.SluiceBlockEntity;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.MachineBlock;

import java.util.List;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** M6 self-test. {@code from} picks the section to start at: all, equipment, logistics, colony or line. */
public final class TestM6 {

    private TestM6() {}

    /** Shared layout for one run: {@code at(x, y, z)} is a position relative to the platform base. */
    record Run(SelfTest t, BlockPos base) {
        /**
         * Offsets are added to base, so at(0, -1, 0) is the stone floor that reset lays under the
         * cleared box.
         */
        BlockPos at(int x, int y, int z) { return base.offset(x, y, z); }
    }

    /**
     * Runs every section, the same as passing "all".
     */
    public static int run(CommandSourceStack src) { return run(src, "all"); }

    public static int run(CommandSourceStack src, String from) {
        var t = SelfTest.create("m6", src);
        BlockPos o = t.origin;
        // The base sits at least 8 blocks above the caller and never below y 120: a caller at y 64
        // gets y 120, and one at y 130 gets y 138.
        var r = new Run(t, new BlockPos(o.getX(), Math.max(o.getY() + 8, 120), o.getZ()));
        // indexOf gives -1 for a name not in the list, which passes the start <= 0 test and so
        // runs everything like "all". For example, "logistics" gives 2, skipping the T2 sections
        // and equipment, while "colony" gives 3 and skips the capsules too.
        int start = List.of("all", "equipment", "logistics", "colony", "line").indexOf(from);
        // reset is queued first so the area is force-loaded, emptied and floored before any later
        // step builds on it.
        t.then(x -> reset(r));
        data(r);
        if (start <= 0) { fuse(r); turbine(r); transformer(r); ores(r); }
        if (start <= 1) TestM6Equipment.run(r);
        if (start <= 2) TestM6Logistics.capsules(r);
        // Colony setup runs for every value of `from`; the line section depends on it as much as
        // the warehouse and colony sections do.
        TestM6Colony.setup(r);
        // With "line" only the line section follows setup, and the warehouse and main colony
        // sections are skipped. Any other start runs both of them.
        if (start == 4) {
            TestM6Line.run(r);
            release(r);
            return t.start();
        }
        TestM6Logistics.warehouse(r);
        TestM6Colony.run(r);
        release(r);
        return t.start();
    }

    // ---- shared helpers ----

    static void box(Run r, int x0, int y0, int z0, int x1, int y1, int z1, BlockState s) {
        // betweenClosed includes both corners. The flags send the change to clients but leave out
        // UPDATE_NEIGHBORS, so neighbouring blocks get no update while large boxes are filled.
        for (BlockPos p : BlockPos.betweenClosed(r.at(x0, y0, z0), r.at(x1, y1, z1))) {
            r.t().level.setBlock(p, s, Block.UPDATE_CLIENTS | Block.UPDATE_INVISIBLE);
        }
    }

    private static void reset(Run r) {
        var t = r.t();
        // The force-loaded rectangle runs from 8 blocks before the base to 136 and 152 blocks past
        // it on x and z. It covers the cleared box, and release must use the same corners to
        // remove it.
        t.command("forceload add " + (r.base().getX() - 8) + " " + (r.base().getZ() - 8)
                + " " + (r.base().getX() + 136) + " " + (r.base().getZ() + 152));
        t.command("weather clear");
        t.command("gamerule doMobSpawning false");
        AABB area = new AABB(Vec3.atCenterOf(r.at(-8, -6, -8)), Vec3.atCenterOf(r.at(136, 40, 152)));
        // Players are kept; every other entity in the area, items and mobs included, is discarded
        // so leftovers from an earlier run can't skew counts.
        t.level.getEntitiesOfClass(Entity.class, area, e -> !(e instanceof Player)).forEach(Entity::discard);
        SelfTest.clearSpans(t.level, area);
        // The air box clears layers 0 to 24 and the next line lays a stone floor one block below
        // it, across the same x and z range.
        box(r, -2, 0, -2, 130, 24, 148, Blocks.AIR.defaultBlockState());
        box(r, -2, -1, -2, 130, -1, 148, Blocks.STONE.defaultBlockState());
        Allanex.LOG.info("[TEST m6] platform at {}", r.base().toShortString());
    }

    /** Queues the last step: drops the force-load that reset added, with the same corners. */
    private static void release(Run r) {
        // Because this goes through then, it runs after every step queued before release was
        // called.
        r.t().then(x -> x.command("forceload remove " + (r.base().getX() - 8) + " " + (r.base().getZ() - 8)
                + " " + (r.base().getX() + 136) + " " + (r.base().getZ() + 152)));
    }

    // ---- data ----

    private static void data(Run r) {
        // Each lookup below stops at the first missing entry and returns false. Only advancements
        // and recipes log which id was missing, and templates must also report tier 3.
        var t = r.t();
        // The M6 advancements, recipes, templates and plans all load.
        t.check("data: the M6 advancements, recipes, T3 templates 14 to 20 and their 3 plans load",
                () -> {
            for (String a : List.of("materials/pure", "colony/self_repair", "colony/second_line",
                    "colony/learned", "logistics/pneumatic", "logistics/fetch",
                    "workers/drone_repair", "workers/fuse_unordered", "workers/loader_delivery",
                    "equipment/live_wire", "equipment/clean_cut")) {
                if (t.level.getServer().getAdvancements().get(Allanex.id(a)) == null) {
                    Allanex.LOG.info("[TEST m6] missing advancement {}", a);
                    return false;
                }
            }
            var map = t.level.recipeAccess().recipeMap();
            for (String id : List.of("steel_pylon", "transformer", "fuse_box", "steam_turbine",
                    "battery_bank", "insulated_cable_spool", "jaw_crusher", "magnetic_separator",
                    "electrolyzer", "fabricator", "basic_circuit", "fabricating/servo",
                    "crushing/copper_jaw", "separating/pure_copper", "electrolyzing/copper_from_pure",
                    "steel_rack", "warehouse_controller", "ledger_terminal", "capsule_tube",
                    "capsule_station", "recharge_dock", "domain_beacon", "prop_beam",
                    "drone_frame", "worker_upgrade_speed", "worker_upgrade_cargo",
                    "worker_upgrade_armor", "worker_upgrade_range", "survey_lens",
                    "fabricating/core_upgrade_t3", "fabricating/electric_drill",
                    "worker_assembly/builder_drone", "worker_assembly/loader",
                    "worker_assembly/lineman")) {
                if (map.byKey(ResourceKey.create(Registries.RECIPE, Allanex.id(id))) == null) {
                    Allanex.LOG.info("[TEST m6] missing recipe {}", id);
                    return false;
                }
            }
            Map<String, ColonyTemplate> tpl = ColonyPlans.templates();
            for (String id : List.of("fuse_box", "rack_upgrade", "duplicate_line",
                    "pattern_repair", "recharge_dock", "steam_turbine", "battery_bank")) {
                if (tpl.get(id) == null || tpl.get(id).tier() != 3) return false;
            }
            for (String p : List.of("recharge_dock", "turbine_hall", "battery_row")) {
                if (ColonyPlans.plan(Allanex.id(p)) == null) return false;
            }
            // The detail text is a fixed summary of what was expected, not a count of what was
            // found.
            return true;
        }, () -> "11 advancements, 34 recipes, 7 templates, 3 plans");
    }

    // ---- T2 machine rig ----

    /** Places a steel pylon facing north. */
    static void pylon(SelfTest t, BlockPos p) {
        TestM1.placeBig(t, p, AllanexBlocks.STEEL_PYLON.get(), Direction.NORTH);
    }

    /** Places a battery bank facing north. */
    static void battery(SelfTest t, BlockPos p) {
        TestM1.place(t, p, AllanexBlocks.BATTERY_BANK.get().defaultBlockState()
                .setValue(MachineBlock.HORIZONTAL_FACING, Direction.NORTH));
    }

    // ---- 02: the fuse box ----

    private static void fuse(Run r) {
        var t = r.t();
        BlockPos src = r.at(2, 0, 2), fuse = r.at(10, 0, 2), p1 = r.at(18, 0, 2);
        // Highest heat seen on the span between the source and the fuse box.
        final float[] heat = new float[1];
        // first[0] holds the game time at the trip and is the reference for timing the reset.
        final long[] first = new long[2];

        t.then(x -> {
            TestM4.pole(x, src);
            TestM4.pole(x, p1);
            // Three capacitor banks around the far pole.
            for (BlockPos b1 : List.of(r.at(19, 0, 2), r.at(18, 0, 3), r.at(18, 0, 1))) TestM4.bank(x, b1);
            TestM1.place(x, fuse, AllanexBlocks.FUSE_BOX.get().defaultBlockState()
                    .setValue(MachineBlock.HORIZONTAL_FACING, Direction.NORTH));
            var a = Grid.addSpan(x.level, src, fuse, CableTier.COPPER);
            var b = Grid.addSpan(x.level, fuse, p1, CableTier.COPPER);
            // Both spans must return OK. Otherwise the fuse box is not wired between the poles,
            // and the later steps would measure nothing.
            x.report("02#8 rig: copper pole, inline fuse box, copper pole with 3 capacitor banks",
                    a == Grid.SpanResult.OK && b == Grid.SpanResult.OK, a + ", " + b);
        });
        // feed pushes 512 FE into the source pole each tick and keeps the highest heat seen on the
        // source-to-fuse span.
        Consumer<SelfTest> feed = x -> {
            TestM1.pushEnergy(x, src, 512);
            var sp = TestM1.spanBetween(x, src, fuse);
            if (sp != null) heat[0] = Math.max(heat[0], sp.heat);
        };
        // 512 FE/t on a copper span rated 256 gives a load of u = 2, so the fuse should open
        // within the 40-tick window. first[0] is overwritten each waited tick and ends at the tick
        // the fuse was seen open.
        t.waitUntil("02#8 at 512 FE/t (u = 2) the fuse trips at once", 40,
                () -> fuseAt(t, fuse) != null && fuseAt(t, fuse).open(),
                x -> { feed.accept(x); first[0] = x.level.getGameTime(); });
        // Ten seconds is 200 ticks at 20 ticks per second, so the next check accepts 195 to 210
        // ticks, slightly off-centre, to allow for the tick the wait is noticed.
        t.waitUntil("02#8 the fuse closes again after 10 s", 260,
                () -> !fuseAt(t, fuse).open(), feed);
        t.check("02#8 the reset came 195 to 210 ticks after the trip", () -> {
            long d = t.level.getGameTime() - first[0];
            return d >= 195L && d <= 210L;
        }, () -> (t.level.getGameTime() - first[0]) + " ticks");
        // Under the same load it must trip again, several times, inside a minute.
        t.waitUntil("02#8 under the same load it trips again", 40, () -> fuseAt(t, fuse).open(), feed);
        // feed keeps running, so each reclose meets the same overload and trips again until the
        // box locks.
        t.waitUntil("02#8 after 3 trips in a minute it locks open", 500,
                () -> fuseAt(t, fuse).locked(), feed);
        // 240 ticks is the 12 s the following check speaks of. The fuse must stay open the whole
        // time, and the span heat recorded across every phase must stay below 0.1.
        t.repeat(240, feed);
        t.check("02#8 locked: still open after 12 s, 3 trips, the span stayed below h 0.1",
                () -> fuseAt(t, fuse).open() && fuseAt(t, fuse).trips() >= 3 && heat[0] < 0.1f,
                () -> "trips " + fuseAt(t, fuse).trips() + ", max heat " + heat[0]);
    }

    private static FuseBoxBlockEntity fuseAt(SelfTest t, BlockPos p) {
        // Returns null when the position holds no block entity or one of another type.
        return t.level.getBlockEntity(p) instanceof FuseBoxBlockEntity f ? f : null;
    }

    // ---- 02: the steam turbine ----

    /** A water source, walled in with stone on any open horizontal side. */
    static void water(SelfTest t, BlockPos p) {
        // Only air neighbours get stone, so walls already present, such as a boiler beside the
        // water, are left in place.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (t.level.getBlockState(p.relative(d)).isAir()) {
                TestM1.place(t, p.relative(d), Blocks.STONE.defaultBlockState());
            }
        }
        TestM1.place(t, p, Blocks.WATER.defaultBlockState());
    }

    private static void turbine(Run r) {
        var t = r.t();
        // Three boilers: one behind the turbine and one on each side.
        BlockPos c = r.at(40, 0, 8);
        // The turbine is placed facing north at x 40; the boiler at z 10 sits behind it, and those
        // at x 37 and x 42 flank it.
        List<BlockPos> boilers = List.of(r.at(39, 0, 10), r.at(37, 0, 8), r.at(42, 0, 8));
        // 0: steam on, 1: rotor at full speed, 2: steam off, 3: rotor stopped.
        long[] marks = {-1, -1, -1, -1};
        // best[0] holds the highest turbine output seen in the 40 ticks after full speed.
        int[] best = new int[1];

        t.then(x -> {
            boolean ok = TestM1.placeBig(x, c, AllanexBlocks.STEAM_TURBINE.get(), Direction.NORTH);
            for (BlockPos b : boilers) {
                ok &= TestM1.placeBig(x, b, AllanexBlocks.BOILER.get(), Direction.NORTH);
                // A pressure valve goes 1 block over on x and z and 3 up from each boiler's placed
                // position.
                TestM1.place(x, b.offset(1, 3, 1), AllanexBlocks.PRESSURE_VALVE.get().defaultBlockState());
            }
            water(x, r.at(36, 0, 8));
            water(x, r.at(36, 0, 9));
            water(x, r.at(44, 0, 8));
            water(x, r.at(44, 0, 9));
            water(x, r.at(39, 0, 12));
            water(x, r.at(40, 0, 12));
            for (BlockPos b : boilers) {
                BoilerBlockEntity be = (BoilerBlockEntity) x.level.getBlockEntity(b);
                be.inventory().put(0, new ItemStack(Items.COAL, 64));
                be.setFire(4);
            }
            // The rig only counts if placement succeeded and the turbine itself reports all three
            // boilers as attached.
            boolean matched = ok && x.level.getBlockEntity(c) instanceof SteamTurbineBlockEntity tb
                    && tb.boilers().size() == 3;
            x.report("02#14 rig: turbine with 3 boilers on its back and sides at fire level 4",
                    matched, "placed " + ok);
        });
        // The boilers are refilled while waiting.
        t.waitUntil("02#14 the rotor reaches 100%", 4000,
                () -> turbineAt(t, c).rotor() >= 0.999f, x -> {
            SteamTurbineBlockEntity tb = turbineAt(x, c);
            tb.buffer().drain(tb.buffer().stored()); // empty the buffer every tick
            // marks[0] is the first tick with a steam rate of at least 10, so spin-up is timed
            // from steam arriving, not from placement.
            if (marks[0] < 0 && tb.steamRate() >= 10) marks[0] = x.level.getGameTime();
            for (BlockPos b : boilers) {
                BoilerBlockEntity be = (BoilerBlockEntity) x.level.getBlockEntity(b);
                // Any boiler below 8 coal is topped up to a full stack, so fuel never limits the
                // steam rate during spin-up.
                if (be.inventory().get(0).getCount() < 8) be.inventory().put(0, new ItemStack(Items.COAL, 64));
            }
        });
        t.then(x -> marks[1] = x.level.getGameTime());
        t.repeat(40, x -> {
            SteamTurbineBlockEntity tb = turbineAt(x, c);
            tb.buffer().drain(tb.buffer().stored());
            best[0] = Math.max(best[0], tb.output());
        });
        // 560 to 680 ticks is 28 to 34 s at 20 ticks per second, a window around the expected 30
        // s. The peak output must be exactly 1,000.
        t.check("02#14 spin-up takes about 30 s (560 to 680 ticks of steam) and the output is 1,000 FE/t",
                () -> marks[1] - marks[0] >= 560 && marks[1] - marks[0] <= 680 && best[0] == 1000,
                () -> (marks[1] - marks[0]) + " ticks, output " + best[0]);

        t.then(x -> {
            for (BlockPos b : boilers) {
                BoilerBlockEntity be = (BoilerBlockEntity) x.level.getBlockEntity(b);
                // Fire level 0 and an emptied fuel slot cut off steam, which starts the spin-down.
                be.setFire(0);
                be.inventory().put(0, ItemStack.EMPTY);
            }
        });
        t.waitUntil("02#14 without steam the rotor stops", 4000, () -> turbineAt(t, c).rotor() <= 0, x -> {
            SteamTurbineBlockEntity tb = turbineAt(x, c);
            tb.buffer().drain(tb.buffer().stored());
            // marks[2] is the first tick the steam rate falls below 10. marks[3] is rewritten
            // every waited tick, so it ends at the tick the rotor was seen at or below zero.
            if (marks[2] < 0 && tb.steamRate() < 10) marks[2] = x.level.getGameTime();
            marks[3] = x.level.getGameTime();
        });
        // 1,150 to 1,260 ticks is 57.5 to 63 s, a window around 60 s.
        t.check("02#14 spin-down takes about 60 s (1,150 to 1,260 ticks without steam)",
                () -> marks[3] - marks[2] >= 1150 && marks[3] - marks[2] <= 1260,
                () -> (marks[3] - marks[2]) + " ticks");
    }

    private static SteamTurbineBlockEntity turbineAt(SelfTest t, BlockPos p) {
        // Casts without a type check, unlike fuseAt, so this assumes the turbine is still in
        // place.
        return (SteamTurbineBlockEntity) t.level.getBlockEntity(p);
    }

    // ---- 02: the transformer ----

    private static void transformer(Run r) {
        var t = r.t();
        BlockPos ip = r.at(2, 0, 20);
        BlockPos tr = r.at(14, 0, 20);
        BlockPos cp = r.at(22, 0, 20);
        List<BlockPos> banks = List.of(r.at(23, 0, 20), r.at(22, 0, 21), r.at(22, 0, 19));
        // Index 0 is filled once after warm-up; indexes 1 to 3 add up or track values over the 200
        // measured ticks.
        long[] sums = new long[4]; // 0: banks' stored energy, 1: taken in, 2: max flow, 3: given out

        t.then(x -> {
            pylon(x, ip);
            TestM1.place(x, tr, AllanexBlocks.TRANSFORMER.get().defaultBlockState());
            TestM4.pole(x, cp);
            banks.forEach(b -> battery(x, b));
            var a = Grid.addSpan(x.level, ip, tr, CableTier.INSULATED);
            var b = Grid.addSpan(x.level, tr, cp, CableTier.COPPER);
            if (x.level.getBlockEntity(tr) instanceof TransformerBlockEntity te) {
                // A_TO_B makes the transformer move energy from the insulated pylon side to the
                // copper pole side.
                te.setMode(TransformerBlockEntity.Mode.A_TO_B);
            }
            x.report("02#15 rig: steel pylon, insulated span, transformer, copper span, pole with 3 battery banks",
                    a == Grid.SpanResult.OK && b == Grid.SpanResult.OK, a + ", " + b);
        });
        // Run for 5 s before measuring.
        t.repeat(100, x -> TestM1.pushEnergy(x, ip, 1_000));
        t.then(x -> sums[0] = stored(x, banks));
        // Each tick the insulated side is offered 1,000 FE, four times what copper can carry, so
        // the copper rating alone sets the flow.
        t.repeat(200, x -> {
            TestM1.pushEnergy(x, ip, 1_000);
            sums[1] += ((TransformerBlockEntity) x.level.getBlockEntity(tr)).intake();
            int f = ((TransformerBlockEntity) x.level.getBlockEntity(tr)).flow();
            sums[2] = Math.max(sums[2], f);
            sums[3] += f;
        });
        t.check("02#15 the transfer is capped at 256 FE/t (copper rating) and the copper span stays at u <= 1.0",
                () -> {
            Span sp = TestM1.spanBetween(t, tr, cp);
            // sums[3] must reach 200 × 240 = 48,000, meaning a mean flow of at least 240 FE/t,
            // while no tick goes above 256. The 1.0001 bound leaves room for float rounding on the
            // span load.
            return sums[2] <= 256 && sums[3] >= 200 * 240L && sp != null && sp.load <= 1.0001f;
        }, () -> "max flow " + sums[2] + ", mean " + sums[3] / 200 + ", copper u "
                + (TestM1.spanBetween(t, tr, cp) == null ? -1f : TestM1.spanBetween(t, tr, cp).load));
        t.check("02#15 the transformer loses 2%: given out / taken in 0.975 to 0.985", () -> {
            // Math.max(1, …) avoids dividing by zero when nothing was taken in; the ratio is then
            // 0 and the check fails. For example, 49,000 given out for 50,000 taken in is 0.98,
            // the middle of the window.
            double ratio = (double) sums[3] / Math.max(1, sums[1]);
            return ratio >= 0.975 && ratio <= 0.985;
        }, () -> sums[3] + " out of " + sums[1] + " in");
    }

    private static long stored(SelfTest t, List<BlockPos> banks) {
        long n = 0;
        for (BlockPos b : banks) {
            // Only storage banks count; a position that holds nothing or another block adds 0.
            if (t.level.getBlockEntity(b) instanceof StorageBankBlockEntity s) {
                n += s.buffer().stored();
            }
        }
        return n;
    }

    // ---- helpers ----

    /** Empties every output slot holding {@code item} and returns how many were taken. */
    static int take(MachineBlockEntity m, Item item) {
        int n = 0;
        // Slots from inputs() up to size() are treated as output slots, so this relies on outputs
        // coming after inputs in the inventory. The method returns 0 when no slot matches.
        for (int i = m.inventory().inputs(); i < m.inventory().size(); i++) {
            ItemStack s = m.inventory().get(i);
            if (s.is(item)) {
                n += s.getCount();
                m.inventory().put(i, ItemStack.EMPTY);
            }
        }
        return n;
    }

    // ---- 03: the ores ----

    private static void ores(Run r) {
        var t = r.t();
        BlockPos jaw = r.at(8, 0, 34);
        BlockPos sluice = r.at(20, 0, 36);
        BlockPos crate = r.at(20, 0, 34);
        BlockPos sep = r.at(30, 0, 34);
        BlockPos ely = r.at(34, 0, 34);
        // 0: crushed, 1: pure, 2: slag, 3: separator gold, 4: ingots, 5: electrolyzer gold, 7: items fed in.
        int[] n = new int[8];

        t.then(x -> {
            // The 2 × 2 box one block down lays 4 foundation blocks under the crusher, which the
            // rig report asks for.
            box(r, 8, -1, 34, 9, -1, 35, AllanexBlocks.FOUNDATION.get().defaultBlockState());
            boolean ok = TestM1.placeBig(x, jaw, AllanexBlocks.JAW_CRUSHER.get(), Direction.NORTH);
            n[7] = TestM1.insertAt(x.level, jaw, new ItemStack(Items.RAW_COPPER, 64));
            x.report("03#15 rig: jaw crusher on 4 foundations with 64 raw copper", ok && n[7] == 64,
                    "inserted " + n[7]);
        });
        // Crushing yields 2 crushed per raw copper, so 64 raw gives 128. Taking outputs every tick
        // keeps the output slots from filling and stalling the crusher.
        t.waitUntil("03#15 the jaw crusher turns 64 raw copper into 128 crushed copper", 7000, () -> n[0] == 128, x -> {
            TestM1.pushEnergy(x, jaw, 400);
            if (x.level.getBlockEntity(jaw) instanceof MachineBlockEntity m) {
                n[0] += take(m, AllanexItems.CRUSHED_COPPER.get());
            }
        });
        t.check("03#15 exactly 128 crushed copper and nothing left in the crusher",
                () -> n[0] == 128 && ((MachineBlockEntity) t.level.getBlockEntity(jaw)).inventory().queue() == 0,
                () -> n[0] + " crushed");

        // crushed -> sluice, the washed copper is counted in the crate
        t.then(x -> {
            TestM1.placeBig(x, sluice, AllanexBlocks.SLUICE.get(), Direction.NORTH);
            TestM1.place(x, crate, AllanexBlocks.CRATE.get().defaultBlockState());
            // Stone walls around a water source behind the sluice.
            box(r, 19, 0, 38, 19, 1, 40, Blocks.STONE.defaultBlockState());
            box(r, 21, 0, 38, 21, 1, 40, Blocks.STONE.defaultBlockState());
            box(r, 20, 0, 40, 20, 1, 40, Blocks.STONE.defaultBlockState());
            TestM1.place(x, r.at(20, 0, 39), Blocks.WATER.defaultBlockState());
            // n[7] is reset before each stage and then counts what that stage was actually fed,
            // using insertAt's return value.
            n[7] = 0;
        });
        t.waitUntil("03#16 the sluice washes the 128 crushed copper", 13700,
                () -> TestM1.crateCount(t, crate, AllanexItems.WASHED_COPPER.get()) == 128, x -> {
            // The sluice is fed at most 8 at a time, only when its first slot holds fewer than 8.
            // Near the end the amount shrinks: at 124 fed, Math.min(8, 4) inserts 4.
            if (n[7] < 128) {
                if (x.level.getBlockEntity(sluice) instanceof SluiceBlockEntity s
                        && s.inventory().get(0).getCount() < 8) {
                    n[7] += TestM1.insertAt(x.level, sluice,
                            new ItemStack(AllanexItems.CRUSHED_COPPER.get(), Math.min(8, 128 - n[7])));
                }
            }
        });

        // washed -> separator
        t.then(x -> {
            TestM1.place(x, sep, AllanexBlocks.MAGNETIC_SEPARATOR.get().defaultBlockState()
                    .setValue(MachineBlock.HORIZONTAL_FACING, Direction.NORTH));
            n[7] = 0;
        });
        t.waitUntil("03#16 the magnetic separator makes 192 pure copper from the 128 washed copper", 8580,
                () -> n[1] == 192, x -> {
            TestM1.pushEnergy(x, sep, 400);
            if (x.level.getBlockEntity(sep) instanceof MachineBlockEntity m) {
                // Up to 32 washed copper go in while the queue is below 32. Outputs are taken
                // every tick so they never block the separator.
                if (n[7] < 128 && m.inventory().queue() < 32) {
                    n[7] += TestM1.insertAt(x.level, sep,
                            new ItemStack(AllanexItems.WASHED_COPPER.get(), Math.min(32, 128 - n[7])));
                }
                n[1] += take(m, AllanexItems.PURE_COPPER.get());
                n[2] += take(m, AllanexItems.SLAG.get());
                n[3] += take(m, Items.GOLD_NUGGET);
            }
        });
        // Gold ~ Binomial(64, 0.5).
        t.check("03#16 192 pure copper, 64 slag, gold nuggets near 32 (doc 95% range 24 to 40; checked at 99.9%)",
                () -> n[1] == 192 && n[2] == 64 && SelfTest.binomial(n[3], 64, 0.5),
                () -> n[1] + " pure, " + n[2] + " slag, " + n[3] + " gold");

        // pure -> electrolyzer
        t.then(x -> {
            TestM1.place(x, ely, AllanexBlocks.ELECTROLYZER.get().defaultBlockState()
                    .setValue(MachineBlock.HORIZONTAL_FACING, Direction.NORTH));
            n[7] = 0;
        });
        t.waitUntil("03#17 the electrolyzer turns the 192 pure copper into 192 copper ingots", 31620,
                () -> n[4] == 192, x -> {
            // The electrolyzer gets 600 FE each tick, more than the 400 given to the crusher and
            // separator.
            TestM1.pushEnergy(x, ely, 600);
            if (x.level.getBlockEntity(ely) instanceof MachineBlockEntity m) {
                // Feeding follows the separator pattern: up to 32 pure copper while the queue is
                // below 32, until all 192 are in.
                if (n[7] < 192 && m.inventory().queue() < 32) {
                    n[7] += TestM1.insertAt(x.level, ely,
                            new ItemStack(AllanexItems.PURE_COPPER.get(), Math.min(32, 192 - n[7])));
                }
                n[4] += take(m, Items.COPPER_INGOT);
                n[5] += take(m, Items.GOLD_NUGGET);
            }
        });
        // Gold ~ Binomial(192, 0.1), mean 19.2.
        t.check("03#17 exactly 192 copper ingots (3 per raw ore), gold nuggets near 19 (doc 95% range 12 to 26; checked at 99.9%)",
                () -> n[4] == 192 && SelfTest.binomial(n[5], 192, 0.1),
                () -> n[4] + " ingots, " + n[5] + " gold");
    }
}
