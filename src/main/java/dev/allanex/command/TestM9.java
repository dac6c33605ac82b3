package dev.allanex.command;

import dev.allanex.Allanex;
import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;

import java.util.List;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * M9 self test. A run starts at the named section and goes on to the last one,
 * or runs only that section:
 *
 * <pre>
 *   all, power, materials, logistics, gear, rule, restoration, seed
 * </pre>
 *
 * <p>Layout: the platform covers base-relative x -2..440, z -2..300; the colony
 * Core stands at base+(200,0,100) and its matter buffer at base+(200,0,150).
 */
public final class TestM9 {
    private static final List<String> SECTIONS = List.of(
            "all", "power", "materials", "logistics", "gear", "rule", "restoration", "seed");

    private static final int SLAB = 8;                        // platform rows rebuilt per step
    private static final int X1 = 440, Z1 = 300;
    /**
     * Only the colony id is kept; colony() resolves it through the registry on every call.
     */
    private static final UUID[] COLONY = new UUID[1]; // id of the shared M9 test colony

    private TestM9() {
    }

    /**
     * Per-run context for the section helpers: the self test and the platform
     * base. Every helper works in base-relative coordinates.
     */
    record Run(SelfTest t, BlockPos base) {
        BlockPos at(int dx, int y, int dz) {
            return base.offset(dx, y, dz);
        }
    }

    /**
     * The shared M9 colony, {@code null} until {@link TestM9Colony#setup} has
     * created it and while no test colony exists.
     */
    static @Nullable Colony colony() {
        // The id is looked up again on each call, so the result follows whatever the registry
        // holds now.
        return COLONY[0] == null ? null : Colonies.registry().get(COLONY[0]);
    }

    static void colony(@Nullable Colony c) {
        COLONY[0] = c == null ? null : c.id;
    }

    /**
     * "Give it {@code mu}M free": empties the domain buffers, then adds {@code mu}
     * into one of them.
     */
    static void freeMatter(SelfTest t, long mu) {
        Colony c = colony();
        if (c == null) {
            throw new IllegalStateException(
                    "M9 test colony is not set up; freeMatter needs "
                            + "TestM9Colony.setup first");
        }
        List<dev.allanex.storage.MatterBufferBlockEntity> buffers =
                dev.allanex.storage.MatterBank.inDomain(t.level, c);
        if (buffers.isEmpty()) {
            throw new IllegalStateException(
                    "M9 test colony has no matter buffer in its domain");
        }
        for (dev.allanex.storage.MatterBufferBlockEntity b : buffers) {
            b.takeFree(b.free());
        }
        buffers.get(0).addFree(mu);
    }

    public static int run(CommandSourceStack src) {
        return run(src, "all", false);
    }

    /**
     * Run the shared M9 setup and the sections from {@code from} on; {@code only}
     * runs just that section (unless it is "all").
     */
    public static int run(CommandSourceStack src, String from, boolean only) {
        int start = SECTIONS.indexOf(from);
        if (start < 0) {
            src.sendFailure(Component.literal(
                            "Unknown M9 section '" + from + "'; use one of " + String.join(", ", SECTIONS)));
            return 0;
        }
        // Only a single named section runs when "only" is set. "all" with only set still runs to
        // the last section, because start 0 fails the start > 0 test. Example: "gear" with only
        // gives start 4 and end 4.
        int end = only && start > 0 ? start : SECTIONS.size() - 1;
        SelfTest t = SelfTest.create("m9", src);
        BlockPos o = t.origin;
        // The platform sits 8 above the origin, but never below y 120.
        Run r = new Run(t, new BlockPos(o.getX(), Math.max(o.getY() + 8, 120), o.getZ()));
        reset(r);
        TestM9Colony.setup(r);
        // Later sections need power: either run the power section or just bring it online.
        if (start <= 1 && end >= 1) TestM9Power.run(r); else TestM9Power.online(r);
        if (start <= 2 && end >= 2) TestM9Materials.run(r);
        if (start <= 3 && end >= 3) TestM9Logistics.run(r);
        if (start <= 4 && end >= 4) TestM9Gear.run(r);
        if (start <= 5 && end >= 5) TestM9Rule.run(r);
        if (start <= 6 && end >= 6) TestM9Restoration.run(r);
        if (start <= 7 && end >= 7) TestM9Seed.run(r);
        // The platform bands stay force-loaded until every chosen section has run.
        release(r);
        return t.start();
    }

