/*
 * Builds steam and late-game power rigs with the PowerRigs helpers and runs them tick by tick. The
 * rigs are boilers feeding engines and a turbine, the valve and burst rules, cryo-cooled
 * superconductor spans and the coil, the plasma generator, the singularity core and its absorption
 * of explosions, the gyro heart, and phase nodes linked with the wrench. Machines are placed with
 * big, loaded through their item and energy handlers, and worked through their menus with use,
 * which can leave a menu open or an item in the shared player's hand. release runs after every
 * test to reset that player. Tests with bursts or blasts first move the player away with awayFrom.
 */
package dev.allanex.energy;

import static dev.allanex.TestGame.area;
import static dev.allanex.TestGame.chatSince;
import static dev.allanex.TestGame.chatSize;
import static dev.allanex.TestGame.level;
import static dev.allanex.TestGame.player;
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

import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.colony.Fixture;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.SlotMenu;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.item.FallingBlockEntity;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Steam and late power: boiler and valve, engine and turbine, superconductor, plasma, singularity, gyro and phase. */
class SteamAndLatePowerTest {

    /**
     * JUnit runs this after each test, including a failed one, so a leftover menu, held item or
     * sneak never reaches the next test.
     */
    @AfterEach
    void release() {
        PowerRigs.release();
    }

    /**
     * Adds up the stack sizes of dropped items of this kind within 4 blocks.
     */
    private static int items(BlockPos around, Item item) {
        return level().getEntitiesOfClass(ItemEntity.class, new AABB(around).inflate(4), e -> e.getItem().is(item))
                .stream().mapToInt(e -> e.getItem().getCount()).sum();
    }

    /** A boiler with two water sources at its west side (they spread around it, but stay sources). */
    private static BoilerBlockEntity boiler(BlockPos c) {
        // The water goes one block west of the centre, beside it and one block further south.
        big(c, AllanexBlocks.BOILER.get(), Direction.NORTH);
        place(c.offset(-1, 0, 0), Blocks.WATER.defaultBlockState());
        place(c.offset(-1, 0, 1), Blocks.WATER.defaultBlockState());
        return be(c, BoilerBlockEntity.class);
    }

    /**
     * Returns -1 when the side exposes no energy handler, which lets tests tell a dead face from
     * one that takes 0. Otherwise it returns the FE moved in one committed transaction.
     */
    private static int fill(BlockPos p, Direction side, int fe, boolean extract) {
        var h = level().getCapability(Capabilities.Energy.BLOCK, p, side);
        if (h == null) return -1;
        try (var tx = Transaction.openRoot()) {
            int n = extract ? h.extract(fe, tx) : h.insert(fe, tx);
            tx.commit();
            return n;
        }
    }

    /**
     * Moves the player 40 blocks east and 40 blocks south of p.
     */
    private static void awayFrom(BlockPos p) {
        player().snapTo(p.getX() + 40.5, p.getY(), p.getZ() + 40.5, 0, 0);
    }

