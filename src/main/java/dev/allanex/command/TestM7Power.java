/*
 * Queues the M7 power checks on the shared SelfTest as a chain of steps: recipe and pylon data,
 * two magma taps, a 40-block HV line driven until it snaps, span cooling in calm and strong wind,
 * a hydro turbine and a wind tower. The sections run in the order run lists them and share one
 * world and the frozenlib wind override. hv sets the override, cooling and windTower reset it, and
 * windTower disables it at the end. magma returns a two-slot snapshot of the lava tap that lavaEnd
 * reads, so the other sections run while that tap keeps burning its source.
 */
package dev.allanex.command;

import dev.allanex.Allanex;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.CapacitorBankBlockEntity;
import dev.allanex.energy.Grid;
import dev.allanex.energy.HydroTurbineBlockEntity;
import dev.allanex.energy.MagmaTapBlockEntity;
import dev.allanex.energy.PoleBlock;
import dev.allanex.energy.SnappedCableEntity;
import dev.allanex.energy.Span;
import dev.allanex.energy.Wind;
import dev.allanex.energy.WindTowerBlockEntity;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;

import java.util.List;
import java.util.Locale;

import net.frozenblock.lib.wind.WindManager;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.util.Mth;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * M7 power section: the recipes, the magma taps, the HV line and its snap, span cooling
 * in still air and strong wind, the hydro turbine and the wind tower.
 */
public final class TestM7Power {
    private TestM7Power() {}

    static void run(TestM7.Run r) {
        data(r);
        // The array is only filled when the queued snapshot step executes, not when magma returns;
        // lavaEnd reads it inside its own lambdas, by which time it is set.
        long[] lava = magma(r);
        hv(r);
        cooling(r);
        hydro(r);
        windTower(r);
        // Queued last so the long wait for the obsidian covers only what is left of the lava tap's
        // running time after every other section has used its ticks.
        lavaEnd(r, lava);
    }

    /**
     * Fails on the first recipe id that has no entry in the level's recipe map, logging that id.
     * It then checks that the HV cable item and the hv_pylon's height, span limit and tier all
     * match.
     */
    private static void data(TestM7.Run r) {
        SelfTest t = r.t();
        t.check(
                "02 data: the 5 M7 power recipes load, HV spans drop hv_cable_spool, the hv_pylon is 7 high with 4 HV spans",
                () -> {
                    RecipeMap recipes = t.level.recipeAccess().recipeMap();
                    for (String id : List.of("hv_pylon", "hv_cable_spool", "hydro_turbine", "wind_tower", "magma_tap")) {
                        if (recipes.byKey(ResourceKey.create(Registries.RECIPE, Allanex.id(id))) == null) {
                            Allanex.LOG.info("[TEST m7] missing recipe {}", id);
                            return false;
                        }
                    }
                    PoleBlock pylon = AllanexBlocks.HV_PYLON.get();
                    // Compares by identity against the registered spool item, so a different item
                    // with the same look fails.
                    return Grid.cableItem(CableTier.HV) == AllanexItems.HV_CABLE_SPOOL.get()
                            && pylon.height() == 7
                            && pylon.maxSpans() == 4
                            && pylon.tier() == CableTier.HV;
                },
                () -> "5 recipes, cable item " + Grid.cableItem(CableTier.HV) + ", pylon "
                        + AllanexBlocks.HV_PYLON.get().height() + " high");
    }

    // --- tap

    private static MagmaTapBlockEntity tap(SelfTest t, BlockPos at) {
        // Null when the block entity is absent or is not a magma tap, so callers must check before
        // reading it.
        return t.level.getBlockEntity(at) instanceof MagmaTapBlockEntity m ? m : null;
    }

    private static int tapOut(SelfTest t, BlockPos at) {
        // Reports -1 for a missing tap so that case never matches a real output, including 0.
        return tap(t, at) == null ? -1 : tap(t, at).output();
    }

