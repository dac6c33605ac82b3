/*
 * Builds a demonstration scene in front of whoever runs the command, then keeps it working for a
 * set number of ticks. build clears and floors a fixed box around an origin and places the grid,
 * steam, processing, warehouse, capsule, dock and beacon blocks. It then records their positions
 * in a Driver held in the static DRIVERS list. Once register has installed the tick listener,
 * drive runs for every Driver after each server tick, topping up energy, fuel and inputs and
 * emptying outputs. A Driver is dropped when its end tick passes, and the list is emptied when the
 * server stops.
 */
package dev.allanex.command;

import dev.allanex.Allanex;
import dev.allanex.energy.BoilerBlockEntity;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.Grid;
import dev.allanex.energy.SteamTurbineBlockEntity;
import dev.allanex.logistics.CapsuleStationBlockEntity;
import dev.allanex.processing.MachineBlockEntity;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.MachineBlock;
import dev.allanex.storage.RackBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Builds one connected scene demonstrating the milestone-6 chain:
 * the electric grid, steam power, the processing-machine line, the rack
 * warehouse, the capsule network, a recharge dock and a domain beacon. It
 * then drives the scene for the given number of ticks so the machines and
 * capsule stations keep working.
 */
public final class ShowcaseM6 {
    /**
     * Positions the tick loop keeps supplied; start is the game time at build and until is start
     * plus the requested tick count.
     */
    private record Driver(ServerLevel level, List<BlockPos> machines, BlockPos turbine,
            List<BlockPos> boilers, BlockPos sender, List<BlockPos> stations,
            BlockPos pylon, long start, long until) {
    }

    /**
     * build adds entries, the post-tick listener removes those whose drive returns true, and a
     * server stop clears the list.
     */
    private static final List<Driver> DRIVERS = new ArrayList<>();

    private ShowcaseM6() {
    }

