/*
 * Game tests that build small rigs of early power blocks in a live level and check their output,
 * stored energy and breakage against hand-worked numbers. Each test starts from area(), places
 * blocks and clicks them through the PowerRigs helpers, advances the world with tick or tickUntil,
 * then reads the block entities fetched by be. The tests share one level, so PowerRigs.release
 * runs after each one. Weather and wind overrides are switched back off in finally blocks so that
 * a failed assertion cannot leave them on for the tests that follow.
 */
package dev.allanex.energy;

import static dev.allanex.TestGame.area;
import static dev.allanex.TestGame.level;
import static dev.allanex.TestGame.player;
import static dev.allanex.TestGame.run;
import static dev.allanex.TestGame.tick;
import static dev.allanex.TestGame.tickUntil;
import static dev.allanex.energy.PowerRigs.be;
import static dev.allanex.energy.PowerRigs.big;
import static dev.allanex.energy.PowerRigs.place;
import static dev.allanex.energy.PowerRigs.push;
import static dev.allanex.energy.PowerRigs.span;
import static dev.allanex.energy.PowerRigs.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;

import java.util.List;
import java.util.function.IntSupplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.EntityTypes;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.Test;

/** Early power: hand crank, rope transmission, treadwheel, stone flywheel and the natural generators. */
class EarlyPowerTest {

    /**
     * Runs after each test, whether it passed or failed.
     */
    @AfterEach
    void release() {
        PowerRigs.release();
    }

    /**
     * Sums stack counts rather than entities, so one entity holding two leads counts 2. The search
     * box is the block's cube grown by 4 in every direction, and the sum is 0 when no matching
     * drop is found.
     */
    private static int items(BlockPos around, Item item) {
        return level().getEntitiesOfClass(ItemEntity.class, new AABB(around).inflate(4), e -> e.getItem().is(item))
                .stream().mapToInt(e -> e.getItem().getCount()).sum();
    }

    /**
     * Puts the mob at the block's floor, centred in x and z with yaw and pitch 0. Its AI is off so
     * it stays where the test put it, which lets the treadwheel test later check that the AI was
     * turned back on.
     */
    private static <T extends Mob> T mob(EntityType<T> type, BlockPos at) {
        T m = type.create(level(), EntitySpawnReason.COMMAND);
        m.snapTo(at.getX() + 0.5, at.getY(), at.getZ() + 0.5, 0, 0);
        m.setNoAi(true);
        level().addFreshEntity(m);
        return m;
    }

    @Test
    void aBareHandClickTurnsTheCrankForSixTicks() {
        BlockPos c = area().offset(2, 0, 0);
        place(c, AllanexBlocks.HAND_CRANK.get().defaultBlockState());
        use(c, Direction.EAST, ItemStack.EMPTY);
        // One tick lets the click take effect before the first reading.
        tick(1);
        HandCrankBlockEntity crank = be(c, HandCrankBlockEntity.class);
        assertEquals(HandCrankBlockEntity.PLAYER_OUTPUT, crank.output());
        // The turn must end within 7 ticks of the check, one more than the six ticks the name
        // promises.
        assertTrue(tickUntil(() -> crank.output() == 0, 7), "still turning 7 ticks after the click");
        int made = crank.buffer().stored();
        // A band rather than an exact figure, so the check does not hinge on the exact tick the
        // turn ends.
        assertTrue(made >= 100 && made <= 120, made + " FE from one turn");
        // the handle side (the front) takes no energy, the others do
        assertNull(level().getCapability(Capabilities.Energy.BLOCK, c, Direction.NORTH));
        assertNotNull(level().getCapability(Capabilities.Energy.BLOCK, c, Direction.EAST));
    }