    private static long[] magma(TestM7.Run r) {
        SelfTest t = r.t();
        BlockPos vent = r.at(56, 0, 36);
        BlockPos lava = r.at(64, 0, 36);
        // Slot 0 holds the game time of the snapshot and slot 1 the lava tap's running ticks left
        // at that moment. Both stay -1 if the tap is missing, which makes lavaEnd's check fail.
        long[] mark = {-1L, -1L};

        t.then(x -> {
            // a stone base under each feature
            TestM7.box(r, 55, -2, 35, 57, -2, 37, Blocks.STONE.defaultBlockState());
            TestM7.box(r, 63, -2, 35, 65, -2, 37, Blocks.STONE.defaultBlockState());
            // The vent tap sits on a magma vent and the other tap on a lava source block, giving
            // the two output levels checked next.
            TestM1.place(x, vent.below(), AllanexBlocks.MAGMA_VENT.get().defaultBlockState());
            TestM1.place(x, lava.below(), Blocks.LAVA.defaultBlockState());
            // The &= keeps ok false once any placement fails, so one report covers both taps.
            boolean ok = TestM1.placeBig(x, vent, AllanexBlocks.MAGMA_TAP.get(), Direction.NORTH);
            ok &= TestM1.placeBig(x, lava, AllanexBlocks.MAGMA_TAP.get(), Direction.NORTH);
            // a water source beside each tap's upper block
            for (BlockPos s : List.of(vent, lava)) {
                TestM1.place(x, s.east(), Blocks.STONE.defaultBlockState());
                // The stone block makes the water sit at the same height as the tap's upper block,
                // one block east.
                TestM6.water(x, s.east().above());
            }
            x.report("02 magma rig: one tap on a magma vent, one on a lava source, each with a water source at its upper block",
                    ok, "placed " + ok);
        });
        t.waitUntil("02 magma: on a magma vent with water the tap makes 2,048 FE/t", 10,
                () -> tapOut(t, vent) == 2048, x -> {}, () -> "out " + tapOut(t, vent));
        t.waitUntil("02 magma: on a lava source with water the tap makes 1,024 FE/t", 10,
                () -> tapOut(t, lava) == 1024 && tap(t, lava).onLava(), x -> {}, () -> "out " + tapOut(t, lava));

        // record the lava tap's running ticks left, then take the vent tap's water away
        t.then(x -> {
            MagmaTapBlockEntity lt = tap(x, lava);
            mark[0] = x.level.getGameTime();
            mark[1] = lt == null ? -1L : lt.lavaTicksLeft();
            // Only the vent tap loses its water; the lava tap keeps its water and keeps running
            // for lavaEnd.
            TestM1.place(x, vent.east().above(), Blocks.AIR.defaultBlockState());
        });
        t.waitUntil("02 magma: without water the vent tap halves to 1,024 FE/t (and smokes)", 10,
                () -> tapOut(t, vent) == 1024 && !tap(t, vent).cooled(), x -> {},
                () -> "out " + tapOut(t, vent));
        return mark;
    }

    private static void lavaEnd(TestM7.Run r, long[] mark) {
        SelfTest t = r.t();
        BlockPos lava = r.at(64, 0, 36);
        // Each poll overwrites this slot with the current game time, so after the wait it holds
        // the tick of the last poll.
        long[] seen = new long[1];
        // the obsidian should appear when the marked running ticks have run out
        t.waitUntil("02 magma: the lava source under the tap turns into obsidian", 24100,
                () -> {
                    seen[0] = t.level.getGameTime();
                    return t.level.getBlockState(lava.below()).is(Blocks.OBSIDIAN);
                }, x -> {}, () -> tap(t, lava) == null ? "missing" : tap(t, lava).lavaTicksLeft() + " running ticks left");
        // Expected time is the snapshot time plus the ticks left then. A snapshot at 5,000 with
        // 23,000 left expects obsidian at 28,000, and 27,999 to 28,001 passes. mark[1] > 0 rejects
        // a missing tap, and output 0 shows the tap stopped.
        t.check("02 magma: the obsidian came after 24,000 running ticks and the lava tap stopped",
                () -> mark[1] > 0 && tapOut(t, lava) == 0
                        && Math.abs(seen[0] - (mark[0] + mark[1])) <= 1,
                () -> "expected at " + (mark[0] + mark[1]) + ", seen at " + seen[0] + ", out "
                        + tapOut(t, lava));
    }

    // --- HV grid

    private static BlockPos[] ends(TestM7.Run r) {
        BlockPos a = r.at(52, 0, 20);
        BlockPos b = r.at(92, 0, 20);
        // Orders the pair by packed position so hv and cooling always get the same two pylons in
        // the same order.
        return a.asLong() < b.asLong() ? new BlockPos[]{a, b} : new BlockPos[]{b, a};
    }

