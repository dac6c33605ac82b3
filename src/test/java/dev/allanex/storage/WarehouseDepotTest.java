/*
 * Exercises the warehouse controller, the ledger terminal and the depot in a running test game,
 * from rack indexing and reservations to transfer orders and a Loader worker carrying crates.
 * Requests enter through payloads sent while the block's menu is open, or through the terminal's
 * request method directly. The controller keeps them as LedgerRequest objects per terminal, while
 * DomainStockData files depots as named sources and holds their TransferOrder objects. The tests
 * tick the server, refill power where the case needs it, and follow statuses, reasons and
 * available counts until each request is done.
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
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import dev.allanex.TestGame;
import dev.allanex.logistics.CapsuleStationBlockEntity;
import dev.allanex.network.DepotNamePayload;
import dev.allanex.network.LedgerRequestPayload;
import dev.allanex.network.SiteRequestPayload;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.MachineBlock;
import dev.allanex.registry.SlotMenu;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.client.network.ClientPacketDistributor;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.junit.jupiter.api.Test;

/** The warehouse controller and ledger terminal, and the depot with its transfer orders. */
class WarehouseDepotTest {
    /**
     * Resolves the translation key to the text players see and checks whether any chat line since
     * index from matches it exactly, so messages sent before the step under test cannot satisfy
     * the check.
     */
    static boolean said(int from, String key) {
        String text = Component.translatable(key).getString();
        return TestGame.chatSince(from).stream().anyMatch(l -> l.equals(text));
    }

    @Test
    void controllerIndexesItsRacksAndTheLedgerReservesWhatThePlayerRequests() {
        BlockPos at = TestGame.area(), ctrl = at.south(4), term = at.south(6);
        var iron = ItemResource.of(Items.IRON_INGOT);
        // Two racks side by side facing south, each given one crate in slot 0: 200 iron in the
        // first and 128 cobblestone in the second.
        for (int i = 0; i < 2; i++)
            place(at.east(i), AllanexBlocks.STEEL_RACK.get().defaultBlockState().setValue(MachineBlock.HORIZONTAL_FACING, Direction.SOUTH));
        be(at, RackBlockEntity.class).setCrate(0, crate(Items.IRON_INGOT, 200));
        be(at.east(), RackBlockEntity.class).setCrate(0, crate(Items.COBBLESTONE, 128));
        place(ctrl, AllanexBlocks.WAREHOUSE_CONTROLLER.get().defaultBlockState());
        place(term, AllanexBlocks.LEDGER_TERMINAL.get().defaultBlockState());
        WarehouseControllerBlockEntity c = be(ctrl, WarehouseControllerBlockEntity.class);
        // Twenty ticks let the controller index both racks, listed as at then at.east(), and let
        // the terminal two blocks south find it.
        TestGame.tick(20);
        assertEquals(List.of(at, at.east()), c.racks());
        assertEquals(200, c.available(iron));
        assertEquals(128L, c.stock().get(ItemResource.of(Items.COBBLESTONE)));
        assertEquals(c, be(term, LedgerTerminalBlockEntity.class).controller());

        // The player asks at the terminal through its menu; 64 iron are reserved at once.
        var p = TestGame.player();
        use(term, ItemStack.EMPTY);
        assertInstanceOf(SlotMenu.class, p.containerMenu);
        // The request reserves its 64 ingots at once, so available iron drops to 200 − 64 = 136.
        ClientPacketDistributor.sendToServer(new LedgerRequestPayload(term, new ItemStack(Items.IRON_INGOT), 64));
        assertEquals(1, c.openRequests());
        assertEquals(136, c.available(iron));
        // Asking for 5000 cobblestone still makes a request, clamped to the 128 unreserved;
        // getLast picks it because it is the newest for this terminal.
        ClientPacketDistributor.sendToServer(new LedgerRequestPayload(term, new ItemStack(Items.COBBLESTONE), 5000));
        LedgerRequest cobble = c.requests(term).getLast();
        assertEquals(128, cobble.amount, "clamped to what is unreserved");
        // The chat size is taken just before the diamond request, so said() only looks at the
        // reply to it, and with no diamonds stocked that reply is none_available.
        int from = TestGame.chatSize();
        ClientPacketDistributor.sendToServer(new LedgerRequestPayload(term, new ItemStack(Items.DIAMOND), 1));
        assertTrue(said(from, "message.allanex.ledger.none_available"));
        p.closeContainer();
        // With the menu closed the request is dropped, so the count stays at two, iron and
        // cobblestone, the diamond request never having opened one.
        ClientPacketDistributor.sendToServer(new LedgerRequestPayload(term, new ItemStack(Items.IRON_INGOT), 1));
        assertEquals(2, c.openRequests(), "ignored without the terminal's menu open");

        // Powered, but no colony Loader: the requests wait and keep their reservations.
        for (int t = 0; t < 40; t++) {
            c.gridBuffer().fill(WarehouseControllerBlockEntity.FE_PER_TICK);
            TestGame.tick(1);
        }
        assertEquals("no_loader", c.requests(term).getFirst().reason);
        assertEquals(LedgerRequest.Status.QUEUED, c.requests(term).getFirst().status);
        assertEquals("no_loader", be(term, LedgerTerminalBlockEntity.class).warning());
        assertEquals(136, c.available(iron));

        // A rack change is reindexed within ten ticks.
        insert(at, new ItemStack(Items.IRON_INGOT, 10));
        TestGame.tick(11);
        assertEquals(146, c.available(iron));
    }