    @Test
    void theBoilerIsFiredFromItsMenuAndItsSteamRunsTwoEnginesAtMost() {
        BlockPos c = area().offset(2, 0, 2);
        BoilerBlockEntity b = boiler(c);
        big(c.offset(0, 0, -2), AllanexBlocks.STEAM_ENGINE.get(), Direction.NORTH);
        big(c.offset(1, 0, -2), AllanexBlocks.STEAM_ENGINE.get(), Direction.NORTH);
        big(c.offset(3, 0, 0), AllanexBlocks.STEAM_ENGINE.get(), Direction.EAST);
        List<SteamEngineBlockEntity> engines = List.of(be(c.offset(0, 0, -2), SteamEngineBlockEntity.class),
                be(c.offset(1, 0, -2), SteamEngineBlockEntity.class), be(c.offset(3, 0, 0), SteamEngineBlockEntity.class));
        // Each of the three engines, two on the north side and one east of the boiler, reports
        // this same boiler.
        engines.forEach(e -> assertSame(b, e.boiler()));
        // All 8 coal and the water bucket go in through the item handler, but dirt is refused.
        assertEquals(8, insert(c, new ItemStack(Items.COAL, 8)));
        assertEquals(0, insert(c, new ItemStack(Items.DIRT, 1)), "only fuel and water buckets go in");
        assertEquals(1, insert(c, new ItemStack(Items.WATER_BUCKET)));
        // Clicking the block above the centre opens the boiler's menu.
        use(c.above(), Direction.SOUTH, ItemStack.EMPTY);
        BoilerMenu menu = assertInstanceOf(BoilerMenu.class, player().containerMenu);
        // Button 4 sets the fire to 4, which b.fire() then reports.
        assertTrue(menu.clickMenuButton(player(), 4));
        assertEquals(4, b.fire());
        tick(1);
        // Slot 2 gets the emptied bucket back and slot 0 drops from 8 coal to 7 after the first
        // tick. Menu value 5 shows the burning flag and value 3 the temperature.
        assertTrue(b.inventory().get(2).is(Items.BUCKET), "the emptied bucket comes back");
        assertEquals(7, b.inventory().get(0).getCount(), "one coal burns");
        assertEquals(1, menu.value(5), "burning");
        // Waits up to 100 ticks for any engine to receive steam.
        assertTrue(tickUntil(() -> engines.stream().anyMatch(e -> e.steamRate() > 0), 100), "no steam reached the engines");
        assertEquals(100, menu.value(3), "water boils at 100");
        player().closeContainer();
        // Stored energy is captured per engine so the next 5 ticks can be measured against it.
        int[] e0 = engines.stream().mapToInt(e -> e.buffer().stored()).toArray();
        tick(5);
        int running = 0;
        // An engine without steam must hold no energy. Each running engine gains 5 ticks × 20
        // steam × 6 FE = 600 FE.
        for (int i = 0; i < 3; i++) {
            SteamEngineBlockEntity e = engines.get(i);
            if (e.steamRate() == 0) {
                assertEquals(0, e.buffer().stored(), "a third engine gets no steam");
                continue;
            }
            running++;
            assertEquals(20, e.steamRate());
            assertEquals(e0[i] + 5 * 20 * 6, e.buffer().stored(), "20 steam a tick, 6 FE per steam");
        }
        assertEquals(2, running);
    }

    @Test
    void theValveVentsAboveNineBarAndTheBoilerBurstsAtTwelve() {
        BlockPos c = area().offset(2, 0, 2);
        BoilerBlockEntity b = boiler(c);
        // The pressure valve sits on top of the boiler, 3 blocks above the centre row.
        place(c.offset(1, 3, 1), AllanexBlocks.PRESSURE_VALVE.get().defaultBlockState());
        awayFrom(c);
        // 64 coal at fire 4 is more than enough fuel to reach the burst within the 500-tick limit.
        b.inventory().put(0, new ItemStack(Items.COAL, 64));
        b.setFire(4);
        // One-element arrays let the lambda keep values between ticks. firstVent holds the
        // pressure when venting first starts and is -1 before that. falling holds the number of
        // brick and gravel blocks in flight.
        double[] firstVent = {-1};
        int[] falling = new int[2];
        assertTrue(tickUntil(() -> {
            // Once the block entity is gone, the boiler has burst. The loop then counts falling
            // blocks within 6 blocks and stops on the first tick that has any.
            if (!(level().getBlockEntity(c) instanceof BoilerBlockEntity x)) {
                var fb = level().getEntitiesOfClass(FallingBlockEntity.class, new AABB(c).inflate(6));
                falling[0] = Math.max(falling[0], (int) fb.stream().filter(e -> e.getBlockState().is(Blocks.BRICKS)).count());
                falling[1] = Math.max(falling[1], (int) fb.stream().filter(e -> e.getBlockState().is(Blocks.GRAVEL)).count());
                return falling[0] + falling[1] > 0;
            }
            if (firstVent[0] < 0 && x.venting() > 0) firstVent[0] = x.pressure();
            // Before the burst, each tick must either be venting, or be at or below 9.1 bar with
            // venting not yet started. Once venting begins, it must not stop.
            assertTrue(x.venting() > 0 || firstVent[0] < 0 && x.pressure() <= 9.1, "a valve stops venting at " + x.pressure());
            return false;
        }, 500), "the boiler did not burst");
        assertTrue(firstVent[0] >= 8.9 && firstVent[0] <= 9.1, "first vent at " + firstVent[0] + " bar");
        assertEquals(4, falling[0], "the bottom layer flies as bricks");
        assertEquals(8, falling[1], "the rest as gravel");
        assertEquals(0, items(c, AllanexItems.BOILER.get()), "a burst boiler drops nothing");
        assertTrue(level().getBlockState(c.offset(1, 3, 1)).is(AllanexBlocks.PRESSURE_VALVE.get()));
    }