    private static void hv(TestM7.Run r) {
        SelfTest t = r.t();
        BlockPos[] e = ends(r);
        BlockPos src = e[0];
        BlockPos far = e[1];
        // The far pylon plus two hubs 4 blocks either side of it along z.
        List<BlockPos> hubs = List.of(far, far.offset(0, 0, 4), far.offset(0, 0, -4));
        // The four horizontal neighbours of each hub, giving 12 capacitor bank positions.
        List<BlockPos> banks = hubs.stream().flatMap(h -> Direction.Plane.HORIZONTAL.stream().map(h::relative)).toList();
        // The point halfway along the line between x 52 and x 92, 6 up, used for wind readings and
        // for finding the snapped ends and dropped spools.
        BlockPos mid = r.at(72, 6, 20);
        // Slot 0 is the game time when pushing starts and slot 1 the ticks elapsed on the last
        // tick the span still existed.
        long[] m = {-1L, -1L};
        float[] load = new float[1];

        t.then(x -> {
            x.command("weather clear");
            x.command("frozenlib wind override 0.34 0 0"); // windStrength 0.68
            boolean ok = TestM1.placeBig(x, src, AllanexBlocks.HV_PYLON.get(), Direction.NORTH);
            for (BlockPos h : hubs) {
                ok &= TestM1.placeBig(x, h, AllanexBlocks.HV_PYLON.get(), Direction.NORTH);
            }
            banks.forEach(b -> TestM4.bank(x, b));
            Grid.SpanResult line = Grid.addSpan(x.level, src, far, CableTier.HV);
            // tee spans from the far pylon to the other two hubs
            Grid.SpanResult s1 = Grid.addSpan(x.level, far, hubs.get(1), CableTier.HV);
            Grid.SpanResult s2 = Grid.addSpan(x.level, far, hubs.get(2), CableTier.HV);
            Span sp = TestM1.spanBetween(x, src, far);
            // The length check expects exactly 40 blocks, the gap between x 52 and x 92, within
            // 0.01.
            x.report("02 HV: an HV span joins two hv_pylons 40 blocks apart (12 capacitor banks on 3 pylons at the far end)",
                    ok && line == Grid.SpanResult.OK && s1 == Grid.SpanResult.OK && s2 == Grid.SpanResult.OK
                            && sp != null && sp.tier == CableTier.HV && Math.abs(sp.length - 40f) < 0.01,
                    line + ", " + s1 + ", " + s2 + (sp == null ? "" : ", length " + sp.length));
        });
        t.waitTicks(5); // let the wind override take effect
        t.check("02 HV: the wind override holds a mean wind (windStrength 0.68)",
                () -> WindManager.getOrCreate(t.level).windOverride.isPresent()
                        && Math.abs(Wind.strength(t.level, Vec3.atCenterOf(mid)) - 0.68) < 0.03,
                () -> String.format(Locale.ROOT, "strength %.3f", Wind.strength(t.level, Vec3.atCenterOf(mid))));

        // push 16,384 FE/t (u = 2) into the line every tick and keep the far banks empty
        // until the span snaps
        t.then(x -> m[0] = x.level.getGameTime());
        // Each tick the action pushes 16,384 FE into the source pylon and drains every far bank,
        // so the banks keep taking the full load. It also records the span's peak load and the
        // ticks elapsed while the span remains.
        t.waitUntil("02 HV: at u = 2 (16,384 FE/t) the span heats and snaps", 600,
                () -> TestM1.spanBetween(t, src, far) == null,
                x -> {
                    TestM1.pushEnergy(x, src, 16384);
                    for (BlockPos b : banks) {
                        CapacitorBankBlockEntity be = TestM4.bankAt(x, b);
                        if (be != null) {
                            be.buffer().drain(be.buffer().stored());
                        }
                    }
                    Span sp = TestM1.spanBetween(x, src, far);
                    if (sp != null) {
                        load[0] = Math.max(load[0], sp.load);
                        m[1] = x.level.getGameTime() - m[0];
                    }
                });
        // A peak load of at least 1.95 shows the line really carried u close to 2. The elapsed
        // ticks must fall in 230 to 330.
        t.check("02 HV: the snap came after about 280 ticks (230 to 330) at u 2.0",
                () -> load[0] >= 1.95f && m[1] >= 230 && m[1] <= 330,
                () -> String.format(Locale.ROOT, "u %.3f, snap after %d ticks", load[0], m[1]));
        // Counts only HV snapped ends within 32 blocks of the midpoint; exactly two must exist,
        // one per broken end.
        t.check("02 HV: two HV snapped cable ends whip and arc",
                () -> t.level.getEntitiesOfClass(SnappedCableEntity.class, new AABB(mid).inflate(32),
                        s -> s.tier() == CableTier.HV).size() == 2,
                () -> t.level.getEntitiesOfClass(SnappedCableEntity.class, new AABB(mid).inflate(32)).size()
                        + " ends");
        // Waits until the ends' lifetime has passed, with 10 spare ticks, so both have dropped
        // their spools.
        t.waitTicks(CableTier.HV.snapLifetime + 10);
        // ceil(40 / 16) = 3 spools per end, two ends
        t.check("02 HV: after 200 ticks each end drops ceil(40 / 16) = 3 hv_cable_spool",
                () -> TestM1.countItems(t, mid, 32, AllanexItems.HV_CABLE_SPOOL.get()) == 6,
                () -> TestM1.countItems(t, mid, 32, AllanexItems.HV_CABLE_SPOOL.get()) + " spools");
        // Removes the dropped items so later item counts near this spot start from zero.
        t.then(x -> TestM1.killItems(x, mid, 32));
    }

