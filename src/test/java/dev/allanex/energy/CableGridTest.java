/*
 * Tests the power grid by placing real blocks and ticking the level. Spans are strung either with
 * spool items through use or directly with Grid.addSpan. Energy goes in through PowerRigs.push,
 * and each push is followed by a tick so that tick's solve sees the supply. Results are read from
 * spans (length, load, flow, heat), from block-entity buffers and states, from menus, from dropped
 * items and from chat lines. Each test starts in a fresh area, and PowerRigs.release runs after
 * every test.
 */
package dev.allanex.energy;

import static dev.allanex.TestGame.area;
import static dev.allanex.TestGame.chatSince;
import static dev.allanex.TestGame.chatSize;
import static dev.allanex.TestGame.level;
import static dev.allanex.TestGame.player;
import static dev.allanex.TestGame.run;
import static dev.allanex.TestGame.tick;
import static dev.allanex.TestGame.tickUntil;
import static dev.allanex.energy.PowerRigs.be;
import static dev.allanex.energy.PowerRigs.big;
import static dev.allanex.energy.PowerRigs.insert;
import static dev.allanex.energy.PowerRigs.place;
import static dev.allanex.energy.PowerRigs.push;
import static dev.allanex.energy.PowerRigs.span;
import static dev.allanex.energy.PowerRigs.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.SlotMenu;

import java.util.Arrays;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Cable grid: poles and insulators, the grid solve, lamps, lightning, energy banks, fuse box and transformer. */
class CableGridTest {

    @AfterEach
    void release() {
        PowerRigs.release();
    }

    private static void pole(BlockPos p) {
        // Poles are placed through big, the same helper used for pylons, the mast and the stamp
        // mill, always facing north.
        big(p, AllanexBlocks.WOODEN_POLE.get(), Direction.NORTH);
    }

    private static void bank(BlockPos p) {
        place(p, AllanexBlocks.CAPACITOR_BANK.get().defaultBlockState());
    }

    private static CapacitorBankBlockEntity bankAt(BlockPos p) {
        return be(p, CapacitorBankBlockEntity.class);
    }

    private static int items(BlockPos around, Item item) {
        // Sums the stack counts, not the number of entities, of dropped items of the given kind
        // within three blocks of the position.
        return level().getEntitiesOfClass(ItemEntity.class, new AABB(around).inflate(3), e -> e.getItem().is(item))
                .stream().mapToInt(e -> e.getItem().getCount()).sum();
    }

    private static boolean said(int from, String text) {
        // Looks only at chat lines posted since index from, so text from earlier steps cannot
        // match.
        return chatSince(from).stream().anyMatch(l -> l.contains(text));
    }

    /**
     * Gives the node a steady fe per tick: one push and then one tick, repeated ticks times.
     */
    private static void feed(BlockPos node, int fe, int ticks) {
        for (int i = 0; i < ticks; i++) {
            push(node, fe);
            tick(1);
        }
    }