    @Test
    void aRopeStrungFromTheCrankCarriesItsTurnsToAPulley() {
        BlockPos base = area();
        // The crank and the pulley are 7 blocks apart along x, and the bank sits next to the
        // pulley to receive what the rope carries.
        BlockPos crank = base.offset(2, 0, 0), pulley = base.offset(9, 0, 0), bank = pulley.south();
        place(crank, AllanexBlocks.HAND_CRANK.get().defaultBlockState());
        place(pulley, AllanexBlocks.ROPE_PULLEY.get().defaultBlockState());
        place(bank, AllanexBlocks.CAPACITOR_BANK.get().defaultBlockState());
        ItemStack coils = new ItemStack(AllanexItems.ROPE_COIL.get(), 3);
        // The same stack is used on both ends, so the count check below sees the coils spent on
        // the whole rope.
        use(crank, Direction.EAST, coils);
        use(pulley, Direction.WEST, coils);
        Span s = span(crank, pulley);
        assertNotNull(s, "no rope between crank and pulley");
        assertEquals(CableTier.ROPE, s.tier);
        assertEquals(2, coils.getCount(), "a 6.5-block rope costs one coil");
        tick(2);
        // A click every fourth tick gives 10 clicks over 40 ticks.
        for (int i = 0; i < 40; i++) {
            if (i % 4 == 0) use(crank, Direction.EAST, ItemStack.EMPTY);
            tick(1);
        }
        int got = be(bank, CapacitorBankBlockEntity.class).buffer().stored();
        assertTrue(got >= 700, got + " FE reached the bank over the rope");
        var reading = Grid.reading(level(), pulley);
        // The grid sees the pulley as connected by exactly one line, and that line is rope.
        assertTrue(reading.connected() && reading.lines().size() == 1 && reading.tier() == CableTier.ROPE);
    }

    @Test
    void aRopePushedOverFortySlipsWearsAndSnaps() {
        BlockPos a = area().offset(0, 0, 4), b = a.east(10);
        // Three cranks around one pulley and three banks around the other give the rope three
        // sources feeding three sinks.
        List<BlockPos> cranks = List.of(a.north(), a.south(), a.west());
        place(a, AllanexBlocks.ROPE_PULLEY.get().defaultBlockState());
        place(b, AllanexBlocks.ROPE_PULLEY.get().defaultBlockState());
        cranks.forEach(c -> place(c, AllanexBlocks.HAND_CRANK.get().defaultBlockState()));
        List<BlockPos> banks = List.of(b.north(), b.south(), b.east());
        banks.forEach(c -> place(c, AllanexBlocks.CAPACITOR_BANK.get().defaultBlockState()));
        // The span is added straight through Grid, with no coils used.
        assertEquals(Grid.SpanResult.OK, Grid.addSpan(level(), a, b, CableTier.ROPE));
        // Adds up to 1000 FE to every crank each tick, so the cranks never run dry and the rope is
        // always asked for more than it can carry.
        Runnable turn = () -> cranks.forEach(c -> be(c, HandCrankBlockEntity.class).buffer().fill(1000));
        // Ten ticks of warm-up before the baseline, so the measured window starts with the rope
        // already loaded.
        for (int i = 0; i < 10; i++) {
            turn.run();
            tick(1);
        }
        Span s = span(a, b);
        IntSupplier inCranks = () -> cranks.stream().mapToInt(p -> be(p, HandCrankBlockEntity.class).buffer().stored()).sum();
        int before = banks.stream().mapToInt(p -> be(p, CapacitorBankBlockEntity.class).buffer().stored()).sum();
        int drained = 0;
        for (int i = 0; i < 10; i++) {
            turn.run();
            // Read after the refill and again after the tick, so only what the tick took out
            // counts as drained, not the refill itself.
            int full = inCranks.getAsInt();
            tick(1);
            drained += full - inCranks.getAsInt();
        }
        int moved = banks.stream().mapToInt(p -> be(p, CapacitorBankBlockEntity.class).buffer().stored()).sum() - before;
        assertTrue(s.slip, "120 FE/t on a rope must slip");
        // The factor 2.9 asks for flow under about a third of the request. With a request of 120 a
        // flow of 40 passes (116 < 120), while 42 fails (121.8).
        assertTrue(Math.abs(s.flow) * 2.9 < Math.abs(s.requestedFlow), "clipped to 40 of 120: " + s.requestedFlow + " -> " + s.flow);
        // Ten ticks at 40 FE/t is 400 FE, and the band allows a little less for the first tick.
        assertTrue(moved >= 350 && moved <= 400, moved + " FE in 10 ticks through a slipping rope");
        // the cranks pay only for what got over the rope, not for the slip
        assertTrue(drained - moved <= 10, "the cranks gave " + drained + " FE, the banks got " + moved);
        assertTrue(s.wear > 0.05f, "wear " + s.wear);
        // Keeps the cranks topped up each tick, so the worn rope stays loaded until it snaps. The
        // wait gives up after 200 ticks.
        assertTrue(tickUntil(() -> {
            turn.run();
            return span(a, b) == null;
        }, 200), "the worn rope did not snap");
        // The snapped rope leaves two entities within 12 blocks of the first pulley.
        assertEquals(2, level().getEntitiesOfClass(SnappedCableEntity.class, new AABB(a).inflate(12),
                e -> e.tier() == CableTier.ROPE).size());
        // One more tick before the grid is checked for the network that held the first pulley.
        tick(1);
        assertNull(Grid.of(level()).network(a.asLong()));
    }

