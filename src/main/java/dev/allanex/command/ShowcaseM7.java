package dev.allanex.command;

import dev.allanex.Allanex;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.Grid;
import dev.allanex.logistics.CableCarStationBlockEntity;
import dev.allanex.logistics.CrateLauncherBlockEntity;
import dev.allanex.processing.MachineBlockEntity;
import dev.allanex.processing.OreOutcropBlock;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;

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
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * M7 showcase scene: an HV corridor (wind tower, two pylons, span, a lamp at each pylon), a
 * hydro turbine under a glass-walled water column, a magma tap over a vent, a froth flotation
 * plant on a foundation with a stocked input, the vantite ore, outcrop and block tiers in a row,
 * the outpost core and a stocked depot, two cable car stations joined by a line, and a crate
 * launcher aimed at a catch net. The plant, the stations and the launcher are driven by a
 * server tick listener for the requested number of ticks.
 */
public final class ShowcaseM7 {
    private ShowcaseM7() {}

    /**
     * One scene being driven: the level, the positions the driver keeps stocked, and the build
     * tick and end tick in game time.
     */
    private record Driver(
            ServerLevel level,
            BlockPos plant,
            BlockPos stationA,
            BlockPos stationB,
            BlockPos launcher,
            long start,
            long until) {}

    /**
     * Every build adds one entry, so several scenes can be driven side by side. An entry is
     * dropped once its end tick has been reached.
     */
    private static final List<Driver> DRIVERS = new ArrayList<>();

    public static void register() {
        // drive returns true when its run is over, and removeIf then drops that entry. This must
        // be registered only once, or each scene would be driven more than once per tick.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> DRIVERS.removeIf(ShowcaseM7::drive));
        // Scenes belong to the running server's levels, so they all end when the server stops.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> DRIVERS.clear());
    }

    /**
     * Each block entity is checked before it is used, so a broken or removed machine skips its
     * step instead of failing. The driver still runs until its end tick.
     */
    private static boolean drive(Driver d) {
        ServerLevel l = d.level;
        // Ticks since the build. The periodic steps fire on multiples of it, e.g. 40 ticks is 2 s
        // at 20 ticks per second.
        long age = l.getGameTime() - d.start;

        // HV power for the plant
        TestM1.pushEnergyAt(l, d.plant, 800);

        // Keep both stations fuelled.
        for (var s : List.of(d.stationA, d.stationB))
            if (l.getBlockEntity(s) instanceof CableCarStationBlockEntity st) st.energy().fill(6_400);

        // A stack of cobblestone into station A every 2 s while its input is empty.
        if (age % 40 == 0
                && l.getBlockEntity(d.stationA) instanceof CableCarStationBlockEntity st
                && st.inputEmpty())
            TestM1.insertAt(l, d.stationA, new ItemStack(Items.COBBLESTONE, 64));

        // Launcher: energy topped up; every 5 s, 4 crates plus 27 stacks of cobblestone.
        if (l.getBlockEntity(d.launcher) instanceof CrateLauncherBlockEntity lb) {
            // Topped up every tick, so the launcher never runs short of energy while it is being
            // driven.
            lb.energy().fill(16_000);
            if (age % 100 == 0) {
                // Slot 27 gets the crates and slots 0 to 26 the cargo. All of it is put again
                // every 100 ticks.
                lb.inventory().put(CrateLauncherBlockEntity.CRATE_SLOT, new ItemStack(AllanexItems.CRATE.get(), 4));
                for (int i = 0; i < CrateLauncherBlockEntity.SLOTS; i++)
                    lb.inventory().put(i, new ItemStack(Items.COBBLESTONE, 32));
            }
        }

        // Plant: every 10 s clear the outputs and feed crushed vantite.
        if (age % 200 == 0 && l.getBlockEntity(d.plant) instanceof MachineBlockEntity m) {
            // Only the slots from inputs() up to size() are emptied. The input slots keep whatever
            // they hold.
            for (int i = m.inventory().inputs(); i < m.inventory().size(); i++) m.inventory().put(i, ItemStack.EMPTY);
            TestM1.insertAt(l, d.plant, new ItemStack(AllanexItems.CRUSHED_VANTITE.get(), 32));
        }
        // The end is measured in absolute game time, not age. With ticks at zero or below, the
        // scene is driven exactly once.
        return l.getGameTime() >= d.until;
    }

    private static void set(ServerLevel l, BlockPos p, BlockState s) {
        l.setBlock(p, s, Block.UPDATE_ALL);
    }