    // --- cooling

    /**
     * Lets a new idle HV span cool from heat 0.9 for 100 ticks in still air and in strong
     * wind, and solves the cooling factor back out of each decay.
     */
    private static void cooling(TestM7.Run r) {
        SelfTest t = r.t();
        BlockPos[] e = ends(r);
        Vec3 mid = Vec3.atCenterOf(r.at(72, 6, 20));
        // Each array follows decay's layout: heat at start, heat after, wind strength.
        double[] calm = new double[3];
        double[] windy = new double[3];

        t.then(x -> {
            // Rejoins the same two pylons, since the span from hv snapped.
            Grid.SpanResult s = Grid.addSpan(x.level, e[0], e[1], CableTier.HV);
            x.report("02 HV cooling rig: a new idle 40-block HV span", s == Grid.SpanResult.OK, s.toString());
        });
        // Calm runs first with a zero override, then windy with "1 0 0"; the windy heat is
        // compared against the calm heat afterwards.
        decay(r, e, "0 0 0", mid, calm);
        decay(r, e, "1 0 0", mid, windy);

        // In calm air windStrength must stay under 0.05, so the expected factor is about 1.0,
        // within 0.03.
        t.check("02 HV cooling: still air cools at factor 1.0 (rate C h, C 0.0012)",
                () -> Math.abs(coolFactor(calm) - (1 + 0.5 * calm[2])) < 0.03 && calm[2] < 0.05,
                () -> String.format(Locale.ROOT, "factor %.3f, windStrength %.3f", coolFactor(calm), calm[2]));
        // Besides matching the formula, the wind must read above 1.4 and the span must end cooler
        // than in still air.
        t.check("02 HV cooling: strong wind cools at 1 + 0.5 windStrength (1.75) and faster than still air",
                () -> Math.abs(coolFactor(windy) - (1 + 0.5 * windy[2])) < 0.03
                        && windy[2] > 1.4 && windy[1] < calm[1],
                () -> String.format(Locale.ROOT,
                        "factor %.3f, windStrength %.3f, heat after 100 ticks %.4f (still %.4f)",
                        coolFactor(windy), windy[2], windy[1], calm[1]));
    }

    /**
     * Sets the wind override, waits five ticks, sets the span's heat to 0.9 and lets it
     * cool for 101 ticks: out[0] = heat at start, out[1] = heat after, out[2] = the wind
     * strength.
     */
    private static void decay(TestM7.Run r, BlockPos[] e, String override, Vec3 mid, double[] out) {
        SelfTest t = r.t();
        t.then(x -> x.command("frozenlib wind override " + override));
        t.waitTicks(5);
        t.then(x -> {
            Span sp = TestM1.spanBetween(x, e[0], e[1]);
            if (sp != null) {
                // Heat is set directly so both runs start from the same 0.9, whatever heat the
                // span had.
                sp.heat = 0.9f;
                out[0] = sp.heat;
            }
            // Wind is read at the span's midpoint, the same point the checks use.
            out[2] = Wind.strength(x.level, mid);
        });
        t.waitTicks(101);
        t.then(x -> {
            Span sp = TestM1.spanBetween(x, e[0], e[1]);
            out[1] = sp == null ? 0 : sp.heat;
        });
    }