    @Test
    void aLedCowWalksTheTreadwheelAndGoesBackOnTheLead() {
        BlockPos base = area();
        BlockPos tw = base.offset(0, 0, 4);
        // big places the wheel's multi-block form facing north, and be returns the entity kept at
        // its base block.
        big(tw, AllanexBlocks.TREADWHEEL.get(), Direction.NORTH);
        TreadwheelBlockEntity wheel = be(tw, TreadwheelBlockEntity.class);
        Mob zombie = mob(EntityTypes.ZOMBIE, base.offset(2, 0, 1));
        zombie.setLeashedTo(player(), true);
        use(tw, Direction.SOUTH, ItemStack.EMPTY);
        tick(1);
        // The wheel refuses the zombie, and the next line checks that the zombie's lead stays with
        // the player.
        assertEquals(0, wheel.output(), "a zombie cannot walk the wheel");
        assertSame(player(), zombie.getLeashHolder());
        // Removed so it cannot be picked up by the later clicks.
        zombie.discard();

        Mob cow = mob(EntityTypes.COW, base.offset(-2, 0, 1));
        cow.setLeashedTo(player(), true);
        // Clicking an upper cell of the wheel works the same as clicking its base.
        use(tw.above(), Direction.SOUTH, ItemStack.EMPTY);
        tick(2);
        assertEquals(12, wheel.output());
        assertNull(cow.getLeashHolder(), "the wheel keeps the lead");
        assertTrue(cow.position().distanceTo(wheel.floor()) < 0.01, "the cow stands on the wheel floor");
        int stored = wheel.buffer().stored();
        tick(10);
        // At 12 FE/t, ten ticks add exactly 120 FE.
        assertEquals(stored + 120, wheel.buffer().stored());

        // A second click takes the cow off the wheel: the lead goes back to the player and the
        // cow's AI is on again.
        use(tw, Direction.SOUTH, ItemStack.EMPTY);
        tick(1);
        assertEquals(0, wheel.output());
        assertSame(player(), cow.getLeashHolder());
        assertFalse(cow.isNoAi());

        // broken with a walker on it, the wheel hands back the lead it kept
        use(tw, Direction.SOUTH, ItemStack.EMPTY);
        tick(1);
        assertEquals(12, wheel.output());
        // Destroyed with drops off, so the single lead counted below comes from the wheel and not
        // from the block.
        level().destroyBlock(tw, false);
        tick(1);
        assertEquals(1, items(tw, Items.LEAD));
        assertFalse(cow.isNoAi());
    }