    @Test
    void theCableItemStringsSpansBetweenPolesAndRefusesWhatTheyCannotTake() {
        BlockPos base = area();
        // a to b is 10 blocks, within copper's reach. a to far is 20 blocks, which is refused
        // further down.
        BlockPos a = base.offset(2, 0, 2), b = a.east(10), far = a.east(20);
        pole(a);
        pole(b);
        pole(far);
        int from = chatSize();
        ItemStack spool = new ItemStack(AllanexItems.COPPER_WIRE_SPOOL.get(), 2);
        use(a, Direction.UP, spool);
        // The first use selects pole a. Clicking two blocks up pole b on its west face still
        // resolves to b and completes the span.
        use(b.above(2), Direction.WEST, spool);
        Span ab = span(a, b);
        assertNotNull(ab, "no span between the poles");
        assertEquals(10f, ab.length, 1e-4);
        // The stack goes from 2 to 1: a 10-block copper span costs one spool.
        assertEquals(1, spool.getCount(), "10 blocks of copper cost one spool");
        assertTrue(said(from, "Span placed: 10.0 blocks, 1 items"), chatSince(from)::toString);

        use(a, Direction.UP, spool);
        use(far, Direction.UP, spool);
        assertNull(span(a, far), "20 blocks is past the copper limit");
        assertTrue(said(from, "Too long"), chatSince(from)::toString);
        // The refused 20-block span uses no spool.
        assertEquals(1, spool.getCount());
        // Using the spool while sneaking clears the pending selection, so the rope attempt below
        // starts fresh.
        player().setShiftKeyDown(true);
        use(a, Direction.UP, spool);
        player().setShiftKeyDown(false);
        assertTrue(said(from, "Selection cleared"));

        use(a, Direction.UP, new ItemStack(AllanexItems.ROPE_COIL.get(), 4));
        assertTrue(said(from, "This node does not take"), "rope on a wooden pole");

        // Pole a already holds its span to b, and these three spans bring it to four.
        for (BlockPos p : List.of(a.north(4), a.south(4), a.west(4))) {
            pole(p);
            assertEquals(Grid.SpanResult.OK, Grid.addSpan(level(), a, p, CableTier.COPPER));
        }
        pole(a.north(4).west(4));
        // A fifth span from a is refused because the node is full, so a wooden pole takes four
        // spans.
        assertEquals(Grid.SpanResult.NODE_FULL, Grid.addSpan(level(), a, a.north(4).west(4), CableTier.COPPER));

        // a steel pylon run of 20 blocks costs two insulated spools
        BlockPos p1 = base.offset(2, 0, 12), p2 = p1.east(20);
        big(p1, AllanexBlocks.STEEL_PYLON.get(), Direction.NORTH);
        big(p2, AllanexBlocks.STEEL_PYLON.get(), Direction.NORTH);
        ItemStack insulated = new ItemStack(AllanexItems.INSULATED_CABLE_SPOOL.get(), 1);
        // One insulated spool is too few for the 20-block run, and the refusal says two are
        // needed.
        use(p1, Direction.UP, insulated);
        use(p2, Direction.UP, insulated);
        assertNull(span(p1, p2));
        assertTrue(said(from, "Needs 2"), chatSince(from)::toString);
        insulated.setCount(2);
        // The selection of p1 survives the refusal, so with two spools one more click on p2
        // completes the span and uses up both.
        use(p2, Direction.UP, insulated);
        assertNotNull(span(p1, p2));
        assertTrue(insulated.isEmpty());

        // a broken pole takes its spans down and drops the cable they cost
        level().destroyBlock(b, false);
        assertNull(span(a, b));
        // Breaking b drops exactly the one spool that the 10-block span a to b cost.
        assertEquals(1, items(b, AllanexItems.COPPER_WIRE_SPOOL.get()));
    }