    @Test
    void depotNamedByItsPlayerFilesItsStockAndServesAnOrderThroughAnAdjacentStation() {
        // Depot with a ledger terminal three blocks west and the spot for a capsule station
        // directly east.
        BlockPos d = TestGame.area(), term = d.west(3), station = d.east();
        place(d, AllanexBlocks.DEPOT.get().defaultBlockState());
        place(term, AllanexBlocks.LEDGER_TERMINAL.get().defaultBlockState());
        assertEquals(40, insert(d, new ItemStack(Items.IRON_INGOT, 40)));
        assertEquals(0, insert(d, crate(Items.DIRT, 1)), "filled crates are refused");

        use(d, ItemStack.EMPTY);
        assertInstanceOf(SlotMenu.class, TestGame.player().containerMenu);
        // The name is sent with spaces around it and is stored trimmed.
        ClientPacketDistributor.sendToServer(new DepotNamePayload(d, "  North Store "));
        TestGame.player().closeContainer();
        assertEquals("North Store", be(d, DepotBlockEntity.class).siteName());
        // One tick files the depot in DomainStockData as a source under that name, with the 40
        // inserted ingots as its stock.
        TestGame.tick(1);
        DomainStockData data = DomainStockData.get(TestGame.level());
        var src = data.source(d);
        assertNotNull(src);
        assertEquals("North Store", src.name());
        assertEquals(40L, src.stock().get(ItemResource.of(Items.IRON_INGOT)));

        // Ordered from the ledger's menu: the depot has no transport beside it yet.
        String key = DomainStockData.key(Level.OVERWORLD, d);
        use(term, ItemStack.EMPTY);
        ClientPacketDistributor.sendToServer(new SiteRequestPayload(term, key, new ItemStack(Items.IRON_INGOT), 30));
        int from = TestGame.chatSize();
        ClientPacketDistributor.sendToServer(new SiteRequestPayload(term, DomainStockData.MAIN, new ItemStack(Items.IRON_INGOT), 1));
        assertTrue(said(from, "message.allanex.sites.not_remote"));
        TestGame.player().closeContainer();
        // The order for 30 is open from the depot; after 21 ticks with nothing to carry it, it
        // waits with reason no_transport.
        TransferOrder order = data.openOrdersFrom(d).getFirst();
        assertEquals(30, order.count);
        TestGame.tick(21);
        assertEquals(TransferOrder.Status.WAITING, order.status());
        assertEquals("no_transport", order.reason());

        // A capsule station east of the depot and facing east lets the order finish within 21
        // ticks: 30 ingots land in the station's slot 0, no order stays open and the depot keeps
        // 40 − 30 = 10.
        place(station, AllanexBlocks.CAPSULE_STATION.get().defaultBlockState().setValue(MachineBlock.FACING, Direction.EAST));
        TestGame.tick(21);
        assertEquals(TransferOrder.Status.DONE, order.status());
        assertEquals(30, order.moved());
        CapsuleStationBlockEntity s = be(station, CapsuleStationBlockEntity.class);
        assertEquals(30, s.inventory().get(0).getCount());
        assertNull(data.openOrdersFrom(d).stream().findFirst().orElse(null));
        assertEquals(10, be(d, DepotBlockEntity.class).stock().get(ItemResource.of(Items.IRON_INGOT)).intValue());
    }

