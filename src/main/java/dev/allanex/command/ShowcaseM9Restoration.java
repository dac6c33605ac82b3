package dev.allanex.command;

import dev.allanex.Allanex;
import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.colony.RestorationProjectorBlockEntity;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.storage.MatterBufferBlockEntity;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Slot 4 of the M9 showcase: a stone-brick wall that gets a 3×3 hole knocked into it every
 * {@link #PERIOD} ticks, next to a boxed restoration projector and a stocked matter buffer.
 */
public final class ShowcaseM9Restoration {
    /**
     * A separate owner, so this colony is dissolved independently of the main showcase colony.
     */
    private static final UUID OWNER =
            UUID.nameUUIDFromBytes("allanex-m9-showcase-restoration".getBytes(StandardCharsets.UTF_8));
    private static final int PERIOD = 300;

    /**
     * There is no end time; a driver lives as long as its projector does.
     */
    private record Driver(ServerLevel level, BlockPos projector, BlockPos wall, long start) {
    }

    private static final List<Driver> DRIVERS = new ArrayList<>();

    private ShowcaseM9Restoration() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> DRIVERS.removeIf(ShowcaseM9Restoration::drive));
        // Scenes belong to the running server's levels, so they all end when the server stops.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent event) -> DRIVERS.clear());
    }

    private static boolean drive(Driver d) {
        // The projector is looked up live each tick; the driver ends once it is gone.
        if (!(d.level.getBlockEntity(d.projector) instanceof RestorationProjectorBlockEntity projector)) {
            // Returning true removes the driver. A failed projector placement therefore ends its
            // driver on the first tick.
            return true;
        }
        projector.energy().fill(projector.energy().room());
        long age = d.level.getGameTime() - d.start;
        // age > 0 skips the build tick. After that a bite happens every 300 ticks (15 s).
        if (age > 0 && age % PERIOD == 0) {
            // bite cycles 1, 2, 0, 1…: age 300 gives 1, 600 gives 2, 900 gives 0. Holes start at
            // wall x offsets 1, 5 and 9.
            int bite = (int) ((age / PERIOD) % 3);
            // The hole covers y 1..3, so it cuts through the glass course, and only the z 0 layer
            // of the two-thick wall.
            BlockPos hole = d.wall.offset(1 + bite * 4, 1, 0); // 3×3 bite out of the wall face
            for (BlockPos bp : BlockPos.betweenClosed(hole, hole.offset(2, 2, 0))) {
                // destroyBlock with true drops the broken blocks as items.
                d.level.destroyBlock(bp, true);
            }
        }
        return false;
    }

    public static void buildRestoration(ServerLevel level, BlockPos origin) {
        // The lookup is at the slot corner. When nothing covers it, a new colony is founded
        // centred at (10,0,10) on the pad.
        Colony colony = Colonies.at(level, origin);
        if (colony == null) {
            for (var old : List.copyOf(Colonies.ownedBy(OWNER))) {
                Colonies.dissolve(old);
            }
            colony = Colony.create(OWNER, "Restoration showcase", level.dimension(), origin.offset(10, 0, 10));
            colony.tier = 6;
            Colonies.registry().add(colony);
            Colonies.rebuildIndex();
            Colonies.changed();
        }
        // 20×20 pad.
        for (BlockPos p : BlockPos.betweenClosed(origin.offset(0, 0, 0), origin.offset(19, 9, 19))) {
            level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        for (BlockPos p : BlockPos.betweenClosed(origin.offset(0, -1, 0), origin.offset(19, -1, 19))) {
            level.setBlock(p, Blocks.STONE.defaultBlockState(), Block.UPDATE_CLIENTS);
        }
        // The wall, width 12 (x 4..15), with a glass course at height 2.
        BlockPos wall = origin.offset(4, 0, 13);
        for (BlockPos p : BlockPos.betweenClosed(wall, wall.offset(11, 4, 1))) {
            level.setBlock(p, (p.getY() - wall.getY() == 2 ? Blocks.GLASS : Blocks.STONE_BRICKS).defaultBlockState(), Block.UPDATE_ALL);
        }
        // Buffer + projector on the near side; stocked and boxed.
        BlockPos buffer = origin.offset(1, 0, 1);
        // && short-circuits, so the buffer is stocked only if placement succeeded and the entity
        // is present.
        if (TestM1.placeBigAt(level, buffer, AllanexBlocks.MATTER_BUFFER.get(), Direction.NORTH)
                && level.getBlockEntity(buffer) instanceof MatterBufferBlockEntity bufferEntity) {
            bufferEntity.addFree(100_000L);
        }
        BlockPos projector = origin.offset(10, 0, 5);
        boolean placed = TestM1.placeBigAt(level, projector, AllanexBlocks.RESTORATION_PROJECTOR.get(), Direction.SOUTH);
        // False if the projector entity is absent or setBox returns false.
        boolean box = level.getBlockEntity(projector) instanceof RestorationProjectorBlockEntity p
                && p.setBox(16, 7, 6, -8, -1, 6);
        DRIVERS.removeIf(d -> d.level == level && d.projector.equals(projector));
        DRIVERS.add(new Driver(level, projector, wall, level.getGameTime()));
        Allanex.LOG.info("[showcase] M9 restoration piece at {}: projector {}, box {}",
                origin.toShortString(), placed, box);
    }
}