    @Test
    void wallInsulatorsReachTwelveBlocksAndFallWithTheirWall() {
        BlockPos base = area().offset(0, 0, 4);
        // w1 faces east off the first wall. w2 is 10 blocks further east and w3 is 14, each
        // against its own wall block to the east.
        BlockPos wall = base.above(2), w1 = wall.east(), w2 = w1.east(10), w3 = w1.east(14);
        BlockPos wall2 = w2.east(), wall3 = w3.east();
        for (BlockPos p : List.of(wall, wall2, wall3)) place(p, Blocks.STONE.defaultBlockState());
        var ins = AllanexBlocks.WALL_INSULATOR.get().defaultBlockState();
        place(w1, ins.setValue(WallInsulatorBlock.FACING, Direction.EAST));
        place(w2, ins.setValue(WallInsulatorBlock.FACING, Direction.WEST));
        place(w3, ins.setValue(WallInsulatorBlock.FACING, Direction.WEST));
        // 14 blocks is past the twelve-block reach of an insulated span between wall insulators.
        assertEquals(Grid.SpanResult.TOO_LONG, Grid.addSpan(level(), w1, w3, CableTier.INSULATED));
        // At 10 blocks the length is fine, but wall insulators do not take copper.
        assertEquals(Grid.SpanResult.WRONG_TIER, Grid.addSpan(level(), w1, w2, CableTier.COPPER));
        assertEquals(Grid.SpanResult.OK, Grid.addSpan(level(), w1, w2, CableTier.INSULATED));
        level().setBlock(wall, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
        // Removing the wall with UPDATE_ALL notifies the insulator. One tick later the insulator
        // has dropped, its span is gone and its one spool lies on the ground.
        tick(1);
        assertTrue(level().getBlockState(w1).isAir(), "the insulator outlived its wall");
        assertNull(span(w1, w2));
        assertEquals(1, items(w1, AllanexItems.INSULATED_CABLE_SPOOL.get()));
    }

    @Test
    void theSolveServesConsumersThenChargesAndDrainsStorageByPriority() {
        BlockPos base = area();
        BlockPos a = base.offset(2, 0, 2), b = a.east(10);
        pole(a);
        pole(b);
        // A lamp, a capacitor bank and a battery bank sit around pole b, so a single network holds
        // a consumer and two storage priorities.
        BlockPos lamp = b.north(), cap = b.east(), battery = b.south();
        place(lamp, AllanexBlocks.INDUSTRIAL_LAMP.get().defaultBlockState());
        bank(cap);
        place(battery, AllanexBlocks.BATTERY_BANK.get().defaultBlockState());
        assertEquals(Grid.SpanResult.OK, Grid.addSpan(level(), a, b, CableTier.COPPER));
        StorageBankBlockEntity bat = be(battery, StorageBankBlockEntity.class);
        feed(a, 200, 40);   // long enough for the lamp to store the 20 FE above its flicker
        IndustrialLampBlockEntity l = be(lamp, IndustrialLampBlockEntity.class);
        assertTrue(l.lit());
        int c0 = bankAt(cap).buffer().stored();
        // Of the 200 × 40 = 8,000 FE fed in, after the lamp and line losses, more than 3,000 FE
        // has reached the capacitor.
        assertTrue(c0 > 3000, "the capacitor (priority 1) takes the surplus first: " + c0);
        assertEquals(0, bat.buffer().stored(), "the battery (priority 2) waits");

        GridNetwork net = Grid.of(level()).network(a.asLong());
        Span s = span(a, b);
        // With one span, the network's loss equals |flow| × copper's loss per block × span length.
        assertEquals(Math.abs(s.flow) * CableTier.COPPER.lossPerBlock * s.length, net.loss, 1e-6);
        assertEquals(0f, s.heat, "at or under its rating copper stays cold");

        // Filling the capacitor to capacity forces the next surplus on to the battery.
        bankAt(cap).buffer().fill(CapacitorBankBlockEntity.CAPACITY);
        feed(a, 200, 10);
        assertTrue(bat.buffer().stored() > 1000, "a full capacitor passes the surplus on: " + bat.buffer().stored());

        int c1 = bankAt(cap).buffer().stored(), b1 = bat.buffer().stored();
        // Ten ticks with no push leave the lamp running on storage. The capacitor gives more than
        // 60 FE, while the battery stays exactly where it was.
        tick(10);
        assertTrue(bankAt(cap).buffer().stored() < c1 - 60, "with no supply the capacitor (group 1) is drawn first");
        assertEquals(b1, bat.buffer().stored());
        assertTrue(l.lit(), "storage keeps the lamp lit");
    }

    @Test
    void copperOverItsRatingHeatsAndSnaps() {
        // A 16-block copper span, with three capacitor banks around b to absorb whatever arrives.
        BlockPos a = area().offset(2, 0, 2), b = a.east(16);
        pole(a);
        pole(b);
        for (BlockPos p : List.of(b.east(), b.north(), b.south())) bank(p);
        assertEquals(Grid.SpanResult.OK, Grid.addSpan(level(), a, b, CableTier.COPPER));
        // One-element arrays let the lambda keep counters. hot stays at -1 until the span first
        // reaches 0.4 heat.
        long[] hot = {-1};
        int[] n = {0};
        assertTrue(tickUntil(() -> {
            // 512 FE per tick, which the failure message calls twice copper's rating.
            push(a, 512);
            n[0]++;
            Span s = span(a, b);
            if (s != null && hot[0] < 0 && s.heat >= 0.4f) hot[0] = n[0];
            return s == null;
        }, 300), "copper at twice its rating did not snap");
        // The span must take more than 30 ticks to get hot, and must snap after that point,
        // between 130 and 200 ticks of overload.
        assertTrue(hot[0] > 30 && n[0] > hot[0] && n[0] >= 130 && n[0] <= 200, "hot at " + hot[0] + ", snap at " + n[0]);
        // A snapped copper span leaves exactly two copper snapped-cable entities within 20 blocks.
        assertEquals(2, level().getEntitiesOfClass(SnappedCableEntity.class, new AABB(a).inflate(20),
                e -> e.tier() == CableTier.COPPER).size());
    }

    @Test
    void lampsLightOnThePoleLineFlickerWhenLowAndGoDarkHopByHopAfterASnap() {
        BlockPos q0 = area().offset(2, 0, 2);
        // Three poles 4 blocks apart east of q0, each with a lamp just south of it, chained pole
        // to pole.
        List<BlockPos> chain = List.of(q0.east(4), q0.east(8), q0.east(12));
        pole(q0);
        BlockPos prev = q0;
        for (BlockPos q : chain) {
            pole(q);
            place(q.south(), AllanexBlocks.INDUSTRIAL_LAMP.get().defaultBlockState());
            assertEquals(Grid.SpanResult.OK, Grid.addSpan(level(), prev, q, CableTier.COPPER));
            prev = q;
        }
        feed(q0, 20, 40);
        for (BlockPos q : chain) assertTrue(be(q.south(), IndustrialLampBlockEntity.class).lit(), "lamp at " + q);
        // Sets the first span's heat to 1.5. The test then expects that span to be gone and every
        // lamp dark within 30 ticks.
        span(q0, chain.get(0)).heat = 1.5f;
        // dark[i] records how many ticks after t0 lamp i first went dark, and stays -1 until then.
        long[] dark = {-1, -1, -1};
        long t0 = level().getGameTime();
        assertTrue(tickUntil(() -> {
            push(q0, 20);
            for (int i = 0; i < 3; i++)
                if (dark[i] < 0 && !be(chain.get(i).south(), IndustrialLampBlockEntity.class).lit())
                    dark[i] = level().getGameTime() - t0;
            return dark[2] >= 0;
        }, 30));
        assertNull(span(q0, chain.get(0)));
        // Each lamp further along the line must go dark 2 to 4 ticks after the one before it.
        assertTrue(dark[1] - dark[0] >= 2 && dark[1] - dark[0] <= 4 && dark[2] - dark[1] >= 2 && dark[2] - dark[1] <= 4,
                "3 ticks a hop: " + Arrays.toString(dark));

        // This lamp is joined to nothing, so all it has is the 19 FE placed directly in its
        // buffer.
        BlockPos lone = q0.north(3);
        place(lone, AllanexBlocks.INDUSTRIAL_LAMP.get().defaultBlockState());
        IndustrialLampBlockEntity l = be(lone, IndustrialLampBlockEntity.class);
        l.gridBuffer().fill(19);
        int off = 0;
        for (int i = 0; i < 15; i++) {
            tick(1);
            if (!l.lit()) off++;
        }
        // Three dark ticks out of fifteen is one in five.
        assertEquals(3, off, "below 20 FE the lamp is dark one tick window in five");
        // Five more ticks use up what is left, and then the lamp stays dark.
        tick(5);
        assertFalse(l.lit(), "an empty lamp is dark");
    }

    @Test
    void boltsFindTheHighestNodeAndThePulseBlowsTheFirstUnshieldedMachine() {
        BlockPos base = area();
        // l0 stands two blocks up on a 3×3 stone pad two blocks deep, which makes it higher than
        // l1, 10 blocks east at ground level. The mill sits just south of l1.
        BlockPos l0 = base.offset(2, 2, 4), l1 = base.offset(12, 0, 4), mill = l1.south();
        for (BlockPos p : BlockPos.betweenClosed(l0.offset(-1, -2, -1), l0.offset(1, -1, 1)))
            place(p, Blocks.STONE.defaultBlockState());
        pole(l0);
        pole(l1);
        assertEquals(Grid.SpanResult.OK, Grid.addSpan(level(), l0, l1, CableTier.COPPER));
        // Each bolt is summoned at height 64, six blocks south of l0. The tests after this rely on
        // l0 being the node it finds.
        Runnable bolt = () -> run("summon minecraft:lightning_bolt " + l0.getX() + " 64 " + (l0.getZ() + 6));

        // an arrester on the struck pole stops the pulse there
        big(mill, AllanexBlocks.STAMP_MILL.get(), Direction.NORTH);
        place(l0.above(3), AllanexBlocks.LIGHTNING_ARRESTER.get().defaultBlockState());
        // With an arrester on top of the struck pole, the mill is still there after 12 ticks.
        bolt.run();
        tick(12);
        assertTrue(level().getBlockState(mill).is(AllanexBlocks.STAMP_MILL.get()));

        // an arrester beside the machine shields it
        place(l0.above(3), Blocks.AIR.defaultBlockState());
        place(mill.east(), AllanexBlocks.LIGHTNING_ARRESTER.get().defaultBlockState());
        // With an arrester beside the mill instead, the mill again survives.
        bolt.run();
        tick(12);
        assertTrue(level().getBlockState(mill).is(AllanexBlocks.STAMP_MILL.get()));

        // unshielded, the pulse runs the span and blows the machine, which drops itself
        place(mill.east(), Blocks.AIR.defaultBlockState());
        bolt.run();
        tick(3);
        assertTrue(level().getBlockState(mill).is(AllanexBlocks.STAMP_MILL.get()), "the pulse needs 5 ticks for 10 blocks");
        tick(9);
        assertFalse(level().getBlockState(mill).is(AllanexBlocks.STAMP_MILL.get()));
        // The blown mill drops exactly one stamp mill item.
        assertEquals(1, items(mill, AllanexItems.STAMP_MILL.get()));

        // a fuse box nearer the struck pole than the machine trips and ends the walk
        big(mill, AllanexBlocks.STAMP_MILL.get(), Direction.NORTH);
        // The fuse is 5 north of l0 and 2 below it, about 5.4 blocks away, which is nearer than
        // the 10 blocks to the pole at the mill.
        BlockPos fuse = l0.north(5).below(2);
        place(fuse, AllanexBlocks.FUSE_BOX.get().defaultBlockState());
        assertEquals(Grid.SpanResult.OK, Grid.addSpan(level(), l0, fuse, CableTier.COPPER));
        // One tick lets the new span settle before the strike.
        tick(1);
        bolt.run();
        tick(12);
        assertTrue(be(fuse, FuseBoxBlockEntity.class).open(), "the pulse trips the fuse");
        assertTrue(level().getBlockState(mill).is(AllanexBlocks.STAMP_MILL.get()));
    }

    @Test
    void theMastCatchesTheBoltAndFillsTheCapacitorsOnItsLine() {
        BlockPos m = area().offset(2, 0, 4), p = m.east(6);
        big(m, AllanexBlocks.LIGHTNING_MAST.get(), Direction.NORTH);
        pole(p);
        List<BlockPos> banks = List.of(p.east(), p.north(), p.south());
        banks.forEach(CableGridTest::bank);
        // This overload names the face at each end. The mast's node is three blocks above its
        // base.
        assertEquals(Grid.SpanResult.OK, Grid.addSpan(level(), m.above(3), Direction.UP, p, Direction.UP,
                CableTier.COPPER, false));
        tick(5);
        run("summon minecraft:lightning_bolt " + m.getX() + " 64 " + (m.getZ() + 16));
        tick(2);
        LightningMastBlockEntity mast = be(m, LightningMastBlockEntity.class);
        // The mast stored 120,000 FE from the strike, and each of the three banks now holds at
        // least 39,900, close to an even third of 40,000.
        assertEquals(120_000, mast.lastStored());
        for (BlockPos b : banks) assertTrue(bankAt(b).buffer().stored() >= 39_900, "bank " + bankAt(b).buffer().stored());
        banks.forEach(b -> bankAt(b).buffer().fill(CapacitorBankBlockEntity.CAPACITY));
        run("summon minecraft:lightning_bolt " + m.getX() + " 64 " + (m.getZ() + 16));
        tick(2);
        // With every bank full there is nowhere to send the strike, so the mast stores none of it.
        assertEquals(0, mast.lastStored(), "full banks: the strike is grounded");
    }

    @Test
    void banksChargeItemsLeakAndShowStripes() {
        BlockPos base = area();
        BlockPos bat = base.offset(2, 0, 0), cap = base.offset(4, 0, 0);
        place(bat, AllanexBlocks.BATTERY_BANK.get().defaultBlockState());
        bank(cap);
        StorageBankBlockEntity battery = be(bat, StorageBankBlockEntity.class);
        // 100 pushes of 1,024 FE with no tick between them land exactly, 102,400 FE.
        for (int i = 0; i < 100; i++) push(bat, 1024);
        assertEquals(102_400, battery.buffer().stored());
        use(bat, Direction.UP, ItemStack.EMPTY);
        SlotMenu menu = assertInstanceOf(SlotMenu.class, player().containerMenu);
        assertSame(AllanexMenus.ENERGY_STORAGE.get(), menu.getType());
        // Menu values 2 and 3 give the stored energy and the bank's 400,000 FE capacity.
        assertEquals(102_400, menu.value(2));
        assertEquals(400_000, menu.value(3));
        player().closeContainer();

        // insert returns 1, so the drill is taken into the bank's slot.
        assertEquals(1, insert(bat, new ItemStack(AllanexItems.ELECTRIC_DRILL.get())));
        tick(3);
        int charged = battery.inventory().get(0).getOrDefault(AllanexComponents.ENERGY.get(), 0);
        assertTrue(charged > 0, "the drill in the slot charges");
        // Whatever the drill gained came out of the bank's buffer and nowhere else.
        assertEquals(102_400 - charged, battery.buffer().stored(), "from the bank's own buffer");

        CapacitorBankBlockEntity c = bankAt(cap);
        c.buffer().fill(1);
        tick(1);
        // A single FE already shows as one stripe on the CHARGE property, and a full buffer shows
        // 4.
        assertEquals(1, level().getBlockState(cap).getValue(CapacitorBankBlock.CHARGE), "any charge shows a stripe");
        c.buffer().fill(CapacitorBankBlockEntity.CAPACITY);
        tick(10);
        assertEquals(4, level().getBlockState(cap).getValue(CapacitorBankBlock.CHARGE));
        int left = c.buffer().stored();
        // Ten ticks at about 5 FE/t leak about 50 FE, and the window allows 10 either side of
        // that.
        assertTrue(left >= 49_940 && left <= 49_960, "a full capacitor leaks about 5 FE/t: " + left);
    }

    @Test
    void theFuseTripsReclosesLocksAfterThreeTripsAndResetsFromMenuOrWrench() {
        // The fuse box sits between src and p, 8 blocks on each side, so everything reaching the
        // banks passes through it.
        BlockPos src = area().offset(2, 0, 2), fuse = src.east(8), p = fuse.east(8);
        pole(src);
        pole(p);
        for (BlockPos b : List.of(p.east(), p.north(), p.south())) bank(b);
        place(fuse, AllanexBlocks.FUSE_BOX.get().defaultBlockState());
        assertEquals(Grid.SpanResult.OK, Grid.addSpan(level(), src, fuse, CableTier.COPPER));
        assertEquals(Grid.SpanResult.OK, Grid.addSpan(level(), fuse, p, CableTier.COPPER));
        FuseBoxBlockEntity f = be(fuse, FuseBoxBlockEntity.class);
        // Two ticks let the network form before loading starts.
        tick(2);

        // at 300 FE/t (over the rating, under 1.5x) it trips after a 20-tick dwell
        int[] n = {0};
        assertTrue(tickUntil(() -> { push(src, 300); n[0]++; return f.open(); }, 40));
        // n counts the ticks pushed at 300 FE/t. The trip must fall 20 to 24 ticks in, the dwell
        // plus a few ticks of slack.
        assertTrue(n[0] >= 20 && n[0] <= 24, "tripped after " + n[0]);
        tick(1);
        // One tick after the trip, the span beyond the fuse carries nothing.
        assertEquals(0f, span(fuse, p).load, "an open fuse carries nothing");
        // unlocked, it recloses after 200 ticks
        n[0] = 0;
        assertTrue(tickUntil(() -> { n[0]++; return !f.open(); }, 220));
        // The fuse must close again between 195 and 201 ticks after it opened.
        assertTrue(n[0] >= 195 && n[0] <= 201, "reclosed after " + n[0]);

        // at twice the rating it trips at once; the second trip in the window
        assertTrue(tickUntil(() -> { push(src, 512); return f.open(); }, 4));
        // The instant trip at 512 FE/t is the second counted trip.
        assertEquals(2, f.trips());
        assertTrue(tickUntil(() -> !f.open(), 210));
        assertTrue(tickUntil(() -> { push(src, 512); return f.open(); }, 4));
        assertTrue(f.locked(), "the third trip within a minute locks it");
        // 210 ticks is past the 200-tick reclose, yet the locked fuse stays open.
        tick(210);
        assertTrue(f.open(), "a locked fuse stays open");

        use(fuse, Direction.UP, ItemStack.EMPTY);
        SlotMenu menu = assertInstanceOf(SlotMenu.class, player().containerMenu);
        assertSame(AllanexMenus.FUSE_BOX.get(), menu.getType());
        assertEquals(2, menu.value(0));
        assertEquals(3, menu.value(1));
        // Menu button 0 resets the fuse: the count goes back to 0 and the fuse ends up closed and
        // unlocked.
        assertTrue(menu.clickMenuButton(player(), 0));
        assertEquals(0, menu.value(0));
        assertFalse(f.open() || f.locked());
        player().closeContainer();

        // After the menu reset, 512 FE/t trips the fuse again within a few ticks, ready for the
        // wrench reset.
        assertTrue(tickUntil(() -> { push(src, 512); return f.open(); }, 6));
        int from = chatSize();
        use(fuse, Direction.UP, new ItemStack(AllanexItems.WRENCH.get()));
        assertFalse(f.open(), "the wrench resets it");
        assertTrue(said(from, "Fuse reset"));
    }

    @Test
    void theTransformerBridgesTwoTiersAtTheLowerRatingLosingTwoPercent() {
        // An insulated pylon is 12 blocks from the transformer and a copper pole is 8 beyond it,
        // with three battery banks around the pole to take the power.
        BlockPos ip = area().offset(2, 0, 2), tr = ip.east(12), cp = tr.east(8);
        big(ip, AllanexBlocks.STEEL_PYLON.get(), Direction.NORTH);
        place(tr, AllanexBlocks.TRANSFORMER.get().defaultBlockState());
        pole(cp);
        for (BlockPos b : List.of(cp.east(), cp.north(), cp.south()))
            place(b, AllanexBlocks.BATTERY_BANK.get().defaultBlockState());
        assertEquals(Grid.SpanResult.OK, Grid.addSpan(level(), ip, tr, CableTier.INSULATED));
        assertEquals(Grid.SpanResult.OK, Grid.addSpan(level(), tr, cp, CableTier.COPPER));
        BlockPos pulley = tr.north(3);
        place(pulley, AllanexBlocks.ROPE_PULLEY.get().defaultBlockState());
        // The transformer already joins insulated and copper lines, so a rope line as a third tier
        // is refused.
        assertEquals(Grid.SpanResult.WRONG_TIER, Grid.addSpan(level(), pulley, tr, CableTier.ROPE), "a third tier");

        TransformerBlockEntity t = be(tr, TransformerBlockEntity.class);
        // Forty ticks of warm-up so the transformer's counters are steady before measuring.
        feed(ip, 1000, 40);
        // the counters a tick shows are the grid's moves of the tick before; stored includes this tick's
        EnergyBuffer shared = t.gridSide(CableTier.COPPER).gridBuffer();
        // s0 is the shared copper-side buffer before measuring and s1 is the same buffer after
        // iteration 99.
        long in = 0, out = 0, s0 = shared.stored(), s1 = 0;
        for (int i = 0; i <= 100; i++) {
            push(ip, 1000);
            tick(1);
            // Summing counters from i = 1 to 100 covers the moves of ticks 0 through 99, the same
            // ticks that s1 at i = 99 closes.
            if (i > 0) {
                in += t.intake();
                out += t.flow();
            }
            if (i == 99) s1 = shared.stored();
        }
        assertEquals(CableTier.INSULATED, t.tierA());
        assertTrue(t.aToB());
        // 100 ticks at copper's rating gives at most 25,600 FE. At least 24,000 must get through.
        assertTrue(out <= 100 * 256L && out >= 100 * 240L, "copper-rated transfer: " + out + " FE in 100 ticks");
        assertTrue(span(tr, cp).load <= 1.0001f);
        // The energy lost is what was taken in, minus what was passed out, minus what built up in
        // the shared buffer over the window.
        long lost = in - out - (s1 - s0);
        // That loss must be within 1 FE of 2% of the energy taken in.
        assertEquals(0.02 * in, lost, 1.0, "2% of " + in + " taken in");

        int from = chatSize();
        ItemStack wrench = new ItemStack(AllanexItems.WRENCH.get());
        // Each wrench use moves to the next mode: A_TO_B, then B_TO_A, then back to AUTO.
        use(tr, Direction.UP, wrench);
        assertEquals(TransformerBlockEntity.Mode.A_TO_B, t.mode());
        use(tr, Direction.UP, wrench);
        assertEquals(TransformerBlockEntity.Mode.B_TO_A, t.mode());
        assertTrue(said(from, "Transformer mode: B to A"), chatSince(from)::toString);
        feed(ip, 1000, 5);
        // In B to A the copper side has no source feeding it, so the transformer moves nothing.
        assertEquals(0, t.flow(), "B to A: nothing on the copper side to send");
        use(tr, Direction.UP, wrench);
        assertEquals(TransformerBlockEntity.Mode.AUTO, t.mode());
    }
}
