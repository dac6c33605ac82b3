/*
 * Builds a materials-and-logistics piece: a cleared 20×20 floor, a matter compiler on a
 * foundation, a sending and a receiving matter conduit, a crate east of the receiver, a domain
 * archive, and a depot stocked with iron and redstone. buildMatLog then adds a Driver to the
 * shared static list. Once register() has hooked the server tick, drive() runs on each listed
 * driver every tick, until its window of TICKS runs out or the server stops. While it runs, it
 * keeps the machines powered and supplied, and it empties the crate.
 */
package dev.allanex.command;

import dev.allanex.Allanex;
import dev.allanex.logistics.MatterConduitBlockEntity;
import dev.allanex.processing.MatterCompilerBlockEntity;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.MachineBlock;
import dev.allanex.storage.CrateBlockEntity;
import dev.allanex.storage.DomainArchiveBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * Slot 0 of the M9 showcase: one hub piece — compiler run, channel transfer between two matter
 * conduits, crate storage, domain archive — kept running by a tick driver for {@link #TICKS}
 * ticks. The machines are built via {@link TestM1#placeBigAt}.
 */
public final class ShowcaseM9MatLog {
    private record Driver(ServerLevel level, BlockPos compiler, BlockPos send, BlockPos recv,
                          BlockPos crate, BlockPos archive, long start, long until) {
    }

    /**
     * Shared by every build in every level, and each call to buildMatLog adds a new entry
     * alongside any that are still running.
     */
    private static final List<Driver> DRIVERS = new ArrayList<>();
    private static final int TICKS = 3600;

    private ShowcaseM9MatLog() {
    }

    public static void register() {
        // drive() is the removeIf predicate, so each driver runs once per tick and is dropped when
        // it returns true.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> DRIVERS.removeIf(ShowcaseM9MatLog::drive));
        // Scenes belong to the running server's levels, so they all end when the server stops.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> DRIVERS.clear());
    }

    private static boolean drive(Driver d) {
        ServerLevel level = d.level;
        // Age is 0 on the build tick, so the checks for age % 100 and age % 20 also fire then.
        long age = level.getGameTime() - d.start;

        if (level.getBlockEntity(d.compiler) instanceof MatterCompilerBlockEntity compiler) {
            // Filling by room() tops the buffer up to full every tick.
            compiler.energy().fill(compiler.energy().room());
            // Runs at ages 0, 100, 200 and so on: 4 raw iron go into the block above the compiler,
            // and inventory slots 1 to 4 are emptied while slot 0 is left alone.
            if (age % 100 == 0) {
                TestM1.insertAt(level, d.compiler.above(), new ItemStack(Items.RAW_IRON, 4));
                for (int s = 1; s <= 4; s++) {
                    compiler.inventory().put(s, ItemStack.EMPTY);
                }
            }
            // Pin the compile target to iron ingots.
            if (age == 2) {
                // Age 2 occurs once, so the target and the conduit settings are applied a single
                // time, two ticks after the build.
                compiler.setTarget(Allanex.id("compiling/iron_ingot"));
            }
        }
        if (level.getBlockEntity(d.send) instanceof MatterConduitBlockEntity sender) {
            sender.energy().fill(sender.energy().room());
            if (age == 2) {
                sender.setMode(MatterConduitBlockEntity.Mode.SEND);
                // The receiver below is set to the same channel 3.
                sender.setChannel(3);
            }
            // Top the sender's buffer up periodically so there is always cargo to transfer.
            if (age % 20 == 0) {
                // Overwrites buffer slot 0 with 32 cobblestone whatever was left there.
                sender.buffer().set(0, ItemResource.of(Items.COBBLESTONE), 32);
            }
        }
        // Unlike the sender, the receiver's energy is not filled here.
        if (age == 2 && level.getBlockEntity(d.recv) instanceof MatterConduitBlockEntity recv) {
            recv.setMode(MatterConduitBlockEntity.Mode.RECEIVE);
            recv.setChannel(3);
        }
        // Empty the crate periodically so it never fills up.
        if (age % 200 == 100 && level.getBlockEntity(d.crate) instanceof CrateBlockEntity crate) {
            for (int slot = 0; slot < CrateBlockEntity.SLOTS; slot++) {
                crate.items().set(slot, ItemResource.EMPTY, 0);
            }
        }
        if (level.getBlockEntity(d.archive) instanceof DomainArchiveBlockEntity archive) {
            archive.energy().fill(archive.energy().room());
        }
        // Missing block entities are skipped without error, so only time ends the driver: once
        // game time reaches start + 3600, which is three minutes at 20 ticks per second.
        return level.getGameTime() >= d.until;
    }

    private static void set(ServerLevel level, BlockPos p, BlockState state) {
        // Flag 3 notifies neighbours and sends the change to clients.
        level.setBlock(p, state, 3);
    }

    public static void buildMatLog(ServerLevel level, BlockPos origin) {
        for (BlockPos p : BlockPos.betweenClosed(origin, origin.offset(19, 6, 19))) {
            set(level, p, Blocks.AIR.defaultBlockState());
        }
        // One stone layer at y - 1 under the 20×7×20 air box cleared above.
        for (BlockPos p : BlockPos.betweenClosed(origin.below(), origin.offset(19, -1, 19))) {
            set(level, p, Blocks.STONE.defaultBlockState());
        }

        BlockPos compiler = origin.offset(3, 0, 3);
        // A 2×2 foundation layer directly under the compiler's corner position.
        for (BlockPos p : BlockPos.betweenClosed(compiler.below(), compiler.offset(1, -1, 1))) {
            set(level, p, AllanexBlocks.FOUNDATION.get().defaultBlockState());
        }
        TestM1.placeBigAt(level, compiler, AllanexBlocks.MATTER_COMPILER.get(), Direction.NORTH);

        BlockPos send = origin.offset(3, 0, 12); // source conduit, facing DOWN
        BlockPos recv = origin.offset(12, 0, 12); // receiving conduit, facing EAST into the crate
        // The receiver faces EAST, straight into this crate.
        BlockPos crate = recv.east();
        set(level, send, AllanexBlocks.MATTER_CONDUIT.get().defaultBlockState().setValue(MachineBlock.FACING, Direction.DOWN));
        set(level, recv, AllanexBlocks.MATTER_CONDUIT.get().defaultBlockState().setValue(MachineBlock.FACING, Direction.EAST));
        set(level, crate, AllanexBlocks.CRATE.get().defaultBlockState());

        BlockPos archive = origin.offset(12, 0, 4);
        set(level, archive, AllanexBlocks.DOMAIN_ARCHIVE.get().defaultBlockState().setValue(MachineBlock.HORIZONTAL_FACING, Direction.SOUTH));
        // Two blocks east of the archive, leaving one gap between them.
        BlockPos depot = archive.east(2);
        set(level, depot, AllanexBlocks.DEPOT.get().defaultBlockState());
        TestM1.insertAt(level, depot, new ItemStack(Items.IRON_INGOT, 64));
        TestM1.insertAt(level, depot, new ItemStack(Items.REDSTONE, 64));

        // The window runs from the build tick until TICKS later.
        DRIVERS.add(new Driver(level, compiler, send, recv, crate, archive, level.getGameTime(),
                level.getGameTime() + TICKS));
        Allanex.LOG.info("[showcase] M9 materials and logistics piece at {}", origin.toShortString());
    }
}
