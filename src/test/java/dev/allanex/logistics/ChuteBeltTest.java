/*
 * Tests the gravity chute and the powered belt, using MachineRigs helpers that place blocks,
 * insert through the item capability, use a block with a stack in the player's hand, and push
 * energy. Each case places machines at a fresh area, feeds items, ticks the level and counts what
 * arrives in a crate block at the delivery end. Both machines expose a segment() whose entries
 * list and blocked flag show what is riding and whether delivery is stopped, and the assertions
 * read these to prove items wait rather than vanish or drop. facing and loose are small helpers
 * for oriented placement and for counting item entities nearby.
 */
package dev.allanex.logistics;

import static dev.allanex.processing.MachineRigs.be;
import static dev.allanex.processing.MachineRigs.count;
import static dev.allanex.processing.MachineRigs.insert;
import static dev.allanex.processing.MachineRigs.place;
import static dev.allanex.processing.MachineRigs.push;
import static dev.allanex.processing.MachineRigs.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.config.AllanexConfig;
import dev.allanex.processing.MachineRigs;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.MachineBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** The gravity chute and the powered belt line. */
class ChuteBeltTest {
    /**
     * Default state of b turned to face d; for chutes and belts this HORIZONTAL_FACING decides the
     * output side.
     */
    static BlockState facing(net.minecraft.world.level.block.Block b, Direction d) {
        return b.defaultBlockState().setValue(MachineBlock.HORIZONTAL_FACING, d);
    }

    /**
     * Counts ItemEntity objects, not items, within 4 blocks of around; 0 means nothing was dropped
     * into the world.
     */
    static int loose(BlockPos around) {
        return TestGame.level().getEntitiesOfClass(ItemEntity.class, new AABB(around).inflate(4)).size();
    }

    @Test
    void chuteSlidesFedAndPulledItemsIntoTheCrateBelowItsFrontAndWaitsWhenBlocked() {
        // The chute sits one above at and faces east, so its front is at.above().east(), and the
        // crate at at.east() is the block below that front.
        BlockPos at = TestGame.area(), chute = at.above(), crate = at.east(), above = chute.above();
        place(crate, AllanexBlocks.CRATE.get().defaultBlockState());
        place(chute, facing(AllanexBlocks.CHUTE.get(), Direction.EAST));
        ChuteBlockEntity c = be(chute, ChuteBlockEntity.class);
        // target() resolves to the crate below the front, not to the block directly in front of
        // the chute.
        assertEquals(crate, c.target());

        // One use moves at most 4 items from the hand: 10 in hand minus 4 leaves 6.
        use(chute, new ItemStack(Items.COBBLESTONE, 10));
        assertEquals(6, TestGame.player().getMainHandItem().getCount(), "four a click");
        // Ten ticks are enough for those 4 to slide down into the crate.
        TestGame.tick(10);
        assertEquals(4, count(crate, Items.COBBLESTONE));

        // A crate above is drained four at a time.
        place(above, AllanexBlocks.CRATE.get().defaultBlockState());
        // 8 dirt is twice the 4 taken per pull, so two pulls within the next 40 ticks must empty
        // the upper crate.
        insert(above, new ItemStack(Items.DIRT, 8));
        TestGame.tick(40);
        assertEquals(8, count(crate, Items.DIRT));
        assertEquals(0, count(above, Items.DIRT));
        // Removing the upper crate stops any further pulls before the blocked-front case.
        place(above, Blocks.AIR.defaultBlockState());

        // Nothing below the front: items wait at the low end, none drop, a third one is refused.
        place(crate, Blocks.AIR.defaultBlockState());
        // Stray item entities are cleared first, so loose(chute) below measures only what this
        // case drops.
        TestGame.level().getEntitiesOfClass(ItemEntity.class, new AABB(at).inflate(4)).forEach(ItemEntity::discard);
        // accept takes a whole stack of up to 4 or refuses it, and each accepted stack becomes one
        // entry; after two entries spaced 10 ticks apart the low end is full.
        assertTrue(c.accept(new ItemStack(Items.COBBLESTONE, 4)));
        TestGame.tick(10);
        assertTrue(c.accept(new ItemStack(Items.COBBLESTONE, 4)));
        TestGame.tick(10);
        assertFalse(c.accept(new ItemStack(Items.COBBLESTONE, 4)));
        // A stack of 5 is over the 4-item limit, so accept returns false even though the chute is
        // already full anyway.
        assertFalse(c.accept(new ItemStack(Items.COBBLESTONE, 5)), "more than four never");
        // blocked stays set while the front has nowhere to deliver, with both entries still queued
        // inside the chute.
        assertTrue(c.segment().blocked);
        assertEquals(2, c.segment().entries.size());
        assertEquals(0, loose(chute));
        // Putting the crate back clears blocked; within 20 ticks exactly the two waiting entries
        // of 4, 8 cobblestone, are delivered.
        place(crate, AllanexBlocks.CRATE.get().defaultBlockState());
        TestGame.tick(20);
        assertEquals(8, count(crate, Items.COBBLESTONE), "the two waiting entries, nothing more");
        assertFalse(c.segment().blocked);
    }

