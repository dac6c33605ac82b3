/*
 * Tests matter conduits, which move items between conduits on the same channel anywhere in a
 * colony rather than by adjacency. A conduit is placed with FACING as its output face, and press
 * sets mode, channel and face by opening its menu empty-handed and clicking button ids. The test
 * builds a colony, sets one sender and receivers on two channels, and checks that transfer is paid
 * in energy per item, limited to the matching channel, and absent outside a colony.
 */
package dev.allanex.logistics;

import static dev.allanex.processing.MachineRigs.be;
import static dev.allanex.processing.MachineRigs.colony;
import static dev.allanex.processing.MachineRigs.count;
import static dev.allanex.processing.MachineRigs.insert;
import static dev.allanex.processing.MachineRigs.place;
import static dev.allanex.processing.MachineRigs.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.MachineBlock;
import dev.allanex.registry.SlotMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** The matter conduit: colony-wide item links by channel, set through its menu's buttons. */
class ConduitTest {
    /**
     * Places a conduit whose FACING is out and returns its block entity.
     */
    static MatterConduitBlockEntity conduit(BlockPos p, Direction out) {
        place(p, AllanexBlocks.MATTER_CONDUIT.get().defaultBlockState().setValue(MachineBlock.FACING, out));
        return be(p, MatterConduitBlockEntity.class);
    }

    /**
     * Each button id is clicked in order and must report handled; the menu is then closed so the
     * next press opens a fresh one.
     */
    static void press(BlockPos p, int... buttons) {
        use(p, ItemStack.EMPTY);
        SlotMenu m = assertInstanceOf(SlotMenu.class, TestGame.player().containerMenu);
        for (int b : buttons) assertTrue(m.clickMenuButton(TestGame.player(), b));
        TestGame.player().closeContainer();
    }

    @Test
    void sendersMoveTheirBufferToTheReceiversOfTheirChannelInTheColony() {
        BlockPos core = TestGame.area(), send = core.east(2), rx = core.west(2), other = core.south(3);
        // Conduits 2 and 3 blocks from core fall inside this colony, while the one 100 blocks east
        // does not.
        colony(core, 5);
        MatterConduitBlockEntity s = conduit(send, Direction.UP);
        MatterConduitBlockEntity r = conduit(rx, Direction.UP);
        MatterConduitBlockEntity o = conduit(other, Direction.UP);
        place(rx.above(), AllanexBlocks.CRATE.get().defaultBlockState());
        place(other.above(), AllanexBlocks.CRATE.get().defaultBlockState());
        // CHANNEL_BUTTON plus n selects channel n, and one MODE_BUTTON press turns a conduit from
        // sending to RECEIVE.
        press(send, MatterConduitBlockEntity.CHANNEL_BUTTON + 3);
        press(rx, MatterConduitBlockEntity.MODE_BUTTON, MatterConduitBlockEntity.CHANNEL_BUTTON + 3);
        press(other, MatterConduitBlockEntity.MODE_BUTTON, MatterConduitBlockEntity.CHANNEL_BUTTON + 5);
        assertEquals(3, s.channel());
        assertEquals(MatterConduitBlockEntity.Mode.RECEIVE, r.mode());
        assertEquals(0, insert(rx, Direction.DOWN, new ItemStack(Items.COBBLESTONE)), "a receiver takes nothing from automation");

        assertEquals(20, insert(send, Direction.DOWN, new ItemStack(Items.COBBLESTONE, 20)));
        TestGame.tick(3);
        assertEquals(20, count(send, Items.COBBLESTONE), "no energy, no transfer");
        assertEquals(0, count(rx.above(), Items.COBBLESTONE));
        // Energy for exactly 10 items, so after 3 ticks 10 have moved and the other 10 wait in the
        // sender's buffer.
        s.energy().fill(10 * MatterConduitBlockEntity.FE_PER_ITEM);
        TestGame.tick(3);
        assertEquals(10, count(rx.above(), Items.COBBLESTONE), "8 FE an item: ten paid for");
        s.energy().fill(MatterConduitBlockEntity.CAPACITY);
        TestGame.tick(3);
        assertEquals(20, count(rx.above(), Items.COBBLESTONE));
        assertEquals(0, count(other.above(), Items.COBBLESTONE), "another channel gets nothing");
        // moved() counts on both ends: 20 sent by s and 20 received by r.
        assertEquals(20, s.moved());
        assertEquals(20, r.moved());

        // The output face is cycled by the face button; outside a colony a conduit idles.
        press(rx, MatterConduitBlockEntity.FACE_BUTTON);
        // One FACE_BUTTON press moves the output face from UP to NORTH.
        assertEquals(Direction.NORTH, r.outputFace());
        MatterConduitBlockEntity lone = conduit(core.east(100), Direction.UP);
        lone.energy().fill(MatterConduitBlockEntity.CAPACITY);
        insert(core.east(100), Direction.DOWN, new ItemStack(Items.DIRT, 4));
        TestGame.tick(2);
        // outside() is true for the far conduit, and its 4 dirt stay in its buffer despite full
        // energy.
        assertTrue(lone.outside());
        assertFalse(r.outside());
        assertEquals(4, count(core.east(100), Items.DIRT));
    }
}
