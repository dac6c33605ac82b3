/*
 * Runs the power self-test scenarios in a fixed order: a data check, a superconductor span that
 * loses coolant and quenches, a superconducting coil charged, dried out, quenched and re-cooled,
 * and a plasma generator ignited, run, idled and broken cold and hot. Each scenario queues steps
 * on the shared SelfTest with then, waitTicks, waitUntil, repeat and check. Values measured in one
 * step and judged in a later one are kept in small arrays captured by the lambdas. quenchSpan
 * creates a temporary colony that coil also reads, and run's last step dissolves it. Every rig is
 * placed at its own r.at offsets.
 */
package dev.allanex.command;

import dev.allanex.Allanex;
import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.CoolantSlots;
import dev.allanex.energy.CryoNodeBlockEntity;
import dev.allanex.energy.Grid;
import dev.allanex.energy.GridNetwork;
import dev.allanex.energy.PlasmaGeneratorBlockEntity;
import dev.allanex.energy.PoleBlock;
import dev.allanex.energy.SnappedCableEntity;
import dev.allanex.energy.Span;
import dev.allanex.energy.SuperconductingCoilBlockEntity;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** The M8 power scenarios of self-test phase 02. */
public final class TestM8Power {
    /**
     * Name-based UUID built from a constant string, so the fixture colony has the same owner on
     * every run.
     */
    private static final UUID OWNER = UUID.nameUUIDFromBytes("allanex-m8-power-test".getBytes(StandardCharsets.UTF_8));

    private TestM8Power() {}

    /**
     * Order matters: coil reads fixture[0], which is filled by a step that quenchSpan queues
     * earlier. The last step dissolves the colony only if one was created, then confirms no colony
     * is left at the fixture core position (90, 0, 28).
     */
    static void run(TestM8.Run r) {
        // A one-element array so a queued lambda can store the colony it creates for later steps
        // to read.
        Colony[] fixture = new Colony[1];
        data(r);
        quenchSpan(r, fixture);
        coil(r, fixture);
        plasma(r);
        r.t().then(t -> {
            if (fixture[0] != null) {
                Colonies.dissolve(fixture[0]);
            }
            t.report("M8 power: the temporary failure-memory colony is dissolved",
                    Colonies.at(t.level, r.at(90, 0, 28)) == null, "dissolved");
        });
    }

    /**
     * Returns null when the block entity at p is missing or of another type. Callers such as
     * node(t, a).cold() chain straight onto the result, so they assume the node is present.
     */
    private static CryoNodeBlockEntity node(SelfTest t, BlockPos p) {
        return t.level.getBlockEntity(p) instanceof CryoNodeBlockEntity n ? n : null;
    }

    private static SuperconductingCoilBlockEntity coilAt(SelfTest t, BlockPos p) {
        return t.level.getBlockEntity(p) instanceof SuperconductingCoilBlockEntity c ? c : null;
    }

    private static PlasmaGeneratorBlockEntity plasmaAt(SelfTest t, BlockPos p) {
        return t.level.getBlockEntity(p) instanceof PlasmaGeneratorBlockEntity g ? g : null;
    }

    /**
     * Inserts n coolant cells into the block at p and returns the count TestM1.insertAt reports.
     * Rig steps compare it with n to confirm that every cell was accepted.
     */
    private static int cells(SelfTest t, BlockPos p, int n) {
        return TestM1.insertAt(t.level, p, new ItemStack(AllanexItems.COOLANT_CELL.get(), n));
    }

    /**
     * Overwrites every slot with EMPTY, so the coolant disappears without dropping anything.
     */
    private static void dryOut(CoolantSlots slots) {
        for (int i = 0; i < slots.size(); i++) {
            slots.put(i, ItemStack.EMPTY);
        }
    }

    /**
     * Returns -1 when there is no span between a and b, for example once it has quenched.
     * Threshold checks such as >= 0.3 then come out false.
     */
    private static float temp(SelfTest t, BlockPos a, BlockPos b) {
        Span s = TestM1.spanBetween(t, a, b);
        return s == null ? -1 : s.temp;
    }

    /**
     * True only if the power/quench advancement is loaded and the courier player has completed it.
     */
    private static boolean hasQuench(SelfTest t) {
        ServerPlayer p = TestM6Logistics.courier(t);
        AdvancementHolder h = t.level.getServer().getAdvancements().get(Allanex.id("power/quench"));
        return h != null && p.getAdvancements().getOrStartProgress(h).isDone();
    }

    /**
     * Needs a memory whose type is "quench" and whose key matches exactly. A null colony gives
     * false.
     */
    private static boolean remembers(Colony c, String key) {
        return c != null && c.memories.stream().anyMatch(m -> m.type().equals("quench") && m.key().equals(key));
    }

    // ------------------------------------------------------------ 02 data