    @Test
    void aChuteOrAnUnpoweredBeltTakesOneToolAtATimeNotAStackOfThem() {
        BlockPos at = TestGame.area(), chute = at.above(), crate = at.east(), belt = at.south(3);
        place(crate, AllanexBlocks.CRATE.get().defaultBlockState());
        place(chute, facing(AllanexBlocks.CHUTE.get(), Direction.EAST));
        // insert returns how many items were taken; one pickaxe fills the intake for that tick, so
        // a second in the same tick is refused.
        assertEquals(1, insert(chute, new ItemStack(Items.IRON_PICKAXE)));
        assertEquals(0, insert(chute, new ItemStack(Items.IRON_PICKAXE)), "a second tool in the same tick waits");
        TestGame.tick(1);
        // After one tick the first entry holds exactly one pickaxe, showing two tools were never
        // merged into one stack.
        assertEquals(1, be(chute, ChuteBlockEntity.class).segment().entries.getFirst().stack.getCount());

        place(belt, facing(AllanexBlocks.BELT.get(), Direction.EAST));
        // WEST is the back of this east-facing belt, its intake side.
        assertEquals(1, insert(belt, Direction.WEST, new ItemStack(Items.IRON_PICKAXE)));
        TestGame.tick(10);
        // With no power nothing moves off the intake, so 10 ticks later the first pickaxe still
        // occupies it and the second is refused.
        assertEquals(0, insert(belt, Direction.WEST, new ItemStack(Items.IRON_PICKAXE)), "unpowered, the intake holds one");
    }

    @Test
    void aFilledCrateFedByHandIsRefusedAndStaysInTheHand() {
        BlockPos at = TestGame.area(), chute = at.above(), crate = at.east();
        place(crate, AllanexBlocks.CRATE.get().defaultBlockState());
        place(chute, facing(AllanexBlocks.CHUTE.get(), Direction.EAST));
        use(chute, MachineRigs.crate(Items.DIRT, 5));
        assertEquals(1, TestGame.player().getMainHandItem().getCount(), "the filled crate stays in the hand");
        assertTrue(be(chute, ChuteBlockEntity.class).segment().entries.isEmpty());
        use(chute, new ItemStack(AllanexItems.CRATE.get()));
        TestGame.tick(10);
        use(chute, new ItemStack(Items.COBBLESTONE, 4));
        TestGame.tick(20);
        assertEquals(1, count(crate, AllanexItems.CRATE.get()), "an empty crate goes in");
        assertEquals(4, count(crate, Items.COBBLESTONE), "items fed after it are not jammed");
    }

