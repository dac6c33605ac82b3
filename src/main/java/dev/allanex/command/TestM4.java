/*
 * Runs an in-game self-test of span heating, break ripple, heat equilibrium, lightning on pole
 * lines, the lightning mast and the boiler, together with the tier-2 data it depends on. run
 * builds a Run with the test and a raised base, and each section method queues then, repeat,
 * waitUntil and check steps on the SelfTest, which runs them in order only after start. Steps in
 * one section share state through small arrays: a building step fills them, a wait step updates
 * them tick by tick, and a later check reads them. reset is queued first, so the area is cleared
 * and floored before any rig is built, and the force-load it adds is removed by the last step.
 * Each rig has its own offset from the base, so the rigs do not share blocks.
 */
package dev.allanex.command;

import dev.allanex.Allanex;
import dev.allanex.colony.ColonyPlans;
import dev.allanex.energy.BoilerBlockEntity;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.CapacitorBankBlockEntity;
import dev.allanex.energy.Catenary;
import dev.allanex.energy.Grid;
import dev.allanex.energy.LightningMastBlockEntity;
import dev.allanex.energy.SnappedCableEntity;
import dev.allanex.energy.Span;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.MachineBlock;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.monster.zombie.Husk;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Self-test of milestone 4: span heating and snapping (02#6), heat equilibrium (02#7),
 *  lightning on a pole line (02#9) and the arrester (02#10), the mast (02#11), the boiler
 *  burst (02#12), the loaded boiler (02#13) and the T2 data (templates, plans, recipes).
 *  The bolts are summoned with {@code /summon minecraft:lightning_bolt}. */
public final class TestM4 {

    /**
     * Ties the running test to the platform base; at turns a relative offset into a world
     * position, so every rig below is laid out relative to base.
     */
    record Run(SelfTest t, BlockPos base) {
        BlockPos at(int x, int y, int z) { return base.offset(x, y, z); }
    }

    private TestM4() {}

    public static int run(CommandSourceStack src) {
        SelfTest t = SelfTest.create("m4", src);
        BlockPos o = t.origin;
        // The base sits 8 blocks above the origin but never below Y 120: an origin at Y 64 gives
        // 120, and an origin at Y 130 gives 138.
        Run r = new Run(t, new BlockPos(o.getX(), Math.max(o.getY() + 8, 120), o.getZ()));

        // Queued before every other step so the platform is cleared and floored before any rig or
        // check runs.
        t.then(x -> reset(r));
        data(r);
        heatAndSnap(r);          // 02#6
        ripple(r);               // 02#6
        settle(r);               // 02#7
        lightning(r);            // 02#9
        mast(r);                 // 02#11
        burst(r);                // 02#12
        loaded(r);               // 02#13
        // Gets the same Run, so its steps use the same base and are queued after the power
        // sections.
        TestM4Colony.run(r);
        // The area reset force-loaded is released last, after every rig and check.
        t.then(x -> x.command("forceload remove " + (r.base().getX() - 16) + " " + (r.base().getZ() - 16)
                + " " + (r.base().getX() + 88) + " " + (r.base().getZ() + 124)));
        // Nothing above has run yet; start begins executing the queued steps, and its value is
        // returned as the command result.
        return t.start();
    }

    /**
     * Covers every block in the closed box between the two relative corners; flag 18 combines 2
     * (send the change to clients) and 16 (skip neighbour shape updates).
     */
    private static void box(Run r, int x0, int y0, int z0, int x1, int y1, int z1, BlockState s) {
        for (BlockPos p : BlockPos.betweenClosed(r.at(x0, y0, z0), r.at(x1, y1, z1)))
            r.t().level.setBlock(p, s, 18);
    }

    /** Force-loads the test area, clears the weather, entities and spans, and lays a stone floor. */
    private static void reset(Run r) {
        SelfTest t = r.t();
        // The rectangle spans base X -16 to +88 and base Z -16 to +124, the same bounds the final
        // step in run removes, so the two must change together.
        t.command("forceload add " + (r.base().getX() - 16) + " " + (r.base().getZ() - 16)
                + " " + (r.base().getX() + 88) + " " + (r.base().getZ() + 124));
        t.command("weather clear");
        // The entity box runs from (-14, -6, -14) to (88, 24, 124) relative to the base, measured
        // between block centres.
        AABB area = new AABB(Vec3.atCenterOf(r.at(-14, -6, -14)), Vec3.atCenterOf(r.at(88, 24, 124)));
        // Every non-player entity is discarded, so bolts, dropped items, falling blocks, husks and
        // snapped ends left by an earlier run cannot skew the counts taken later.
        t.level.getEntitiesOfClass(Entity.class, area, e -> !(e instanceof net.minecraft.world.entity.player.Player))
                .forEach(net.minecraft.world.entity.Entity::discard);
        SelfTest.clearSpans(t.level, area);
        // Air fills Y 0 to 16 over X -14..84 and Z -14..58, and the stone floor lies at Y -1 over
        // X -2..84 and Z -2..58, which covers every rig and strike point below.
        box(r, -14, 0, -14, 84, 16, 58, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState());
        box(r, -2, -1, -2, 84, -1, 58, net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
        Allanex.LOG.info("[TEST m4] platform at {}", r.base().toShortString());
    }

    // ----- helpers -----

    static void pole(SelfTest t, BlockPos p) {
        // Places the pole as a big block facing north through TestM1.placeBig.
        TestM1.placeBig(t, p, AllanexBlocks.WOODEN_POLE.get(), Direction.NORTH);
    }

    static void bank(SelfTest t, BlockPos p) {
        TestM1.place(t, p, AllanexBlocks.CAPACITOR_BANK.get().defaultBlockState()
                .setValue(MachineBlock.HORIZONTAL_FACING, Direction.NORTH));
    }

    /**
     * Yields null when no capacitor bank block entity is at the position, so callers have to test
     * the result.
     */
    static CapacitorBankBlockEntity bankAt(SelfTest t, BlockPos p) {
        return t.level.getBlockEntity(p) instanceof CapacitorBankBlockEntity b ? b : null;
    }

    /**
     * Takes out each bank's whole stored amount so the bank keeps accepting energy and the line
     * stays loaded; positions without a bank are skipped.
     */
    private static void drain(SelfTest t, List<BlockPos> banks) {
        for (BlockPos p : banks) {
            CapacitorBankBlockEntity b = bankAt(t, p);
            if (b != null) b.buffer().drain(b.buffer().stored());
        }
    }

    // ----- data registry -----

    private static void data(Run r) {
        SelfTest t = r.t();
        // Fails as soon as one of the four advancements is missing, then needs the tier-2 template
        // names to include all six and the plan id paths to include all three; containsAll lets
        // extra entries pass.
        t.check("registries: the 6 T2 templates, 3 T2 plans and 4 T2 power advancements load", () -> {
            for (String a : List.of("power/red_hot", "power/surge", "power/storm_harvest", "power/boiler_burst"))
                if (t.level.getServer().getAdvancements().get(Allanex.id(a)) == null) return false;
            Map<String, dev.allanex.colony.ColonyTemplate> tpl = ColonyPlans.templates();
            return tpl.entrySet().stream().filter(e -> e.getValue().tier() == 2)
                    .map(Map.Entry::getKey).collect(Collectors.toSet())
                    .containsAll(Set.of("waterwheel", "boiler_engine", "span_upgrade", "lightning_mast",
                            "lightning_arrester", "pressure_valve"))
                    && ColonyPlans.plans().keySet().stream().map(i -> i.getPath())
                    .collect(Collectors.toSet())
                    .containsAll(Set.of("waterwheel", "boiler_engine", "lightning_mast"));
        }, () -> dev.allanex.colony.ColonyPlans.templates().keySet().toString());

        // Each id is turned into a RECIPE resource key and looked up in the level's recipe map;
        // any one missing fails the check.
        t.check("recipes: the 14 M4 recipes exist (spool from the wire drawer)", () -> {
            RecipeMap map = t.level.recipeAccess().recipeMap();
            for (String id : List.of("wooden_pole", "drawing/copper_wire_spool", "industrial_lamp", "waterwheel",
                    "boiler", "pressure_valve", "steam_engine", "lightning_mast", "lightning_arrester",
                    "capacitor_bank", "catwalk", "catwalk_stairs", "hazard_block", "core_upgrade_t2"))
                if (map.byKey(net.minecraft.resources.ResourceKey.create(Registries.RECIPE,
                        Allanex.id(id))) == null) return false;
            return true;
        }, () -> "14 recipes");
    }

    // ----- 02#6 heat and the snapped cable -----

    private static void heatAndSnap(Run r) {
        SelfTest t = r.t();
        // The two poles stand 16 blocks apart along X, which gives the 16-block span the first
        // report expects.
        BlockPos src = r.at(2, 0, 2), p1 = r.at(18, 0, 2);
        // Three banks east, south and north of the far pole take the energy the span carries.
        List<BlockPos> banks = List.of(r.at(19, 0, 2), r.at(18, 0, 3), r.at(18, 0, 1));
        // Indices 0 to 2 hold tick offsets from the span start and stay -1 until reached; index 3
        // holds the game time at which the span was made.
        long[] marks = {-1, -1, -1, 0}; // h 0.4 crossed, h 0.7 crossed, snapped, span t0
        // sag[0] is the cold unloaded sag and sag[1] the sag when the heat first reaches 0.7.
        double[] sag = new double[2];

        t.then(x -> {
            pole(x, src);
            pole(x, p1);
            banks.forEach(b -> bank(x, b));
            TestM1.place(x, r.at(17, 0, 2), AllanexBlocks.INDUSTRIAL_LAMP.get().defaultBlockState());
            Grid.SpanResult s = Grid.addSpan(x.level, src, p1, CableTier.COPPER);
            Span sp = TestM1.spanBetween(x, src, p1);
            x.report("02#6 copper span of 16 blocks between two poles",
                    s == Grid.SpanResult.OK && sp != null && Math.abs(sp.length - 16.0f) < 0.01, s
                            + (sp == null ? "" : ", length " + sp.length));
            // A missing span leaves the baseline at 0, and then the later sag check only needs
            // sag[1] above 0.
            sag[0] = sp == null ? 0 : Catenary.sagDepth(CableTier.COPPER, sp.length, 0, 0);
            marks[3] = x.level.getGameTime();
        });

        // Waits up to 400 ticks for the span to disappear, pushing 512 FE into the source pole
        // each tick and recording when each heat mark is first reached.
        t.waitUntil("02#6 at 512 FE/t (u = 2) the span heats and snaps", 400,
                () -> TestM1.spanBetween(t, src, p1) == null, x -> {
                    TestM1.pushEnergy(x, src, 512);
                    Span sp = TestM1.spanBetween(x, src, p1);
                    if (sp == null) return;
                    long dt = x.level.getGameTime() - marks[3];
                    if (marks[0] < 0 && sp.heat >= 0.40f) marks[0] = dt;
                    if (marks[1] < 0 && sp.heat >= 0.70f) {
                        marks[1] = dt;
                        sag[1] = Catenary.sagDepth(CableTier.COPPER, sp.length, sp.heat, sp.load);
                    }
                    // Overwritten on every tick the span still exists, so after the snap it holds
                    // the last tick before the span was gone.
                    marks[2] = dt;
                });

        // Heat 0.4 must be reached after tick 0, heat 0.7 later still, and the snap must land
        // between 130 and 200 ticks.
        t.check("02#6 the snap comes at about 160 ticks (orange from h 0.4, red from h 0.7 on the way)",
                () -> marks[0] > 0 && marks[1] > marks[0] && marks[2] >= 130 && marks[2] <= 200,
                () -> "h 0.4 at " + marks[0] + ", h 0.7 at " + marks[1] + ", snap at " + marks[2]);
        // The hot sag must be over 5% deeper than the cold one: a cold sag of 0.500 needs more
        // than 0.525.
        t.check("02#6 the sag grows with heat", () -> sag[1] > sag[0] * 1.05,
                () -> String.format(java.util.Locale.ROOT, "sag %.3f -> %.3f", sag[0], sag[1]));

        // Counts only copper snapped ends in the box between the pole centres widened by 6 and
        // wants exactly two, one per end; the diagnostic counts ends of any tier.
        t.check("02#6 two copper snapped cable ends arc", () -> t.level.getEntitiesOfClass(
                SnappedCableEntity.class, new AABB(Vec3.atCenterOf(src), Vec3.atCenterOf(p1)).inflate(6),
                e -> e.tier() == CableTier.COPPER).size() == 2,
                () -> t.level.getEntitiesOfClass(SnappedCableEntity.class,
                        new AABB(Vec3.atCenterOf(src), Vec3.atCenterOf(p1)).inflate(6)).size() + " ends");
    }

    // ----- 02#6 the ripple of breaks -----

    private static void ripple(Run r) {
        SelfTest t = r.t();
        BlockPos q0 = r.at(2, 0, 10);
        List<BlockPos> chain = new ArrayList<>();
        // Chain poles stand at X 6, 10, ..., 26, four blocks apart; with q0 at X 2 that makes 7
        // poles and 6 spans.
        for (int i = 1; i <= 6; i++) chain.add(r.at(2 + 4 * i, 0, 10));
        // Holds the tick offset after the snap at which each lamp went dark; it is reset to -1 in
        // the build step, because a 0 would already count as dark.
        long[] dark = new long[6];
        long[] snapAt = new long[1];

        t.then(x -> {
            pole(x, q0);
            BlockPos prev = q0;
            boolean ok = true;
            for (BlockPos q : chain) {
                pole(x, q);
                // Each lamp sits south of its pole, where the checks below look for it.
                TestM1.place(x, q.south(), AllanexBlocks.INDUSTRIAL_LAMP.get().defaultBlockState());
                ok &= Grid.addSpan(x.level, prev, q, CableTier.COPPER) == Grid.SpanResult.OK;
                prev = q;
            }
            java.util.Arrays.fill(dark, -1);
            x.report("02#6 ripple rig: a pole chain with 6 lamps, one per pole", ok,
                    "7 poles, 6 spans");
        });

        // Pushes 20 FE into the first pole for 80 ticks so all lamps can light before the check.
        t.repeat(80, x -> TestM1.pushEnergy(x, q0, 20)); // keep the chain powered while the lamps light up
        t.check("02#6 the 6 lamps are lit", () -> chain.stream().allMatch(q -> {
            var e = t.level.getBlockEntity(q.south()); // industrial lamp block entity
            return e instanceof dev.allanex.energy.IndustrialLampBlockEntity l && l.lit();
        }), () -> chain.stream().map(q -> {
            var e = t.level.getBlockEntity(q.south());
            return (e instanceof dev.allanex.energy.IndustrialLampBlockEntity l && l.lit()) ? "on" : "off";
        }).toList().toString());

        t.then(x -> {
            Span s = TestM1.spanBetween(x, q0, chain.get(0));
            // If the span is missing nothing snaps and the following wait runs out after 60 ticks.
            if (s != null) s.heat = 1.5f; // forced past the limit so the first span snaps
            snapAt[0] = x.level.getGameTime();
        });

        // Keeps feeding the line during the wait so a lamp only goes dark by losing its
        // connection; each lamp's first dark tick is kept and not overwritten.
        t.waitUntil("02#6 after the snap every lamp goes dark", 60,
                () -> java.util.Arrays.stream(dark).allMatch(d -> d >= 0), x -> {
                    TestM1.pushEnergy(x, q0, 20);
                    for (int i = 0; i < chain.size(); i++) {
                        if (dark[i] >= 0) continue;
                        var e = x.level.getBlockEntity(chain.get(i).south());
                        if (e instanceof dev.allanex.energy.IndustrialLampBlockEntity l && !l.lit())
                            dark[i] = x.level.getGameTime() - snapAt[0];
                    }
                });

        // Each gap between neighbouring lamps must be 2 to 4 ticks: [3, 6, 9, 12, 15, 18] passes,
        // a gap of 5 fails, and the first lamp's own delay is not tested.
        t.check("02#6 lamps go out one by one, 3 ticks per hop from the break", () -> {
            for (int i = 1; i < dark.length; i++) {
                if (dark[i] - dark[i - 1] < 2 || dark[i] - dark[i - 1] > 4) return false;
            }
            return true;
        }, () -> java.util.Arrays.toString(dark));
    }

    // ----- 02#7 settling into equilibrium -----

    private static void settle(Run r) {
        SelfTest t = r.t();
        // The same 16-block layout as the heating rig, here at Z 18.
        BlockPos a = r.at(2, 0, 18), b = r.at(18, 0, 18);
        List<BlockPos> banks = List.of(r.at(19, 0, 18), r.at(18, 0, 19), r.at(18, 0, 17));

        t.then(x -> {
            pole(x, a);
            pole(x, b);
            banks.forEach(p -> bank(x, p));
            dev.allanex.energy.Grid.SpanResult s = Grid.addSpan(x.level, a, b, CableTier.COPPER);
            Span sp = TestM1.spanBetween(x, a, b);
            // Starts the span warm at h 0.3, so the run begins partway toward the expected
            // equilibrium.
            if (sp != null) sp.heat = 0.3f;
            x.report("02#7 rig: copper span of 16 blocks at h 0.3", s == Grid.SpanResult.OK, s.toString());
        });

        // The banks are emptied every second so the span keeps carrying the load.
        t.repeat(1200, x -> {
            // Feeds 300 FE per tick for 1200 ticks, a full minute of game time.
            TestM1.pushEnergy(x, a, 300);
            // Drains on ticks whose game time is a multiple of 20.
            if (x.level.getGameTime() % 20 == 0) drain(x, banks);
        });
        // The final heat must lie between 0.42 and 0.48; a snapped span is null and fails.
        t.check("02#7 at 300 FE/t (u = 1.17) the span settles near h 0.47 and does not snap", () -> {
            Span sp = TestM1.spanBetween(t, a, b);
            return sp != null && sp.heat >= 0.42f && sp.heat <= 0.48f;
        }, () -> {
            Span sp = TestM1.spanBetween(t, a, b);
            return sp == null ? "snapped" : String.format(java.util.Locale.ROOT, "h %.3f, u %.2f",
                    sp.heat, sp.load);
        });
    }

    // ----- 02#9 / 02#10 lightning on a pole line -----

    private static void mill(SelfTest t, BlockPos p) {
        TestM1.placeBig(t, p, AllanexBlocks.STAMP_MILL.get(), Direction.NORTH);
    }

    private static boolean millAt(SelfTest t, BlockPos p) {
        return t.level.getBlockState(p).is(AllanexBlocks.STAMP_MILL.get());
    }

    private static void lightning(Run r) {
        SelfTest t = r.t();
        // The first pole stands at Y 2 on the pedestal, which makes it the highest pole on the
        // line.
        BlockPos l0 = r.at(40, 2, 4);
        // The other three poles stand at X 50, 60 and 70, ten blocks apart at ground level.
        List<BlockPos> poles = List.of(r.at(50, 0, 4), r.at(60, 0, 4), r.at(70, 0, 4));
        // One mill sits south of each ground pole, so mills.get(0) belongs to the pole nearest the
        // struck one.
        List<BlockPos> mills = poles.stream().map(BlockPos::south).toList();
        // The strike point is six blocks south of the raised pole and at ground height.
        BlockPos strike = r.at(40, 0, 10); // near the first pole

        t.then(x -> {
            // The first pole stands on a small stone pedestal.
            box(r, 39, 0, 3, 41, 1, 5, net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
            pole(x, l0);
            BlockPos prev = l0;
            boolean ok = true;
            for (BlockPos p : poles) {
                pole(x, p);
                ok &= Grid.addSpan(x.level, prev, p, CableTier.COPPER) == Grid.SpanResult.OK;
                prev = p;
            }
            mills.forEach(m -> mill(x, m));
            x.report("02#9 rig: 4 copper poles (the first on a pedestal), 3 stamp mills, no arresters",
                    ok && mills.stream().allMatch(m -> millAt(x, m)), "spans " + ok);
            x.command("summon minecraft:lightning_bolt " + strike.getX() + " "
                    + strike.getY() + " " + strike.getZ());
        });

        // Gives the strike 40 ticks to land and the pulse to act before the checks.
        t.waitTicks(40);
        // The first mill must be gone and exactly one stamp mill item must lie within 4 blocks,
        // showing it dropped itself rather than vanishing.
        t.check("02#9 the bolt goes to the highest pole and the pulse destroys the first machine, which drops itself",
                () -> !millAt(t, mills.get(0))
                        && TestM1.countItems(t, mills.get(0), 4.0, AllanexItems.STAMP_MILL.get()) == 1,
                () -> "first mill " + (millAt(t, mills.get(0)) ? "intact" : "gone")
                        + ", items " + TestM1.countItems(t, mills.get(0), 4.0, AllanexItems.STAMP_MILL.get()));
        t.check("02#9 the other machines are intact",
                () -> millAt(t, mills.get(1)) && millAt(t, mills.get(2)),
                () -> millAt(t, mills.get(1)) + " / " + millAt(t, mills.get(2)));

        // 02#10: with an arrester on the struck pole, the pulse does not run the wires.
        t.then(x -> {
            // Clears the dropped mill item and any leftover bolts and rebuilds the mill, so the
            // second strike starts from the same line as the first.
            TestM1.killItems(x, mills.get(0), 4.0);
            x.level.getEntitiesOfClass(LightningBolt.class, new AABB(l0).inflate(32)).forEach(Entity::discard);
            mill(x, mills.get(0));
            // The arrester goes three blocks above the raised pole's base.
            TestM1.place(x, l0.above(3), AllanexBlocks.LIGHTNING_ARRESTER.get().defaultBlockState());
            x.command("summon minecraft:lightning_bolt " + strike.getX() + " "
                    + strike.getY() + " " + strike.getZ());
        });
        t.waitTicks(40);
        // All three mills must still stand after the second strike.
        t.check("02#10 with an arrester on the struck pole the pulse stops there: no machine is lost",
                () -> mills.stream().allMatch(m -> millAt(t, m)),
                () -> mills.stream().map(m -> millAt(t, m) ? "intact" : "gone").toList().toString());
    }

    // ----- 02#11 the mast -----

    private static void mast(Run r) {
        SelfTest t = r.t();
        BlockPos m = r.at(40, 0, 40);
        BlockPos node = r.at(46, 0, 40); // east of the mast
        List<BlockPos> banks = List.of(r.at(47, 0, 40), r.at(46, 0, 41), r.at(46, 0, 39));
        BlockPos strike = r.at(40, 0, 56); // south of the mast
        // One-element holder so the husk made in the build step can be read by the later check.
        Husk[] h = new Husk[1];

        t.then(x -> {
            // Removes bolts within 64 blocks of the mast so none left from the pole-line test are
            // still present.
            x.level.getEntitiesOfClass(LightningBolt.class, new AABB(m).inflate(64)).forEach(Entity::discard);
            TestM1.placeBig(x, m, AllanexBlocks.LIGHTNING_MAST.get(), Direction.NORTH);
            pole(x, node);
            banks.forEach(b -> bank(x, b));
            // Links the block three above the mast base, on its top face, to the top face of the
            // pole six blocks east.
            Grid.SpanResult s = Grid.addSpan(x.level, m.above(3), Direction.UP, node, Direction.UP,
                    CableTier.COPPER, false);
            // The husk stands one block west of the mast; the second check needs it at full
            // health.
            h[0] = TestM2.husk(x, m.west()); // the one at the foot of the mast must stay unharmed
            x.report("02#11 rig: mast with a copper span to a pole with 3 empty capacitor banks",
                    s == Grid.SpanResult.OK, s.toString());
        });

        // Waits 10 ticks after the build before summoning the bolt.
        t.waitTicks(10);
        t.then(x -> x.command("summon minecraft:lightning_bolt " + strike.getX() + " "
                + strike.getY() + " " + strike.getZ()));
        t.waitTicks(5);

        // The mast must report exactly 120,000 FE stored; split over three banks that is 40,000
        // each, and 39,500 leaves 500 of slack per bank.
        t.check("02#11 the bolt goes to the mast: each bank gains 40,000 FE and no pulse runs", () -> {
            var be = t.level.getBlockEntity(m);
            boolean caught = be instanceof LightningMastBlockEntity mb && mb.lastStored() == 120_000;
            return caught && banks.stream().allMatch(b ->
                    bankAt(t, b) != null && bankAt(t, b).buffer().stored() >= 39_500);
        }, () -> banks.stream().map(b -> bankAt(t, b) == null ? "missing"
                : String.valueOf(bankAt(t, b).buffer().stored())).toList().toString());

        // With the banks full the energy goes nowhere: it is grounded at the base.
        t.then(x -> {
            // Fills each bank with 50,000 FE before the next strike; bankAt is not null-checked
            // here.
            banks.forEach(b -> bankAt(x, b).buffer().fill(50_000));
            x.command("summon minecraft:lightning_bolt " + strike.getX() + " "
                    + strike.getY() + " " + strike.getZ());
        });
        t.waitTicks(5);
        // Passes only if the mast stored 0, the husk is still at full health and the mast block is
        // still in place.
        t.check("02#11 with full banks the strike is grounded at the mast base: nothing stored, no damage", () -> {
            var be = t.level.getBlockEntity(m);
            return be instanceof LightningMastBlockEntity mb && mb.lastStored() == 0
                    && h[0].getHealth() == h[0].getMaxHealth()
                    && t.level.getBlockState(m).is(AllanexBlocks.LIGHTNING_MAST.get());
        }, () -> "husk " + h[0].getHealth());
    }

    // ----- boiler rig and 02#12 / 02#13 -----

    private static BoilerBlockEntity boiler(SelfTest t, BlockPos p) {
        // Yields null once the boiler block entity is gone, which the burst waits use to detect
        // the burst.
        return t.level.getBlockEntity(p) instanceof BoilerBlockEntity b ? b : null;
    }

    /** Boiler with the given number of steam engines north of it and a valve on top;
     *  stone and water on its west side, coal loaded and the fire set. */
    private static void boilerRig(SelfTest t, BlockPos c, int engines) {
        TestM1.placeBig(t, c, AllanexBlocks.BOILER.get(), Direction.NORTH);
        // Engines sit two blocks north of the boiler, one block further east for each extra
        // engine.
        for (int i = 0; i < engines; i++)
            TestM1.placeBig(t, c.offset(i, 0, -2), AllanexBlocks.STEAM_ENGINE.get(), Direction.NORTH);
        TestM1.place(t, c.offset(1, 3, 1), AllanexBlocks.PRESSURE_VALVE.get().defaultBlockState());
        // Stone around two water blocks on the west side.
        for (int dz = -1; dz <= 2; dz++) TestM1.place(t, c.offset(-2, 0, dz), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
        TestM1.place(t, c.offset(-1, 0, -1), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
        TestM1.place(t, c.offset(-1, 0, 2), net.minecraft.world.level.block.Blocks.STONE.defaultBlockState());
        TestM1.place(t, c.offset(-1, 0, 0), net.minecraft.world.level.block.Blocks.WATER.defaultBlockState());
        TestM1.place(t, c.offset(-1, 0, 1), net.minecraft.world.level.block.Blocks.WATER.defaultBlockState());
        // Slot 0 of the boiler's inventory receives a full stack of 64 coal.
        BoilerBlockEntity b = boiler(t, c);
        b.inventory().put(0, new net.minecraft.world.item.ItemStack(net.minecraft.world.item.Items.COAL, 64));
        b.setFire(4); // fire level 4
    }

    private static void burst(Run r) {
        SelfTest t = r.t();
        // The burst rig stands at X 10, Z 40, away from the loaded rig at X 30.
        BlockPos c = r.at(10, 0, 40);
        Husk[] h = new Husk[1];
        int[] floor = new int[1];
        // Holds the highest counts of falling bricks and gravel seen at any one time.
        int[] falling = new int[2]; // bricks, gravel

        t.then(x -> {
            boilerRig(x, c, 1); // 1 engine with no load
            // The husk stands four blocks east of the boiler to receive burst damage.
            h[0] = TestM2.husk(x, c.offset(4, 0, 0));
            // The floor stone count is taken before the burst so the terrain check can compare
            // against it.
            floor[0] = stoneCount(x, c);
            x.report("02#12 rig: boiler, 1 steam engine with no load, 1 valve, fire level 4, coal and water",
                    boiler(x, c) != null
                            && x.level.getBlockState(c.offset(0, 0, -2)).is(AllanexBlocks.STEAM_ENGINE.get()),
                    "placed");
        });

        // The four waits run in order with limits of 900, 400, 400 and 400 ticks; each starts only
        // after the previous condition holds, and only the first uses venting().
        t.waitUntil("02#12 pressure rises: at 9 bar the valve vents and screams", 900,
                () -> boiler(t, c) != null && boiler(t, c).venting() > 0, x -> {});
        t.waitUntil("02#12 it passes 10 bar (red zone)", 400,
                () -> boiler(t, c) != null && boiler(t, c).pressure() >= 10.0, x -> {});
        t.waitUntil("02#12 it passes 11 bar (camera shake)", 400,
                () -> boiler(t, c) != null && boiler(t, c).pressure() >= 11.0, x -> {});
        // Falling blocks land and disappear, so each tick keeps the maximum seen within 6 blocks
        // rather than a single final count.
        t.waitUntil("02#12 at 12 bar the boiler bursts", 400,
                () -> !t.level.getBlockState(c).is(AllanexBlocks.BOILER.get()), x -> {
                    // Keep the highest count of falling blocks seen while waiting.
                    List<FallingBlockEntity> fb = x.level.getEntitiesOfClass(FallingBlockEntity.class,
                            new AABB(c).inflate(6));
                    falling[0] = Math.max(falling[0], (int) fb.stream().filter(
                            e -> e.getBlockState().is(net.minecraft.world.level.block.Blocks.BRICKS)).count());
                    falling[1] = Math.max(falling[1], (int) fb.stream().filter(
                            e -> e.getBlockState().is(net.minecraft.world.level.block.Blocks.GRAVEL)).count());
                });

        // Samples once more after the burst, then needs exactly 4 bricks and 8 gravel.
        t.check("02#12 the burst throws 4 brick and 8 gravel falling blocks", () -> {
            List<FallingBlockEntity> fb = t.level.getEntitiesOfClass(FallingBlockEntity.class,
                    new AABB(c).inflate(6));
            falling[0] = Math.max(falling[0], (int) fb.stream().filter(
                    e -> e.getBlockState().is(net.minecraft.world.level.block.Blocks.BRICKS)).count());
            falling[1] = Math.max(falling[1], (int) fb.stream().filter(
                    e -> e.getBlockState().is(net.minecraft.world.level.block.Blocks.GRAVEL)).count());
            return falling[0] == 4 && falling[1] == 8;
        }, () -> falling[0] + " bricks, " + falling[1] + " gravel");
        t.waitTicks(10);
        // After 10 more ticks, the husk must be hurt and the floor stone count must equal the
        // count taken before the burst.
        t.check("02#12 nearby mobs take damage and the terrain is not damaged",
                () -> h[0].getHealth() < h[0].getMaxHealth() && stoneCount(t, c) == floor[0],
                () -> "husk " + h[0].getHealth() + ", floor stone " + stoneCount(t, c)
                        + " / " + floor[0]);
    }

    /**
     * Counts stone in the 10 by 10 layer one below the boiler, from offset -4 to +5 on both axes,
     * so the result is at most 100.
     */
    private static int stoneCount(SelfTest t, BlockPos c) {
        int n = 0;
        for (BlockPos p : BlockPos.betweenClosed(c.offset(-4, -1, -4), c.offset(5, -1, 5)))
            n += t.level.getBlockState(p).is(net.minecraft.world.level.block.Blocks.STONE) ? 1 : 0;
        return n;
    }

    private static void loaded(Run r) {
        SelfTest t = r.t();
        // The loaded rig stands at X 30, Z 40; its engines end up at Z 38 and its banks at Z 33.
        BlockPos c = r.at(30, 0, 40);
        List<BlockPos> banks = List.of(r.at(30, 0, 33), r.at(31, 0, 33));
        double[] max = new double[1];

        t.then(x -> {
            boilerRig(x, c, 2);
            banks.forEach(p -> bank(x, p));
            // Each span links the block one above an engine's base to one bank, top face to top
            // face.
            Grid.SpanResult a = Grid.addSpan(x.level, c.offset(0, 1, -2), Direction.UP,
                    banks.get(0), Direction.UP, CableTier.COPPER, false);
            Grid.SpanResult b = Grid.addSpan(x.level, c.offset(1, 1, -2), Direction.UP,
                    banks.get(1), Direction.UP, CableTier.COPPER, false);
            x.report("02#13 rig: boiler, 2 steam engines wired to a 240 FE/t load, 1 valve, fire level 4",
                    a == Grid.SpanResult.OK && b == Grid.SpanResult.OK, a + ", " + b);
        });

        // Tracks the highest boiler pressure over 900 ticks; a missing boiler adds nothing to the
        // maximum.
        t.repeat(900, x -> {
            BoilerBlockEntity b = boiler(x, c);
            if (b != null) max[0] = Math.max(max[0], b.pressure());
            if (x.level.getGameTime() % 20 == 0) drain(x, banks); // empty the banks so the load stays on
        });
        // The highest pressure must stay under 9 bar, where the burst test expects the valve to
        // start venting, and the boiler must still be there.
        t.check("02#13 with 2 engines and a 240 FE/t load the pressure stays below 9 bar: no burst",
                () -> boiler(t, c) != null && max[0] < 9.0,
                () -> String.format(java.util.Locale.ROOT, "max %.2f bar, boiler %s",
                        max[0], boiler(t, c) != null ? "intact" : "gone"));
    }
}
