// Stand-in for the game's geode feature (net.minecraft.world.level.levelgen.feature.GeodeFeature); world generation is inert.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** A geode as its data gives it: the layer block providers are kept as read; nothing is generated. */
public class GeodeFeature implements Feature {
    public static final MapCodec<GeodeFeature> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            Codec.PASSTHROUGH.fieldOf("blocks").forGetter(f -> f.blocks)
    ).apply(i, GeodeFeature::new));

    private final Dynamic<?> blocks;

    public GeodeFeature(Dynamic<?> blocks) {
        this.blocks = blocks;
    }

    @Override
    public MapCodec<GeodeFeature> codec() {
        return CODEC;
    }

    /** World generation is inert: no geode is placed. */
    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        return false;
    }
}
