/*
 * Tests the grid's hand tools by driving clicks through the Fixture and TestGame helpers against
 * one shared level and player. The wrench test sets up a north-facing machine, a stone block and a
 * crate holding cobblestone. It then checks that a click rotates the machine and is passed on for
 * vanilla blocks, that a sneaking click packs the crate into a carried item with its contents, and
 * that a sneaking click dismantles the machine. The cutter test builds three poles joined by one
 * copper span, runs the select-then-cut click sequence and counts refunded spools with carried.
 * Each test ends by emptying the player's main hand.
 */
package dev.allanex.energy;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.colony.Fixture;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.MachineBlock;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.junit.jupiter.api.Test;

/** The hand tools of the grid: wrench, wire cutter and multimeter. */
class GridToolsTest {
    /**
     * Sums the counts of every matching stack in the player's inventory, so tests can compare
     * totals before and after instead of assuming an empty inventory; for example, 3 crates in one
     * slot and 1 in another give 4.
     */
    private static int carried(ServerPlayer p, Item item) {
        int n = 0;
        for (ItemStack s : p.getInventory()) if (s.is(item)) n += s.getCount();
        return n;
    }

    /**
     * Shift is held for this one click only. The finally clears it even when the click throws, so
     * a failed assertion cannot leave the shared player sneaking.
     */
    private static InteractionResult sneaking(ItemStack held, BlockPos pos) {
        ServerPlayer p = TestGame.player();
        p.setShiftKeyDown(true);
        try {
            return Fixture.click(held, pos);
        } finally {
            p.setShiftKeyDown(false);
        }
    }

    @Test
    void wrenchTurnsMachinesAndWhenSneakingPacksCratesWithTheirContentsOrDismantles() {
        BlockPos at = TestGame.area();
        ServerLevel level = TestGame.level();
        ServerPlayer p = TestGame.player();
        ItemStack wrench = new ItemStack(AllanexItems.WRENCH.get());
        BlockPos board = at.offset(2, 0, 0);
        level.setBlockAndUpdate(board, AllanexBlocks.PROJECT_BOARD.get().defaultBlockState()
                .setValue(MachineBlock.HORIZONTAL_FACING, Direction.NORTH));
        // A plain click turns the machine a quarter turn clockwise, from north to east.
        assertEquals(InteractionResult.SUCCESS, Fixture.click(wrench, board));
        assertEquals(Direction.EAST, level.getBlockState(board).getValue(MachineBlock.HORIZONTAL_FACING));
        BlockPos stone = at.offset(-2, 0, 0);
        level.setBlockAndUpdate(stone, Blocks.STONE.defaultBlockState());
        // Stone is not one of the mod's blocks, so the wrench returns PASS and does nothing to it.
        assertEquals(InteractionResult.PASS, Fixture.click(wrench, stone), "only the mod's blocks");

        BlockPos crate = at.offset(0, 0, 2);
        level.setBlockAndUpdate(crate, AllanexBlocks.CRATE.get().defaultBlockState());
        // The crate's item handler is reached through its top face. The commit is what makes the
        // five cobblestone stay, because closing a root transaction without committing rolls it
        // back.
        var handler = level.getCapability(Capabilities.Item.BLOCK, crate, Direction.UP);
        try (var tx = Transaction.openRoot()) {
            handler.insert(ItemResource.of(new ItemStack(Items.COBBLESTONE)), 5, tx);
            tx.commit();
        }
        // Crates are counted before packing, so the +1 below holds however many the player already
        // carries.
        int crates = carried(p, AllanexItems.CRATE.get());
        assertEquals(InteractionResult.SUCCESS, sneaking(wrench, crate));
        assertTrue(level.getBlockState(crate).isAir());
        ItemStack packed = null;
        // The packed crate is told apart from plain crate items by its CONTAINER component. If
        // several stacks match, the last one found is kept.
        for (ItemStack s : p.getInventory()) if (s.is(AllanexItems.CRATE.get()) && s.has(DataComponents.CONTAINER)) packed = s;
        assertNotNull(packed);
        assertEquals(crates + 1, carried(p, AllanexItems.CRATE.get()));
        // All non-empty stacks inside the container are summed, so the five cobblestone count even
        // if they are split over several slots.
        assertEquals(5, packed.get(DataComponents.CONTAINER).nonEmptyItemCopyStream().mapToInt(ItemStack::getCount).sum());

        // Sneaking with the wrench on a machine that is not a crate removes it.
        assertEquals(InteractionResult.SUCCESS, sneaking(wrench, board));
        assertTrue(level.getBlockState(board).isAir(), "dismantled");
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }

    @Test
    void wireCutterSeversTheSpanBetweenTwoClickedNodesAndRefundsItsCable() {
        BlockPos at = TestGame.area();
        ServerLevel level = TestGame.level();
        ServerPlayer p = TestGame.player();
        // Poles a and b are 10 blocks apart along x, and c is 6 blocks south of a. Only a and b
        // get a span, so c is a node with no span to a.
        BlockPos a = at.offset(2, 0, 2), b = a.east(10), c = a.south(6);
        for (BlockPos n : List.of(a, b, c)) Fixture.placeBig(n, AllanexBlocks.WOODEN_POLE.get(), Direction.NORTH);
        assertEquals(Grid.SpanResult.OK, Grid.addSpan(level, a, b, CableTier.COPPER));
        ItemStack cutter = new ItemStack(AllanexItems.WIRE_CUTTER.get());
        // The block below the area is not a node, so the cutter returns FAIL.
        assertEquals(InteractionResult.FAIL, Fixture.useOn(p, cutter, at.offset(0, -1, 0), Direction.UP), "not a node");
        // Clicking a node returns SUCCESS.
        assertEquals(InteractionResult.SUCCESS, Fixture.useOn(p, cutter, a, Direction.UP));
        // No span joins a and c, so this click returns FAIL.
        assertEquals(InteractionResult.FAIL, Fixture.useOn(p, cutter, c, Direction.UP), "no span to c");
        // Spools are counted only after the earlier clicks, so the +1 below measures the cut
        // alone.
        int spools = carried(p, AllanexItems.COPPER_WIRE_SPOOL.get());
        assertEquals(InteractionResult.SUCCESS, Fixture.useOn(p, cutter, a, Direction.UP));
        assertEquals(InteractionResult.SUCCESS, Fixture.useOn(p, cutter, b, Direction.UP));
        // After clicking a and then b, no span joins the two nodes any more.
        assertNull(PowerRigs.span(a, b));
        // A 10-block copper span refunds exactly one spool.
        assertEquals(spools + 1, carried(p, AllanexItems.COPPER_WIRE_SPOOL.get()), "10 blocks of copper: one spool back");
        // Across all five clicks, including the two that failed, the cutter loses exactly one
        // point of durability.
        assertEquals(1, cutter.getDamageValue());

        // the multimeter reads nodes only
        ItemStack meter = new ItemStack(AllanexItems.MULTIMETER.get());
        // The multimeter fails on a block that is not a node and succeeds on pole a.
        assertEquals(InteractionResult.FAIL, Fixture.useOn(p, meter, at.offset(0, -1, 0), Direction.UP));
        assertEquals(InteractionResult.SUCCESS, Fixture.useOn(p, meter, a, Direction.UP));
        p.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    }
}
