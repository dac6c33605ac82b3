package dev.allanex.colony;

import com.mojang.authlib.GameProfile;

import dev.allanex.Allanex;
import dev.allanex.config.AllanexConfig;
import dev.allanex.network.AllanexNetwork;
import dev.allanex.network.SeedUnpackPayload;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexComponents;

import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;
import net.nikdo53.tinymultiblocklib.block.BaseMultiblock;

import org.jspecify.annotations.Nullable;

/**
 * Lands an Autarky Seed: its {@link SeedLayout} of one or more Patterns is checked against the
 * landing site, then the outpost core is planted and starts unpacking the rest.
 * - The thrower must be able to manage an active colony of a high enough tier in this dimension.
 * - The footprint's chunks must be loaded, it must hold no block entities, and at most half of its
 *   surface may be fluid.
 * - Non-replaceable blocks in the core's multiblock space are only cleared when the colony owner
 *   is allowed to break them.
 */
public final class SeedLanding {
    /** Radius of the unpack broadcast. */
    public static final double PAYLOAD_RANGE = 160.0;

    /**
     * Shared by every landing on the server and overwritten by each call to land, so it only
     * describes the most recent attempt.
     */
    private static @Nullable String lastFailure;

    private SeedLanding() {}

    /** The reason the most recent landing attempt failed - null after a success. */
    public static @Nullable String lastFailure() {
        return lastFailure;
    }

    /** The nearest colony in the landing dimension that the player may manage. */
    public static @Nullable Colony colonyOf(ServerLevel level, java.util.UUID player, BlockPos at) {
        // The strict less-than keeps the first colony found when two are equally near.
        Colony best = null;
        for (Colony c : Colonies.registry().all()) {
            if (c.dimension.equals(level.dimension())
                    && c.canManage(player)
                    && (best == null
                            || Outposts.horizontal(c.corePos, at) < Outposts.horizontal(best.corePos, at))) {
                best = c;
            }
        }
        return best;
    }

    /**
     * Try to land the seed in {@code stack} at {@code at}, turned to {@code facing}. Returns the
     * translation key of the failure, or null on success; the outcome is also kept for
     * {@link #lastFailure()}.
     */
    public static @Nullable String land(
            ServerLevel level, ItemStack stack, java.util.UUID thrower, Direction facing, BlockPos at) {
        var why = tryLand(level, stack, thrower, facing, at);
        lastFailure = why;
        if (why != null) {
            Allanex.LOG.info("[colony] seed landing at {} failed: {}", at.toShortString(), why);
        }
        return why;
    }