    // -------- helpers (geometry / platform) --------

    /**
     * Fills a box in base-relative coordinates without block updates.
     */
    static void box(Run r, int x0, int y0, int z0, int x1, int y1, int z1, BlockState s) {
        for (BlockPos p : BlockPos.betweenClosed(r.at(x0, y0, z0), r.at(x1, y1, z1))) {
            // This sends the change to clients but skips neighbour and shape updates, so the rebuilt
            // floor does not set off neighbouring blocks.
            r.t().level.setBlock(p, s, Block.UPDATE_CLIENTS | Block.UPDATE_KNOWN_SHAPE);
        }
    }

    /**
     * Whether every platform chunk ticks with its entities loaded.
     */
    private static boolean ticking(Run r) {
        BlockPos lo = r.at(-2, 0, -2), hi = r.at(X1, 0, Z1);
        // Shifting right by 4 turns a block coordinate into a chunk coordinate. The arithmetic
        // shift rounds negatives down, e.g. -1 >> 4 == -1.
        for (int cx = lo.getX() >> 4; cx <= hi.getX() >> 4; cx++) {
            for (int cz = lo.getZ() >> 4; cz <= hi.getZ() >> 4; cz++) {
                if (!r.t().level.isPositionTickingWithEntitiesLoaded(
                        net.minecraft.world.level.ChunkPos.pack(cx, cz))) {
                    return false;
                }
            }
        }
        return true;
    }

    private static void reset(Run r) {
        SelfTest t = r.t();
        // Force-load the platform in three z bands, clear weather and mob spawning,
        // and remove every non-player entity over the platform.
        t.then(x -> {
            int bx = r.base().getX(), bz = r.base().getZ();
            // The bands cover z -8..308 with no gap. Each band spans at most 30 x 8 chunks, which
            // stays under the forceload command's 256-chunk limit. The whole area at once would be
            // up to about 30 x 21 chunks.
            for (int[] z : new int[][]{{-8, 95}, {96, 199}, {200, 308}}) {
                x.command(
                        "forceload add " + (bx - 8) + " " + (bz + z[0]) + " " + (bx + X1 + 6) + " " + (bz + z[1]));
            }
            x.command("weather clear");
            x.command("gamerule doMobSpawning false");
            net.minecraft.world.phys.AABB area =
                    new net.minecraft.world.phys.AABB(
                            net.minecraft.world.phys.Vec3.atCenterOf(r.at(-8, -60, -8)),
                            net.minecraft.world.phys.Vec3.atCenterOf(
                                    r.at(X1 + 6, 60, Z1 + 8)));
            // Players are kept; every other entity in the box is removed.
            x.level.getEntitiesOfClass(net.minecraft.world.entity.Entity.class, area, e -> !(
                            e instanceof net.minecraft.world.entity.player.Player))
                    .forEach(
                            net.minecraft.world.entity.Entity::discard);
            SelfTest.clearSpans(x.level, area);
        });
        // The platform is rebuilt only once every force-loaded chunk ticks.
        t.waitUntil("M9 platform: every force-loaded platform chunk ticks with its entities loaded",24000, () -> ticking(r),x -> {
            });
        // Clear the air above and lay a stone floor, SLAB rows per step.
        for (int z0 = -2; z0 <= Z1; z0 += SLAB) {
            // Copies for the lambda. The last slab is clipped to Z1: z0 runs -2, 6, ..., 294, and
            // that last step covers 294..300, 38 steps in all.
            int a = z0, b = Math.min(Z1, z0 + SLAB - 1);
            t.then(x -> {
                // Air from y 0 to 24 over the slab, then a stone floor at y -1.
                box(r, -2, 0, a, X1, 24, b, Blocks.AIR.defaultBlockState());
                box(r, -2, -1, a, X1, -1, b, Blocks.STONE.defaultBlockState());
            });
        }
        t.then(x -> Allanex.LOG.info("[TEST m9] platform at {}", r.base().toShortString()));
    }

    /**
     * Drops the three z bands that reset force-loaded, with the same corners.
     */
    private static void release(Run r) {
        r.t().then(x -> {
            int bx = r.base().getX(), bz = r.base().getZ();
            for (int[] z : new int[][]{{-8, 95}, {96, 199}, {200, 308}}) {
                x.command(
                        "forceload remove " + (bx - 8) + " " + (bz + z[0]) + " " + (bx + X1 + 6) + " " + (bz + z[1]));
            }
        });
    }
}
