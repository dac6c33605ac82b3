/*
 * Tests crates, the tally board and wooden racks through player paths: menus opened with use,
 * quick-move clicks, handler inserts and a shift-click with the wrench. Rack loads are set
 * directly through RackBlockEntity.setCrate. The rack helper places a south-facing wood rack and
 * returns its block entity, and bend reads that rack's BEND state, which the load assertions
 * compare. Crate items come from MachineRigs.crate, so item kinds and counts are exact.
 */
package dev.allanex.storage;

import static dev.allanex.processing.MachineRigs.be;
import static dev.allanex.processing.MachineRigs.count;
import static dev.allanex.processing.MachineRigs.crate;
import static dev.allanex.processing.MachineRigs.insert;
import static dev.allanex.processing.MachineRigs.place;
import static dev.allanex.processing.MachineRigs.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.config.AllanexConfig;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.MachineBlock;
import dev.allanex.registry.SlotMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

import org.junit.jupiter.api.Test;

/** Crates, the tally board and racks (load, bend, collapse). */
class CrateRackTest {

    @Test
    void crateStoresWhatThePlayerPutsInTheTallyCountsItAndAShiftWrenchCarriesItAway() {
        BlockPos c = TestGame.area(), board = c.east(3);
        place(c, AllanexBlocks.CRATE.get().defaultBlockState());
        place(board, AllanexBlocks.TALLY_BOARD.get().defaultBlockState());
        var p = TestGame.player();
        use(c, ItemStack.EMPTY);
        SlotMenu menu = assertInstanceOf(SlotMenu.class, p.containerMenu);
        p.getInventory().setItem(9, new ItemStack(Items.COBBLESTONE, 20));
        // Menu index CrateBlockEntity.SLOTS is treated as player inventory slot 9, holding the 20
        // cobblestone. Quick-move sends that stack into the crate.
        menu.quickMoveStack(p, CrateBlockEntity.SLOTS);
        p.closeContainer();
        assertEquals(5, insert(c, new ItemStack(Items.IRON_INGOT, 5)));
        // A filled crate item is refused, while an empty crate item is accepted as an ordinary
        // stack.
        assertEquals(0, insert(c, crate(Items.DIRT, 1)), "a filled crate does not nest");
        assertEquals(1, insert(c, new ItemStack(AllanexItems.CRATE.get())), "an empty one does");
        // Counting through the handler shows all 20 cobblestone arrived.
        assertEquals(20, count(c, Items.COBBLESTONE));

        TestGame.tick(41);
        TallyBoardBlockEntity t = be(board, TallyBoardBlockEntity.class);
        assertEquals(1, t.storages());
        assertEquals(20L, t.counts().get(Items.COBBLESTONE));
        assertEquals(Items.COBBLESTONE, t.top().getFirst().item());

        // The inventory is cleared so the only crate found after wrenching is the one picked up.
        p.getInventory().clearContent();
        p.setShiftKeyDown(true);
        ItemStack wrench = new ItemStack(AllanexItems.WRENCH.get());
        p.setItemInHand(InteractionHand.MAIN_HAND, wrench);
        // A shift-use of the wrench on the crate's top face lifts it into the inventory.
        // Afterwards the block is air and no item entities lie within two blocks.
        wrench.useOn(new UseOnContext(p, InteractionHand.MAIN_HAND, new BlockHitResult(Vec3.atCenterOf(c), Direction.UP, c, false)));
        p.setShiftKeyDown(false);
        assertTrue(TestGame.level().getBlockState(c).isAir());
        assertTrue(TestGame.level().getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class, new AABB(c).inflate(2)).isEmpty(),
                "nothing spills");
        ItemStack carried = ItemStack.EMPTY;
        // The loop keeps the last crate stack it meets in the non-equipment slots.
        for (ItemStack s : p.getInventory().getNonEquipmentItems()) if (s.is(AllanexItems.CRATE.get())) carried = s;
        assertTrue(CrateBlockEntity.isFilledCrate(carried));
        // 25 = 20 cobblestone + 5 iron. The nested empty crate is filtered out of the sum.
        assertEquals(25, carried.get(DataComponents.CONTAINER).nonEmptyItemCopyStream()
                .filter(s -> !s.is(AllanexItems.CRATE.get())).mapToInt(ItemStack::getCount).sum());