    /**
     * Every air block to the four sides and below becomes stone, so the source stays in place.
     * Blocks already there are kept, and the top is left open.
     */
    private static void water(ServerLevel l, BlockPos p) {
        for (Direction d : List.of(Direction.NORTH, Direction.SOUTH, Direction.EAST, Direction.WEST,
                Direction.DOWN)) {
            if (l.getBlockState(p.relative(d)).isAir()) set(l, p.relative(d), Blocks.STONE.defaultBlockState());
        }
        set(l, p, Blocks.WATER.defaultBlockState());
    }

    /**
     * The origin is 4 blocks ahead of the player in the direction they face. Without a player, it
     * is 4 blocks south of the source position.
     */
    public static int build(CommandSourceStack src, int ticks) {
        ServerLevel l = src.getLevel();
        BlockPos o = BlockPos.containing(src.getPosition())
                .relative(src.getPlayer() != null ? src.getPlayer().getDirection() : Direction.SOUTH, 4);

        // Clears a 49 by 17 by 40 volume (x -24..24, y 0..16, z -3..36). The next loop lays two
        // layers of stone below it.
        for (BlockPos p : BlockPos.betweenClosed(o.offset(-24, 0, -3), o.offset(24, 16, 36)))
            set(l, p, Blocks.AIR.defaultBlockState());
        for (BlockPos p : BlockPos.betweenClosed(o.offset(-24, -2, -3), o.offset(24, -1, 36)))
            set(l, p, Blocks.STONE.defaultBlockState());
        // The entity box reaches 2 blocks past the cleared area on each side and up to y 18.
        // Players are skipped so the caller is never removed.
        AABB box = AABB.encapsulatingFullBlocks(o.offset(-26, -2, -5), o.offset(26, 18, 38));
        l.getEntitiesOfClass(Entity.class, box, e -> !(e instanceof Player)).forEach(Entity::discard);
        SelfTest.clearSpans(l, box);

        // --- HV corridor: pylons, wind tower, a lamp at each pylon, span between them ---
        BlockPos p1 = o.offset(-22, 0, 4), p2 = o.offset(-2, 0, 4);
        // The pylons stand 20 blocks apart on x at z 4. The wind tower is 4 blocks south of the
        // first pylon.
        TestM1.placeBigAt(l, p1, AllanexBlocks.HV_PYLON.get(), Direction.NORTH);
        TestM1.placeBigAt(l, p2, AllanexBlocks.HV_PYLON.get(), Direction.NORTH);
        TestM1.placeBigAt(l, o.offset(-22, 0, 8), AllanexBlocks.WIND_TOWER.get(), Direction.NORTH);
        set(l, p1.south(), AllanexBlocks.INDUSTRIAL_LAMP.get().defaultBlockState());
        set(l, p2.south(), AllanexBlocks.INDUSTRIAL_LAMP.get().defaultBlockState());
        // The span result is not checked; it only goes into the report.
        Grid.SpanResult span = Grid.addSpan(l, p1, p2, CableTier.HV);

        // --- Hydro turbine under a glass-walled water column ---
        BlockPos hydro = o.offset(-16, 0, 13);
        TestM1.placeBigAt(l, hydro, AllanexBlocks.HYDRO_TURBINE.get(), Direction.NORTH);
        // A glass ring on the four sides from y 3 to 11 and a glass cap at 12 enclose the water
        // source placed at 11.
        for (int y = 3; y <= 11; y++)
            for (Direction d : Direction.Plane.HORIZONTAL)
                set(l, hydro.offset(0, y, 0).relative(d), Blocks.GLASS.defaultBlockState());
        set(l, hydro.above(12), Blocks.GLASS.defaultBlockState());
        set(l, hydro.above(11), Blocks.WATER.defaultBlockState());

        // --- Magma tap over a vent, with water beside it ---
        BlockPos tap = o.offset(-10, 0, 13);
        set(l, tap.below(), AllanexBlocks.MAGMA_VENT.get().defaultBlockState());
        // The vent is the block directly under the tap.
        TestM1.placeBigAt(l, tap, AllanexBlocks.MAGMA_TAP.get(), Direction.NORTH);
        // The water sits one block east of the tap and one block up.
        water(l, tap.offset(1, 1, 0));

        // --- Froth flotation plant on a foundation, stocked with crushed vantite ---
        BlockPos plant = o.offset(-4, 0, 14);
        // A 3 by 3 foundation one layer down, centred under the plant, replacing the stone floor
        // there.
        for (BlockPos p : BlockPos.betweenClosed(plant.offset(-1, -1, -1), plant.offset(1, -1, 1)))
            set(l, p, AllanexBlocks.FOUNDATION.get().defaultBlockState());
        TestM1.placeBigAt(l, plant, AllanexBlocks.FROTH_FLOTATION_PLANT.get(), Direction.NORTH);
        water(l, plant.offset(-2, 0, 0));
        // The first batch of input. The driver feeds the plant again every 200 ticks.
        TestM1.insertAt(l, plant, new ItemStack(AllanexItems.CRUSHED_VANTITE.get(), 32));

        // The ore tiers in a row: ore with an outcrop on top, then the raw, plain and steel blocks.
        set(l, o.offset(2, 0, 12), AllanexBlocks.VANTITE_ORE.get().defaultBlockState());
        set(l, o.offset(2, 1, 12), AllanexBlocks.ORE_OUTCROP.get().defaultBlockState()
                .setValue(OreOutcropBlock.ORE, OreOutcropBlock.Ore.VANTITE));
        set(l, o.offset(4, 0, 12), AllanexBlocks.RAW_VANTITE_BLOCK.get().defaultBlockState());
        set(l, o.offset(5, 0, 12), AllanexBlocks.VANTITE_BLOCK.get().defaultBlockState());
        set(l, o.offset(6, 0, 12), AllanexBlocks.VANTITE_STEEL_BLOCK.get().defaultBlockState());

        // Outpost core and a depot stocked with raw vantite.
        TestM1.placeBigAt(l, o.offset(10, 0, 12), AllanexBlocks.OUTPOST_CORE.get(), Direction.NORTH);
        BlockPos depot = o.offset(14, 0, 12);
        set(l, depot, AllanexBlocks.DEPOT.get().defaultBlockState());
        TestM1.insertAt(l, depot, new ItemStack(AllanexItems.RAW_VANTITE.get(), 48));

        // --- Cable car between two stations (z 22) ---
        BlockPos stationA = o.offset(-20, 0, 22);
        // The stations are 22 blocks apart on x. The pit below spans x -16..-2 and goes 6 blocks
        // deep.
        BlockPos stationB = o.offset( 2, 0, 22);
        // clear a pit under the line
        for (BlockPos p : BlockPos.betweenClosed(o.offset(-16, -6, 18), o.offset(-2, -1, 26)))
            set(l, p, Blocks.AIR.defaultBlockState());
        // The stations face each other: A faces east and B faces west.
        TestM1.placeBigAt(l, stationA, AllanexBlocks.CABLE_CAR_STATION.get(), Direction.EAST);
        TestM1.placeBigAt(l, stationB, AllanexBlocks.CABLE_CAR_STATION.get(), Direction.WEST);
        var link = CableCarStationBlockEntity.link(l, stationA, stationB, false);
        // The station with the smaller asLong() is taken as the one whose parts and line are set.
        BlockPos owner = stationA.asLong() < stationB.asLong() ? stationA : stationB;
        // Parts and target are set only when the link succeeded and the owner has a line.
        // Otherwise the report carries the link result.
        if (link.result() == CableCarStationBlockEntity.Result.OK
                && l.getBlockEntity(owner) instanceof CableCarStationBlockEntity own
                && own.line() != null) {
            // Slot 0 gets 8 steel plates and slot 1 gets 4 iron chains.
            own.parts().set(0, ItemResource.of(
                    AllanexItems.STEEL_PLATE.get()), 8);
            own.parts().set(1, ItemResource.of(
                    Items.IRON_CHAIN), 4);
            own.line().setTarget(2);
        }
        // Launcher aimed at a catch net 15 blocks east.
        BlockPos launcher = o.offset(6, 0, 32),
                netMast = o.offset(21, 0, 32);
        // The net mast is 15 blocks east of the launcher (21 - 6).
        TestM1.placeBigAt(l, launcher, AllanexBlocks.CRATE_LAUNCHER.get(), Direction.EAST);
        TestM1.placeBigAt(l, netMast, AllanexBlocks.CATCH_NET.get(), Direction.NORTH);
        // a crate under the net
        set(l, netMast.below(), AllanexBlocks.CRATE.get().defaultBlockState());
        // setTarget returns null when the aim is accepted; any other value is the refusal text.
        // "no launcher" covers a missing block entity.
        String refusal = l.getBlockEntity(launcher) instanceof CrateLauncherBlockEntity lb
                ? lb.setTarget(netMast, null) : "no launcher";

        // Added even when linking or aiming failed. The driver's own checks skip whatever is
        // missing.
        DRIVERS.add(new Driver(l, plant, stationA, stationB, launcher,
                l.getGameTime(), l.getGameTime() + ticks));
        // The blocked position is appended only when the link reports one.
        String state = "HV span " + span + ", cable car " + link.result()
                + (link.blocked() == null ? "" : " at " + link.blocked().toShortString())
                + ", launcher " + (refusal == null ? "aimed" : refusal);
        src.sendSuccess(() -> Component.literal("[showcase] M7 scene built at "
                + o.toShortString() + ", driven for " + ticks + " ticks; " + state), false);
        Allanex.LOG.info("[showcase] M7 scene at {}: {}", o.toShortString(), state);
        return 1;
    }
}