    @Test
    void theFlywheelStoresLosesAndRollsAwayWhenBrokenCharged() {
        BlockPos base = area();
        BlockPos w = base.offset(0, 0, 6), small = base.offset(8, 0, 6);
        big(w, AllanexBlocks.STONE_FLYWHEEL.get(), Direction.NORTH);
        StoneFlywheelBlockEntity wheel = be(w, StoneFlywheelBlockEntity.class);
        assertNull(level().getCapability(Capabilities.Energy.BLOCK, w, Direction.NORTH), "the front takes nothing");
        int in = 0;
        // Forty pushes of 1000 FE into an upper cell. The total accepted must be exactly 40,000,
        // so every push is taken in full.
        for (int i = 0; i < 40; i++) in += push(w.above(), 1000);
        assertEquals(40_000, in);
        assertEquals(40, wheel.gridMaxOut(), "full: 40 FE/t");
        tick(100);
        int lost = 40_000 - wheel.stored();
        // From the formula in the message, at 40,000 FE the loss is 0.5 + 2 = 2.5 FE a tick, about
        // 250 over 100 ticks and a little less as the store falls. Hence the band of 220 to 260.
        assertTrue(lost >= 220 && lost <= 260, "lost " + lost + " FE in 100 ticks (0.5 + 0.00005 E per tick)");
        // Output follows omega with a floor of a quarter. Omega 0.997 gives round(39.88) = 40, and
        // any omega below 0.25 gives 10.
        assertEquals(Math.round(40 * Math.max(0.25, wheel.omega())), wheel.gridMaxOut());

        player().setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(Items.IRON_PICKAXE));
        // Mined through the player's game mode, so the break takes the player's path, here on the
        // east cell.
        player().gameMode.destroyBlock(w.east());
        tick(2);
        assertFalse(level().getBlockState(w).is(AllanexBlocks.STONE_FLYWHEEL.get()));
        assertEquals(1, level().getEntitiesOfClass(RollingFlywheelEntity.class, new AABB(w).inflate(4)).size());
        assertEquals(0, items(w, AllanexItems.STONE_FLYWHEEL.get()), "a charged wheel rolls instead of dropping");

