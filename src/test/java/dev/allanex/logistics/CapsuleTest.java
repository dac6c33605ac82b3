/*
 * Tests capsule tubes and stations on a fixed rig: a sender, eight tubes, and two receivers.
 * Stations are configured either through the player's CapsuleStationMenu or directly through
 * button. Items are inserted into the sender, and every station's energy is refilled to LAUNCH_FE
 * before each tick so launches are never short of power. The tests check routing in several cases:
 * by filter, with unfiltered items going to a sink, by priority over path length, past a full
 * receiver, and to no receiver when none can take the item. Results are read from each station's
 * output slots.
 */
package dev.allanex.logistics;

import static dev.allanex.processing.MachineRigs.be;
import static dev.allanex.processing.MachineRigs.insert;
import static dev.allanex.processing.MachineRigs.place;
import static dev.allanex.processing.MachineRigs.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.MachineBlock;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.inventory.ContainerInput;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;

import org.junit.jupiter.api.Test;

/** Capsule tubes and stations: sending by mode, filter and priority through CapsuleStationMenu. */
class CapsuleTest {
    /** A sender at the west end of an 8-tube line, receiver A at the east end, receiver B off its middle. */
    record Rig(BlockPos send, BlockPos a, BlockPos b) {
        List<BlockPos> all() { return List.of(send, a, b); }
    }

    /**
     * Layout: the sender is at the area origin with its mouth facing east. Tubes run from 1 to 8
     * blocks east. A is at 9 east with its mouth facing west onto the last tube. B sits one block
     * north of the fourth tube with its mouth facing south onto it.
     */
    static Rig rig() {
        BlockPos at = TestGame.area();
        Rig r = new Rig(at, at.east(9), at.east(4).north());
        place(r.send, station(Direction.EAST));
        place(r.a, station(Direction.WEST));
        place(r.b, station(Direction.SOUTH));
        for (int i = 1; i <= 8; i++) place(at.east(i), AllanexBlocks.CAPSULE_TUBE.get().defaultBlockState());
        return r;
    }

    static net.minecraft.world.level.block.state.BlockState station(Direction mouth) {
        return AllanexBlocks.CAPSULE_STATION.get().defaultBlockState().setValue(MachineBlock.FACING, mouth);
    }

    static CapsuleStationBlockEntity st(BlockPos p) {
        return be(p, CapsuleStationBlockEntity.class);
    }

    /**
     * Output slots are the second bank of the inventory, from SLOTS up to 2 × SLOTS − 1. The count
     * adds up every stack of the item across them.
     */
    static int out(BlockPos p, Item item) {
        int n = 0;
        for (int i = CapsuleStationBlockEntity.SLOTS; i < 2 * CapsuleStationBlockEntity.SLOTS; i++)
            if (st(p).inventory().get(i).is(item)) n += st(p).inventory().get(i).getCount();
        return n;
    }

    /**
     * Every station is topped up to LAUNCH_FE before each tick, so a launch or receipt never
     * stalls on energy.
     */
    static void run(Rig r, int ticks) {
        for (int t = 0; t < ticks; t++) {
            for (BlockPos p : r.all()) st(p).energy().fill(CapsuleNetwork.LAUNCH_FE);
            TestGame.tick(1);
        }
    }

    /** The player opens a station's menu and presses buttons. */
    static CapsuleStationMenu menu(BlockPos p) {
        use(p, ItemStack.EMPTY);
        return assertInstanceOf(CapsuleStationMenu.class, TestGame.player().containerMenu);
    }

    @Test
    void stationsSendFilteredItemsToTheMatchingReceiverAndTheRestToTheSink() {
        Rig r = rig();
        var p = TestGame.player();
        CapsuleStationMenu m = menu(r.send);
        // Pressing the SEND mode's button sets the sender to send only. The first synced menu
        // value must then read 0.
        assertTrue(m.clickMenuButton(p, CapsuleStationBlockEntity.Mode.SEND.ordinal()));
        assertEquals(0, m.value(0));
        p.closeContainer();
        m = menu(r.a);
        // Clicking a ghost slot while carrying iron copies iron into A's filter without moving the
        // carried stack. The carried stack is cleared before closing so nothing is handed back to
        // the player.
        m.setCarried(new ItemStack(Items.IRON_INGOT, 3));
        m.clicked(CapsuleStationMenu.GHOSTS, 0, ContainerInput.PICKUP, p);
        m.setCarried(ItemStack.EMPTY);
        p.closeContainer();
        assertTrue(st(r.a).filter().get(0).is(Items.IRON_INGOT));
        // Inserting into a tube must accept nothing, because only stations hold items.
        assertEquals(0, insert(r.send.east(), Direction.UP, new ItemStack(Items.DIRT)), "the tube is no inventory");

        insert(r.send, new ItemStack(Items.IRON_INGOT, 16));
        insert(r.send, new ItemStack(Items.COBBLESTONE, 8));
        run(r, 2);
        // After two ticks the sender has discovered the whole network: 8 tubes and 3 stations.
        assertEquals(8, st(r.send).topology().tubes.size());
        assertEquals(3, st(r.send).topology().stations.size());
        // Energy is refilled on each poll because tickUntil advances ticks without calling run.
        assertTrue(TestGame.tickUntil(() -> {
            for (BlockPos q : r.all()) st(q).energy().fill(CapsuleNetwork.LAUNCH_FE);
            return out(r.a, Items.IRON_INGOT) == 16 && out(r.b, Items.COBBLESTONE) == 8;
        }, 200), "iron to the filtered station, cobblestone to the sink");
        assertEquals(0, out(r.a, Items.COBBLESTONE));
        assertEquals(0, out(r.b, Items.IRON_INGOT));
        // -1 from firstInput means the sender has no item left waiting to be sent.
        assertEquals(-1, st(r.send).firstInput());
    }

    @Test
    void priorityBeatsPathLengthAFullReceiverIsPassedOverAndSendersReceiveNothing() {
        Rig r = rig();
        var p = TestGame.player();
        // The sender is set straight through the block entity to BOTH, so it can send and receive.
        st(r.send).button(CapsuleStationBlockEntity.Mode.BOTH.ordinal());
        CapsuleStationMenu m = menu(r.a);
        // Button 4 raises A's priority by one each press, so two presses give 2.
        m.clickMenuButton(p, 4);
        m.clickMenuButton(p, 4);
        assertEquals(2, m.value(1), "priority raised twice");
        p.closeContainer();

        insert(r.send, new ItemStack(Items.COBBLESTONE, 8));
        run(r, 60);
        // A is farther along the line than B, but its higher priority still draws all the
        // cobblestone.
        assertEquals(8, out(r.a, Items.COBBLESTONE), "the far station wins on priority");

        // A full: the next best sink takes it.
        for (int i = 9; i < 18; i++) st(r.a).inventory().put(i, new ItemStack(Items.STONE, 64));
        insert(r.send, new ItemStack(Items.DIRT, 8));
        run(r, 60);
        assertEquals(8, out(r.b, Items.DIRT));

        // B only sends now, A is full: nowhere to go, the item stays at home.
        st(r.b).button(CapsuleStationBlockEntity.Mode.SEND.ordinal());
        insert(r.send, new ItemStack(Items.COAL, 8));
        run(r, 60);
        assertEquals(8, st(r.send).inventory().get(st(r.send).firstInput()).getCount());
        assertEquals(0, st(r.send).capsulesInFlight());
    }
}
