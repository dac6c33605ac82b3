/*
 * Generates an ore vein through a wrapped OreFeature and, when the config flag is on, may add an
 * outcrop block on the surface above it. place() counts matching target states in a cube around
 * the origin before and after the vein is placed, and that difference must reach minBlocks. It
 * then reads the ocean-floor heightmap in the origin's column and rejects a surface more than
 * maxDepth above the origin. The outcrop goes only on a spot that is air, water or replaceable,
 * over a sturdy floor. place() always returns the vein's own result, so the outcrop never changes
 * whether the feature counts as placed.
 */
package dev.allanex.processing;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.allanex.config.AllanexConfig;
import dev.allanex.registry.AllanexBlocks;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.levelgen.feature.BlockReplacement;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.feature.OreFeature;
import net.minecraft.world.level.material.Fluids;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Wraps {@link OreFeature}. When outcrops are enabled, the vein placed at least {@code min_blocks}
 * target blocks and the surface above the origin is at most {@code max_depth} blocks up, an
 * {@link OreOutcropBlock} is placed on that surface.
 */
public final class OutcropOreFeature implements Feature {
    /**
     * Decoded ranges are size 0 to 64, discard chance 0 to 1 and min_blocks 0 to 4096; max_depth
     * may be left out and then defaults to 128.
     */
    public static final MapCodec<OutcropOreFeature> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            BlockReplacement.CODEC.listOf().fieldOf("targets").forGetter(f -> f.targets),
            Codec.intRange(0, 64).fieldOf("size").forGetter(f -> f.size),
            Codec.floatRange(0.0f, 1.0f).fieldOf("discard_chance_on_air_exposure").forGetter(f -> f.discard),
            OreOutcropBlock.Ore.CODEC.fieldOf("ore").forGetter(f -> f.ore),
            Codec.intRange(0, 4096).fieldOf("min_blocks").forGetter(f -> f.minBlocks),
            Codec.intRange(0, 4096).optionalFieldOf("max_depth", 128).forGetter(f -> f.maxDepth)
    ).apply(i, OutcropOreFeature::new));

    public static final DeferredRegister<MapCodec<? extends Feature>> TYPES =
            DeferredRegister.create(Registries.FEATURE_TYPE, "allanex");
    /**
     * Registers the codec as feature type outcrop_ore under the allanex namespace; TYPE resolves
     * only once TYPES itself has been registered.
     */
    public static final DeferredHolder<MapCodec<? extends Feature>, MapCodec<OutcropOreFeature>> TYPE =
            TYPES.register("outcrop_ore", () -> CODEC);

    private final List<BlockReplacement> targets;
    private final int size;
    private final float discard;
    private final OreOutcropBlock.Ore ore;
    private final int minBlocks;
    private final int maxDepth;
    /**
     * Built once from the same targets, size and discard chance, and reused for every placement.
     */
    private final OreFeature vein;

    public OutcropOreFeature(List<BlockReplacement> targets, int size, float discard,
                             OreOutcropBlock.Ore ore, int minBlocks, int maxDepth) {
        this.targets = targets;
        this.size = size;
        this.discard = discard;
        this.ore = ore;
        this.minBlocks = minBlocks;
        this.maxDepth = maxDepth;
        this.vein = new OreFeature(targets, size, discard);
    }

    @Override
    public MapCodec<OutcropOreFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        // Flag off → plain vanilla ore.
        if (!AllanexConfig.WORLDGEN_OUTCROPS_ENABLED.get()) {
            return vein.place(level, generator, random, origin);
        }

        // Half the vein size rounded up, capped at 16; size 9 gives radius 5, which is an 11 by 11
        // by 11 cube.
        int radius = Math.min(16, (size + 1) / 2);
        int before = countTargets(level, origin, radius);
        boolean placedAny = vein.place(level, generator, random, origin);
        // Target states already present in the cube are subtracted, so only blocks this vein call
        // produced count toward minBlocks.
        int placed = countTargets(level, origin, radius) - before;

        // Gate 1: enough blocks were actually placed.
        if (placed < minBlocks) {
            return placedAny;
        }

        // Gate 2: the ocean-floor surface above the origin is no more than maxDepth blocks up.
        int y = level.getHeight(Heightmap.Types.OCEAN_FLOOR_WG, origin.getX(), origin.getZ());
        // Example: an origin at y 20 under a surface at y 90 gives 70, which passes the default
        // depth of 128.
        if (y - origin.getY() > maxDepth) {
            return placedAny;
        }

        BlockPos at = new BlockPos(origin.getX(), y, origin.getZ());
        BlockPos below = at.below();
        BlockState state = level.getBlockState(at);
        // Waterlogged only when the surface spot holds a water source, not flowing water.
        boolean byWater = level.getFluidState(at).isSourceOfType(Fluids.WATER);

        // Without a sturdy top face below and an overwritable spot, no outcrop is set and the
        // vein's result is still returned.
        if (level.getBlockState(below).isFaceSturdy(level, below, Direction.UP)
                && (state.isAir() || state.is(Blocks.WATER) || state.is(BlockTags.REPLACEABLE))) {
            BlockState os = AllanexBlocks.ORE_OUTCROP.get().defaultBlockState()
                    .setValue(OreOutcropBlock.ORE, ore)
                    .setValue(OreOutcropBlock.WATERLOGGED, byWater);
            setBlock(level, at, os);
        }
        return placedAny;
    }

    private int countTargets(WorldGenLevel level, BlockPos origin, int radius) {
        int n = 0;
        for (BlockPos p : BlockPos.betweenClosed(origin.offset(-radius, -radius, -radius),
                origin.offset(radius, radius, radius))) {
            // Near the build limits the cube can reach past the world's top or bottom, so those
            // positions are skipped.
            if (level.isOutsideBuildHeight(p)) continue;
            BlockState s = level.getBlockState(p);
            for (BlockReplacement t : targets) {
                // Compared by reference against each target's exact state, so other states of the
                // same block do not count; break stops one block from being counted twice when
                // several targets share a state.
                if (s == t.state()) { n++; break; }
            }
        }
        return n;
    }
}