    private static void data(TestM8.Run r) {
        SelfTest t = r.t();
        // A single pass or fail for the static data: all four recipes exist, superconductor cable
        // maps to the superconductor spool, the cryo node has the expected height, span limit and
        // tier, its attach point is right, and the advancement is loaded.
        t.check("02 data: the 4 M8 power recipes and power/quench load, superconductor spans drop superconductor_spool, "
                        + "the cryo node is 3 high with 4 superconductor spans attached at +0.3 on its top block", () -> {
                    RecipeMap map = t.level.recipeAccess().recipeMap();
                    for (String id : List.of("cryo_node", "superconductor_spool", "superconducting_coil", "plasma_generator")) {
                        // Looks each recipe up under the recipe registry with the mod namespace.
                        // It logs and fails on the first missing id, so later ids are not
                        // reported.
                        if (map.byKey(ResourceKey.create(Registries.RECIPE, Allanex.id(id))) == null) {
                            Allanex.LOG.info("[TEST m8] missing recipe {}", id);
                            return false;
                        }
                    }
                    PoleBlock n = AllanexBlocks.CRYO_NODE.get();
                    // The attach point is computed for a node at the origin, so its y is the
                    // absolute offset the check requires to be 2.8 within 1e-9.
                    Vec3 attach = n.attachPoint(BlockPos.ZERO, n.defaultBlockState());
                    return Grid.cableItem(CableTier.SUPERCONDUCTOR) == AllanexItems.SUPERCONDUCTOR_SPOOL.get()
                            && n.height() == 3 && n.maxSpans() == 4 && n.tier() == CableTier.SUPERCONDUCTOR
                            && Math.abs(attach.y - 2.8) < 1e-9
                            && t.level.getServer().getAdvancements().get(Allanex.id("power/quench")) != null;
                },
                () -> "cable item " + Grid.cableItem(CableTier.SUPERCONDUCTOR) + ", node "
                        + AllanexBlocks.CRYO_NODE.get().height() + " high");
    }

    // ------------------------------------------------------ 02: span quench

    private static Colony fixtureColony(SelfTest t, BlockPos core) {
        // The colony gets tier 3 before it is added. The registry index is then rebuilt and marked
        // changed, in that order, before the colony is returned.
        Colony c = Colony.create(OWNER, "M8 power test", t.level.dimension(), core);
        c.tier = 3;
        Colonies.registry().add(c);
        Colonies.rebuildIndex();
        Colonies.changed();
        return c;
    }

