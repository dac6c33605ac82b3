/*
 * Drives the sorting chute and the belt splitter in a live level and checks which crate each item
 * reaches. rig builds an east-facing router with a crate straight ahead, one on its left and one
 * on its right. send pushes one item in through the back and ticks long enough for it to cross.
 * The chute test sets a ghost filter, the list mode and the side through FilterMenu before sending
 * items. The splitter test covers holding items while unpowered, alternating while powered,
 * diverting when one crate is removed, and its menu mode.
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
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.MachineBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.capabilities.Capabilities;

import org.junit.jupiter.api.Test;

/** The sorting chute and the belt splitter, configured through FilterMenu. */
class SorterTest {
    /** A router facing east with crates ahead (east), left (north) and right (south). */
    static BlockPos rig(Block block) {
        // Facing east makes west the back, east straight on, north the left side and south the
        // right side, so the tests can name each destination by a compass crate.
        BlockPos c = TestGame.area();
        place(c, block.defaultBlockState().setValue(MachineBlock.HORIZONTAL_FACING, Direction.EAST));
        // Every crate is a receiving inventory that count() reads later; a side with no crate has
        // no path to send to.
        for (BlockPos p : new BlockPos[] {c.east(), c.north(), c.south()}) place(p, AllanexBlocks.CRATE.get().defaultBlockState());
        return c;
    }

    /** Feeds one item through the back and lets it cross the bay. */
    static void send(BlockPos c, Item item, boolean power) {
        // Exactly one item must be accepted through the west face; a full router or a refused face
        // fails the test here instead of leaving a silent miscount later.
        assertEquals(1, insert(c, Direction.WEST, new ItemStack(item)));
        // Twelve ticks give the item time to cross the bay; when power is requested, 20 FE is
        // pushed before every tick so a powered router never runs dry mid-crossing.
        for (int t = 0; t < 12; t++) {
            if (power) push(c, 20);
            TestGame.tick(1);
        }
    }

    @Test
    void sortingChuteSendsWhatItsMenuGhostsMatchToTheSide() {
        BlockPos c = rig(AllanexBlocks.SORTING_CHUTE.get());
        assertNull(TestGame.level().getCapability(Capabilities.Item.BLOCK, c, Direction.UP), "fed only through its back");
        use(c, ItemStack.EMPTY);
        FilterMenu menu = assertInstanceOf(FilterMenu.class, TestGame.player().containerMenu);
        menu.setCarried(new ItemStack(Items.IRON_INGOT, 5));
        // Clicking filter slot 0 while carrying five iron only copies the item as a ghost: the
        // carried count stays 5, and the filter slot holds a single iron ingot.
        menu.clicked(0, 0, ContainerInput.PICKUP, TestGame.player());
        assertEquals(5, menu.getCarried().getCount(), "a ghost takes no real item");
        // The carried stack is cleared so the five ingots are not dropped or returned when the
        // menu later closes.
        menu.setCarried(ItemStack.EMPTY);
        FilterBlockEntity f = be(c, FilterBlockEntity.class);
        assertEquals(1, f.filter().get(0).getCount());
        assertTrue(f.filter().get(0).is(Items.IRON_INGOT));

        // With the default settings a filter match goes left (north) and anything else goes
        // straight on (east), which the next two counts confirm.
        send(c, Items.IRON_INGOT, false);
        send(c, Items.COBBLESTONE, false);
        assertEquals(1, count(c.north(), Items.IRON_INGOT), "a match goes to the left side");
        assertEquals(1, count(c.east(), Items.COBBLESTONE), "the rest goes straight on");

        // Button 2 flips the list to a blacklist and button 1 moves the side to the right, read
        // back as value(2) = 0 and value(1) = 1. Button 0 leaves value(0) at 0 for this block, and
        // button 4 is refused.
        assertTrue(menu.clickMenuButton(TestGame.player(), 2)); // blacklist
        assertTrue(menu.clickMenuButton(TestGame.player(), 1)); // side: right
        assertEquals(0, menu.value(2));
        assertEquals(1, menu.value(1));
        assertTrue(menu.clickMenuButton(TestGame.player(), 0));
        assertEquals(0, menu.value(0), "the sorting chute has no alternate mode");
        assertFalse(menu.clickMenuButton(TestGame.player(), 4));
        TestGame.player().closeContainer();
        // Under the blacklist on the right side, the listed iron now passes straight east, while
        // unlisted cobblestone turns south.
        send(c, Items.IRON_INGOT, false);
        send(c, Items.COBBLESTONE, false);
        assertEquals(1, count(c.east(), Items.IRON_INGOT));
        assertEquals(1, count(c.south(), Items.COBBLESTONE));
    }

    @Test
    void splitterAlternatesOnPowerAndDivertsWhenOnePathIsGone() {
        BlockPos c = rig(AllanexBlocks.BELT_SPLITTER.get());
        FilterBlockEntity s = be(c, FilterBlockEntity.class);
        // Unpowered, the cobblestone neither leaves nor vanishes: it stays as the single entry in
        // the splitter's transit segment.
        send(c, Items.COBBLESTONE, false);
        assertEquals(0, count(c.east(), Items.COBBLESTONE) + count(c.north(), Items.COBBLESTONE), "unpowered it holds");
        assertEquals(1, s.segment().entries.size());
        // Twelve powered ticks flush that held item before the counted run, so it adds to the
        // totals below.
        for (int t = 0; t < 12; t++) {
            push(c, 20);
            TestGame.tick(1);
        }
        // Held item plus five more makes six cobblestone; alternating evenly gives 3 east and 3
        // north.
        for (int i = 0; i < 5; i++) send(c, Items.COBBLESTONE, true);
        assertEquals(3, count(c.east(), Items.COBBLESTONE));
        assertEquals(3, count(c.north(), Items.COBBLESTONE));

        // With the north crate gone, the left path no longer exists, so both dirt items must end
        // up east even though the splitter would otherwise alternate.
        place(c.north(), Blocks.AIR.defaultBlockState());
        for (int i = 0; i < 2; i++) send(c, Items.DIRT, true);
        assertEquals(2, count(c.east(), Items.DIRT), "a missing path diverts to the other");

        use(c, ItemStack.EMPTY);
        FilterMenu menu = assertInstanceOf(FilterMenu.class, TestGame.player().containerMenu);
        // Button 0 on the splitter does switch mode, unlike on the chute, and value(4) also reads
        // 1 once it has.
        menu.clickMenuButton(TestGame.player(), 0);
        assertEquals(1, menu.value(0), "the splitter switches to filter mode");
        assertEquals(1, menu.value(4));
        TestGame.player().closeContainer();
    }
}