    @Test
    void aDryFiredBoilerBurstsAfterTwoHundredTicksAboveTwoHundredDegrees() {
        BlockPos c = area().offset(2, 0, 2);
        big(c, AllanexBlocks.BOILER.get(), Direction.NORTH);
        BoilerBlockEntity b = be(c, BoilerBlockEntity.class);
        awayFrom(c);
        b.inventory().put(0, new ItemStack(Items.COAL, 8));
        b.setFire(4);
        // Counts ticks until the centre is no longer a boiler block.
        int[] n = {0};
        assertTrue(tickUntil(() -> {
            n[0]++;
            return !level().getBlockState(c).is(AllanexBlocks.BOILER.get());
        }, 450));
        // 1 degree a tick from 20: 200 degrees after 180 ticks, then 200 dry ticks
        assertTrue(n[0] >= 375 && n[0] <= 385, "burst after " + n[0]);
    }

    @Test
    void theTurbineSpinsUpOnBoilerSteamAndCoastsDown() {
        BlockPos c = area().offset(2, 0, 2);
        big(c, AllanexBlocks.STEAM_TURBINE.get(), Direction.NORTH);
        // The boiler sits one block west and two blocks south of the turbine, and the turbine
        // lists it as its only boiler.
        BoilerBlockEntity b = boiler(c.offset(-1, 0, 2));
        b.inventory().put(0, new ItemStack(Items.COAL, 16));
        b.setFire(4);
        SteamTurbineBlockEntity t = be(c, SteamTurbineBlockEntity.class);
        assertEquals(List.of(b), t.boilers());
        // Waits up to 100 ticks for the steam rate to reach 10.
        assertTrue(tickUntil(() -> t.steamRate() >= 10, 100));
        float r0 = t.rotor();
        tick(50);
        assertEquals(r0 + 50 * 0.0017f, t.rotor(), 1e-4, "spins up 0.0017 a tick on steam");
        // Output is rotor × steam rate × 10, rounded. For example, a rotor of 0.5 at 20 steam
        // gives 100 FE.
        assertEquals(Math.round(t.rotor() * t.steamRate() * 10), t.output());
        use(c, Direction.SOUTH, ItemStack.EMPTY);
        SlotMenu menu = assertInstanceOf(SlotMenu.class, player().containerMenu);
        assertSame(AllanexMenus.STEAM_TURBINE.get(), menu.getType());
        // Menu value 0 is the rotor speed in thousandths.
        assertEquals(Math.round(t.rotor() * 1000), menu.value(0));
        player().closeContainer();

        // Putting the fire out drops the steam below 10 within 30 ticks, and the coast-down is
        // measured after that.
        b.setFire(0);
        assertTrue(tickUntil(() -> t.steamRate() < 10, 30));
        float r1 = t.rotor();
        tick(20);
        assertEquals(r1 - 20 * 0.00083f, t.rotor(), 1e-4, "coasts down without steam");
    }

