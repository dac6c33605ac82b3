/*
 * Tests three long-range freight links: a cable car between two stations, a crate launcher firing
 * at a catch net, and mag rail stations named through a client payload. Links are made by using
 * the wrench on one block and then the other, or by calling link directly, and the checks read
 * partners, status values and delivered counts. In the longer waits, energy is refilled every tick
 * so power never limits the transfer. outputs sums one item over a slot range, letting assertions
 * read only a station's output half, and refused setups are checked through the Result or message
 * key returned.
 */
package dev.allanex.logistics;

import static dev.allanex.processing.MachineRigs.be;
import static dev.allanex.processing.MachineRigs.count;
import static dev.allanex.processing.MachineRigs.insert;
import static dev.allanex.processing.MachineRigs.place;
import static dev.allanex.processing.MachineRigs.use;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.network.MagRailStationPayload;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.MachineBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;

import org.junit.jupiter.api.Test;

/** Cable car, crate launcher and catch net, mag rail: freight between distant stations. */
class FreightTest {
    /**
     * Sums the amount of item in slots from inclusive to to exclusive, skipping other resources
     * and casting the long amount to int.
     */
    static int outputs(net.neoforged.neoforge.transfer.ResourceHandler<net.neoforged.neoforge.transfer.item.ItemResource> h,
                       int from, int to, Item item) {
        int n = 0;
        for (int i = from; i < to; i++) if (h.getResource(i).is(item)) n += (int) h.getAmountAsLong(i);
        return n;
    }

    @Test
    void cableCarLinkedWithTheWrenchCarriesCargoToTheOtherStation() {
        BlockPos at = TestGame.area(), a = at.above(6), b = a.east(20), near = a.south(8), far = near.east(10);
        assertTrue(TestGame.placeBig(a, AllanexBlocks.CABLE_CAR_STATION.get(), Direction.NORTH));
        assertTrue(TestGame.placeBig(b, AllanexBlocks.CABLE_CAR_STATION.get(), Direction.NORTH));
        ItemStack wrench = new ItemStack(AllanexItems.WRENCH.get());
        // The second use takes whatever the player holds after the first use, not the original
        // wrench variable.
        use(a.above(), wrench);
        use(b, TestGame.player().getMainHandItem());
        CableCarStationBlockEntity sa = be(a, CableCarStationBlockEntity.class), sb = be(b, CableCarStationBlockEntity.class);
        assertEquals(b, sa.partner());
        assertEquals(a, sb.partner());
        // sa, the station used first, reports itself as owner.
        assertTrue(sa.isOwner());
        // Calling link again on the already linked pair still reports LINKED.
        assertEquals(CableCarStationBlockEntity.Result.LINKED,
                CableCarStationBlockEntity.link(TestGame.level(), a, b, true).result());

        // Gondola parts through the station's menu, cargo into its input.
        var p = TestGame.player();
        // Clearing first means inventory slots 9 and 10, the first main-inventory slots, hold only
        // the parts placed below.
        p.getInventory().clearContent();
        use(a, ItemStack.EMPTY);
        var menu = assertInstanceOf(CableCarStationMenu.class, p.containerMenu);
        p.getInventory().setItem(9, new ItemStack(AllanexItems.STEEL_PLATE.get(), 4));
        p.getInventory().setItem(10, new ItemStack(Items.IRON_CHAIN, 2));
        // quickMoveStack at menu slots OWN and OWN + 1 shift-moves the player's plates and chains
        // into the station.
        menu.quickMoveStack(p, CableCarStationMenu.OWN);
        menu.quickMoveStack(p, CableCarStationMenu.OWN + 1);
        p.closeContainer();
        assertEquals(10, insert(a, new ItemStack(Items.COBBLESTONE, 10)));
        // Success is when b's output half, slots SLOTS up to 2 × SLOTS, holds all 10 cobblestone;
        // the supplier reports line state and gondola count on failure.
        assertTrue(TestGame.tickUntil(() -> {
            sa.energy().fill(CableCarStationBlockEntity.CAPACITY);
            sb.energy().fill(CableCarStationBlockEntity.CAPACITY);
            return outputs(sb.items(), CableCarStationBlockEntity.SLOTS, 2 * CableCarStationBlockEntity.SLOTS, Items.COBBLESTONE) == 10;
        }, 600), () -> "line " + sa.line().state() + " gondolas " + sa.line().count());
        assertEquals(1, sa.line().count(), "one gondola from 4 plates and 2 chains");
        // Both parts slots are empty: the 4 plates and 2 chains were used for the one gondola.
        assertTrue(sa.parts().getAmountAsInt(0) == 0 && sa.parts().getAmountAsInt(1) == 0);

        // A strong wind across the line swings the gondola past 45 degrees: the line holds.
        var wind = net.frozenblock.lib.wind.WindManager.getOrCreate(TestGame.level());
        try {
            // A wind of 1.2 along z blows across this east-west line; the finally clears the
            // override so it does not carry into later tests.
            wind.windOverride = java.util.Optional.of(new net.minecraft.world.phys.Vec3(0, 0, 1.2));
            // The line switches to WIND_HOLD once the swing passes 45 degrees, instead of losing
            // the gondola.
            assertTrue(TestGame.tickUntil(() -> sa.line().state() == CableLine.State.WIND_HOLD, 400),
                    () -> "swing " + sa.line().maxSwing());
            assertTrue(sa.line().maxSwing() > 45);
        } finally {
            wind.windOverride = java.util.Optional.empty();
        }

        // Refusals: too short a line, a block in the way.
        assertTrue(TestGame.placeBig(near, AllanexBlocks.CABLE_CAR_STATION.get(), Direction.NORTH));
        assertTrue(TestGame.placeBig(far, AllanexBlocks.CABLE_CAR_STATION.get(), Direction.NORTH));
        // near and far are 10 blocks apart and are refused as TOO_SHORT, while a and b at 20
        // blocks linked.
        assertEquals(CableCarStationBlockEntity.Result.TOO_SHORT,
                CableCarStationBlockEntity.link(TestGame.level(), near, far, true).result());
        // far2 is 24 blocks away, so length is not the issue; the three stone blocks stacked at
        // far.east() lie on the path and cause BLOCKED.
        BlockPos far2 = near.east(24);
        assertTrue(TestGame.placeBig(far2, AllanexBlocks.CABLE_CAR_STATION.get(), Direction.NORTH));
        place(far.east(), Blocks.STONE.defaultBlockState());
        place(far.east().above(), Blocks.STONE.defaultBlockState());
        place(far.east().above(2), Blocks.STONE.defaultBlockState());
        assertEquals(CableCarStationBlockEntity.Result.BLOCKED,
                CableCarStationBlockEntity.link(TestGame.level(), near, far2, true).result());
    }

