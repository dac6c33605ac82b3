/*
 * Runs each showcase command in a fresh test area. For each scene it checks the origin the command
 * reports, a few of the blocks and spans it places, and what its driver does over the stated
 * ticks. It then clears the scene's blocks and any non-player entities near them. Spans are found
 * through the level's grid data and crate contents through the crate's item slots. The M9 test
 * also checks that a second run reuses the same colony. At the end it dissolves the colonies owned
 * by the two showcase owner names.
 */
package dev.allanex.command;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertSame;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.Grid;
import dev.allanex.energy.HandCrankBlockEntity;
import dev.allanex.energy.IndustrialLampBlock;
import dev.allanex.energy.Span;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.storage.CrateBlockEntity;

import java.nio.charset.StandardCharsets;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** The showcase scenes, one per group, each built 4 blocks ahead of the player (facing south) and cleared after. */
class ShowcaseCommandTest {
    /** Clears a built scene so its machines stop ticking for the tests after this one. */
    private static void clear(BlockPos from, BlockPos to) {
        // Flag 3 is Block.UPDATE_ALL, so neighbours and clients are notified. Replacing each block
        // with air also removes its block entity, which is what stops it ticking.
        for (BlockPos p : BlockPos.betweenClosed(from, to)) TestGame.level().setBlock(p, Blocks.AIR.defaultBlockState(), 3);
        // The box is widened by two blocks on every side to catch items and entities that were
        // thrown just outside the scene. Players are excluded so the test player is never
        // discarded.
        TestGame.level().getEntitiesOfClass(Entity.class, AABB.encapsulatingFullBlocks(from.offset(-2, -2, -2),
                to.offset(2, 2, 2)), e -> !(e instanceof Player)).forEach(Entity::discard);
    }

    /**
     * Scans every span in the level's grid and returns the first whose joins accepts both packed
     * positions, or null when none does.
     */
    private static Span span(BlockPos a, BlockPos b) {
        return Grid.of(TestGame.level()).data().spans.values().stream().filter(s -> s.joins(a.asLong(), b.asLong()))
                .findFirst().orElse(null);
    }

    /**
     * Adds up the cobblestone amounts across all slots of the block entity at the position. The
     * cast is unchecked, so the position must hold a crate.
     */
    private static int cobble(BlockPos crate) {
        CrateBlockEntity c = (CrateBlockEntity) TestGame.level().getBlockEntity(crate);
        int n = 0;
        for (int i = 0; i < c.items().size(); i++)
            if (c.items().getResource(i).is(Items.COBBLESTONE)) n += c.items().getAmountAsInt(i);
        return n;
    }

    @Test
    void m1IsDrivenForTheGivenTicksAndTheTickArgumentIsBounded() {
        // Every scene is built four blocks south of the fresh area, and the command's reply quotes
        // this origin.
        BlockPos o = TestGame.area().south(4);
        // The tick argument is bounded to 1 through 72000. A value of 0 and a value of 72001 each
        // fail with the parser's range message instead of building anything.
        assertTrue(TestGame.run("allanex showcase m1 0").getFirst().contains("below 1, found 0"));
        assertTrue(TestGame.run("allanex showcase m1 72001").getFirst().contains("above 72000, found 72001"));
        assertTrue(TestGame.run("allanex showcase m3").getFirst().startsWith("Unknown argument 'm3'"));
        assertEquals(List.of("[showcase] M1 scene built at " + o.toShortString() + ", driven for 30 ticks"),
                TestGame.run("allanex showcase m1 30"));
        assertTrue(TestGame.level().getBlockState(o.offset(6, 0, 0)).is(AllanexBlocks.STAMP_MILL.get()));
        assertTrue(TestGame.level().getBlockState(o.offset(4, 1, 4)).is(AllanexBlocks.TALLY_BOARD.get()));
        assertNotNull(span(o.offset(-6, 0, 0), o.offset(-4, 2, 0)));
        // The driver cranks and feeds the chute (cobblestone into the crate past it) only for its 30 ticks.
        HandCrankBlockEntity crank = (HandCrankBlockEntity) TestGame.level().getBlockEntity(o.offset(-6, 0, 0));
        // At tick 10 of the 30 driven ticks the crank is still being turned.
        TestGame.tick(10);
        assertTrue(crank.output() > 0);
        // By tick 60 the 30 driven ticks are long over, and the crank's output has fallen back to
        // zero.
        TestGame.tick(50);
        assertEquals(0, crank.output());
        int fed = cobble(o.offset(8, 0, 3));
        assertTrue(fed > 0);
        // Sixty more ticks with the crate count unchanged show that the chute feeding stopped
        // together with the cranking.
        TestGame.tick(60);
        assertEquals(fed, cobble(o.offset(8, 0, 3)));
        clear(o.offset(-7, 0, -2), o.offset(9, 6, 6));
    }