    /** Validate everything, then commit from one checked world placement. */
    private static @Nullable String tryLand(
            ServerLevel level, ItemStack stack, java.util.UUID thrower, Direction facing, BlockPos at) {
        var contents = stack.get(AllanexComponents.SEED_CONTENTS.get());
        if (contents == null || contents.entries().isEmpty())
            return "message.allanex.seed.empty";
        if (!AllanexConfig.SEED_ENABLED.get())
            return "message.allanex.seed.disabled";

        // The nearest colony the thrower may manage.
        var c = colonyOf(level, thrower, at);
        if (c == null)
            return "message.allanex.outpost.no_colony";
        if (c.tier < 6 || c.state != Colony.State.ACTIVE)
            return "message.allanex.seed.tier";

        // The tier's outpost half is the support budget, so the core's farthest horizontal edge
        // distance must fit within it.
        var result = SeedLayout.check(level.getServer(), contents.entries(), ColonyTiers.outpostHalf(c.tier));
        if (result.problem() == SeedLayout.Problem.NO_PATTERN || result.problem() == SeedLayout.Problem.NOT_OUTPOST)
            return "message.allanex.seed.patterns";
        if (result.problem() != SeedLayout.Problem.NONE)
            return "message.allanex.seed.layout";

        // This first placement only fixes the horizontal extent for the chunk check; the height
        // passed here is discarded below.
        var world = SeedLayout.place(result, at.getX(), 0, at.getZ(), SeedLayout.facing(facing));
        // An arithmetic shift by 4 floors to chunk coordinates, so -1 maps to chunk -1, not 0.
        for (int cx = world.min().getX() >> 4; cx <= world.max().getX() >> 4; cx++) {
            for (int cz = world.min().getZ() >> 4; cz <= world.max().getZ() >> 4; cz++) {
                if (!level.hasChunk(cx, cz)) return "message.allanex.seed.chunks";
            }
        }

        int[] floors = new int[world.size().getX() * world.size().getZ()];
        int k = 0;
        int lowest = Integer.MAX_VALUE;
        int fluid = 0;
        for (int x = world.min().getX(); x <= world.max().getX(); x++) {
            for (int z = world.min().getZ(); z <= world.max().getZ(); z++) {
                // The heightmap gives the first free y, so subtracting 1 yields the top solid
                // block of the column, ignoring leaves.
                int h = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
                floors[k++] = h;
                lowest = Math.min(lowest, h);
                int surface = level.getHeight(net.minecraft.world.level.levelgen.Heightmap.Types.WORLD_SURFACE, x, z) - 1;
                // Any column whose topmost block holds a fluid counts, including waterlogged
                // blocks.
                fluid += level.getBlockState(new BlockPos(x, surface, z)).getFluidState().isEmpty() ? 0 : 1;
            }
        }
        int[] sorted = floors.clone();
        java.util.Arrays.sort(sorted);
        // This is the lower median of the column floors, e.g. sorted floors 60, 61, 63, 70 give
        // index 1 and a floor of 61, so the footprint base becomes 62.
        int support = sorted[(sorted.length - 1) / 2];
        world = SeedLayout.place(result, at.getX(), support, at.getZ(), SeedLayout.facing(facing));
        var core = SeedLayout.coreWorld(result, world);
        var coreFailure = Outposts.invalid(level, c, core);
        if (coreFailure != null)
            return coreFailure;
        // The lowest floor never exceeds the median, so the scan starts just above the lowest
        // column and also covers hollows below the base.
        if (blockEntityIn(level, world, Math.min(lowest + 1, support + 1)))
            return "message.allanex.seed.block_entity";
        // Exactly half is refused too, e.g. 50 fluid columns out of 100.
        if (fluid * 2 >= floors.length) return "message.allanex.seed.fluid";

        // Refuse before changing anything if the owner may not break a solid block in the core's space.
        var coreState = SeedLayout.coreState(result, world.rotation())
                .setValue(BaseMultiblock.CENTER, true);
        Set<BlockPos> space = ((BaseMultiblock) AllanexBlocks.OUTPOST_CORE.get())
                .getMultiblockShape(level, core, coreState).getGlobalPositions();
        // The break events are posted as a fake player carrying the owner's UUID, so protection
        // handlers judge the owner rather than the thrower.
        var owner = net.neoforged.neoforge.common.util.FakePlayerFactory.get(
                level, new GameProfile(c.owner, "[allanex]"));
        // Every position is checked before any is cleared, so a refusal leaves the world
        // unchanged.
        for (var p : space) {
            var st = level.getBlockState(p);
            if (!st.isAir() && !st.canBeReplaced()
                    && net.neoforged.neoforge.common.NeoForge.EVENT_BUS
                            .post(new net.neoforged.neoforge.event.level.block.BreakBlockEvent(level, p, st, owner))
                            .isCanceled())
                return "message.allanex.seed.protected";
        }
        // Only non-replaceable blocks count as material for the unpack; replaceable ones are
        // cleared without counting.
        long material = 0;
        for (var p : space) {
            var st = level.getBlockState(p);
            if (!st.isAir()) {
                material += st.canBeReplaced() ? 0 : 1;
                level.setBlock(p, net.minecraft.world.level.block.Blocks.AIR.defaultBlockState(), net.minecraft.world.level.block.Block.UPDATE_ALL);
            }
        }

        // Plant the core, then let it unpack the seed.
        if (!Outposts.plant(level, c, core, coreState, null)
                || !(level.getBlockEntity(core) instanceof OutpostCoreBlockEntity planted))
            return "message.allanex.outpost.blocked";
        Outposts.ticket(level, core, true);
        planted.startSeed(new SeedUnpack(contents, world, level.getGameTime(), material));

        // Broadcast the unpack visual for the footprint, centered on its base.
        var center = new Vec3(world.min().getX() + world.size().getX() / 2.0,
                world.min().getY(), world.min().getZ() + world.size().getZ() / 2.0);
        // The packet position is the floored center; the footprint corners travel alongside it.
        AllanexNetwork.toNear(level, center, PAYLOAD_RANGE,
                new SeedUnpackPayload(net.minecraft.core.BlockPos.containing(center),
                        world.min(), world.max(), level.getGameTime()));
        // Sound and screen shake at the footprint center.
        level.playSound(null, center.x, center.y, center.z,
                dev.allanex.registry.AllanexSounds.of("seed_unpack_wave"),
                net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 1.0f);
        dev.allanex.integration.AnthologyBridge.shake(level, center, 0.5f, 20, 24.0f);
        ColonyRuntime.of(c)
                .log("Autarky Seed landed at " + core.toShortString());
        dev.allanex.Allanex.LOG.info(
                "[colony] {} seed landed: core {}, footprint {} to {}, floor {}, {} blocks",
                c.name, core.toShortString(), world.min().toShortString(),
                world.max().toShortString(), support, result.blocks());
        return null;
    }

    /**
     * True when a block entity lies in the footprint between {@code bottom} and its top, or when one
     * of its chunks is not loaded.
     */
    private static boolean blockEntityIn(ServerLevel level, SeedLayout.World world, int bottom) {
        var a = world.min();
        var b = world.max();
        for (int cx = a.getX() >> 4; cx <= b.getX() >> 4; cx++)
            for (int cz = a.getZ() >> 4; cz <= b.getZ() >> 4; cz++) {
                var chunk = level.getChunkSource().getChunkNow(cx, cz);
                // A chunk that is not loaded counts as a hit, so the landing is refused rather
                // than scanned partially.
                if (chunk == null) return true;
                for (var be : chunk.getBlockEntities().values()) {
                    var p = be.getBlockPos();
                    // All bounds are inclusive, matching World.max.
                    if (p.getX() >= a.getX() && p.getX() <= b.getX()
                            && p.getZ() >= a.getZ() && p.getZ() <= b.getZ()
                            && p.getY() >= bottom && p.getY() <= b.getY()) return true;
                }
            }
        return false;
    }
}
