package dev.allanex.command;

import dev.allanex.Allanex;
import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * M8 self-test: the materials, power, logistics, equipment, nanites and colony sections,
 * run on a platform at least 8 blocks above the origin and no lower than y 120, either
 * from a chosen section to the end or just that one section.
 */
public final class TestM8 {
    private static final List<String> SECTIONS =
            List.of("all", "materials", "power", "logistics", "equipment", "nanites", "colony");
    private static final int SLAB = 12;

    // the colony the suite works on, held by id
    private static final UUID[] COLONY = new UUID[1];

    private TestM8() {}

    /** The M8 rig frame: everything computed from {@code base}, the platform's corner. */
    record Run(SelfTest t, BlockPos base) {
        BlockPos at(int x, int y, int z) {
            return base.offset(x, y, z);
        }
    }

    /** The remembered colony, or null if none is set. */
    static @Nullable Colony colony() {
        return COLONY[0] == null ? null : Colonies.registry().get(COLONY[0]);
    }

    /** Remembers the colony by id; null forgets it. */
    static void colony(@Nullable Colony c) {
        COLONY[0] = c == null ? null : c.id;
    }

    public static int run(CommandSourceStack src) {
        return run(src, "all");
    }

    /**
     * Runs the sections from {@code from} to the end.
     */
    public static int run(CommandSourceStack src, String from) {
        return run(src, from, false);
    }

    public static int run(CommandSourceStack src, String from, boolean only) {
        int start = SECTIONS.indexOf(from);
        if (start < 0) {
            src.sendFailure(Component.literal(
                    "Unknown M8 section '" + from + "'; use one of " + String.join(", ", SECTIONS)));
            return 0;
        }
        // "only" has no effect on "all" (index 0), which always runs everything. For example,
        // "power" with only set gives start = end = 2.
        int end = only && start > 0 ? start : SECTIONS.size() - 1;
        SelfTest t = SelfTest.create("m8", src);
        BlockPos o = t.origin;
        // The base sits 8 above the origin but never below y 120.
        Run r = new Run(t, new BlockPos(o.getX(), Math.max(o.getY() + 8, 120), o.getZ()));
        reset(r);
        if (start <= 1 && end >= 1) {
            TestM8Materials.run(r);
        }
        if (start <= 2 && end >= 2) {
            TestM8Power.run(r);
        }
        if (start <= 3 && end >= 3) {
            TestM8Logistics.run(r);
        }
        if (start <= 4 && end >= 4) {
            TestM8Equipment.run(r);
        }
        // the nanites and colony sections both need the colony set up
        if (end >= 5) {
            // This runs even when starting at "colony" (index 6), so that section alone still has
            // its colony.
            TestM8Colony.setup(r);
        }
        if (start <= 5 && end >= 5) {
            TestM8Nanites.run(r);
        }
        // There is no start test here, because start is never above 6.
        if (end >= 6) {
            TestM8Colony.run(r);
        }
        // The force-loads are released only after the last section: the nanite arena lies inside
        // the colony zone, which overlaps the platform.
        if (start <= 5 && end >= 5) {
            TestM8Nanites.release(r);
        }
        if (end >= 5) {
            TestM8Colony.release(r);
        }
        release(r);
        return t.start();
    }

    /** Fills the inclusive box, relative to the base, without neighbour shape updates. */
    static void box(Run r, int x0, int y0, int z0, int x1, int y1, int z1, BlockState s) {
        for (BlockPos p : BlockPos.betweenClosed(r.at(x0, y0, z0), r.at(x1, y1, z1))) {
            r.t().level.setBlock(p, s, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
    }

    /** Whether every chunk of the platform is ticking with its entities loaded. */
    private static boolean ticking(Run r) {
        BlockPos lo = r.at(-2, 0, -2);
        // These corners match the extent cleared in reset: x -2 to 340, z -2 to 300.
        BlockPos hi = r.at(340, 0, 300);
        // >> 4 turns a block coordinate into its chunk coordinate, rounding down for negatives
        // too.
        for (int cx = lo.getX() >> 4; cx <= hi.getX() >> 4; cx++) {
            for (int cz = lo.getZ() >> 4; cz <= hi.getZ() >> 4; cz++) {
                if (!r.t().level.isPositionTickingWithEntitiesLoaded(ChunkPos.pack(cx, cz))) {
                    return false;
                }
            }
        }
        return true;
    }

    /**
     * Force-loads the platform, clears old entities and spans, waits until its chunks
     * tick, then clears it strip by strip.
     */
    private static void reset(Run r) {
        SelfTest t = r.t();
        // force-load the platform in three parts along z
        t.then(x -> {
            // The forceload command refuses areas over 256 chunks. Each part is at most 24 x 8
            // chunks, while the whole area would be about 23 x 20.
            x.command("forceload add " + (r.base().getX() - 8) + " " + (r.base().getZ() - 8) + " "
                    + (r.base().getX() + 346) + " " + (r.base().getZ() + 96));
            x.command("forceload add " + (r.base().getX() - 8) + " " + (r.base().getZ() + 97) + " "
                    + (r.base().getX() + 346) + " " + (r.base().getZ() + 202));
            x.command("forceload add " + (r.base().getX() - 8) + " " + (r.base().getZ() + 203) + " "
                    + (r.base().getX() + 346) + " " + (r.base().getZ() + 308));
            x.command("weather clear");
            x.command("gamerule doMobSpawning false");
            AABB area = new AABB(Vec3.atCenterOf(r.at(-8, -60, -8)), Vec3.atCenterOf(r.at(346, 40, 308)));
            // Players are kept; every other entity in the area is discarded.
            x.level.getEntitiesOfClass(Entity.class, area, e -> !(e instanceof Player)).forEach(Entity::discard);
            // remove spans left in the area by an earlier run
            SelfTest.clearSpans(x.level, area);
        });
        // no block changes until every platform chunk is ticking
        t.waitUntil("M8 platform: every force-loaded platform chunk ticks with its entities loaded", 24000,
                () -> ticking(r), x -> {});
        // clear the platform in strips of SLAB rows, one strip per step
        for (int z0 = -2; z0 <= 300; z0 += SLAB) {
            // Copied into loop-local finals for the lambda. Strips start at z -2, 10, …, 298, and
            // the last one is cut off at 300.
            int a = z0;
            int b = Math.min(300, z0 + SLAB - 1);
            t.then(x -> {
                // Clears y 0 to 24 to air and lays a stone floor at y -1.
                box(r, -2, 0, a, 340, 24, b, Blocks.AIR.defaultBlockState());
                box(r, -2, -1, a, 340, -1, b, Blocks.STONE.defaultBlockState());
            });
        }
        t.then(x -> Allanex.LOG.info("[TEST m8] platform at {}", r.base().toShortString()));
    }

    /** Drops the three platform parts that reset force-loaded, with the same corners. */
    private static void release(Run r) {
        r.t().then(x -> {
            x.command("forceload remove " + (r.base().getX() - 8) + " " + (r.base().getZ() - 8) + " "
                    + (r.base().getX() + 346) + " " + (r.base().getZ() + 96));
            x.command("forceload remove " + (r.base().getX() - 8) + " " + (r.base().getZ() + 97) + " "
                    + (r.base().getX() + 346) + " " + (r.base().getZ() + 202));
            x.command("forceload remove " + (r.base().getX() - 8) + " " + (r.base().getZ() + 203) + " "
                    + (r.base().getX() + 346) + " " + (r.base().getZ() + 308));
        });
    }
}