    /**
     * Solves decay as repeated multiplication: (after / start) raised to 0.01 gives the per-tick
     * multiplier over 100 ticks. One minus that is the fraction lost per tick, and dividing by the
     * HV cooling constant gives the factor. With a constant of 0.0012 and factor 1.0, heat goes
     * 0.9 → 0.9 × 0.9988^100 ≈ 0.798, and back again 1 - 0.9988 = 0.0012, giving 1.0.
     */
    private static double coolFactor(double[] run) {
        // A zero start means the span was missing at set time, and a zero end means it was missing
        // after. -1 then fails every tolerance check.
        if (run[0] <= 0 || run[1] <= 0) {
            return -1; // no usable reading
        }
        // per-tick decay over the 100 ticks, relative to the HV cooling rate
        return (1 - Math.pow(run[1] / run[0], 0.01)) / CableTier.HV.heatCool;
    }

    // --- hydro turbine

    private static HydroTurbineBlockEntity hydroAt(SelfTest t, BlockPos at) {
        // Null when the block entity is absent or not a hydro turbine.
        return t.level.getBlockEntity(at) instanceof HydroTurbineBlockEntity h ? h : null;
    }

    /** The turbine under a 10-block water column in a stone shaft, then its outlet blocked and reopened. */
    private static void hydro(TestM7.Run r) {
        SelfTest t = r.t();
        BlockPos c = r.at(110, 0, 8);

        t.then(x -> {
            boolean ok = TestM1.placeBig(x, c, AllanexBlocks.HYDRO_TURBINE.get(), Direction.NORTH);
            // stone shaft walls, then the water column in its middle
            TestM7.box(r, 109, 3, 7, 111, 12, 9, Blocks.STONE.defaultBlockState());
            TestM7.box(r, 110, 3, 8, 110, 12, 8, Blocks.WATER.defaultBlockState());
            x.report("02 hydro rig: turbine with a 10-block water column in a stone shaft above its intake",
                    ok, "placed " + ok);
        });
        t.waitTicks(25);
        // 128 FE/t per block of head, so head 10 gives 1,280.
        t.check("02 hydro: head 10 gives 128 x 10 = 1,280 FE/t",
                () -> hydroAt(t, c) != null && hydroAt(t, c).head() == 10 && hydroAt(t, c).output() == 1280,
                () -> hydroAt(t, c) == null ? "missing"
                        : "head " + hydroAt(t, c).head() + ", out " + hydroAt(t, c).output());

        // Two blocks north of the turbine, the side it faces, is its outlet. Stone there must stop
        // output while the head still reads 10.
        t.then(x -> TestM1.place(x, c.north(2), Blocks.STONE.defaultBlockState()));
        t.waitTicks(25);
        t.check("02 hydro: with the outlet blocked the output is 0",
                () -> hydroAt(t, c).output() == 0 && hydroAt(t, c).head() == 10,
                () -> "head " + hydroAt(t, c).head() + ", out " + hydroAt(t, c).output());

        // Clearing the outlet must restore the full output with no rebuild.
        t.then(x -> TestM1.place(x, c.north(2), Blocks.AIR.defaultBlockState()));
        t.waitTicks(25);
        t.check("02 hydro: with the outlet open again it makes 1,280 FE/t",
                () -> hydroAt(t, c).output() == 1280,
                () -> "out " + hydroAt(t, c).output());
    }

    // --- wind tower

    private static WindTowerBlockEntity towerAt(SelfTest t, BlockPos at) {
        // Null when the block entity is absent or not a wind tower.
        return t.level.getBlockEntity(at) instanceof WindTowerBlockEntity w ? w : null;
    }

    /** The output the wind tower should make, from its own readings. */
    private static long expected(WindTowerBlockEntity w, int blocked) {
        // Base power rises 20 per block of rotor height above 64, clamped to 512 to 3,072. A rotor
        // at y 100 gives 512 + 36 × 20 = 1,232.
        double base = Mth.clamp(512 + (w.rotor().getY() - 64) * 20, 512, 3072);
        // The wind multiplier is 0.5 plus the tower's wind reading, clamped to 0.5 to 1.5. A
        // reading of 0.5 gives 1.0.
        double wind = Mth.clamp(0.5 + w.wind(), 0.5, 1.5);
        double weather = w.weather();
        // Each blocked block removes 3%, and 25 or more stops the tower. Five blocked gives 0.85,
        // so 1,232 × 1.0 × 1.0 × 0.85 ≈ 1,047.
        double obstruction = blocked >= 25 ? 0.0 : 1 - 0.03 * blocked;
        // The product is rounded and then capped at 4,096.
        return Math.min(4096L, Math.round(base * wind * weather * obstruction));
    }