    @Test
    void beltLineMovesOnlyOnPowerDeliversAtItsEndAndJamsWithoutLosingItems() {
        // Four east-facing belts from at to at.east(3), with the crate one block past the last
        // belt.
        BlockPos at = TestGame.area(), end = at.east(3), crate = at.east(4);
        for (int i = 0; i < 4; i++) place(at.east(i), facing(AllanexBlocks.BELT.get(), Direction.EAST));
        place(crate, AllanexBlocks.CRATE.get().defaultBlockState());
        BeltBlockEntity first = be(at, BeltBlockEntity.class), last = be(end, BeltBlockEntity.class);
        // headPos on the last belt points back to at, and the first belt's line() lists all four,
        // so they act as one line.
        assertEquals(at, last.headPos(), "the upstream belt heads the line");
        assertEquals(4, first.line().size());
        assertNull(TestGame.level().getCapability(net.neoforged.neoforge.capabilities.Capabilities.Item.BLOCK, at, Direction.EAST),
                "the output face takes nothing");

        // The intake takes all 8 even without power; they are held there rather than placed on the
        // belt.
        assertEquals(8, insert(at, Direction.WEST, new ItemStack(Items.COBBLESTONE, 8)));
        TestGame.tick(20);
        assertFalse(first.powered());
        assertTrue(first.segment().entries.isEmpty(), "no power: the intake holds, nothing rides");
        assertEquals(0, count(crate, Items.COBBLESTONE));

        // Power pushed into any belt fills the head's buffer; 1 FE a belt a tick.
        int fed = 0;
        // Each of 60 ticks pushes 8 FE into the last belt, more than the 4 FE the four belts use
        // per tick.
        for (int t = 0; t < 60; t++) {
            push(end, 8);
            // Dirt is fed at tick 10, after the cobblestone is already moving, and must still
            // reach the crate in the remaining 50 ticks.
            if (t == 10) fed += insert(at, Direction.WEST, new ItemStack(Items.DIRT, 8));
            TestGame.tick(1);
        }
        assertEquals(8, fed);
        assertTrue(first.powered());
        assertEquals(8, count(crate, Items.COBBLESTONE));
        assertEquals(8, count(crate, Items.DIRT));

        // Jam: no consumer at the end. Items queue at spacing, nothing is deleted or dropped.
        int old = AllanexConfig.JAM_WARNING_TICKS.get();
        AllanexConfig.JAM_WARNING_TICKS.set(100);
        try {
            place(crate, Blocks.AIR.defaultBlockState());
            TestGame.level().getEntitiesOfClass(ItemEntity.class, new AABB(end).inflate(4)).forEach(ItemEntity::discard);
            int sent = 0;
            for (int t = 0; t < 150; t++) {
                push(end, 8);
                // sent counts only inserts that took all 8; each full 8-stack becomes one entry,
                // which is why sent can be compared with the number of entries.
                if (insert(at, Direction.WEST, new ItemStack(Items.COBBLESTONE, 8)) == 8) sent++;
                TestGame.tick(1);
            }
            int riding = 0;
            for (int i = 0; i < 4; i++) {
                var seg = be(at.east(i), BeltBlockEntity.class).segment();
                // Entries are ordered with pos decreasing down the list, and each one trails the
                // entry ahead by at least SPACING.
                for (int k = 1; k < seg.entries.size(); k++)
                    assertTrue(seg.entries.get(k - 1).pos - seg.entries.get(k).pos >= BeltBlockEntity.SPACING);
                riding += seg.entries.size();
            }
            assertEquals(sent, riding, "every item fed is still on the line");
            // The exact count pins the line's queue capacity at nine entries, so changing SPACING
            // or the belt length changes this number.
            assertEquals(9, riding, "one every 500 pu from the intake to the end");
            // The last segment is blocked because nothing is at the end, and jammed() reports it
            // once the lowered warning time has passed.
            assertTrue(last.segment().blocked && last.jammed());
            assertEquals(0, loose(end));
        } finally {
            AllanexConfig.JAM_WARNING_TICKS.set(old);
        }
    }

    @Test
    void beltsClimbOneBlockWhereTheNextBeltSitsAheadAndAbove() {
        // high sits one east and one up from low; end, one past high, holds the crate.
        BlockPos low = TestGame.area(), high = low.east().above(), end = high.east();
        place(low, facing(AllanexBlocks.BELT.get(), Direction.EAST));
        place(high, facing(AllanexBlocks.BELT.get(), Direction.EAST));
        place(end, AllanexBlocks.CRATE.get().defaultBlockState());
        TestGame.tick(2);
        // low's SLOPE becomes UP, next() from low returns high rather than the cell directly east,
        // and high counts low as its head, so the two form one line.
        assertEquals(BeltBlock.Slope.UP, TestGame.level().getBlockState(low).getValue(BeltBlock.SLOPE));
        assertEquals(high, BeltBlockEntity.next(TestGame.level(), low));
        assertEquals(low, be(high, BeltBlockEntity.class).headPos());
        insert(low, Direction.WEST, new ItemStack(Items.COBBLESTONE, 4));
        // Power goes into low, the head, for 30 ticks; the 4 cobblestone must climb onto high and
        // reach the crate.
        for (int t = 0; t < 30; t++) {
            push(low, 8);
            TestGame.tick(1);
        }
        assertEquals(4, count(end, Items.COBBLESTONE));
    }
}