    public static void register() {
        // removeIf calls drive on each Driver once per tick and removes it when drive returns
        // true, so the last tick's top-up still runs before removal.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event) ->
                DRIVERS.removeIf(ShowcaseM6::drive));
        // Scenes belong to the running server's levels, so they all end when the server stops.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> DRIVERS.clear());
    }

    private static boolean drive(Driver d) {
        ServerLevel l = d.level;
        // age is 0 when drive first runs in the tick the scene was built, so the every-20 and
        // every-100 branches both fire on that first pass.
        long age = l.getGameTime() - d.start;
        for (BlockPos m : d.machines) {
            // Each machine is sent 400 energy per tick through the TestM1 helper, whether or not
            // it is working.
            TestM1.pushEnergyAt(l, m, 400);
        }
        // Energy enters the grid only at the first pylon (p1), which is the start of the span
        // chain built below.
        TestM1.pushEnergyAt(l, d.pylon, 300);
        // Keep the steam system running: drain the turbine buffer and re-fuel.
        if (l.getBlockEntity(d.turbine) instanceof SteamTurbineBlockEntity t) {
            // Drains half of what is stored each tick, e.g. 1000 stored drains 500, so the buffer
            // is not left full.
            t.buffer().drain(t.buffer().stored() / 2);
        }
        for (BlockPos b : d.boilers) {
            // The whole slot is replaced with a fresh stack of 64 coal once it falls below 8,
            // rather than topped up.
            if (l.getBlockEntity(b) instanceof BoilerBlockEntity be &&
                    be.inventory().get(0).getCount() < 8) {
                be.inventory().put(0, new ItemStack(Items.COAL, 64));
            }
        }
        // Charge the demo stations and refill the sender every second.
        for (BlockPos s : d.stations) {
            if (l.getBlockEntity(s)
                    instanceof CapsuleStationBlockEntity st) {
                // Each station, the sender included, gets 800 energy every tick.
                st.energy().fill(800);
            }
        }
        // Every 20 ticks, and only when firstInput() is negative, the sender receives 16 ingots.
        // The type alternates on age / 20: age 20 gives 1, so copper; age 40 gives 2, so iron.
        if (age % 20 == 0 && l.getBlockEntity(d.sender)
                instanceof CapsuleStationBlockEntity st
                && st.firstInput() < 0) {
            TestM1.insertAt(l, d.sender, new ItemStack(
                    (age / 20) % 2 == 0 ? Items.IRON_INGOT
                            : Items.COPPER_INGOT, 16));
        }
        // Every 100 ticks the slots after the input slots of each machine are emptied, discarding
        // whatever sits there.
        if (age % 100 == 0) {
            for (BlockPos m : d.machines) {
                if (l.getBlockEntity(m)
                        instanceof MachineBlockEntity mb) {
                    for (int i = mb.inventory().inputs();
                         i < mb.inventory().size(); i++) {
                        mb.inventory().put(i, ItemStack.EMPTY);
                    }
                }
            }
            for (BlockPos s : d.stations) {
                if (l.getBlockEntity(s)
                        instanceof CapsuleStationBlockEntity st) {
                    // Clears the second run of SLOTS slots in each station, indices SLOTS up to 2
                    // * SLOTS - 1.
                    for (int i = CapsuleStationBlockEntity.SLOTS; i < 2 * CapsuleStationBlockEntity.SLOTS; i++) {
                        st.inventory().put(i, ItemStack.EMPTY);
                    }
                }
            }
        }
        // With ticks = 0, until equals start, so the Driver gets a single pass and is then
        // removed.
        return l.getGameTime() >= d.until;
    }

    private static void set(ServerLevel l, BlockPos p, BlockState s) {
        // UPDATE_ALL notifies neighbours and sends the change to clients.
        l.setBlock(p, s, Block.UPDATE_ALL);
    }

    private static BlockState facing(Block b, Direction d) {
        // setValue throws if the block's states lack HORIZONTAL_FACING, so only blocks that have
        // that property may be passed here.
        return b.defaultBlockState().setValue(MachineBlock.HORIZONTAL_FACING, d);
    }

    /**
     * Any air beside the target is walled with stone first, so the placed water source cannot flow
     * out sideways.
     */
    private static void water(ServerLevel l, BlockPos p) {
        for (Direction d : Direction.Plane.HORIZONTAL) {
            if (l.getBlockState(p.relative(d)).isAir()) {
                set(l, p.relative(d), Blocks.STONE.defaultBlockState());
            }
        }
        set(l, p, Blocks.WATER.defaultBlockState());
    }

    public static int build(CommandSourceStack src, int ticks) {
        ServerLevel l = src.getLevel();
        // The origin is four blocks ahead of the source, along the player's facing, or south when
        // no player ran the command. All later offsets use world axes and do not rotate with that
        // facing.
        BlockPos o = BlockPos.containing(src.getPosition())
                .relative(src.getPlayer() != null
                        ? src.getPlayer().getDirection() : Direction.SOUTH, 4);
        // Clean a roomy volume.
        for (BlockPos p : BlockPos.betweenClosed(
                o.offset(-24, 0, -3), o.offset(24, 14, 30))) {
            set(l, p, Blocks.AIR.defaultBlockState());
        }
        // Two stone layers under the cleared box, at y -2 and -1, form the floor the scene stands
        // on.
        for (BlockPos p : BlockPos.betweenClosed(
                o.offset(-24, -2, -3), o.offset(24, -1, 30))) {
            set(l, p, Blocks.STONE.defaultBlockState());
        }
        // Every non-player entity in a box two blocks wider than the cleared area is discarded,
        // including dropped items and mobs.
        l.getEntitiesOfClass(Entity.class, AABB.encapsulatingFullBlocks(
                o.offset(-26, -2, -5), o.offset(26, 16, 32)),
                e -> !(e instanceof Player)).forEach(Entity::discard);

        // --- Grid row: pylon — span — transformer — fuse box — pole + battery + lamp.
        BlockPos p1 = o.offset(-20, 0, 6);
        // The two steel pylons are 16 blocks apart on the same row, z = 6.
        BlockPos p2 = o.offset(-4, 0, 6);
        TestM1.placeBigAt(l, p1, AllanexBlocks.STEEL_PYLON.get(), Direction.NORTH);
        TestM1.placeBigAt(l, p2, AllanexBlocks.STEEL_PYLON.get(), Direction.NORTH);
        BlockPos tr = o.offset(4, 0, 6);
        set(l, tr, AllanexBlocks.TRANSFORMER.get().defaultBlockState());
        BlockPos fuse = o.offset(10, 0, 6);
        set(l, fuse, facing(AllanexBlocks.FUSE_BOX.get(), Direction.NORTH));
        BlockPos pole = o.offset(18, 0, 6);
        TestM1.placeBigAt(l, pole, AllanexBlocks.WOODEN_POLE.get(), Direction.NORTH);
        set(l, pole.east(), facing(AllanexBlocks.BATTERY_BANK.get(), Direction.NORTH));
        set(l, pole.south(), AllanexBlocks.INDUSTRIAL_LAMP.get().defaultBlockState());
        // Spans are added only after both end blocks exist. Insulated cable runs between the
        // pylons and on to the transformer, and copper cable runs from there to the fuse box and
        // the pole.
        Grid.addSpan(l, p1, p2, CableTier.INSULATED);
        Grid.addSpan(l, p2, tr, CableTier.INSULATED);
        Grid.addSpan(l, tr, fuse, CableTier.COPPER);
        Grid.addSpan(l, fuse, pole, CableTier.COPPER);

        // --- Steam power: turbine + two boilers fed from a pond.
        BlockPos turbine = o.offset(-18, 0, 1);
        TestM1.placeBigAt(l, turbine, AllanexBlocks.STEAM_TURBINE.get(), Direction.NORTH);
        // The boilers sit at x -21 and -16, on either side of the turbine at x -18.
        List<BlockPos> boilers = List.of(o.offset(-21, 0, 1), o.offset(-16, 0, 1));
        for (BlockPos b : boilers) {
            TestM1.placeBigAt(l, b, AllanexBlocks.BOILER.get(), Direction.NORTH);
            set(l, b.offset(1, 3, 1), AllanexBlocks.PRESSURE_VALVE.get().defaultBlockState());
            // Each boiler starts with 64 coal in slot 0 and a fire value of 3, so it heats from
            // the first tick.
            if (l.getBlockEntity(b) instanceof BoilerBlockEntity be) {
                be.inventory().put(0, new ItemStack(Items.COAL, 64));
                be.setFire(3);
            }
        }
        // Two ponds of two water sources each, at x -22 and x -14, on rows z 1 and 2 beside the
        // boilers.
        water(l, o.offset(-22, 0, 1));
        water(l, o.offset(-22, 0, 2));
        water(l, o.offset(-14, 0, 1));
        water(l, o.offset(-14, 0, 2));

        // --- Processing line: jaw -> separator -> electrolyzer -> fabricator.
        BlockPos jaw = o.offset(-12, 0, 14);
        // A 2 by 2 foundation pad at y -1 sits directly under the jaw crusher's origin.
        for (BlockPos p : BlockPos.betweenClosed(
                jaw.offset(0, -1, 0), jaw.offset(1, -1, 1))) {
            set(l, p, AllanexBlocks.FOUNDATION.get().defaultBlockState());
        }
        TestM1.placeBigAt(l, jaw, AllanexBlocks.JAW_CRUSHER.get(), Direction.NORTH);
        // Each stage is seeded with its own input (raw, washed or pure copper), so every machine
        // can run without waiting on the one before it.
        TestM1.insertAt(l, jaw, new ItemStack(Items.RAW_COPPER, 64));
        BlockPos sep = o.offset(-8, 0, 14);
        BlockPos ely = o.offset(-6, 0, 14);
        set(l, sep, facing(AllanexBlocks.MAGNETIC_SEPARATOR.get(), Direction.NORTH));
        set(l, ely, facing(AllanexBlocks.ELECTROLYZER.get(), Direction.NORTH));
        TestM1.insertAt(l, sep, new ItemStack(AllanexItems.WASHED_COPPER.get(), 64));
        TestM1.insertAt(l, ely, new ItemStack(AllanexItems.PURE_COPPER.get(), 64));
        BlockPos fab = o.offset(-3, 0, 14);
        TestM1.placeBigAt(l, fab, AllanexBlocks.FABRICATOR.get(), Direction.NORTH);
        // A two-high stone-brick wall behind the racks.
        for (int dx = 2; dx <= 9; dx++) {
            set(l, o.offset(dx, 0, 22), Blocks.STONE_BRICKS.defaultBlockState());
            set(l, o.offset(dx, 1, 22), Blocks.STONE_BRICKS.defaultBlockState());
        }

        // --- Warehouse: four racks of real crates along the wall.
        for (int i = 0; i < 4; i++) {
            // Racks sit at x 3, 5, 7 and 9 on z 21, just in front of the brick wall on z 22.
            BlockPos rp = o.offset(3 + i * 2, 0, 21);
            set(l, rp, facing(AllanexBlocks.STEEL_RACK.get(), Direction.NORTH));
            if (l.getBlockEntity(rp) instanceof RackBlockEntity rack) {
                // The first rack gets a crate of 400 iron ingots and the other three get 400
                // cobblestone, and every rack also gets 200 copper ingots.
                rack.insertCrate(TestM6Logistics.crate(i == 0
                        ? Items.IRON_INGOT : Items.COBBLESTONE, 400));
                rack.insertCrate(TestM6Logistics.crate(Items.COPPER_INGOT, 200));
            }
        }
        set(l, o.offset(5, 0, 17), AllanexBlocks.WAREHOUSE_CONTROLLER.get().defaultBlockState());
        set(l, o.offset(8, 0, 17), facing(AllanexBlocks.LEDGER_TERMINAL.get(), Direction.NORTH));

        // --- Capsule network: three stations linked by tubes.
        BlockPos sender = o.offset(12, 0, 12);
        // The sender is kept first in the list, as both drive and build address it separately.
        List<BlockPos> stations = List.of(sender,
                o.offset(20, 0, 12), o.offset(16, 0, 18));
        set(l, sender, AllanexBlocks.CAPSULE_STATION.get().defaultBlockState()
                .setValue(MachineBlock.FACING, Direction.EAST));
        set(l, stations.get(1), AllanexBlocks.CAPSULE_STATION.get().defaultBlockState()
                .setValue(MachineBlock.FACING, Direction.WEST));
        set(l, stations.get(2), AllanexBlocks.CAPSULE_STATION.get().defaultBlockState()
                .setValue(MachineBlock.FACING, Direction.NORTH));
        // The east-west tube (x 13 to 19, z 12) joins the sender at x 12 to the station at x 20,
        // and the north-south run at x 16 reaches the station at z 18.
        for (int dx = 13; dx <= 19; dx++) {
            tube(l, o.offset(dx, 0, 12));
        }
        for (int dz = 13; dz <= 17; dz++) {
            tube(l, o.offset(16, 0, dz));
        }
        // The east-west run is placed again after the branch exists, so the junction at x 16
        // recomputes its shape with the new neighbour to the south.
        for (int dx = 13; dx <= 19; dx++) {
            tube(l, o.offset(dx, 0, 12));
        }
        if (l.getBlockEntity(sender) instanceof CapsuleStationBlockEntity st) {
            // Pressing button 0 on the sender.
            st.button(0);
        }
        if (l.getBlockEntity(stations.get(1))
                instanceof CapsuleStationBlockEntity st) {
            // Slot 0 of the second station is given an iron ingot ghost.
            st.setGhost(0, new ItemStack(Items.IRON_INGOT));
        }

        // --- Recharge dock + a domain beacon.
        set(l, o.offset(-16, 0, 22), AllanexBlocks.RECHARGE_DOCK.get().defaultBlockState());
        set(l, o.offset(-12, 0, 22), AllanexBlocks.DOMAIN_BEACON.get().defaultBlockState());

        // The four machines share one energy push in drive, and p1 is the pylon fed there.
        DRIVERS.add(new Driver(l, List.of(jaw, sep, ely, fab), turbine, boilers,
                sender, stations, p1, l.getGameTime(), l.getGameTime() + ticks));
        src.sendSuccess(() -> Component.literal("[showcase] M6 scene built at "
                + o.toShortString() + ", driven for " + ticks + " ticks"), false);
        Allanex.LOG.info("[showcase] M6 scene at {}", o.toShortString());
        // Returns 1 as the command's success result.
        return 1;
    }

    private static void tube(ServerLevel l, BlockPos p) {
        // Flag 3 equals UPDATE_ALL, and the state is first adjusted to its neighbours so the tube
        // connects to blocks already placed.
        l.setBlock(p, Block.updateFromNeighbourShapes(
                AllanexBlocks.CAPSULE_TUBE.get().defaultBlockState(), l, p), 3);
    }
}