    /**
     * One 8-block tower facing north, the wind override at 0.25 (windStrength 0.5): the
     * output checked against the product formula at the rotor's height, then cut by 5
     * blocks (15%) and by 25 (zero) of stone placed 7 up in front of it.
     */
    private static void windTower(TestM7.Run r) {
        SelfTest t = r.t();
        BlockPos c = r.at(80, 0, 8);
        // Holds the unobstructed output for the 15% comparison later.
        long[] clear = new long[1];

        t.then(x -> {
            x.command("weather clear");
            x.command("frozenlib wind override 0.25 0 0"); // windStrength 0.5
            boolean ok = TestM1.placeBig(x, c, AllanexBlocks.WIND_TOWER.get(), Direction.NORTH);
            x.report("02 wind tower rig: an 8-block tower facing north under open sky, wind override 0.25 (windStrength 0.5)",
                    ok, "placed " + ok);
        });
        // Gives the tower time to take its readings before the first check.
        t.waitTicks(45);
        t.check("02 wind tower: output = clamp(512 + (yRotor - 64) x 20, 512, 3,072) x W x M at the rotor height, nothing in front",
                () -> {
                    WindTowerBlockEntity w = towerAt(t, c);
                    if (w == null) {
                        return false;
                    }
                    // Stored inside the check, so the later comparison uses the same reading this
                    // check accepted.
                    clear[0] = w.output();
                    // The tower's wind reading must match the wind strength at its rotor within
                    // 0.01. Weather must be exactly 1.0 under clear sky, and the output must equal
                    // the formula and be above zero.
                    return w.blocked() == 0
                            && Math.abs(w.wind() - Wind.strength(t.level, Vec3.atCenterOf(w.rotor()))) < 0.01
                            && w.weather() == 1.0
                            && w.output() == expected(w, 0) && w.output() > 0;
                },
                () -> towerAt(t, c) == null ? "missing"
                        : String.format(Locale.ROOT, "rotor y %d, wind %.3f, out %d, expected %d",
                                towerAt(t, c).rotor().getY(), towerAt(t, c).wind(),
                                towerAt(t, c).output(), expected(towerAt(t, c), 0)));

        // a row of 5 stone blocks one block north of the tower, 7 up
        t.then(x -> {
            // The plane sits one block north of the tower base and 7 blocks up.
            BlockPos plane = c.above(7).north();
            for (int a = -2; a <= 2; a++) {
                TestM1.place(x, plane.east(a), Blocks.STONE.defaultBlockState());
            }
        });
        t.waitTicks(25);
        t.check("02 wind tower: 5 solid blocks in the 9 x 9 plane cut the output by 15%",
                () -> {
                    WindTowerBlockEntity w = towerAt(t, c);
                    // The 85% comparison allows 1 FE of difference for rounding.
                    return w.blocked() == 5 && w.output() == expected(w, 5)
                            && Math.abs(w.output() - clear[0] * 0.85) <= 1;
                },
                () -> "blocked " + towerAt(t, c).blocked() + ", out " + towerAt(t, c).output()
                        + " of " + clear[0]);

        // Fills the 5 x 5 square centred on the plane point, which includes the earlier row, for
        // 25 blocked positions.
        t.then(x -> {
            BlockPos plane = c.above(7).north();
            for (int a = -2; a <= 2; a++) {
                for (int b = -2; b <= 2; b++) {
                    TestM1.place(x, plane.east(a).above(b), Blocks.STONE.defaultBlockState());
                }
            }
        });
        t.waitTicks(25);
        t.check("02 wind tower: 25 blocks in the plane stop it",
                () -> towerAt(t, c).blocked() == 25 && towerAt(t, c).output() == 0,
                () -> "blocked " + towerAt(t, c).blocked() + ", out " + towerAt(t, c).output());

        // Disables the override so nothing after this section keeps the test wind.
        t.then(x -> x.command("frozenlib wind override disable"));
        t.waitTicks(2);
        t.check("02 wind: the wind override is off again",
                () -> WindManager.getOrCreate(t.level).windOverride.isEmpty(),
                () -> "override " + WindManager.getOrCreate(t.level).windOverride);
    }
}