    @Test
    void coldCryoNodesCarrySuperconductorSpansThatQuenchWhenAnEndWarms() {
        BlockPos base = area();
        // The nodes are 16 blocks apart, and the capacitor bank is next to b.
        BlockPos a = base.offset(2, 0, 2), b = a.east(16), bank = b.east();
        big(a, AllanexBlocks.CRYO_NODE.get(), Direction.NORTH);
        big(b, AllanexBlocks.CRYO_NODE.get(), Direction.NORTH);
        place(bank, AllanexBlocks.CAPACITOR_BANK.get().defaultBlockState());
        // Each node takes one coolant cell from above.
        assertEquals(1, insert(a, new ItemStack(AllanexItems.COOLANT_CELL.get())));
        assertEquals(1, insert(b, new ItemStack(AllanexItems.COOLANT_CELL.get())));
        ItemStack spool = new ItemStack(AllanexItems.SUPERCONDUCTOR_SPOOL.get(), 2);
        // The same stack is used on both nodes, so the span's cost comes out of it.
        use(a, Direction.UP, spool);
        use(b, Direction.UP, spool);
        Span s = span(a, b);
        assertNotNull(s);
        assertTrue(spool.isEmpty(), "16 blocks of superconductor cost two spools");
        CryoNodeBlockEntity na = be(a, CryoNodeBlockEntity.class), nb = be(b, CryoNodeBlockEntity.class);
        // Two ticks let the nodes settle before coolant is counted.
        tick(2);
        int units = na.coolant().units();
        // For ten ticks, 1000 FE is pushed into a each tick, and at least 8,000 FE must reach the
        // bank beside b.
        for (int i = 0; i < 10; i++) {
            push(a, 1000);
            tick(1);
        }
        assertEquals(units - 10, na.coolant().units(), "an idle node burns one unit a tick");
        assertTrue(be(bank, CapacitorBankBlockEntity.class).buffer().stored() >= 8000);
        assertEquals(0.0, Grid.of(level()).network(a.asLong()).loss, "superconductors lose nothing");
        assertEquals(0f, s.temp);

        // the player takes B's cell out through its menu: B warms and the span with it
        use(b.above(2), Direction.SOUTH, ItemStack.EMPTY);
        SlotMenu menu = assertInstanceOf(SlotMenu.class, player().containerMenu);
        assertSame(AllanexMenus.CRYO_NODE.get(), menu.getType());
        assertEquals(1, menu.value(3), "one span at the node");
        menu.quickMoveStack(player(), 0);
        player().closeContainer();
        assertFalse(nb.cold());
        assertTrue(player().getInventory().countItem(AllanexItems.COOLANT_CELL.get()) >= 1);
        tick(20);
        // 20 ticks at 0.002 a tick is 0.04. The 0.0041 tolerance allows about two ticks either
        // way.
        assertEquals(0.04f, s.temp, 0.0041f, "a warm end heats the span 0.002 a tick");

        // The quench counter is captured before the span is forced to the edge.
        int quenches = Grid.of(level()).quenchesTotal;
        awayFrom(a);
        // Setting the span's temperature to 0.99 makes it quench within 10 ticks. That adds one to
        // the counter and throws two superconductor tails.
        s.temp = 0.99f;
        assertTrue(tickUntil(() -> span(a, b) == null, 10), "the span did not quench");
        assertEquals(quenches + 1, Grid.of(level()).quenchesTotal);
        assertEquals(2, level().getEntitiesOfClass(SnappedCableEntity.class, new AABB(a).inflate(20),
                e -> e.tier() == CableTier.SUPERCONDUCTOR).size());
        assertTrue(level().getBlockState(a).is(AllanexBlocks.CRYO_NODE.get()), "the blast breaks no blocks");
    }

