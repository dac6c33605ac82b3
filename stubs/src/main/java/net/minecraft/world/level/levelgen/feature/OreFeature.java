// Stand-in for the game's ore vein feature (net.minecraft.world.level.levelgen.feature.OreFeature): a blob replacing its targets.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.ChunkGenerator;

public class OreFeature implements Feature {
    public static final MapCodec<OreFeature> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            BlockReplacement.CODEC.listOf().fieldOf("targets").forGetter(f -> f.targets),
            Codec.intRange(0, 64).fieldOf("size").forGetter(f -> f.size),
            Codec.floatRange(0.0f, 1.0f).fieldOf("discard_chance_on_air_exposure").forGetter(f -> f.discardChanceOnAirExposure)
    ).apply(i, OreFeature::new));

    private final List<BlockReplacement> targets;
    private final int size;
    private final float discardChanceOnAirExposure;

    public OreFeature(List<BlockReplacement> targets, int size, float discardChanceOnAirExposure) {
        this.targets = List.copyOf(targets);
        this.size = size;
        this.discardChanceOnAirExposure = discardChanceOnAirExposure;
    }

    @Override
    public MapCodec<OreFeature> codec() {
        return CODEC;
    }

    /** Grows a vein of up to size blocks from origin by random steps; answers whether any block was placed. */
    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        // Each of the size steps places at most one block and then moves one block in a random
        // direction, so the vein is a random walk. In the game, the ore feature instead fills
        // overlapping spheres along a random line segment.
        boolean placed = false;
        BlockPos p = origin;
        for (int n = 0; n < size; n++) {
            if (!level.isOutsideBuildHeight(p)) {
                BlockState existing = level.getBlockState(p);
                for (BlockReplacement t : targets) {
                    if (t.canReplace(existing) && !(exposedToAir(level, p) && random.nextFloat() < discardChanceOnAirExposure)) {
                        setBlock(level, p, t.state());
                        placed = true;
                        break;
                    }
                }
            }
            p = p.relative(Direction.getRandom(random));
        }
        return placed;
    }

    private static boolean exposedToAir(WorldGenLevel level, BlockPos p) {
        for (Direction d : Direction.values()) if (level.getBlockState(p.relative(d)).isAir()) return true;
        return false;
    }
}
