package dev.allanex.command;

import com.mojang.brigadier.Command;

import dev.allanex.Allanex;
import dev.allanex.energy.BoilerBlockEntity;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.CapacitorBankBlockEntity;
import dev.allanex.energy.Grid;
import dev.allanex.energy.Span;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.MachineBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.StairBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;

/**
 * M4 showcase scene: two heated copper lines with capacitor-bank sinks and a
 * lamp, a coal-fired boiler driving two steam engines, a waterwheel, a
 * lightning mast grounded into capacitor banks, a lightning arrester, and a
 * far pole run next to a stamp mill.
 */
public final class ShowcaseM4 {
    private ShowcaseM4() {
    }

    /**
     * One scene's run: red and orange are the near poles of the two heated lines, sinks are the
     * banks drained once a second, and until is the game time at which the run stops.
     */
    private record Driver(ServerLevel level, BlockPos red, BlockPos orange, List<BlockPos> sinks, long until) {
    }

    private static final List<Driver> DRIVERS = new ArrayList<>();

    public static void register() {
        // Every tick each driver is run, and those whose drive returns true are dropped. Calling
        // register twice would add a second listener, so each scene would be driven twice per
        // tick.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post event)
                -> DRIVERS.removeIf(ShowcaseM4::drive));
        // Scenes belong to the running server's levels, so they all end when the server stops.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> DRIVERS.clear());
    }

    private static void push(ServerLevel level, BlockPos pos, int amount) {
        // Energy goes in through the up face. If no handler is found, for example because the pole
        // was broken, this tick's push is skipped without error.
        EnergyHandler storage = level.getCapability(Capabilities.Energy.BLOCK, pos, Direction.UP);
        if (storage != null) {
            // The insert is only kept because the root transaction is committed; closing it
            // uncommitted would roll the energy back. Any amount the handler refuses is dropped.
            try (Transaction tx = Transaction.openRoot()) {
                storage.insert(amount, tx);
                tx.commit();
            }
        }
    }

    /**
     * Returns true once the run has ended. Energy is still pushed on that final tick.
     */
    private static boolean drive(Driver d) {
        // feed the near pole of each line every tick
        push(d.level, d.red, 335);
        push(d.level, d.orange, 300);
        // This tests the absolute game time, not the time since the build, so the first drain
        // comes anywhere within the first 20 ticks.
        if (d.level.getGameTime() % 20 == 0) {
            // once a second, empty every sink so the lines keep carrying load
            for (BlockPos sink : d.sinks) {
                // Sinks that were broken or replaced fail this check and are skipped.
                if (d.level.getBlockEntity(sink) instanceof CapacitorBankBlockEntity bank) {
                    bank.buffer().drain(bank.buffer().stored());
                }
            }
        }
        return d.level.getGameTime() >= d.until;
    }

    private static void set(ServerLevel level, BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        level.setBlock(pos, state, Block.UPDATE_ALL);
    }

    /** Places a north-facing wooden pole at the given position. */
    private static void pole(ServerLevel level, BlockPos pos) {
        TestM1.placeBigAt(level, pos, AllanexBlocks.WOODEN_POLE.get(), Direction.NORTH);
    }

    private static net.minecraft.world.level.block.state.BlockState bank() {
        return AllanexBlocks.CAPACITOR_BANK.get().defaultBlockState()
                .setValue(MachineBlock.HORIZONTAL_FACING, Direction.NORTH);
    }

    /** Two poles joined by a copper span set to {@code heat}, with two capacitor-bank sinks and a lamp at {@code b}. */
    private static void line(ServerLevel level, BlockPos a, BlockPos b, float heat, List<BlockPos> sinks) {
        pole(level, a);
        pole(level, b);
        // Sinks go east and north of the far pole and the lamp goes south. Only the sinks are
        // recorded, so the driver drains exactly these.
        for (BlockPos sink : List.of(b.east(), b.north())) {
            set(level, sink, bank());
            sinks.add(sink);
        }
        set(level, b.south(), AllanexBlocks.INDUSTRIAL_LAMP.get().defaultBlockState());
        Grid.addSpan(level, a, b, CableTier.COPPER);
        // addSpan does not hand back the span, so the one joining a and b is found by its
        // endpoints. If none matches, the heat is never set.
        for (Span span : Grid.of(level).data().spans.values()) {
            if (span.joins(a.asLong(), b.asLong())) {
                span.heat = heat;
            }
        }
    }

    /** Builds the scene in front of the command source and drives it for {@code driveTicks} ticks. */
    public static int build(CommandSourceStack source, int driveTicks) {
        ServerLevel level = source.getLevel();
        // Offsets below are in world axes, so only the base moves with the player's facing.
        // Sources without a player build 4 blocks south.
        BlockPos base = BlockPos.containing(source.getPosition())
                .relative(source.getPlayer() != null ? source.getPlayer().getDirection() : Direction.SOUTH, 4);
        // clear the area and lay a stone floor
        for (BlockPos p : BlockPos.betweenClosed(base.offset(-20, 0, -3), base.offset(20, 12, 24))) {
            set(level, p, Blocks.AIR.defaultBlockState());
        }
        // Two stone layers, y -2 and -1, sit under the cleared volume.
        for (BlockPos p : BlockPos.betweenClosed(base.offset(-20, -2, -3), base.offset(20, -1, 24))) {
            set(level, p, Blocks.STONE.defaultBlockState());
        }
        // remove every non-player entity, including over the far west part of the scene
        level.getEntitiesOfClass(net.minecraft.world.entity.Entity.class,
                        AABB.encapsulatingFullBlocks(base.offset(-76, -2, -5), base.offset(22, 14, 30)),
                        e -> !(e instanceof Player))
                .forEach(net.minecraft.world.entity.Entity::discard);

        List<BlockPos> sinks = new ArrayList<>();
        // The red line runs at z 2 with heat 0.86 and the orange line at z 8 with heat 0.46. The
        // driver feeds each line's a end.
        line(level, base.offset(-18, 0, 2), base.offset(-2, 0, 2), 0.86f, sinks);
        line(level, base.offset(-18, 0, 8), base.offset(-2, 0, 8), 0.46f, sinks);

        // coal boiler with two steam engines, each wired to its own capacitor bank
        BlockPos boiler = base.offset(4, 0, 4);
        TestM1.placeBigAt(level, boiler, AllanexBlocks.BOILER.get(), Direction.NORTH);
        for (int i = 0; i < 2; i++) {
            BlockPos engine = boiler.offset(i, 0, -2);
            TestM1.placeBigAt(level, engine, AllanexBlocks.STEAM_ENGINE.get(), Direction.NORTH);
            // Each engine's bank sits at z -1 relative to the base, still inside the cleared area,
            // which starts at z -3.
            BlockPos trunk = boiler.offset(i, 0, -5);
            set(level, trunk, bank());
            Grid.addSpan(level, engine.above(), Direction.UP, trunk, Direction.UP, CableTier.COPPER, false);
        }
        set(level, boiler.offset(1, 3, 1), AllanexBlocks.PRESSURE_VALVE.get().defaultBlockState());
        // The stone walls and corners enclose the two water blocks placed at x -1 beside the
        // boiler.
        for (int dz = -1; dz <= 2; dz++) {
            set(level, boiler.offset(-2, 0, dz), Blocks.STONE.defaultBlockState());
        }
        set(level, boiler.offset(-1, 0, -1), Blocks.STONE.defaultBlockState());
        set(level, boiler.offset(-1, 0, 2), Blocks.STONE.defaultBlockState());
        set(level, boiler.offset(-1, 0, 0), Blocks.WATER.defaultBlockState());
        set(level, boiler.offset(-1, 0, 1), Blocks.WATER.defaultBlockState());
        if (level.getBlockEntity(boiler) instanceof BoilerBlockEntity be) {
            be.inventory().put(0, new ItemStack(Items.COAL, 64));
            be.setFire(2);
        }

        // catwalk beside the boiler, stairs down and a hazard strip in the floor
        for (int dz = -2; dz <= 2; dz++) {
            set(level, boiler.offset(2, 2, dz + 1), AllanexBlocks.CATWALK.get().defaultBlockState());
        }
        BlockState stairs = AllanexBlocks.CATWALK_STAIRS.get().defaultBlockState()
                .setValue(StairBlock.FACING, Direction.NORTH);
        set(level, boiler.offset(2, 1, 4), stairs);
        set(level, boiler.offset(2, 0, 5), stairs);
        for (int dx = -2; dx <= 3; dx++) {
            set(level, boiler.offset(dx, -1, 6), AllanexBlocks.HAZARD_BLOCK.get().defaultBlockState());
        }

        // waterwheel beside a channel with a water source
        BlockPos channel = base.offset(2, -1, 15);
        // This clears floor blocks x 2 to 11 at y -1 to cut a channel, with the water source at
        // its west end.
        for (int dx = 0; dx <= 9; dx++) {
            set(level, channel.offset(dx, 0, 0), Blocks.AIR.defaultBlockState());
        }
        set(level, channel, Blocks.WATER.defaultBlockState());
        TestM1.placeBigAt(level, base.offset(7, 0, 15), AllanexBlocks.WATERWHEEL.get(), Direction.EAST);

        // lightning mast wired to a pole surrounded by capacitor banks
        BlockPos rod = base.offset(14, 0, 4);
        BlockPos rodGround = base.offset(14, 0, 10);
        TestM1.placeBigAt(level, rod, AllanexBlocks.LIGHTNING_MAST.get(), Direction.NORTH);
        pole(level, rodGround);
        // These banks are not added to sinks, so they are never drained.
        for (BlockPos sink : List.of(rodGround.east(), rodGround.west(), rodGround.south())) {
            set(level, sink, bank());
        }
        Grid.addSpan(level, rod.above(3), Direction.UP, rodGround, Direction.UP, CableTier.COPPER, false);

        // a further pole carrying a lightning arrester
        BlockPos arresterPole = base.offset(18, 0, 10);
        pole(level, arresterPole);
        set(level, arresterPole.above(3), AllanexBlocks.LIGHTNING_ARRESTER.get().defaultBlockState());
        Grid.addSpan(level, rodGround, arresterPole, CableTier.COPPER);

        // far west: a cleared plot with a pole run and a stamp mill
        BlockPos tower = base.offset(-60, 0, 20);
        for (BlockPos p : BlockPos.betweenClosed(tower.offset(-14, 0, -16), tower.offset(14, 14, 8))) {
            set(level, p, Blocks.AIR.defaultBlockState());
        }
        // This plot gets a single stone layer at y -1.
        for (BlockPos p : BlockPos.betweenClosed(tower.offset(-14, -1, -16), tower.offset(14, -1, 8))) {
            set(level, p, Blocks.STONE.defaultBlockState());
        }
        // The first pole stands 2 blocks up, on stone at y 1 and y 0 above the floor.
        BlockPos pole1 = tower.offset(-10, 2, 0);
        set(level, pole1.below(), Blocks.STONE.defaultBlockState());
        set(level, pole1.below(2), Blocks.STONE.defaultBlockState());
        pole(level, pole1);
        BlockPos previous = pole1;
        // Poles are chained pole1, then tower, then tower +10, each joined to the one before.
        for (BlockPos pole : List.of(tower, tower.offset(10, 0, 0))) {
            pole(level, pole);
            Grid.addSpan(level, previous, pole, CableTier.COPPER);
            previous = pole;
        }
        TestM1.placeBigAt(level, tower.offset(10, 0, 1), AllanexBlocks.STAMP_MILL.get(), Direction.NORTH);

        DRIVERS.add(new Driver(level, base.offset(-18, 0, 2), base.offset(-18, 0, 8),
                sinks, level.getGameTime() + driveTicks));
        source.sendSuccess(() -> Component.literal("[showcase] M4 scene built at "
                + base.toShortString() + ", driven for " + driveTicks + " ticks"), false);
        Allanex.LOG.info("[showcase] M4 scene at {}", base.toShortString());
        return Command.SINGLE_SUCCESS;
    }
}
