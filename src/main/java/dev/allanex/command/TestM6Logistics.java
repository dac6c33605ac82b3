/*
 * Builds and checks two logistics scenarios on a SelfTest timeline. The first is a capsule network
 * of three stations joined by tubes; the second is a warehouse where a Loader fetches a crate from
 * a rack to serve a terminal request. Each scenario queues placement with then and waits with
 * waitUntil, whose per-tick callback refills energy and records what it sees into single-element
 * arrays or sets. Those records are then asserted with check. The station helpers treat a
 * station's first SLOTS inventory entries as input and the next SLOTS as output.
 */
package dev.allanex.command;

import com.mojang.authlib.GameProfile;

import dev.allanex.Allanex;
import dev.allanex.colony.Colony;
import dev.allanex.colony.ColonyRuntime;
import dev.allanex.colony.ColonySensors;
import dev.allanex.logistics.CapsuleNetwork;
import dev.allanex.logistics.CapsuleStationBlockEntity;
import dev.allanex.logistics.CapsuleTubeBlock;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexEntities;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.MachineBlock;
import dev.allanex.storage.CrateBlockEntity;
import dev.allanex.storage.FallingCrateEntity;
import dev.allanex.storage.LedgerRequest;
import dev.allanex.storage.LedgerTerminalBlockEntity;
import dev.allanex.storage.RackBlockEntity;
import dev.allanex.storage.WarehouseControllerBlockEntity;
import dev.allanex.worker.RechargeDockBlockEntity;
import dev.allanex.worker.WorkerEntity;

import java.util.ArrayList;
import java.util.EnumSet;
import java.util.List;
import java.util.UUID;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ClientInformation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.EntitySpawnReason;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

final class TestM6Logistics {
    /**
     * A fixed UUID gives the fake player the same identity each time courier rebuilds it.
     */
    private static final UUID COURIER_ID = UUID.fromString("00000000-0000-0000-0000-0000000000c1");
    /**
     * Cached fake player shared by every caller of courier; it is replaced when it is missing or
     * bound to another level.
     */
    private static @Nullable ServerPlayer courier;

    private TestM6Logistics() {}