    private static void quenchSpan(TestM8.Run r, Colony[] fixture) {
        SelfTest t = r.t();
        // C, A and B share z 10 at x 54, 70 and 90. That gives the C-A span 16 blocks and the A-B
        // span 20 blocks, as the rig report states.
        BlockPos c = r.at(54, 0, 10), a = r.at(70, 0, 10), b = r.at(90, 0, 10);
        // The witness layer along the A-B span midpoint.
        List<BlockPos> glass = List.of(r.at(78, 2, 8), r.at(83, 2, 13), r.at(80, 0, 8), r.at(81, 4, 10));
        // Midpoint of A (x 70) and B (x 90) at x 80, raised 2.8 to the attach height and centred
        // with +0.5. It anchors the entity and item searches.
        Vec3 mid = Vec3.atLowerCornerOf(r.at(80, 0, 10)).add(0.5, 2.8, 0.5);
        // m[0] is the tick the coolant is pulled. m[1] to m[3] are the ticks from then until T
        // 0.3, T 0.7 and the quench. m[4] is the quench counter baseline.
        long[] m = {-1, -1, -1, -1, -1};
        // Both packed positions, smaller first, so the key does not depend on which end is A or B.
        // It is the key remembers must find.
        String key = Math.min(a.asLong(), b.asLong()) + "-" + Math.max(a.asLong(), b.asLong());

        t.then(t0 -> {
            AdvancementHolder h = t0.level.getServer().getAdvancements().get(Allanex.id("power/quench"));
            if (h != null) {
                // Revoking first means hasQuench only passes if this run awards the advancement
                // again.
                TestM6Logistics.courier(t0).getAdvancements().revoke(h, "done"); // fresh for the re-run
            }
            boolean ok = true;
            // ok is combined with &= rather than &&, so every node is still placed and filled even
            // after an earlier failure.
            for (BlockPos p : List.of(c, a, b)) {
                ok &= TestM1.placeBig(t0, p, AllanexBlocks.CRYO_NODE.get(), Direction.NORTH);
                ok &= cells(t0, p, 1) == 1;
            }
            Grid.SpanResult s1 = Grid.addSpan(t0.level, c, a, CableTier.SUPERCONDUCTOR);
            Grid.SpanResult s2 = Grid.addSpan(t0.level, a, b, CableTier.SUPERCONDUCTOR);
            for (BlockPos p : glass) {
                TestM1.place(t0, p, Blocks.GLASS.defaultBlockState());
            }
            // A colony to receive the failure event.
            fixture[0] = fixtureColony(t0, r.at(90, 0, 28));
            // The total is read after the rig is built. The blast check later expects exactly one
            // more quench than this baseline.
            m[4] = Grid.of(t0.level).quenchesTotal;
            t0.report("02#16 rig: cryo nodes C, A, B with one coolant cell each, superconductor spans C-A (16) and "
                            + "A-B (20), 4 glass witnesses by the A-B midpoint",
                    ok && s1 == Grid.SpanResult.OK && s2 == Grid.SpanResult.OK,
                    "placed " + ok + ", " + s1 + ", " + s2);
        });

        t.waitTicks(20);
        // Twenty ticks after the rig, all three nodes must share one superconductor network and
        // the A-B span must start at exactly T 0.
        t.check("02#16 C, A and B form one superconductor network, every node is cold, span A-B is at T 0", () -> {
            GridNetwork na = Grid.of(t.level).network(a.asLong());
            return na != null && na.tier == CableTier.SUPERCONDUCTOR
                    && na == Grid.of(t.level).network(b.asLong()) && na == Grid.of(t.level).network(c.asLong())
                    && node(t, a).cold() && node(t, b).cold() && node(t, c).cold()
                    && temp(t, a, b) == 0f;
        }, () -> "T " + temp(t, a, b));

        // Pull the coolant from B: the span warms up, the frost steams off and the span quenches.
        t.then(t0 -> {
            // The courier opens node B's menu before the coolant is removed. The advancement check
            // later expects the award to go to the player who tended node B.
            ServerPlayer courier = TestM6Logistics.courier(t0);
            node(t0, b).createMenu(0, courier.getInventory(), courier);
            dryOut(node(t0, b).coolant());
            // The start tick is taken in the same step that empties B, so all three elapsed times
            // count from the moment coolant runs out.
            m[0] = t0.level.getGameTime();
        });
        t.waitUntil("02#16 without coolant at B the span warms to T 0.3 (frost gone)", 220,
                () -> temp(t, a, b) >= 0.3f, t0 -> {}, () -> "T " + temp(t, a, b));
        t.then(t0 -> m[1] = t0.level.getGameTime() - m[0]);
        t.waitUntil("02#16 the span warms on to T 0.7 (steam to hiss)", 260,
                () -> temp(t, a, b) >= 0.7f, t0 -> {}, () -> "T " + temp(t, a, b));
        t.then(t0 -> m[2] = t0.level.getGameTime() - m[0]);
        t.waitUntil("02#16 the span quenches", 220,
                () -> TestM1.spanBetween(t, a, b) == null, t0 -> {}, () -> "T " + temp(t, a, b));
        t.then(t0 -> m[3] = t0.level.getGameTime() - m[0]);

        // Each elapsed time must fall within 2 ticks of its target. For example, m[1] = 151 passes
        // because |151 - 150| = 1, while 153 fails.
        t.check("02#16 T 0.3 after about 150 ticks, 0.7 after about 350, quench after about 500 (25 s; each +-2)", () ->
                        Math.abs(m[1] - 150) <= 2 && Math.abs(m[2] - 350) <= 2 && Math.abs(m[3] - 500) <= 2,
                () -> "0.3 at " + m[1] + ", 0.7 at " + m[2] + ", quench at " + m[3]);
        // Besides the glass, the counter must rise by exactly one, which rules out both a missed
        // quench and a double one.
        t.check("02#16 the 2.5 blast did no block damage (quenchBreaksBlocks false): the 4 glass witnesses stand", () ->
                        glass.stream().allMatch(p -> t.level.getBlockState(p).is(Blocks.GLASS))
                                && Grid.of(t.level).quenchesTotal == m[4] + 1,
                () -> "quenches " + (Grid.of(t.level).quenchesTotal - m[4]));
        // A box reaching 16 blocks from the midpoint covers both nodes, each 10 blocks away along
        // x. Exactly two superconductor-tier snapped ends must be inside it.
        t.check("02#16 two superconductor snapped cable ends whip at the nodes", () ->
                        t.level.getEntitiesOfClass(SnappedCableEntity.class, new AABB(mid, mid).inflate(16),
                                s -> s.tier() == CableTier.SUPERCONDUCTOR).size() == 2,
                () -> t.level.getEntitiesOfClass(SnappedCableEntity.class,
                        new AABB(mid, mid).inflate(16)).size() + " ends");
        t.check("02#16 failure event quench (key: the two node positions) reached the colony memory",
                () -> remembers(fixture[0], key),
                () -> fixture[0] == null ? "no colony" : fixture[0].memories.toString());
        t.check("02#16 advancement power/quench went to the unconnected player who tended node B",
                () -> hasQuench(t), () -> "not done");
        // Waits five ticks so the network split is settled before it is inspected.
        t.waitTicks(5);
        t.check("02#16 the network split: C-A is still one network, B has none",
                () -> {
                    GridNetwork na = Grid.of(t.level).network(a.asLong());
                    return na != null && na == Grid.of(t.level).network(c.asLong())
                            && Grid.of(t.level).network(b.asLong()) == null;
                },
                () -> "A " + Grid.of(t.level).network(a.asLong()) + ", B " + Grid.of(t.level).network(b.asLong()));
        // Cleanup: the ends vanish after their snap lifetime.
        t.waitTicks(CableTier.SUPERCONDUCTOR.snapLifetime + 10);
        // Both ends must have despawned, and no spool item may lie within 24 blocks of the
        // midpoint.
        t.check("02#16 after 60 ticks the ends are gone and drop no superconductor_spool", () ->
                t.level.getEntitiesOfClass(SnappedCableEntity.class, new AABB(mid, mid).inflate(16)).isEmpty()
                        && TestM1.countItems(t, BlockPos.containing(mid), 24, AllanexItems.SUPERCONDUCTOR_SPOOL.get()) == 0,
                () -> TestM1.countItems(t, BlockPos.containing(mid), 24, AllanexItems.SUPERCONDUCTOR_SPOOL.get()) + " spools");
    }