    @Test
    void theCoilTakesPerFaceWrenchModesHalvesWhenWarmAndQuenchesDry() {
        BlockPos c = area().offset(20, 0, 20);
        big(c, AllanexBlocks.SUPERCONDUCTING_COIL.get(), Direction.NORTH);
        SuperconductingCoilBlockEntity coil = be(c, SuperconductingCoilBlockEntity.class);
        assertEquals(1, insert(c, new ItemStack(AllanexItems.COOLANT_CELL.get())));
        // The north face has no handler at all. The east face accepts IO out of the 100,000
        // offered.
        assertEquals(-1, fill(c, Direction.NORTH, 100, false), "the front is dead");
        assertEquals(SuperconductingCoilBlockEntity.IO, fill(c, Direction.EAST, 100_000, false));

        ItemStack wrench = new ItemStack(AllanexItems.WRENCH.get());
        int from = chatSize();
        // Starting from BOTH, each wrench click on the east face moves it to the next mode: NONE,
        // then IN, then OUT.
        use(c.east(), Direction.EAST, wrench);
        assertEquals(SuperconductingCoilBlockEntity.FaceMode.NONE, coil.faceMode(Direction.EAST));
        assertEquals(-1, fill(c.east(), Direction.EAST, 100, false));
        use(c.east(), Direction.EAST, wrench);
        assertEquals(100, fill(c.east(), Direction.EAST, 100, false), "IN takes");
        assertEquals(0, fill(c.east(), Direction.EAST, 100, true), "IN gives nothing");
        use(c.east(), Direction.EAST, wrench);
        assertEquals(0, fill(c.east(), Direction.EAST, 100, false), "OUT takes nothing");
        assertEquals(100, fill(c.east(), Direction.EAST, 100, true), "OUT gives");
        // The chat lines sent since the first click must mention the face.
        assertTrue(chatSince(from).stream().anyMatch(l -> l.contains("face")), chatSince(from)::toString);
        assertEquals(SuperconductingCoilBlockEntity.FaceMode.BOTH, coil.faceMode(Direction.WEST), "other faces keep theirs");

        tick(5);
        assertEquals(0.0, coil.temperature());
        // Emptying coolant slot 0 lets the coil warm.
        coil.coolant().put(0, ItemStack.EMPTY);
        // After 500 dry ticks the temperature is 0.5, and io drops to half of IO.
        tick(500);
        assertEquals(0.5, coil.temperature(), 1e-9);
        assertEquals(SuperconductingCoilBlockEntity.IO / 2, coil.io(), "halved from T 0.5");
        // The charge is captured before the quench, because a quench empties the buffer.
        long stored = coil.buffer().stored();
        assertTrue(tickUntil(coil::quenched, 510), "the dry coil did not quench");
        // Blast power is 2 plus 4 × the fraction of capacity stored, so an empty coil gives 2 and
        // a full one gives 6.
        assertEquals(2f + 4f * stored / SuperconductingCoilBlockEntity.CAPACITY, coil.lastBlastPower(), 1e-3);
        assertEquals(0, coil.buffer().stored(), "a quench loses the charge");
        assertEquals(0, coil.io());
        assertTrue(level().getBlockState(c).is(AllanexBlocks.SUPERCONDUCTING_COIL.get()));

        assertEquals(1, insert(c, new ItemStack(AllanexItems.COOLANT_CELL.get())));
        int[] n = {0};
        // After a fresh cell goes in, the coil recovers after about 200 cold ticks and its io
        // returns to IO.
        assertTrue(tickUntil(() -> { n[0]++; return !coil.quenched(); }, 220));
        assertTrue(n[0] >= 199 && n[0] <= 202, "recovered after " + n[0] + " cold ticks");
        assertEquals(SuperconductingCoilBlockEntity.IO, coil.io());
    }