    @Test
    void crateLauncherAimedWithTheWrenchLobsAFullLoadIntoTheCatchNet() {
        // net is 20 blocks east; close, 3 blocks south, is used at the end for the range check.
        BlockPos at = TestGame.area(), net = at.east(20), close = at.south(3);
        assertTrue(TestGame.placeBig(at, AllanexBlocks.CRATE_LAUNCHER.get(), Direction.NORTH));
        assertTrue(TestGame.placeBig(net, AllanexBlocks.CATCH_NET.get(), Direction.NORTH));
        // A depot below the catch net receives what the net catches, and deliveries are counted
        // there.
        place(net.below(), AllanexBlocks.DEPOT.get().defaultBlockState());
        ItemStack wrench = new ItemStack(AllanexItems.WRENCH.get());
        use(at, wrench);
        use(net.east(), TestGame.player().getMainHandItem());
        CrateLauncherBlockEntity l = be(at, CrateLauncherBlockEntity.class);
        assertEquals(net, l.target());
        // 1000 + 40 × 20 = 1800 FE for a 20-block shot.
        assertEquals(1000 + 40 * 20, l.shotCost(), "1000 FE and 40 a block");

        l.inventory().put(CrateLauncherBlockEntity.CRATE_SLOT, new ItemStack(AllanexItems.CRATE.get(), 2));
        // Every slot except the last gets 2 cobblestone, SLOTS - 1 slots in all, and the crate
        // slot gets 2 crates.
        for (int i = 0; i < CrateLauncherBlockEntity.SLOTS - 1; i++) l.inventory().put(i, new ItemStack(Items.COBBLESTONE, 2));
        TestGame.tick(2);
        // At 2 items per slot the load counts as partial, so the launcher waits.
        assertEquals(CrateLauncherBlockEntity.Status.WAITING, l.status(), "a part load waits for more");
        // One dirt makes the load full, since status then moves on to NO_POWER.
        assertEquals(1, insert(at, new ItemStack(Items.DIRT)));
        TestGame.tick(1);
        assertEquals(CrateLauncherBlockEntity.Status.NO_POWER, l.status());
        l.energy().fill(CrateLauncherBlockEntity.CAPACITY);
        // 52 = 2 × 26 cobblestone slots, all of them delivered into the depot.
        assertTrue(TestGame.tickUntil(() -> count(net.below(), Items.COBBLESTONE) == 52, 200),
                () -> "launcher " + l.status() + " result " + l.lastResult());
        assertEquals(1, count(net.below(), Items.DIRT));
        assertEquals(1, count(net.below(), AllanexItems.CRATE.get()), "the emptied crate comes too");
        assertEquals(1, l.lastResult(), "a hit");
        // One of the two crates was used for the shot.
        assertEquals(1, l.inventory().get(CrateLauncherBlockEntity.CRATE_SLOT).getCount());

        // setTarget returns a message key when it refuses; a target only 3 blocks away gets the
        // range key.
        assertEquals("message.allanex.launcher.range", l.setTarget(close, null));
    }