    // ------------------------------------------------------------- 02: coil

    private static BlockPos[] coilEnds(TestM8.Run r) {
        // Orders the two node positions by packed value, so src is always the one with the smaller
        // asLong.
        BlockPos p = r.at(96, 0, 36), q = r.at(112, 0, 36);
        // With this fixed order, the span direction and the coil position do not depend on how the
        // positions happen to sort.
        return p.asLong() < q.asLong() ? new BlockPos[]{p, q} : new BlockPos[]{q, p};
    }

    private static void coil(TestM8.Run r, Colony[] fixture) {
        SelfTest t = r.t();
        BlockPos[] e = coilEnds(r);
        BlockPos src = e[0], far = e[1];
        // The coil sits just beyond the far node, tapped by it.
        BlockPos coil = far.getX() > src.getX() ? far.east() : far.west(2);
        // m[0] to m[2] are the coolant and tick baselines, m[3] the tick the coil is dried, m[4]
        // and m[5] the dry ticks to T 0.5 and to the quench, and m[6] and m[7] the tick coolant
        // returns and the ticks until de-quench.
        long[] m = new long[8];
        // The last two buffer readings. Each waiting tick shifts the newer one into stored[0], and
        // the blast check uses stored[0].
        long[] stored = {0, 0};

        t.then(t0 -> {
            boolean ok = TestM1.placeBig(t0, src, AllanexBlocks.CRYO_NODE.get(), Direction.NORTH)
                    && TestM1.placeBig(t0, far, AllanexBlocks.CRYO_NODE.get(), Direction.NORTH)
                    && TestM1.placeBig(t0, coil, AllanexBlocks.SUPERCONDUCTING_COIL.get(), Direction.NORTH);
            ok &= cells(t0, src, 1) == 1 && cells(t0, far, 1) == 1 && cells(t0, coil, 1) == 1;
            Grid.SpanResult s = Grid.addSpan(t0.level, src, far, CableTier.SUPERCONDUCTOR);
            t0.report("coil rig: two cryo nodes 16 apart with one cell each, a superconducting coil with one "
                            + "cell tapped by the far node", ok && s == Grid.SpanResult.OK, "placed " + ok + ", " + s);
        });
        t.waitTicks(20);
        // After settling, the coil must be cold at T 0 with a 65,536 FE/t limit and be one of the
        // members of far's network.
        t.check("coil: cold at T 0, I/O limit 65,536 FE/t, attached to the superconductor network", () -> {
            SuperconductingCoilBlockEntity c = coilAt(t, coil);
            GridNetwork n = Grid.of(t.level).network(far.asLong());
            return c != null && c.cold() && c.temperature() == 0 && c.io() == 65536
                    && n != null && n.members.stream().anyMatch(a -> a.member == c);
        }, () -> coilAt(t, coil) == null ? "missing" : "T " + coilAt(t, coil).temperature()
                + ", io " + coilAt(t, coil).io());

        // Cooling cost: an idle node uses 1 unit, a busy one 2.
        t.then(t0 -> {
            m[0] = node(t0, src).coolant().units();
            m[1] = t0.level.getGameTime();
        });
        // After 101 ticks, units used must equal ticks elapsed exactly, that is 1 unit per idle
        // tick. Any extra use fails.
        t.waitTicks(101);
        t.check("cryo node: an idle node uses 1 coolant unit per tick", () ->
                m[0] - node(t, src).coolant().units() == t.level.getGameTime() - m[1],
                () -> (m[0] - node(t, src).coolant().units()) + " units in "
                        + (t.level.getGameTime() - m[1]) + " ticks");
        // Keep pushing energy so the span load reaches u 1.0.
        t.repeat(20, t0 -> TestM1.pushEnergy(t0, src, 70_000));
        t.then(t0 -> {
            TestM1.pushEnergy(t0, src, 70_000);
            m[0] = node(t0, src).coolant().units();
            m[2] = node(t0, far).coolant().units();
            m[1] = t0.level.getGameTime();
        });
        t.repeat(100, t0 -> TestM1.pushEnergy(t0, src, 70_000));
        // After 100 loaded ticks, each node must have used exactly 2 units per tick. The span load
        // must exceed 0.5, and src must report a last use of 2.
        t.check("cryo node: with its span at u 1.0 (65,536 FE/t into the coil) each node uses 1 + 1 = 2 units per tick", () -> {
            long dt = t.level.getGameTime() - m[1];
            Span s = TestM1.spanBetween(t, src, far);
            return s != null && s.load > 0.5f && m[0] - node(t, src).coolant().units() == 2 * dt
                    && m[2] - node(t, far).coolant().units() == 2 * dt && node(t, src).lastUse() == 2;
        }, () -> String.format(Locale.ROOT, "u %.3f, src %d, far %d units in %d ticks",
                TestM1.spanBetween(t, src, far).load, m[0] - node(t, src).coolant().units(),
                m[2] - node(t, far).coolant().units(), t.level.getGameTime() - m[1]));
        t.check("coil: below T 0.5 it charges at the full 65,536 FE/t", () -> coilAt(t, coil).lastIn() == 65536,
                () -> "in " + coilAt(t, coil).lastIn());

        // Warm up dry: T 0.5 after 500 dry ticks, I/O halved.
        t.then(t0 -> {
            // Emptying the coil's coolant starts the dry count, and m[3] marks that tick.
            dryOut(coilAt(t0, coil).coolant());
            m[3] = t0.level.getGameTime();
            TestM1.pushEnergy(t0, src, 70_000);
        });
        // Energy is pushed every waiting tick, so the coil keeps charging while it warms.
        t.waitUntil("02#17 the dry coil warms to T 0.5", 560, () -> coilAt(t, coil).temperature() >= 0.5,
                t0 -> TestM1.pushEnergy(t0, src, 70_000), () -> "T " + coilAt(t, coil).temperature());
        t.then(t0 -> m[4] = t0.level.getGameTime() - m[3]);
        t.repeat(5, t0 -> TestM1.pushEnergy(t0, src, 70_000));
        // At +0.001 per tick, 0.5 / 0.001 = 500, so the check requires exactly 500 ticks, with
        // input and limit both at 32,768 FE/t.
        t.check("coil: from T 0.5 (after 500 dry ticks, +0.001 per tick) its I/O is halved to 32,768 FE/t", () ->
                        m[4] == 500 && coilAt(t, coil).io() == 32768 && coilAt(t, coil).lastIn() == 32768,
                () -> "T " + 0.5 + " after " + m[4] + " ticks, in " + coilAt(t, coil).lastIn());

        // Quench: the blast is sized to the rest of the battery (2 + 4 E/Emax) and the coil loses everything.
        t.waitUntil("02#17 the charged dry coil quenches", 560, () -> coilAt(t, coil).quenched(), t0 -> {
            stored[0] = stored[1];
            stored[1] = coilAt(t0, coil).buffer().stored();
            TestM1.pushEnergy(t0, src, 70_000);
        }, () -> "T " + coilAt(t, coil).temperature());
        t.then(t0 -> m[5] = t0.level.getGameTime() - m[3]);
        t.check("02#17 quench after 1,000 dry ticks with blast power 2 + 4 E / Emax in 2..6, then E = 0 and the block stays quenched", () -> {
            SuperconductingCoilBlockEntity c = coilAt(t, coil);
            // Emax is taken as 400,000,000 FE. For example, stored[0] = 200,000,000 gives 2 + 4 ×
            // 0.5 = 4. An empty buffer gives 2 and a full one 6.
            double expect = 2 + 4.0 * stored[0] / 400_000_000L;
            // Exactly 1,000 dry ticks, that is 1.0 at +0.001 per tick. After the quench the buffer
            // must be empty and the coil block must still be in place.
            return m[5] == 1000 && c != null && Math.abs(c.lastBlastPower() - expect) < 1e-3
                    && c.lastBlastPower() >= 2f && c.lastBlastPower() <= 6f
                    && c.buffer().stored() == 0 && c.quenched()
                    && t.level.getBlockState(coil).is(AllanexBlocks.SUPERCONDUCTING_COIL.get());
        }, () -> String.format(Locale.ROOT, "after %d ticks, power %.4f (E before %d), E %d",
                m[5], coilAt(t, coil).lastBlastPower(), stored[0], coilAt(t, coil).buffer().stored()));
        // The coil's key is its own packed position as a decimal string, unlike the two-position
        // key of a span.
        t.check("02#17 the coil quench sent failure event quench (key: the coil position)",
                () -> remembers(fixture[0], Long.toString(coil.asLong())),
                () -> fixture[0] == null ? "no colony" : fixture[0].memories.toString());
        // Five more pushes, so both lastIn and io can show 0 while the coil stays quenched.
        t.repeat(5, t0 -> TestM1.pushEnergy(t0, src, 70_000));
        t.check("02#17 a quenched coil takes no energy",
                () -> coilAt(t, coil).lastIn() == 0 && coilAt(t, coil).io() == 0,
                () -> "in " + coilAt(t, coil).lastIn());

        // De-quench: with coolant again it cools to T 0 in 200 ticks and leaves the quenched state.
        t.then(t0 -> {
            // Adding one coolant cell starts the cooling clock.
            cells(t0, coil, 1);
            m[6] = t0.level.getGameTime();
        });
        t.waitUntil("02#17 with coolant again the coil cools to T 0", 260,
                () -> !coilAt(t, coil).quenched(), t0 -> {}, () -> "T " + coilAt(t, coil).temperature());
        t.then(t0 -> m[7] = t0.level.getGameTime() - m[6]);
        t.repeat(5, t0 -> TestM1.pushEnergy(t0, src, 70_000));
        // The -0.005 per tick rate over 200 ticks amounts to 200 × 0.005 = 1.0. The check requires
        // exactly 200 ticks, then full 65,536 FE/t charging again.
        t.check("02#17 it leaves the quenched state after 200 ticks (-0.005 per tick) and charges at 65,536 FE/t again", () ->
                        m[7] == 200 && coilAt(t, coil).lastIn() == 65536,
                () -> "unquenched after " + m[7] + " ticks, in " + coilAt(t, coil).lastIn());
    }