    @Test
    void thePlasmaGeneratorIgnitesFromItsMenuRampsOnFuelAndExplodesBrokenHot() {
        BlockPos base = area();
        // The generator is 2 blocks from pylon p1, which is joined to p2, 20 blocks further east,
        // by an HV span. Energy is pushed in at p2.
        BlockPos g = base.offset(4, 0, 4), p1 = g.east(2), p2 = p1.east(20);
        big(g, AllanexBlocks.PLASMA_GENERATOR.get(), Direction.NORTH);
        big(p1, AllanexBlocks.HV_PYLON.get(), Direction.NORTH);
        big(p2, AllanexBlocks.HV_PYLON.get(), Direction.NORTH);
        assertEquals(Grid.SpanResult.OK, Grid.addSpan(level(), p1, p2, CableTier.HV));
        PlasmaGeneratorBlockEntity gen = be(g, PlasmaGeneratorBlockEntity.class);

        use(g, Direction.SOUTH, ItemStack.EMPTY);
        SlotMenu menu = assertInstanceOf(SlotMenu.class, player().containerMenu);
        assertSame(AllanexMenus.PLASMA_GENERATOR.get(), menu.getType());
        // Menu button 0 asks for ignition and is refused while there is no fuel.
        assertFalse(menu.clickMenuButton(player(), 0), "no fuel: no ignition");
        assertEquals(2, insert(g, new ItemStack(AllanexItems.LATTICE_FUEL_CELL.get(), 2)));
        // Menu value 7 reads 1 once fuel cells are loaded.
        assertEquals(1, menu.value(7));
        assertTrue(menu.clickMenuButton(player(), 0));
        assertEquals(PlasmaGeneratorBlockEntity.State.IGNITING, gen.state());
        player().closeContainer();

        // Five ticks of supply go by before the ignition draw is measured.
        for (int i = 0; i < 5; i++) {
            push(p2, 6000);
            tick(1);
        }
        int d0 = gen.ignitionDrawn();
        for (int i = 0; i < 10; i++) {
            push(p2, 6000);
            tick(1);
        }
        // 6,000 FE/t is offered; the charge takes 5,000 FE/t (a grid tick late or early at most)
        assertEquals(10 * PlasmaGeneratorBlockEntity.IGNITION_RATE, gen.ignitionDrawn() - d0, 5000, "ignition draws 5,000 FE/t");
        // Keeps pushing 6,000 FE each tick for up to 220 ticks until the generator reaches
        // RAMPING.
        assertTrue(tickUntil(() -> {
            push(p2, 6000);
            return gen.state() == PlasmaGeneratorBlockEntity.State.RAMPING;
        }, 220));
        tick(1);
        assertEquals(1, gen.fuelCells(), "a cell is loaded on the first burn");
        // The buffer is emptied before each of the remaining 99 ticks. Together with the tick
        // above, that makes 100 ticks, and ramp reads 100.
        for (int i = 1; i < 100; i++) {
            gen.buffer().drain(gen.buffer().stored());
            tick(1);
        }
        assertEquals(100, gen.ramp());
        assertEquals(PlasmaGeneratorBlockEntity.rampOutput(100), gen.output());
        assertEquals(16_384, gen.output(), "half way up the ramp, half output");

        LivingEntity pig = EntityTypes.PIG.create(level(), EntitySpawnReason.COMMAND);
        pig.snapTo(g.getX() + 0.5, g.getY(), g.getZ() - 4.5, 0, 0);
        level().addFreshEntity(pig);
        awayFrom(g);
        // Breaking the block with drops off still drops the unburnt fuel cell.
        level().destroyBlock(g, false);
        assertEquals(1, items(g, AllanexItems.LATTICE_FUEL_CELL.get()), "the unburnt cell drops");
        tick(2);
        assertTrue(pig.isRemoved() || pig.getHealth() < pig.getMaxHealth(), "broken hot, it explodes");
        assertTrue(level().getBlockState(p1).is(AllanexBlocks.HV_PYLON.get()), "the blast breaks no blocks");
    }

    @Test
    void theSingularityCoreIgnitesFromItsMenuGoesOnlineAndStopsUnderTheShiftWrench() {
        BlockPos c = area().offset(4, 0, 4);
        big(c, AllanexBlocks.SINGULARITY_CORE.get(), Direction.NORTH);
        SingularityCoreBlockEntity core = be(c, SingularityCoreBlockEntity.class);
        // The core's menu opens from the block two east of the centre. Button 0 ignites and button
        // 1 stops.
        use(c.east(2), Direction.EAST, ItemStack.EMPTY);
        SlotMenu menu = assertInstanceOf(SlotMenu.class, player().containerMenu);
        assertSame(AllanexMenus.SINGULARITY_CORE.get(), menu.getType());
        assertFalse(menu.clickMenuButton(player(), 1), "an OFF core cannot be stopped");
        assertTrue(menu.clickMenuButton(player(), 0));
        assertEquals(SingularityCoreBlockEntity.State.IGNITING, core.state());
        // While igniting, the core accepts at most IGNITION_RATE from the grid.
        assertEquals(SingularityCoreBlockEntity.IGNITION_RATE, core.gridMaxIn());
        // Filling the ignition buffer to IGNITION_FE skips the grid. One tick later the core is
        // online and the drawn count resets to 0.
        core.ignitionBuffer().fill(SingularityCoreBlockEntity.IGNITION_FE);
        tick(1);
        assertEquals(SingularityCoreBlockEntity.State.ONLINE, core.state());
        assertEquals(0, core.ignitionDrawn(), "the charge is spent");
        // Three online ticks at BASE_OUTPUT each leave exactly 3 × BASE_OUTPUT stored.
        tick(3);
        assertEquals(SingularityCoreBlockEntity.BASE_OUTPUT, core.output());
        assertEquals(3L * SingularityCoreBlockEntity.BASE_OUTPUT, core.stored());
        assertEquals(2, menu.value(4));
        assertTrue(menu.clickMenuButton(player(), 1));
        assertEquals(SingularityCoreBlockEntity.State.OFF, core.state());
        player().closeContainer();

        // ignite() is called directly here, without the menu.
        core.ignite();
        core.ignitionBuffer().fill(SingularityCoreBlockEntity.IGNITION_FE);
        tick(1);
        assertEquals(SingularityCoreBlockEntity.State.ONLINE, core.state());
        int from = chatSize();
        ItemStack wrench = new ItemStack(AllanexItems.WRENCH.get());
        // The try/finally lets go of shift even when an assertion fails.
        player().setShiftKeyDown(true);
        try {
            // The first sneaking wrench click only stops the online core. The second click, now on
            // an OFF core, removes it.
            use(c.above(4), Direction.UP, wrench);
            assertEquals(SingularityCoreBlockEntity.State.OFF, core.state(), "the shift-wrench stops it");
            assertTrue(chatSince(from).stream().anyMatch(l -> l.contains("Singularity core stopped")));
            assertTrue(level().getBlockState(c).is(AllanexBlocks.SINGULARITY_CORE.get()), "stopping is not dismantling");
            use(c.above(4), Direction.UP, wrench);
            assertFalse(level().getBlockState(c).is(AllanexBlocks.SINGULARITY_CORE.get()), "an OFF core is dismantled");
        } finally {
            player().setShiftKeyDown(false);
        }
    }