        // Placed again, the crate holds the same things.
        assertTrue(use(c.below(), carried).consumesAction());
        assertTrue(TestGame.level().getBlockState(c).is(AllanexBlocks.CRATE.get()));
        assertEquals(20, count(c, Items.COBBLESTONE));
        assertEquals(5, count(c, Items.IRON_INGOT));
    }

    /**
     * Places a wood rack facing south at p and returns its block entity.
     */
    static RackBlockEntity rack(BlockPos p) {
        place(p, AllanexBlocks.WOOD_RACK.get().defaultBlockState().setValue(MachineBlock.HORIZONTAL_FACING, Direction.SOUTH));
        return be(p, RackBlockEntity.class);
    }

    /**
     * Reads the BEND value from the rack's block state at p.
     */
    static int bend(BlockPos p) {
        return TestGame.level().getBlockState(p).getValue(RackBlock.BEND);
    }

    @Test
    void shiftClickingIntoAndOutOfAnOpenedCrateNeitherLosesNorCopiesItems() {
        BlockPos at = TestGame.area();
        RackBlockEntity r = rack(at);
        // A crate of 10 iron ingots goes straight into position 0.
        r.setCrate(0, crate(Items.IRON_INGOT, 10));
        var p = TestGame.player();
        p.getInventory().clearContent();
        use(at, ItemStack.EMPTY);
        var menu = assertInstanceOf(RackMenu.class, p.containerMenu);
        // Twenty ingots onto the grid slot holding ten.
        p.getInventory().setItem(9, new ItemStack(Items.IRON_INGOT, 20));
        // positionCount() + 27 is treated as player inventory slot 9. Quick-moving the 20 ingots
        // there adds them to the crate's 10, giving 30.
        menu.clicked(r.positionCount() + 27, 0, ContainerInput.QUICK_MOVE, p);
        assertEquals(30, count(at, Items.IRON_INGOT));
        // Out again with room for five only.
        for (int i = 0; i < 36; i++) p.getInventory().setItem(i, new ItemStack(Items.DIRT, 64));
        // Every player slot is now full. Slot 0 holds 59 iron, so quick-moving grid slot
        // positionCount() moves only 5. That leaves 59 + 5 = 64 with the player and 30 − 5 = 25 in
        // the crate.
        p.getInventory().setItem(0, new ItemStack(Items.IRON_INGOT, 59));
        menu.clicked(r.positionCount(), 0, ContainerInput.QUICK_MOVE, p);
        assertEquals(64, p.getInventory().countItem(Items.IRON_INGOT));
        assertEquals(25, count(at, Items.IRON_INGOT), "the five moved leave the crate");
        p.closeContainer();
        p.getInventory().clearContent();
    }

    @Test
    void rackWeighsItsCratesBendsUnderLoadAndCollapsesWhenOverloadedOrUnsupported() {
        BlockPos at = TestGame.area(), over = at.east(6), propped = at.east(12).above();
        RackBlockEntity r = rack(at);
        var p = TestGame.player();

        // The player slides a crate of 240 iron blocks onto the first shelf through the menu.
        use(at, ItemStack.EMPTY);
        var menu = assertInstanceOf(RackMenu.class, p.containerMenu);
        p.getInventory().setItem(9, crate(Items.IRON_BLOCK, 240));
        // The crate item in inventory slot 9 is quick-moved onto the rack's first position.
        menu.quickMoveStack(p, r.positionCount() + 27);
        assertTrue(r.present(0));
        // 32 + 240 × 36 = 8672 quarters.
        assertEquals(32 + 240 * 36, RackBlockEntity.crateQ(r.crate(0)), "shell 32 quarters, a heavy block 36");
        assertEquals(1, bend(at), "over its rating, up to 1.1");
        // Opening the second position and shift-clicking loose iron ingots fails: no crate there.
        assertTrue(menu.clickMenuButton(p, 1));
        // After menu button 1 opens the second position, the loose ingots in slot 10 are
        // quick-moved. None end up in the rack.
        p.getInventory().setItem(10, new ItemStack(Items.IRON_INGOT, 64));
        menu.quickMoveStack(p, r.positionCount() + 27 + 1);
        assertEquals(0, count(at, Items.IRON_INGOT));
        p.closeContainer();
        p.getInventory().clearContent();

        // With 260 blocks, 32 + 260 × 36 = 9392 gives bend 2. With 200 blocks, 7232 gives bend 0.
        r.setCrate(0, crate(Items.IRON_BLOCK, 260));
        assertEquals(2, bend(at), "up to 1.2");
        r.setCrate(0, crate(Items.IRON_BLOCK, 200));
        assertEquals(0, bend(at));
        // unitsQ gives a cobblestone 2 quarters and an iron ingot 4.
        assertEquals(2, RackBlockEntity.unitsQ(new ItemStack(Items.COBBLESTONE)));
        assertEquals(4, RackBlockEntity.unitsQ(new ItemStack(Items.IRON_INGOT)));

        // Past 1.2 the countdown runs; at its end the rack falls and throws its crates.
        int old = AllanexConfig.RACK_COLLAPSE_TICKS.get();
        // The collapse delay is set to 100 ticks, and the finally block restores the saved value
        // even if an assertion fails.
        AllanexConfig.RACK_COLLAPSE_TICKS.set(100);
        try {
            RackBlockEntity o = rack(over);
            o.setCrate(0, crate(Items.IRON_BLOCK, 300));
            assertEquals(3, bend(over));
            // 100 ticks at 20 a second show as 5 seconds left.
            assertEquals(5, o.secondsLeft());
            // At 99 ticks the rack still stands, and two more ticks bring it down.
            TestGame.tick(99);
            assertTrue(TestGame.level().getBlockState(over).is(AllanexBlocks.WOOD_RACK.get()));
            TestGame.tick(2);
            assertTrue(TestGame.level().getBlockState(over).isAir(), "collapsed");
        } finally {
            AllanexConfig.RACK_COLLAPSE_TICKS.set(old);
        }
        // tickUntil waits with a limit of 200 for every FallingCrateEntity near the rack to be
        // gone.
        assertTrue(TestGame.tickUntil(() -> TestGame.level().getEntitiesOfClass(FallingCrateEntity.class,
                new AABB(over).inflate(8)).isEmpty(), 200), "the thrown crate lands");
        int landed = 0;
        // The scan covers a 13 × 4 × 13 box. betweenClosed reuses one mutable position, so
        // q.immutable() is passed to count.
        for (BlockPos q : BlockPos.betweenClosed(over.offset(-6, -1, -6), over.offset(6, 2, 6)))
            if (TestGame.level().getBlockEntity(q) instanceof CrateBlockEntity) landed += count(q.immutable(), Items.IRON_BLOCK);
        assertEquals(300, landed, "nothing is lost in the fall");

        // A rack loses its support: it comes down on the next tick.
        place(propped.below(), Blocks.DIRT.defaultBlockState());
        // A rack is built on dirt with 10 cobblestone, then the dirt is removed. Two ticks later
        // the rack is gone.
        RackBlockEntity s = rack(propped);
        s.setCrate(0, crate(Items.COBBLESTONE, 10));
        place(propped.below(), Blocks.AIR.defaultBlockState());
        TestGame.tick(2);
        assertTrue(TestGame.level().getBlockState(propped).isAir());
    }
}