    @Test
    void aColonyLoaderFetchesTheRequestedIronToThePlayerAndShelvesTheCrateAgain() {
        // Layout: a tier 3 colony three south of the rack, the controller four south, the terminal
        // six south and a recharge dock six east of the terminal; the Loader starts 1.5 blocks
        // west of the dock, bound to the colony.
        BlockPos at = TestGame.area(), ctrl = at.south(4), term = at.south(6), dock = at.south(6).east(6);
        var c = dev.allanex.processing.MachineRigs.colony(at.south(3), 3);
        place(at, AllanexBlocks.STEEL_RACK.get().defaultBlockState().setValue(MachineBlock.HORIZONTAL_FACING, Direction.SOUTH));
        RackBlockEntity rack = be(at, RackBlockEntity.class);
        rack.setCrate(0, crate(Items.IRON_INGOT, 200));
        place(ctrl, AllanexBlocks.WAREHOUSE_CONTROLLER.get().defaultBlockState());
        place(term, AllanexBlocks.LEDGER_TERMINAL.get().defaultBlockState());
        place(dock, AllanexBlocks.RECHARGE_DOCK.get().defaultBlockState());
        var loader = (dev.allanex.worker.WorkerEntity) dev.allanex.registry.AllanexEntities.LOADER.get()
                .create(TestGame.level(), net.minecraft.world.entity.EntitySpawnReason.COMMAND);
        loader.snapTo(dock.getX() - 1.5, dock.getY(), dock.getZ() + 0.5, 0, 0);
        TestGame.level().addFreshEntity(loader);
        loader.bind(c);
        WarehouseControllerBlockEntity w = be(ctrl, WarehouseControllerBlockEntity.class);
        // Tops up the controller with four ticks' worth of FE and the dock with 50 000 each time
        // it runs; every wait loop calls it, so power never holds the Loader back.
        Runnable power = () -> {
            w.gridBuffer().fill(WarehouseControllerBlockEntity.FE_PER_TICK * 4);
            be(dock, dev.allanex.worker.RechargeDockBlockEntity.class).buffer().fill(50_000);
        };
        TestGame.tick(20);
        // Ten ingots put in the terminal are stored: the Loader sets out for the iron crate, which has room.
        assertEquals(10, insert(term, new ItemStack(Items.IRON_INGOT, 10)));
        assertTrue(TestGame.tickUntil(() -> {
            power.run();
            return !w.requests(term).isEmpty() && w.requests(term).getFirst().status == LedgerRequest.Status.FETCHING;
        }, 200), "the store trip starts");
        LedgerRequest store = w.requests(term).getFirst();
        var p = TestGame.player();
        p.getInventory().clearContent();
        // The player stands 1.5 blocks north of the terminal, and the test later expects the 64
        // fetched ingots in that inventory.
        p.snapTo(term.getX() + 0.5, term.getY(), term.getZ() - 1.5, 0, 0);
        // Meanwhile the player asks for 64 of that crate's iron; the store lifting the crate keeps them booked.
        be(term, LedgerTerminalBlockEntity.class).request(p, new ItemStack(Items.IRON_INGOT), 64);
        LedgerRequest r = w.requests(term).getLast();
        // While the store trip has the crate lifted, the 64 stay booked against it: 200 − 64 =
        // 136.
        assertEquals(200 - 64, w.available(ItemResource.of(Items.IRON_INGOT)), "booked on the crate still on its shelf");
        assertTrue(TestGame.tickUntil(() -> {
            power.run();
            return store.status == LedgerRequest.Status.DONE && rack.present(0);
        }, 600), () -> "store " + store.status + " " + store.reason);
        // Eleven ticks let the rack be reindexed after the store, so available becomes 200 + 10 −
        // 64 = 146.
        TestGame.tick(11);
        assertEquals(210 - 64, w.available(ItemResource.of(Items.IRON_INGOT)), "stored, and the fetch's 64 still booked");
        // A one-element array lets the lambda record whether the crate was off its shelf on any
        // tick of the fetch.
        boolean[] away = new boolean[1];
        assertTrue(TestGame.tickUntil(() -> {
            power.run();
            away[0] |= !rack.present(0);
            return r.status == LedgerRequest.Status.DONE;
        }, 1500), () -> "request " + r.status + " " + r.reason);
        assertTrue(away[0], "the crate left its shelf");
        assertEquals(64, p.getInventory().countItem(Items.IRON_INGOT));
        assertTrue(TestGame.tickUntil(() -> rack.present(0), 600), "the crate comes back");
        // With the crate back, the rack holds 210 − 64 = 146 ingots.
        assertEquals(146, count(at, Items.IRON_INGOT));
    }
}