    @Test
    void anOnlineCoreOnTheGridOfATierSixDomainDrinksExplosionsThere() {
        BlockPos base = area();
        // The rock is 12 blocks west of the core. The lamp is next to p2, which is linked to the
        // core's side through p1 by an HV span.
        BlockPos c = base.offset(6, 0, 6), p1 = c.east(3), p2 = p1.south(10), rock = c.west(12), lamp = p2.east();
        big(c, AllanexBlocks.SINGULARITY_CORE.get(), Direction.NORTH);
        big(p1, AllanexBlocks.HV_PYLON.get(), Direction.NORTH);
        big(p2, AllanexBlocks.HV_PYLON.get(), Direction.NORTH);
        place(rock, Blocks.STONE.defaultBlockState());
        place(lamp, AllanexBlocks.INDUSTRIAL_LAMP.get().defaultBlockState());
        assertEquals(Grid.SpanResult.OK, Grid.addSpan(level(), p1, p2, CableTier.HV));
        SingularityCoreBlockEntity core = be(c, SingularityCoreBlockEntity.class);
        // Creates a tier-6 colony domain around the core. The finally dissolves it and stops the
        // core even if an assertion fails.
        Colony colony = Fixture.colony(c, 6);
        try {
            awayFrom(c);
            // A power-2 explosion breaks the rock while the core is off.
            level().explode(null, rock.getX() + 0.5, rock.getY() + 0.5, rock.getZ() + 0.5, 2f, false,
                    Level.ExplosionInteraction.BLOCK);
            assertTrue(level().getBlockState(rock).isAir(), "an OFF core drinks nothing");
            place(rock, Blocks.STONE.defaultBlockState());

            core.ignite();
            core.ignitionBuffer().fill(SingularityCoreBlockEntity.IGNITION_FE);
            tick(2);
            assertEquals(SingularityCoreBlockEntity.State.ONLINE, core.state());
            assertTrue(DomainPowerIndex.coreOnline(level(), colony));
            long before = core.stored();
            // A power-3 explosion with the core online breaks nothing. The core gains
            // explosionGain(3) on top of what it had stored, flashes the one lamp, and the
            // colony's absorbed count becomes 1.
            level().explode(null, rock.getX() + 0.5, rock.getY() + 0.5, rock.getZ() + 0.5, 3f, false,
                    Level.ExplosionInteraction.BLOCK);
            assertTrue(level().getBlockState(rock).is(Blocks.STONE), "no block in the domain breaks");
            assertTrue(level().getBlockState(rock.below()).is(Blocks.STONE));
            assertEquals(1, core.explosions());
            assertEquals(EnergyApi.explosionGain(3f), core.lastGain());
            assertEquals(before + core.lastGain(), core.stored());
            assertEquals(1, core.lastLamps(), "the domain's lamp flashes");
            assertEquals(1L, colony.stats.get("absorbed"));
        } finally {
            Colonies.dissolve(colony);
            core.stop();
        }
    }