    /** Un crate con {@code count} ítems repartidos en pilas de 64 (27 slots como máximo). */
    static ItemStack crate(Item item, int count) {
        // The list always has exactly CrateBlockEntity.SLOTS entries, and any slot the loop does
        // not reach stays empty.
        var items = NonNullList.withSize(CrateBlockEntity.SLOTS, ItemStack.EMPTY);
        // Each pass takes at most 64 and stops when count runs out or the slots end. For 200,
        // slots 0 to 2 get 64 each and slot 3 gets 8, after which count is -56. Anything beyond
        // SLOTS times 64 is dropped.
        for (int i = 0; count > 0 && i < items.size(); i++, count -= 64) items.set(i, new ItemStack(item, Math.min(64, count)));
        var stack = new ItemStack(AllanexItems.CRATE.get());
        stack.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(items));
        return stack;
    }

    private static CapsuleStationBlockEntity station(SelfTest t, BlockPos p) {
        return (CapsuleStationBlockEntity) t.level.getBlockEntity(p);
    }

    private static void tube(SelfTest t, BlockPos p) {
        // The state is shaped from the current neighbours before placing, so a tube set beside a
        // station or an earlier tube already shows its connections. UPDATE_ALL then lets those
        // neighbours react to it.
        BlockState state = Block.updateFromNeighbourShapes(AllanexBlocks.CAPSULE_TUBE.get().defaultBlockState(), t.level, p);
        t.level.setBlock(p, state, Block.UPDATE_ALL);
    }

    private static int output(SelfTest t, BlockPos p, Item item) {
        int count = 0;
        var s = station(t, p);
        // Output entries are indices SLOTS to 2*SLOTS-1, and stacks of other items add 0.
        for (int i = CapsuleStationBlockEntity.SLOTS; i < 2 * CapsuleStationBlockEntity.SLOTS; i++)
            count += s.inventory().get(i).is(item) ? s.inventory().get(i).getCount() : 0;
        return count;
    }

    private static int input(SelfTest t, BlockPos p, Item item) {
        int count = 0;
        var s = station(t, p);
        // Input entries are indices 0 to SLOTS-1.
        for (int i = 0; i < CapsuleStationBlockEntity.SLOTS; i++)
            count += s.inventory().get(i).is(item) ? s.inventory().get(i).getCount() : 0;
        return count;
    }

    /** Cada estación recibe 800 de energía. */
    private static void power(SelfTest t, List<BlockPos> stations) {
        // The waitUntil callbacks call this again on every sampled tick, so the stations keep
        // being refilled for the whole wait, not only at setup.
        for (var p : stations) station(t, p).energy().fill(800);
    }

    /** L8-L9: envío por la red de cápsulas con un receptor filtrado (ghost) y otro por defecto. */
    static void capsules(TestM6.Run r) {
        var t = r.t();
        // The sender at x 4 faces east and the filtered receiver at x 22 faces west, both on row z
        // 62. The fallback at x 12, z 68 faces north and is reached by a branch off that row.
        var send = r.at(4, 0, 62);
        var filtered = r.at(22, 0, 62);
        var fallback = r.at(12, 0, 68);
        var all = List.of(send, filtered, fallback);
        // A one-element array lets the lambdas below set the flag. It becomes true once a capsule
        // is observed inside a tube block.
        var seen = new boolean[1];
        t.then(x -> {
            TestM1.place(x, send, AllanexBlocks.CAPSULE_STATION.get().defaultBlockState()
                .setValue(MachineBlock.FACING, Direction.EAST));
            TestM1.place(x, filtered, AllanexBlocks.CAPSULE_STATION.get().defaultBlockState()
                .setValue(MachineBlock.FACING, Direction.WEST));
            TestM1.place(x, fallback, AllanexBlocks.CAPSULE_STATION.get().defaultBlockState()
                .setValue(MachineBlock.FACING, Direction.NORTH));
            // Tubes are laid after the stations, so tube shapes are computed with the stations
            // already present.
            for (int dx = 5; dx <= 21; dx++) tube(x, r.at(dx, 0, 62));
            for (int dz = 63; dz <= 67; dz++) tube(x, r.at(12, 0, dz));
            for (int dx = 5; dx <= 21; dx++) tube(x, r.at(dx, 0, 62));
            station(x, send).button(0);
            // A ghost iron ingot in slot 0 is the only filter set. The check expects iron to go
            // here and the cobblestone and gold to go to the fallback.
            station(x, filtered).setGhost(0, new ItemStack(Items.IRON_INGOT));
            power(x, all);
            TestM1.insertAt(x.level, send, new ItemStack(Items.IRON_INGOT, 64));
            TestM1.insertAt(x.level, send, new ItemStack(Items.COBBLESTONE, 32));
            TestM1.insertAt(x.level, send, new ItemStack(Items.GOLD_INGOT, 16));
        });
        // The limit is 600 ticks for all three totals to arrive at once: 64 iron, 32 cobblestone
        // and 16 gold.
        t.waitUntil("04 L8 iron goes to the filtered receiver, the rest to the default receiver", 600,
            () -> output(t, filtered, Items.IRON_INGOT) == 64 && output(t, fallback, Items.COBBLESTONE) == 32
                && output(t, fallback, Items.GOLD_INGOT) == 16, x -> {
            power(x, all);
            // anchorStation can be null before a network exists. Only the first capsule is
            // sampled, and the flag is OR-ed, so one sighting at any tick is enough.
            var anchor = station(x, send).anchorStation();
            if (anchor != null && !anchor.network().capsules.isEmpty()) {
                seen[0] |= CapsuleTubeBlock.isTube(x.level.getBlockState(
                    BlockPos.of(anchor.network().capsules.get(0).currentBlock())));
            }
        });
        // This also proves nothing went astray: no cobblestone at the filtered receiver, no iron
        // at the fallback, and no iron left in the sender's input.
        t.check("04 L8 capsules travelled inside the glass (a capsule was seen in a tube block) and nothing went astray",
            () -> seen[0] && output(t, filtered, Items.COBBLESTONE) == 0
                && output(t, fallback, Items.IRON_INGOT) == 0 && input(t, send, Items.IRON_INGOT) == 0,
            () -> "seen " + seen[0]);
        // Llena de piedra las salidas de ambos receptores.
        Consumer<SelfTest> fill = x -> {
            for (var p : List.of(filtered, fallback))
                for (int i = CapsuleStationBlockEntity.SLOTS; i < 2 * CapsuleStationBlockEntity.SLOTS; i++)
                    station(x, p).inventory().put(i, new ItemStack(Items.STONE, 64));
        };
        // The receivers are filled only after this iron has left the sender, so the capsule is
        // already travelling when both destinations close.
        t.then(x -> TestM1.insertAt(x.level, send, new ItemStack(Items.IRON_INGOT, 20)));
        t.waitUntil("04 L9 the iron capsule launches", 60,
            () -> input(t, send, Items.IRON_INGOT) == 0, x -> power(x, all));
        t.then(fill);
        // Con los receptores llenos la cápsula espera 30 s y vuelve al remitente.
        t.waitUntil("04 L9 with both receivers full it waits 30 s, then returns to the sender", 1800,
            () -> input(t, send, Items.IRON_INGOT) == 20, x -> power(x, all));
        // Clearing only the first output slot of the filtered receiver reopens room for the next
        // launch.
        t.then(x -> station(x, filtered).inventory().put(CapsuleStationBlockEntity.SLOTS, ItemStack.EMPTY));
        t.waitUntil("04 L9 with room again the iron launches", 60,
            () -> input(t, send, Items.IRON_INGOT) == 0, x -> power(x, all));
        // Los dos llenos + el emisor lleno: sin sitio ni en el origen → CLOGGED.
        t.then(x -> {
            // Both receivers are filled again, and the sender's input slots get dirt, so the
            // returning capsule has nowhere to unload.
            fill.accept(x);
            for (int i = 0; i < CapsuleStationBlockEntity.SLOTS; i++)
                station(x, send).inventory().put(i, new ItemStack(Items.DIRT, 64));
        });
        t.waitUntil("04 L9 with the sender full too the network turns CLOGGED", 1800,
            () -> station(t, send).displayState() == CapsuleNetwork.State.CLOGGED, x -> power(x, all));
        // The 20 iron must still sit in one capsule of the anchor's network, not in any inventory.
        t.check("04 L9 the clogged capsule still holds the 20 iron (nothing lost)",
            () -> station(t, send).anchorStation().network().capsules.stream()
                .anyMatch(c -> c.stack.is(Items.IRON_INGOT) && c.stack.getCount() == 20),
            () -> station(t, send).capsulesInFlight() + " capsules");
    }

    /**
     * Returns null when the block entity is missing or of another type. The callers dereference
     * the result directly, so the controller must already be placed.
     */
    private static @Nullable WarehouseControllerBlockEntity controller(SelfTest t, BlockPos p) {
        return t.level.getBlockEntity(p) instanceof WarehouseControllerBlockEntity b ? b : null;
    }

    /** L13/W14: índice del almacén, pedido sin Loader en espera, y con un Loader el
     * pedido se sirve y el crate vuelve a su estante. */
    static void warehouse(TestM6.Run r) {
        var t = r.t();
        var ctrl = r.at(40, 0, 100);
        var term = r.at(40, 0, 96);
        var dock = r.at(46, 0, 98);
        // Four racks in a row at z 104, x 36 to 39. Rack 0 is the only one holding iron.
        var racks = List.of(r.at(36, 0, 104), r.at(37, 0, 104), r.at(38, 0, 104), r.at(39, 0, 104));
        var req = new LedgerRequest[1];
        var loader = new WorkerEntity[1];
        // This collects every status seen during the wait. Order is not kept, and the later check
        // tests only membership.
        var statuses = EnumSet.noneOf(LedgerRequest.Status.class);
        var times = new long[]{ -1, -1, -1 }; // assigned, first delivery, eta
        // Set true if rack 0's position 0 is found empty at any sampled tick, which shows the
        // crate left its shelf.
        var away = new boolean[1];
        t.then(x -> {
            TestM6.box(r, 35, 0, 105, 40, 1, 105, Blocks.STONE.defaultBlockState());
            for (var p : racks) TestM1.place(x, p, AllanexBlocks.STEEL_RACK.get().defaultBlockState()
                .setValue(MachineBlock.HORIZONTAL_FACING, Direction.SOUTH));
            // 1 crate de 200 hierro en rack 0 y 3 de 128 cobblestone.
            ((RackBlockEntity) x.level.getBlockEntity(racks.get(0))).setCrate(0, crate(Items.IRON_INGOT, 200));
            for (int i = 1; i < racks.size(); i++)
                ((RackBlockEntity) x.level.getBlockEntity(racks.get(i))).setCrate(0, crate(Items.COBBLESTONE, 128));
            // The controller is placed after the racks are stocked, and the check below runs 20
            // ticks later.
            TestM1.place(x, ctrl, AllanexBlocks.WAREHOUSE_CONTROLLER.get().defaultBlockState());
            TestM1.place(x, term, AllanexBlocks.LEDGER_TERMINAL.get().defaultBlockState());
            TestM1.place(x, dock, AllanexBlocks.RECHARGE_DOCK.get().defaultBlockState());
        });
        t.waitTicks(20);
        // The expected stock is 200 iron from rack 0 and 3 × 128 = 384 cobblestone from racks 1 to
        // 3.
        t.check("04 2.4 the controller indexes the 4 racks: 200 iron and 384 cobblestone",
            () -> controller(t, ctrl).racks().size() == 4
                && controller(t, ctrl).available(ItemResource.of(Items.IRON_INGOT)) == 200
                && controller(t, ctrl).available(ItemResource.of(Items.COBBLESTONE)) == 384,
            () -> controller(t, ctrl).racks().size() + " racks, stock " + controller(t, ctrl).stock());
        // El Player pide 64 hierro en el terminal.
        t.then(x -> {
            var player = courier(x);
            // The inventory is cleared so the final count includes only iron that was delivered.
            player.getInventory().clearContent();
            player.snapTo(term.getX() + 0.5, term.getY(), term.getZ() - 1.5, 0, 0);
            controller(x, ctrl).gridBuffer().fill(20_000);
            ((LedgerTerminalBlockEntity) x.level.getBlockEntity(term)).request(player, new ItemStack(Items.IRON_INGOT), 64);
            // The request is taken as the first one listed for this terminal, so the terminal must
            // have no other open request.
            req[0] = controller(x, ctrl).requests(term).get(0);
        });
        // L13: sin Loader el pedido queda en espera.
        t.waitTicks(40);
        // Sampling the colony sensors here fills the runtime snapshot read by the
        // warehouse.no_loader part of the check.
        t.then(x -> ColonySensors.sample(colony(), x.level));
        t.check("04 L13 without a Loader the request stays QUEUED with \"No Loader assigned\" and warehouse.no_loader = 1",
            () -> req[0].status == LedgerRequest.Status.QUEUED && req[0].reason.equals("no_loader")
                && ColonyRuntime.of(colony()).snapshot.getOrDefault("warehouse.no_loader", 0.0) == 1.0
                && ((LedgerTerminalBlockEntity) t.level.getBlockEntity(term)).warning().equals("no_loader"),
            () -> req[0].status + " " + req[0].reason);
        // Aparece un Loader junto al dock.
        t.then(x -> {
            WorkerEntity loaderEntity = AllanexEntities.LOADER.get().create(x.level, EntitySpawnReason.COMMAND);
            // The Loader spawns 1.5 blocks west of the dock and half a block into its z column.
            loaderEntity.snapTo(dock.getX() - 1.5, dock.getY(), dock.getZ() + 0.5, 0, 0);
            x.level.addFreshEntity(loaderEntity);
            loader[0] = loaderEntity;
        });
        // The controller's grid buffer and the dock's buffer are refilled each tick while waiting
        // up to 100 ticks for the Loader to join.
        t.waitUntil("06#13 the Loader joins the T3 colony", 100,
            () -> TestM6Colony.colony().workers.containsKey(loader[0].getUUID()), x -> {
                controller(x, ctrl).gridBuffer().fill(20_000);
                ((RechargeDockBlockEntity) x.level.getBlockEntity(dock)).buffer().fill(50_000);
            });
        // W14: el Loader saca el crate, entrega el hierro y lo devuelve; grid y dock se
        // rellenan en cada paso.
        t.waitUntil("W14 the Loader brings the 64 iron ingots to the player", 4_000,
            () -> req[0].status == LedgerRequest.Status.DONE, x -> {
                controller(x, ctrl).gridBuffer().fill(20_000);
                ((RechargeDockBlockEntity) x.level.getBlockEntity(dock)).buffer().fill(50_000);
                statuses.add(req[0].status);
                // The tick of the first ASSIGNED sample and its etaTicks are recorded only once,
                // because times[0] stays negative only until then.
                if (times[0] < 0 && req[0].status == LedgerRequest.Status.ASSIGNED) {
                    times[0] = x.level.getGameTime();
                    times[2] = req[0].etaTicks;
                }
                // This records the tick when any delivered amount first appears.
                if (times[1] < 0 && req[0].delivered > 0) times[1] = x.level.getGameTime();
                away[0] |= !((RackBlockEntity) x.level.getBlockEntity(racks.get(0))).present(0);
            });
        // DONE itself is proven by the preceding wait, so only the three intermediate statuses are
        // required here.
        t.check("W14 status went ASSIGNED, FETCHING, DELIVERING, DONE; the shelf was empty while the crate was away",
            () -> statuses.containsAll(List.of(LedgerRequest.Status.ASSIGNED, LedgerRequest.Status.FETCHING,
                LedgerRequest.Status.DELIVERING)) && away[0],
            statuses::toString);
        t.check("W14 the player got 64 iron ingots and the crate is back on its shelf with 136", () -> {
            int got = 0;
            // This sums iron across every slot of the courier's inventory.
            for (var stack : courier(t).getInventory()) got += stack.is(Items.IRON_INGOT) ? stack.getCount() : 0;
            var rack = (RackBlockEntity) t.level.getBlockEntity(racks.get(0));
            int remaining = 0;
            // This sums iron in rack 0's position 0. It expects 200 - 64 = 136 once the crate is
            // back.
            for (int s = 0; s < rack.position(0).size(); s++)
                remaining += rack.position(0).getResource(s).is(Items.IRON_INGOT) ? rack.position(0).getAmountAsInt(s) : 0;
            return got == 64 && rack.present(0) && remaining == 136;
        }, () -> "rack 0 present " + ((RackBlockEntity) t.level.getBlockEntity(racks.get(0))).present(0));
        // The test passes when the real time deviates from the ETA by at most 20% of the real
        // time. Example: assigned at 1000 and first delivery at 1500 gives a real time of 500, so
        // the ETA must lie between 400 and 600.
        t.check("W14 the ETA was within 20% of the real delivery time",
            () -> times[0] > 0 && times[1] > 0
                && Math.abs((times[1] - times[0]) - times[2]) <= 0.2 * (times[1] - times[0]),
            () -> "eta " + times[2] + ", real " + (times[1] - times[0]));
        t.check("W14 advancement logistics/fetch",
            () -> courier(t).getAdvancements().getOrStartProgress(
                t.level.getServer().getAdvancements().get(Allanex.id("logistics/fetch"))).isDone(), () -> "fetch");
        // Recharge and stuck checks for this Loader are delegated to TestM6Colony, with the dock
        // and a second position.
        TestM6Colony.rechargeAndStuck(r, "06#14 Loader", loader, dock, r.at(52, 0, 96));
    }

    static ServerPlayer courier(SelfTest t) {
        // A new player is built when the level changes, so a cached courier never acts in a stale
        // world.
        if (courier == null || courier.level() != t.level)
            courier = new ServerPlayer(t.level.getServer(), t.level, new GameProfile(COURIER_ID, "AllanexCourier"),
                ClientInformation.createDefault());
        return courier;
    }

    static List<BlockPos> rackRow(TestM6.Run r) {
        var out = new ArrayList<BlockPos>();
        // Six consecutive positions at x 60 to 65, z 132, on the platform floor.
        for (int i = 0; i < 6; i++) out.add(r.at(60 + i, 0, 132));
        return out;
    }

    /** Cuenta el ítem en crates, racks y crates cayendo alrededor de {@code center}. */
    static int countAround(SelfTest t, BlockPos center, int radius, Item item) {
        int count = 0;
        // The scan covers a box radius wide horizontally and from 2 below to 3 above center.
        for (var p : BlockPos.betweenClosed(center.offset(-radius, -2, -radius), center.offset(radius, 3, radius))) {
            // immutable is needed because betweenClosed reuses one mutable position while
            // iterating.
            if (t.level.getBlockEntity(p) instanceof CrateBlockEntity) count += TestM1.crateCount(t, p.immutable(), item);
            else if (t.level.getBlockEntity(p) instanceof RackBlockEntity b)
                for (int i = 0; i < b.positionCount(); i++) for (int s = 0; s < b.position(i).size(); s++)
                    count += b.position(i).getResource(s).is(item) ? b.position(i).getAmountAsInt(s) : 0;
        }
        // Crates that are falling are counted from their container component. Entities are
        // searched in the block's box inflated by radius.
        for (var crate : t.level.getEntitiesOfClass(FallingCrateEntity.class, new AABB(center).inflate(radius))) {
            var contents = crate.crate().get(DataComponents.CONTAINER);
            // A falling crate with no container component adds nothing.
            if (contents != null) count += contents.nonEmptyItemCopyStream().filter(s -> s.is(item)).mapToInt(ItemStack::getCount).sum();
        }
        return count;
    }

    /**
     * This delegates to the colony used by the M6 colony tests.
     */
    static Colony colony() {
        return TestM6Colony.colony();
    }
}