    // ---------------------------------------- 02: plasma ignition and run

    private static LivingEntity pig(SelfTest t, BlockPos at) {
        // Summons a pig with AI off at the block's corner coordinates, then returns the first pig
        // within 1.5 blocks of that block, or null if none is found.
        t.command("summon minecraft:pig " + at.getX() + " " + at.getY() + " " + at.getZ() + " {NoAI:1b}");
        List<LivingEntity> list = t.level.getEntitiesOfClass(LivingEntity.class, new AABB(at).inflate(1.5),
                le -> le.getType() == EntityTypes.PIG);
        return list.isEmpty() ? null : list.get(0);
    }

    private static void plasma(TestM8.Run r) {
        SelfTest t = r.t();
        // g and h are cryo nodes 16 apart. p1 is two blocks beyond h, and p2 stands apart at (100,
        // 0, 52) with no fuel.
        BlockPos g = r.at(56, 0, 50), h = r.at(72, 0, 50), p1 = r.at(74, 0, 50), p2 = r.at(100, 0, 52);
        // m[0] is the ignition tick, m[1] the largest one-tick draw, m[2] the largest total drawn
        // and m[3] the ignition length. m[4] is the ramp length, m[5] and m[6] the fuel and tick
        // baselines, and m[7] the tick it entered HOT_IDLE.
        long[] m = new long[10];
        // sample[0] is the previous ignitionDrawn reading, -1 before the first. sample[1] is the
        // output seen at ramp step 100.
        int[] sample = {-1, -1};
        LivingEntity[] pigs = new LivingEntity[2];

        t.then(t0 -> {
            boolean ok = TestM1.placeBig(t0, g, AllanexBlocks.CRYO_NODE.get(), Direction.NORTH)
                    && TestM1.placeBig(t0, h, AllanexBlocks.CRYO_NODE.get(), Direction.NORTH)
                    && TestM1.placeBig(t0, p1, AllanexBlocks.PLASMA_GENERATOR.get(), Direction.NORTH)
                    && TestM1.placeBig(t0, p2, AllanexBlocks.PLASMA_GENERATOR.get(), Direction.NORTH);
            ok &= cells(t0, g, 1) == 1 && cells(t0, h, 1) == 1;
            ok &= TestM1.insertAt(t0.level, p1,
                    new ItemStack(AllanexItems.LATTICE_FUEL_CELL.get(), 2)) == 2;
            Grid.SpanResult s = Grid.addSpan(t0.level, g, h, CableTier.SUPERCONDUCTOR);
            t0.report("plasma rig: two cryo nodes, a plasma generator with 2 lattice fuel cells tapped by the second "
                            + "node, a second cold generator", ok && s == Grid.SpanResult.OK, "placed " + ok + ", " + s);
        });
        t.waitTicks(20);
        // Beyond the cold, attached state of p1, pressing button 0 on the unfuelled p2 must return
        // false.
        t.check("plasma: cold with output 0 and attached to the network; the ignition button is refused on the second generator (no fuel)",
                () -> {
                    PlasmaGeneratorBlockEntity p = plasmaAt(t, p1);
                    GridNetwork n = Grid.of(t.level).network(h.asLong());
                    return p != null && p.state() == PlasmaGeneratorBlockEntity.State.COLD && p.output() == 0
                            && n != null && n.members.stream().anyMatch(a -> a.member == p)
                            && !plasmaAt(t, p2).menuButton(TestM6Logistics.courier(t), 0);
                },
                () -> plasmaAt(t, p1) == null ? "missing" : plasmaAt(t, p1).state().toString());

        // Ignition: 1,000,000 FE at 5,000 FE/t, drawn from the network.
        t.then(t0 -> {
            // Button 0 is the ignition button. It must return true and switch p1 to IGNITING at
            // once.
            boolean pressed = plasmaAt(t0, p1).menuButton(TestM6Logistics.courier(t0), 0);
            m[0] = t0.level.getGameTime();
            t0.report("plasma: the ignition button starts IGNITING",
                    pressed && plasmaAt(t0, p1).state() == PlasmaGeneratorBlockEntity.State.IGNITING,
                    plasmaAt(t0, p1).state().toString());
        });
        t.waitUntil("plasma: the ignition draws its 1,000,000 FE from the network", 400,
                () -> plasmaAt(t, p1).state() == PlasmaGeneratorBlockEntity.State.RAMPING, t0 -> {
                    // Pushing 6,000 FE per tick, above the 5,000 FE/t rate, means supply is never
                    // the limit, so any overdraw would show in m[1].
                    TestM1.pushEnergy(t0, g, 6000);
                    int drawn = plasmaAt(t0, p1).ignitionDrawn();
                    // A per-tick delta is counted only once there is an earlier sample and the
                    // total has grown. For example, 45,000 then 50,000 records 5,000.
                    if (drawn > sample[0] && sample[0] >= 0) {
                        m[1] = Math.max(m[1], drawn - sample[0]);
                    }
                    sample[0] = drawn;
                    m[2] = Math.max(m[2], drawn);
                }, () -> "drawn " + plasmaAt(t, p1).ignitionDrawn());
        t.then(t0 -> m[3] = t0.level.getGameTime() - m[0]);
        // 1,000,000 / 5,000 = 200 ticks. The 200 to 202 window allows for the ramp starting on the
        // following tick.
        t.check("plasma: ignition took 1,000,000 FE at max 5,000 FE/t (200 ticks, the ramp starts the tick after)", () ->
                        m[1] == 5000 && m[2] == 1_000_000 && m[3] >= 200 && m[3] <= 202,
                () -> "max " + m[1] + " FE/t, total " + m[2] + ", " + m[3] + " ticks");

        // Ramp: RUNNING, linear to 32,768 FE/t, one fuel cell loaded.
        t.waitUntil("plasma: the output ramps to RUNNING", 260,
                () -> plasmaAt(t, p1).state() == PlasmaGeneratorBlockEntity.State.RUNNING, t0 -> {
                    PlasmaGeneratorBlockEntity p = plasmaAt(t0, p1);
                    // The buffer is emptied every waiting tick so it can never fill up, which
                    // would pause the burn and throw off the timing.
                    p.buffer().drain(p.buffer().stored());
                    // Step 100 is halfway through the 200-step ramp, so linear output there is
                    // 32,768 / 2 = 16,384 FE/t.
                    if (p.ramp() == 100) {
                        sample[1] = p.output();
                    }
                }, () -> "ramp " + plasmaAt(t, p1).ramp());
        // Ticks since the ignition ended: now minus the ignition tick minus the ignition length.
        t.then(t0 -> m[4] = t0.level.getGameTime() - m[0] - m[3]);
        t.check("plasma: linear ramp over 200 burning ticks (16,384 FE/t at step 100) to 32,768 FE/t; one fuel cell loaded", () -> {
            PlasmaGeneratorBlockEntity p = plasmaAt(t, p1);
            // One of the two fuel cells must have been loaded, with one left in the cell count.
            return sample[1] == 16384 && p.output() == 32768 && m[4] == 200 && p.fuelCells() == 1;
        }, () -> "step 100 " + sample[1] + ", out " + plasmaAt(t, p1).output()
                + ", ramp ticks " + m[4] + ", cells " + plasmaAt(t, p1).fuelCells());

        // Running: fuel burns each tick; with the buffer full the burn pauses, after 200 idle ticks COLD.
        t.then(t0 -> {
            m[5] = plasmaAt(t0, p1).fuelLeft();
            m[6] = t0.level.getGameTime();
            PlasmaGeneratorBlockEntity p = plasmaAt(t0, p1);
            p.buffer().drain(p.buffer().stored());
        });
        // Draining every tick for 100 ticks keeps the generator burning, so the fuel used must be
        // exactly 32,768 per elapsed tick.
        t.repeat(100, t0 -> {
            PlasmaGeneratorBlockEntity p = plasmaAt(t0, p1);
            p.buffer().drain(p.buffer().stored());
        });
        // 78,643,200 / 32,768 = 2,400 ticks, matching the stated cell life.
        t.check("plasma: running burns 32,768 FE of fuel per tick; a cell is 78,643,200 FE = 2,400 ticks at full output", () -> {
            long dt = t.level.getGameTime() - m[6];
            return m[5] - plasmaAt(t, p1).fuelLeft() == 32768 * dt;
        }, () -> (m[5] - plasmaAt(t, p1).fuelLeft()) + " FE in " + (t.level.getGameTime() - m[6]) + " ticks");
        // With draining stopped, the 1,000,000 FE buffer fills in about 31 ticks at 32,768 FE/t,
        // well within the 60-tick limit.
        t.waitUntil("plasma: with its 1,000,000 FE buffer full the burn pauses (HOT_IDLE)", 60,
                () -> plasmaAt(t, p1).state() == PlasmaGeneratorBlockEntity.State.HOT_IDLE, t0 -> {},
                () -> plasmaAt(t, p1).state().toString());
        t.then(t0 -> m[7] = t0.level.getGameTime());
        t.waitUntil("plasma: the paused plasma goes cold", 260,
                () -> plasmaAt(t, p1).state() == PlasmaGeneratorBlockEntity.State.COLD, t0 -> {},
                () -> plasmaAt(t, p1).state().toString());
        // Exactly 200 ticks after HOT_IDLE it must be COLD with the ramp back at 0 and able to
        // ignite again.
        t.check("plasma: it stayed hot 200 ticks, then COLD (needs a new ignition)",
                () -> t.level.getGameTime() - m[7] == 200 && plasmaAt(t, p1).ramp() == 0 && plasmaAt(t, p1).canIgnite(),
                () -> "cold after " + (t.level.getGameTime() - m[7]) + " ticks");

        // Breaking a cold generator makes no explosion.
        t.then(t0 -> {
            // The pig is placed 3 blocks south before p2 is destroyed, and the block is destroyed
            // without drops.
            pigs[1] = pig(t0, p2.south(3));
            t0.level.destroyBlock(p2, false);
        });
        t.waitTicks(10);
        // The pig must still exist at full health, and p2's block entity must be gone.
        t.check("plasma: breaking a cold generator makes no explosion (the pig 3 blocks away is unhurt)",
                () -> pigs[1] != null && !pigs[1].isRemoved() && pigs[1].getHealth() == pigs[1].getMaxHealth()
                        && plasmaAt(t, p2) == null,
                () -> pigs[1] == null ? "no pig" : "pig " + pigs[1].getHealth());

        // Relight and destroy it while hot: a 4.0 explosion without block damage.
        t.then(t0 -> {
            // The buffer is emptied and ignition is pressed again on the cold p1.
            PlasmaGeneratorBlockEntity p = plasmaAt(t0, p1);
            p.buffer().drain(p.buffer().stored());
            p.menuButton(TestM6Logistics.courier(t0), 0);
        });
        // Energy is pushed into g each tick, as in the first ignition, until the generator reports
        // hot.
        t.waitUntil("plasma: a second ignition makes it hot again", 400,
                () -> plasmaAt(t, p1).hot(), t0 -> TestM1.pushEnergy(t0, g, 6000),
                () -> plasmaAt(t, p1).state().toString());
        t.waitTicks(5);
        t.then(t0 -> {
            // The pig is 4 blocks south. Breaking the hot generator must kill or hurt it, while
            // node h and the block under p1 remain.
            pigs[0] = pig(t0, p1.south(4));
            t0.level.destroyBlock(p1, false);
        });
        t.waitTicks(10);
        t.check("plasma: breaking it hot makes a 4.0 explosion without block damage "
                        + "(the pig 4 blocks away is hit, the nodes and floor stand)", () ->
                        pigs[0] != null && (pigs[0].isRemoved() || pigs[0].getHealth() < pigs[0].getMaxHealth())
                                && plasmaAt(t, p1) == null && node(t, h) != null
                                && !t.level.getBlockState(p1.below()).isAir(),
                () -> pigs[0] == null ? "no pig" : "pig " + pigs[0].getHealth());

        // Removes every pig in a box that spans all the rigs, so none are left for later phases.
        t.then(t0 -> t0.level.getEntitiesOfClass(LivingEntity.class,
                        new AABB(Vec3.atCenterOf(r.at(50, -1, 40)), Vec3.atCenterOf(r.at(130, 4, 60))),
                        le -> le.getType() == EntityTypes.PIG).forEach(le -> le.discard()));
    }
}