    @Test
    void theGyroHeartsBearingFollowsItsSpinAndItsFacesTakeWrenchModes() {
        BlockPos g = area().offset(6, 0, 6);
        big(g, AllanexBlocks.GYRO_HEART.get(), Direction.NORTH);
        GyroHeartBlockEntity heart = be(g, GyroHeartBlockEntity.class);
        BlockPos east = g.east(2);
        // The block two north of the centre, touched from its north side, has no handler.
        assertEquals(-1, fill(g.north(2), Direction.NORTH, 100, false), "the front face is dead");
        assertEquals(GyroHeartBlockEntity.MAX_IO / 10, fill(east, Direction.EAST, 1_000_000, false),
                "at rest the bearing takes 10% of its rating");
        // Raising the buffer to a quarter of capacity reads as omega 0.5.
        heart.buffer().fill(GyroHeartBlockEntity.CAPACITY / 4 - heart.buffer().stored());
        assertEquals(0.5, heart.omega(), 1e-9);
        assertEquals(GyroHeartBlockEntity.MAX_IO / 2, heart.io(), "at half spin, half the rating");
        int e0 = heart.buffer().stored();
        tick(10);
        // The buffer loses about 51 FE a tick over 10 ticks, which the 509 to 511 window checks.
        int lost = e0 - heart.buffer().stored();
        assertTrue(lost >= 509 && lost <= 511, "1 + 1e-7 E a tick: " + lost);

        ItemStack wrench = new ItemStack(AllanexItems.WRENCH.get());
        // The first wrench click sets the east face to NONE and the second to IN, which takes 100
        // FE and gives none.
        use(east, Direction.EAST, wrench);
        assertEquals(-1, fill(east, Direction.EAST, 100, false), "wrenched to NONE");
        use(east, Direction.EAST, wrench);
        assertEquals(0, fill(east, Direction.EAST, 100, true), "IN gives nothing");
        assertEquals(100, fill(east, Direction.EAST, 100, false));
    }

    @Test
    void aWrenchLinksPhaseNodesInSightLosslesslyUntilSomethingBlocksTheBeam() {
        // a is one block up, b is 20 blocks east, the lamp is under b, and the wall spot is
        // halfway between them.
        BlockPos a = area().offset(2, 1, 4), b = a.east(20), lamp = b.below(), wall = a.east(10);
        place(a, AllanexBlocks.PHASE_NODE.get().defaultBlockState());
        place(b, AllanexBlocks.PHASE_NODE.get().defaultBlockState());
        place(lamp, AllanexBlocks.INDUSTRIAL_LAMP.get().defaultBlockState());
        ItemStack wrench = new ItemStack(AllanexItems.WRENCH.get());
        // Clicking a and then b with the wrench links them with a PHASE span 20 blocks long.
        use(a, Direction.UP, wrench);
        use(b, Direction.UP, wrench);
        Span s = span(a, b);
        assertNotNull(s, "the wrench did not link the nodes");
        assertEquals(CableTier.PHASE, s.tier);
        assertEquals(20f, s.length, 1e-4);
        // 1000 FE is pushed into a each tick for 40 ticks, which lights the lamp under b through
        // the beam.
        for (int i = 0; i < 40; i++) {
            push(a, 1000);
            tick(1);
        }
        GridNetwork net = Grid.of(level()).network(a.asLong());
        assertSame(net, Grid.of(level()).network(b.asLong()));
        assertEquals(0.0, net.loss);
        assertEquals(0f, s.heat);
        assertTrue(be(lamp, IndustrialLampBlockEntity.class).lit(), "the far lamp lights over the beam");

        place(wall, Blocks.STONE.defaultBlockState());
        // With stone in the beam's path, the span is marked blocked and inactive within
        // CHECK_TICKS + 1 ticks. One more tick leaves a with no network.
        assertTrue(tickUntil(() -> s.blocked && !s.active, PhaseLinks.CHECK_TICKS + 1));
        tick(1);
        assertNull(Grid.of(level()).network(a.asLong()), "a blocked beam carries nothing");
        place(wall, Blocks.AIR.defaultBlockState());
        // Clearing the wall unblocks the span and restores a's network within CHECK_TICKS + 2
        // ticks.
        assertTrue(tickUntil(() -> !s.blocked && Grid.of(level()).network(a.asLong()) != null, PhaseLinks.CHECK_TICKS + 2));
    }
}
