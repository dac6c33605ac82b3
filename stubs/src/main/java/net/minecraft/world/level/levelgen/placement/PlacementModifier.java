// Stand-in for the game's placement rules (net.minecraft.world.level.levelgen.placement.PlacementModifier): the kinds the data uses.
package net.minecraft.world.level.levelgen.placement;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.chunk.ChunkGenerator;

/** One rule of a placed feature: turns a position into none, one or several. */
public interface PlacementModifier {
    Map<Identifier, MapCodec<? extends PlacementModifier>> TYPES = Map.of(
            Identifier.withDefaultNamespace("count"), Count.CODEC,
            Identifier.withDefaultNamespace("rarity_filter"), RarityFilter.CODEC,
            Identifier.withDefaultNamespace("in_square"), InSquare.CODEC,
            Identifier.withDefaultNamespace("height_range"), HeightRange.CODEC,
            Identifier.withDefaultNamespace("biome"), BiomeFilter.CODEC);
    Codec<PlacementModifier> CODEC = Identifier.CODEC.dispatch(PlacementModifier::type, TYPES::get);

    Identifier type();

    List<BlockPos> getPositions(Context context, RandomSource random, BlockPos pos);

    /** Where the rules run: the generating chunk's level view, its generator, and the placed feature they belong to. */
    record Context(WorldGenLevel level, ChunkGenerator generator, PlacedFeature placed) {}

    /** The position, count times. */
    record Count(int count) implements PlacementModifier {
        static final MapCodec<Count> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(0, 256).fieldOf("count").forGetter(Count::count)
        ).apply(i, Count::new));

        @Override
        public Identifier type() {
            return Identifier.withDefaultNamespace("count");
        }

        @Override
        public List<BlockPos> getPositions(Context context, RandomSource random, BlockPos pos) {
            return Collections.nCopies(count, pos);
        }
    }

    /** The position, once in chance times. */
    record RarityFilter(int chance) implements PlacementModifier {
        static final MapCodec<RarityFilter> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.intRange(1, Integer.MAX_VALUE).fieldOf("chance").forGetter(RarityFilter::chance)
        ).apply(i, RarityFilter::new));

        @Override
        public Identifier type() {
            return Identifier.withDefaultNamespace("rarity_filter");
        }

        @Override
        public List<BlockPos> getPositions(Context context, RandomSource random, BlockPos pos) {
            return random.nextFloat() < 1.0F / chance ? List.of(pos) : List.of();
        }
    }

    /** The position moved to a random column of its chunk (0 to 15 blocks east and south). */
    record InSquare() implements PlacementModifier {
        static final MapCodec<InSquare> CODEC = MapCodec.unit(new InSquare());

        @Override
        public Identifier type() {
            return Identifier.withDefaultNamespace("in_square");
        }

        @Override
        public List<BlockPos> getPositions(Context context, RandomSource random, BlockPos pos) {
            return List.of(pos.offset(random.nextInt(16), 0, random.nextInt(16)));
        }
    }

    /** The position moved to a y drawn evenly from min_inclusive to max_inclusive of a uniform height; none if they cross. */
    record HeightRange(VerticalAnchor min, VerticalAnchor max) implements PlacementModifier {
        private static final Codec<HeightRange> UNIFORM = RecordCodecBuilder.create(i -> i.group(
                VerticalAnchor.CODEC.fieldOf("min_inclusive").forGetter(HeightRange::min),
                VerticalAnchor.CODEC.fieldOf("max_inclusive").forGetter(HeightRange::max)
        ).apply(i, HeightRange::new));
        static final MapCodec<HeightRange> CODEC = UNIFORM.fieldOf("height");

        @Override
        public Identifier type() {
            return Identifier.withDefaultNamespace("height_range");
        }

        @Override
        public List<BlockPos> getPositions(Context context, RandomSource random, BlockPos pos) {
            int lo = min.resolve(context.level()), hi = max.resolve(context.level());
            return lo > hi ? List.of() : List.of(new BlockPos(pos.getX(), random.nextIntBetweenInclusive(lo, hi), pos.getZ()));
        }
    }

    /** A y given as absolute, above_bottom (from the level's lowest y) or below_top (from its highest). */
    record VerticalAnchor(Optional<Integer> absolute, Optional<Integer> aboveBottom, Optional<Integer> belowTop) {
        static final Codec<VerticalAnchor> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.optionalFieldOf("absolute").forGetter(VerticalAnchor::absolute),
                Codec.INT.optionalFieldOf("above_bottom").forGetter(VerticalAnchor::aboveBottom),
                Codec.INT.optionalFieldOf("below_top").forGetter(VerticalAnchor::belowTop)
        ).apply(i, VerticalAnchor::new));

        int resolve(WorldGenLevel level) {
            if (absolute.isPresent()) return absolute.get();
            if (aboveBottom.isPresent()) return level.getMinY() + aboveBottom.get();
            return level.getMaxY() - belowTop.orElse(0);
        }
    }

    /** The position, if the biome there has this placed feature. */
    record BiomeFilter() implements PlacementModifier {
        static final MapCodec<BiomeFilter> CODEC = MapCodec.unit(new BiomeFilter());

        @Override
        public Identifier type() {
            return Identifier.withDefaultNamespace("biome");
        }

        @Override
        public List<BlockPos> getPositions(Context context, RandomSource random, BlockPos pos) {
            boolean has = context.generator().features(context.level().getLevel().getBiome(pos)).values().stream()
                    .anyMatch(step -> step.contains(context.placed()));
            return has ? List.of(pos) : List.of();
        }
    }
}