    @Test
    void magRailStationsNamedThroughTheirMenuSendASledForItsFee() {
        // Stations 20 blocks apart, with rails filling the 19 cells between them.
        BlockPos a = TestGame.area(), b = a.south(20);
        var st = AllanexBlocks.MAG_RAIL_STATION.get().defaultBlockState().setValue(MachineBlock.HORIZONTAL_FACING, Direction.NORTH);
        place(a, st);
        place(b, st);
        for (int i = 1; i < 20; i++) place(a.south(i), AllanexBlocks.MAG_RAIL.get().defaultBlockState());
        MagRailStationBlockEntity sa = be(a, MagRailStationBlockEntity.class), sb = be(b, MagRailStationBlockEntity.class);
        for (var s : new MagRailStationBlockEntity[] {sa, sb}) {
            s.energy().fill(MagRailStationBlockEntity.CAPACITY);
            s.inventory().put(MagRailStationBlockEntity.CRATE_SLOT, new ItemStack(AllanexItems.CRATE.get(), 2));
        }
        use(a, ItemStack.EMPTY);
        // The payload sets a station's name and destination as the menu's client side would; a's
        // destination Charlie matches no station.
        ClientPacketDistributor.sendToServer(new MagRailStationPayload(a, "Alpha", "Charlie"));
        use(b, ItemStack.EMPTY);
        // b is named Bravo with an empty destination.
        ClientPacketDistributor.sendToServer(new MagRailStationPayload(b, "Bravo", ""));
        TestGame.player().closeContainer();
        assertEquals("Alpha", sa.name());
        assertEquals("Bravo", sb.name());

        // All SLOTS input slots get 3 cobblestone each; the 81 delivered later equals 27 × 3.
        for (int i = 0; i < MagRailStationBlockEntity.SLOTS; i++) sa.inventory().put(i, new ItemStack(Items.COBBLESTONE, 3));
        TestGame.tick(2);
        assertEquals(MagRailStationBlockEntity.Status.NO_DESTINATION, sa.status(), "no station named Charlie");
        // Setting the destination to Bravo on the server side lets a sled leave within two ticks.
        sa.setSettings("Alpha", "Bravo", TestGame.player());
        TestGame.tick(2);
        // One send takes SEND_FE from a full buffer and one crate from the crate slot.
        assertEquals(MagRailStationBlockEntity.CAPACITY - MagRailStationBlockEntity.SEND_FE, sa.energy().stored());
        assertEquals(1, sa.inventory().get(MagRailStationBlockEntity.CRATE_SLOT).getCount());
        assertEquals(1, sa.sent());
        assertTrue(TestGame.tickUntil(() -> sb.received() == 1, 200));
        // b's output slots, from OUT to the end of its inventory, hold all 81.
        assertEquals(81, outputs(sb.items(), MagRailStationBlockEntity.OUT, sb.inventory().size(), Items.COBBLESTONE));
        assertEquals(3, sb.inventory().get(MagRailStationBlockEntity.CRATE_SLOT).getCount(), "the emptied crate stays");
        // MagRailLine.of finds a line starting at station a.
        assertNotNull(MagRailLine.of(TestGame.level(), a));
    }
}