        big(small, AllanexBlocks.STONE_FLYWHEEL.get(), Direction.NORTH);
        // At 1000 FE this wheel is below the 2,000 FE threshold named in the drop message.
        be(small, StoneFlywheelBlockEntity.class).buffer().fill(1000);
        // Broken at its upper cell to show that any cell of the wheel leads to the same result.
        player().gameMode.destroyBlock(small.above());
        tick(2);
        assertEquals(1, items(small, AllanexItems.STONE_FLYWHEEL.get()), "below 2,000 FE it drops as an item");
        assertTrue(level().getEntitiesOfClass(RollingFlywheelEntity.class, new AABB(small).inflate(3)).isEmpty());
    }

    @Test
    void theWindmillFollowsAltitudeWeatherAndWhatStandsInFront() {
        BlockPos w = area().offset(0, 36, 4);
        big(w, AllanexBlocks.WINDMILL.get(), Direction.NORTH);
        WindmillBlockEntity mill = be(w, WindmillBlockEntity.class);
        // 21 ticks give the mill time to work out its first output.
        tick(21);
        // The wind factor is 0.5 plus the wind, clamped to 0.5 through 1.5: a wind of 0.3 gives
        // 0.8, and a wind of 1.2 gives 1.7, clamped to 1.5.
        double wind = Math.max(0.5, Math.min(1.5, 0.5 + mill.wind()));
        double base = WindmillBlockEntity.base(mill.rotor().getY());
        assertEquals(20.4, base, 1e-9);
        assertEquals(Math.round(base * wind), mill.output());
        int before = mill.buffer().stored();
        tick(5);
        // Each tick adds exactly one tick's output to the buffer.
        assertEquals(before + 5 * mill.output(), mill.buffer().stored());
        try {
            run("weather thunder");
            tick(20);
            // Thunder sets the weather factor to 1.3, which then multiplies the wind-scaled base.
            assertEquals(1.3, mill.weather());
            assertEquals(Math.round(base * wind * 1.3), mill.output());
        } finally {
            run("weather clear");
        }
        tick(20);
        // The mill faces north, so the cell north of the rotor is the one in front of it.
        BlockPos front = mill.rotor().north();
        for (int i = -1; i <= 1; i++) place(front.east(i), Blocks.STONE.defaultBlockState());
        tick(20);
        // Three stones in a row count as 3 obstructions and cut the output to 70 per cent.
        assertEquals(3, mill.obstruction());
        assertEquals(Math.round(base * wind * 0.7), mill.output());
        place(front.above(), Blocks.STONE.defaultBlockState());
        place(front.below(), Blocks.STONE.defaultBlockState());
        tick(20);
        assertEquals(0, mill.output(), "five blocks in front stop it");

        // high up in a strong wind: 32 x 1.5 = 48, capped at 40
        BlockPos high = w.above(140);
        big(high, AllanexBlocks.WINDMILL.get(), Direction.NORTH);
        try {
            // The override pins the wind strong enough that the factor reaches its cap of 1.5. The
            // finally block turns it off again.
            run("frozenlib wind override 1 0 0");
            tick(21);
            assertEquals(40, be(high, WindmillBlockEntity.class).output());
        } finally {
            run("frozenlib wind override disable");
        }
    }

    @Test
    void theWaterwheelTurnsWithTheFlowBelowAndAboveIt() {
        BlockPos w = area().offset(0, 0, 4);
        big(w, AllanexBlocks.WATERWHEEL.get(), Direction.NORTH);
        WaterwheelBlockEntity wheel = be(w, WaterwheelBlockEntity.class);
        // a channel under the wheel running north from a source: amounts 7, 6, 5, 4 from south to north
        place(w.below().south(2), Blocks.WATER.defaultBlockState());
        for (int i = 0; i < 4; i++)
            place(w.below().north(i - 1), Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, i + 1));
        tick(20);
        // Water below the wheel counts 24 a cell, and three cells count: 3 x 24 = 72.
        assertEquals(72, wheel.output(), "three cells of flow below: 24 each");
        BlockPos top = w.above(3);
        // a stone trough on the wheel; its middle row holds a source at one end and the flow
        for (BlockPos p : BlockPos.betweenClosed(top.offset(-1, -1, -4), top.offset(1, 0, 3)))
            if (level().getBlockState(p).isAir()) place(p, Blocks.STONE.defaultBlockState());
        place(top.south(2), Blocks.WATER.defaultBlockState());
        for (int i = 0; i < 4; i++)
            place(top.north(i - 1), Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, i + 1));
        tick(20);
        assertEquals(128, wheel.output(), "flow above counts 40 a cell; capped at 128");
        // The trough's source is replaced by stone and its levels run 4 down to 1 from south to
        // north, with a new source at the north end. The flow above now runs south, against the
        // channel below.
        place(top.south(2), Blocks.STONE.defaultBlockState());
        for (int i = 0; i < 4; i++)
            place(top.north(i - 1), Blocks.WATER.defaultBlockState().setValue(LiquidBlock.LEVEL, 4 - i));
        place(top.north(3), Blocks.WATER.defaultBlockState());
        tick(20);
        assertEquals(0, wheel.output(), "equal opposing flows cancel");
    }

    @Test
    void theHydroTurbineMakes128PerBlockOfHeadWhileItsOutletIsOpen() {
        BlockPos h = area().offset(0, 0, 5);
        big(h, AllanexBlocks.HYDRO_TURBINE.get(), Direction.NORTH);
        HydroTurbineBlockEntity t = be(h, HydroTurbineBlockEntity.class);
        // Water stacked from 3 to 6 blocks above the turbine gives a head of 4.
        for (int y = 3; y <= 6; y++) place(h.above(y), Blocks.WATER.defaultBlockState());
        tick(20);
        assertEquals(4, t.head());
        // At 128 FE per block of head, a head of 4 gives 512.
        assertEquals(512, t.output());
        place(t.outlet(), Blocks.STONE.defaultBlockState());
        tick(20);
        assertEquals(0, t.output(), "a blocked outlet stops it");
        // Clearing the outlet again brings the output back to the same 512.
        place(t.outlet(), Blocks.WATER.defaultBlockState());
        tick(20);
        assertEquals(512, t.output());
        assertEquals(4096, HydroTurbineBlockEntity.outputFor(HydroTurbineBlockEntity.MAX_HEAD));
    }

    @Test
    void theWindTowerLosesThreePercentPerBlockInItsPlane() {
        BlockPos w = area().offset(0, 0, 6);
        big(w, AllanexBlocks.WIND_TOWER.get(), Direction.NORTH);
        WindTowerBlockEntity t = be(w, WindTowerBlockEntity.class);
        tick(20);
        // The same clamped wind factor as the windmill's, applied to the tower's base at its rotor
        // height.
        double clear = WindTowerBlockEntity.base(t.rotor().getY()) * Math.max(0.5, Math.min(1.5, 0.5 + t.wind()));
        assertEquals(652.0, WindTowerBlockEntity.base(t.rotor().getY()));
        assertEquals(Math.round(clear), t.output());
        BlockPos c = t.rotor().north();
        // A row of five stones in front, in the rotor's plane, costs 5 x 3 per cent and leaves 85
        // per cent of the output.
        for (int i = -2; i <= 2; i++) place(c.east(i), Blocks.STONE.defaultBlockState());
        tick(20);
        assertEquals(5, t.blocked());
        assertEquals(Math.round(clear * 0.85), t.output());
        // A full five-by-five square in front blocks all 25 cells.
        for (int a = -2; a <= 2; a++) for (int b = -2; b <= 2; b++) place(c.east(a).above(b), Blocks.STONE.defaultBlockState());
        tick(20);
        assertEquals(25, t.blocked());
        assertEquals(0, t.output(), "25 blocks stop it");
    }

    @Test
    void theMagmaTapRunsOnAVentOrLavaAtHalfUnlessWaterCoolsIt() {
        BlockPos base = area();
        BlockPos vent = base.offset(0, 0, 5), lava = base.offset(4, 0, 5);
        // One tap stands on a magma vent block and the other on a lava source, four blocks apart,
        // so each one can be read alone.
        place(vent.below(), AllanexBlocks.MAGMA_VENT.get().defaultBlockState());
        place(lava.below(), Blocks.LAVA.defaultBlockState());
        big(vent, AllanexBlocks.MAGMA_TAP.get(), Direction.NORTH);
        big(lava, AllanexBlocks.MAGMA_TAP.get(), Direction.NORTH);
        MagmaTapBlockEntity onVent = be(vent, MagmaTapBlockEntity.class), onLava = be(lava, MagmaTapBlockEntity.class);
        tick(2);
        assertEquals(1024, onVent.output());
        // On lava the tap runs at half the vent's rate: 512 against 1024.
        assertEquals(512, onLava.output());
        assertTrue(onLava.onLava() && !onVent.onLava());
        // After two ticks the lava timer has already counted down from its full LAVA_TICKS.
        assertTrue(onLava.lavaTicksLeft() < MagmaTapBlockEntity.LAVA_TICKS);
        place(vent.above().east(), Blocks.WATER.defaultBlockState());
        // Water is placed above and beside the vent tap but two blocks straight above the lava
        // tap, and both placements cool their tap.
        place(lava.above(2), Blocks.WATER.defaultBlockState());
        tick(2);
        // Cooling doubles both taps: 1024 becomes 2048 and 512 becomes 1024.
        assertEquals(2048, onVent.output());
        assertEquals(1024, onLava.output());
        assertTrue(onVent.cooled());
        int stored = onVent.buffer().stored();
        tick(3);
        // Three cooled ticks on the vent add exactly 3 x 2048 FE.
        assertEquals(stored + 3 * 2048, onVent.buffer().stored());
    }
}