    @Test
    void m4LaysHotCopperLinesItsDriverKeepsLoaded() {
        BlockPos base = TestGame.area().south(4);
        assertEquals(List.of("[showcase] M4 scene built at " + base.toShortString() + ", driven for 2400 ticks"),
                TestGame.run("allanex showcase m4"));
        // This span must be of copper tier.
        Span red = span(base.offset(-18, 0, 2), base.offset(-2, 0, 2));
        assertNotNull(red);
        assertEquals(CableTier.COPPER, red.tier);
        assertTrue(TestGame.level().getBlockState(base.offset(4, 0, 4)).is(AllanexBlocks.BOILER.get()));
        TestGame.tick(40);
        // After 40 ticks the copper line carries load and the lamp next to its near end is lit.
        // The load is included in the message in case the check fails.
        assertTrue(red.load > 0 && TestGame.level().getBlockState(base.offset(-2, 0, 3)).getValue(IndustrialLampBlock.LIT),
                "load " + red.load);
        // The M4 scene covers two separate regions, the main one and a second one far to the west,
        // and both must be cleared.
        clear(base.offset(-20, 0, -3), base.offset(20, 12, 24));
        clear(base.offset(-74, 0, 4), base.offset(-46, 14, 28));
    }

    @Test
    void m6WiresItsGridRowAndPowersTheLamp() {
        BlockPos o = TestGame.area().south(4);
        assertEquals(List.of("[showcase] M6 scene built at " + o.toShortString() + ", driven for 3600 ticks"),
                TestGame.run("allanex showcase m6"));
        // The span is read directly, so if no span exists the test fails with an exception rather
        // than a failed assertion.
        assertEquals(CableTier.INSULATED, span(o.offset(-20, 0, 6), o.offset(-4, 0, 6)).tier);
        assertTrue(TestGame.level().getBlockState(o.offset(-18, 0, 1)).is(AllanexBlocks.STEAM_TURBINE.get()));
        assertTrue(TestGame.level().getBlockState(o.offset(5, 0, 17)).is(AllanexBlocks.WAREHOUSE_CONTROLLER.get()));
        TestGame.tick(40);
        assertTrue(TestGame.level().getBlockState(o.offset(18, 0, 7)).getValue(IndustrialLampBlock.LIT));
        clear(o.offset(-24, 0, -3), o.offset(24, 14, 30));
    }

    @Test
    void m9FoundsAT6ColonyOnceAndReusesIt() {
        BlockPos origin = TestGame.area().south(4);
        List<String> out = TestGame.run("allanex showcase m9");
        BlockPos core = origin.offset(0, 0, 24);
        // The colony's Core sits 24 blocks south of the scene origin, and the reply gives the
        // colony's name, its tier and that Core position.
        assertEquals(List.of("[showcase] M9 scene built at " + origin.toShortString()
                + "; colony M9 showcase tier 6 at " + core.toShortString()), out);
        Colony c = Colonies.at(TestGame.level(), core);
        assertNotNull(c);
        assertTrue(c.tier == 6 && c.trusted.contains(TestGame.player().getUUID()));
        assertTrue(TestGame.level().getBlockState(origin.offset(0, 0, 31)).is(AllanexBlocks.RESTORATION_PROJECTOR.get()));
        assertTrue(TestGame.level().getBlockState(origin.offset(-33, -1, 48)).is(Blocks.STONE));
        // Records the colony count so the second run can be shown to add none.
        int colonies = Colonies.registry().all().size();
        TestGame.run("allanex showcase m9");
        // assertSame checks identity: the rerun must keep the very same colony object at the Core,
        // not a new equal one.
        assertSame(c, Colonies.at(TestGame.level(), core));
        assertEquals(colonies, Colonies.registry().all().size());
        clear(origin.offset(-33, 0, 0), origin.offset(32, 20, 48));
        // nameUUIDFromBytes always turns the same name into the same UUID, so these names find the
        // colonies owned under them. Dissolving them stops those colonies from affecting later
        // tests.
        for (String owner : List.of("allanex-m9-showcase", "allanex-m9-showcase-restoration"))
            Colonies.ownedBy(UUID.nameUUIDFromBytes(owner.getBytes(StandardCharsets.UTF_8))).forEach(Colonies::dissolve);
    }
}
