// Stand-in for the game's geode feature (net.minecraft.world.level.levelgen.feature.GeodeFeature): a hollow of layered shells.
package net.minecraft.world.level.levelgen.feature;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.chunk.ChunkGenerator;

/**
 * A geode, plainly: distribution_points points lie up to point_offset blocks from the origin in each axis; a block's
 * depth is its distance to the nearest point, scaled so that the outer layer ends outer_wall_distance blocks out, plus
 * up to noise_multiplier at random. Below filling it takes the filling, below inner_layer the inner layer (the
 * alternate one at use_alternate_layer0_chance), then the middle and outer layers; blocks in cannot_replace stay, and
 * no geode is made when invalid_blocks_threshold of the points lie in invalid_blocks. A crack (generate_crack_chance)
 * fills, with the filling, the geode's blocks within base_crack_size / 2 of a horizontal half-line from a start up to
 * crack_point_offset blocks from the origin. Then each (alternate, if placements_require_layer0_alternate) inner block
 * gets, at use_potential_placements_chance, one of the inner_placements on a side that holds the filling, facing out
 * of the shell. Only blocks within min_gen_offset to max_gen_offset of the origin in each axis are set.
 */
public class GeodeFeature implements Feature {
    /** A block state provider of the simple kind: always its state. */
    private static final Codec<BlockState> PROVIDER = BlockState.CODEC.fieldOf("state").codec();

    record LayerBlocks(BlockState filling, BlockState inner, BlockState alternateInner, BlockState middle, BlockState outer,
                       List<BlockState> innerPlacements, TagKey<Block> cannotReplace, TagKey<Block> invalidBlocks) {
        /**
         * Each provider here reads only a {"state": ...} object; the game's block state providers
         * dispatch on a type field and come in many kinds.
         */
        static final Codec<LayerBlocks> CODEC = RecordCodecBuilder.create(i -> i.group(
                PROVIDER.fieldOf("filling_provider").forGetter(LayerBlocks::filling),
                PROVIDER.fieldOf("inner_layer_provider").forGetter(LayerBlocks::inner),
                PROVIDER.fieldOf("alternate_inner_layer_provider").forGetter(LayerBlocks::alternateInner),
                PROVIDER.fieldOf("middle_layer_provider").forGetter(LayerBlocks::middle),
                PROVIDER.fieldOf("outer_layer_provider").forGetter(LayerBlocks::outer),
                BlockState.CODEC.listOf(1, Integer.MAX_VALUE).fieldOf("inner_placements").forGetter(LayerBlocks::innerPlacements),
                TagKey.hashedCodec(Registries.BLOCK).fieldOf("cannot_replace").forGetter(LayerBlocks::cannotReplace),
                TagKey.hashedCodec(Registries.BLOCK).fieldOf("invalid_blocks").forGetter(LayerBlocks::invalidBlocks)
        ).apply(i, LayerBlocks::new));
    }

    record Layers(double filling, double inner, double middle, double outer) {
        static final Codec<Layers> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("filling").forGetter(Layers::filling),
                Codec.DOUBLE.fieldOf("inner_layer").forGetter(Layers::inner),
                Codec.DOUBLE.fieldOf("middle_layer").forGetter(Layers::middle),
                Codec.DOUBLE.fieldOf("outer_layer").forGetter(Layers::outer)
        ).apply(i, Layers::new));
    }

    record Crack(double chance, double size, int pointOffset) {
        static final Codec<Crack> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.DOUBLE.fieldOf("generate_crack_chance").forGetter(Crack::chance),
                Codec.DOUBLE.fieldOf("base_crack_size").forGetter(Crack::size),
                Codec.INT.fieldOf("crack_point_offset").forGetter(Crack::pointOffset)
        ).apply(i, Crack::new));
    }

    /** An int drawn evenly from min_inclusive to max_inclusive (a uniform int provider). */
    record Uniform(int min, int max) {
        /**
         * Reads only min_inclusive and max_inclusive; the game's int providers also take a plain
         * int or other kinds.
         */
        static final Codec<Uniform> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.INT.fieldOf("min_inclusive").forGetter(Uniform::min),
                Codec.INT.fieldOf("max_inclusive").forGetter(Uniform::max)
        ).apply(i, Uniform::new));

        int sample(RandomSource random) {
            return random.nextIntBetweenInclusive(min, max);
        }
    }

    /**
     * Every field is required and unchecked here; the game's codec gives several of them defaults
     * and range limits.
     */
    public static final MapCodec<GeodeFeature> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            LayerBlocks.CODEC.fieldOf("blocks").forGetter(f -> f.blocks),
            Layers.CODEC.fieldOf("layers").forGetter(f -> f.layers),
            Crack.CODEC.fieldOf("crack").forGetter(f -> f.crack),
            Codec.DOUBLE.fieldOf("use_potential_placements_chance").forGetter(f -> f.placementChance),
            Codec.DOUBLE.fieldOf("use_alternate_layer0_chance").forGetter(f -> f.alternateChance),
            Codec.BOOL.fieldOf("placements_require_layer0_alternate").forGetter(f -> f.placementsNeedAlternate),
            Uniform.CODEC.fieldOf("outer_wall_distance").forGetter(f -> f.outerWallDistance),
            Uniform.CODEC.fieldOf("distribution_points").forGetter(f -> f.distributionPoints),
            Uniform.CODEC.fieldOf("point_offset").forGetter(f -> f.pointOffset),
            Codec.INT.fieldOf("min_gen_offset").forGetter(f -> f.minGenOffset),
            Codec.INT.fieldOf("max_gen_offset").forGetter(f -> f.maxGenOffset),
            Codec.DOUBLE.fieldOf("noise_multiplier").forGetter(f -> f.noiseMultiplier),
            Codec.INT.fieldOf("invalid_blocks_threshold").forGetter(f -> f.invalidBlocksThreshold)
    ).apply(i, GeodeFeature::new));

    private final LayerBlocks blocks;
    private final Layers layers;
    private final Crack crack;
    private final double placementChance;
    private final double alternateChance;
    private final boolean placementsNeedAlternate;
    private final Uniform outerWallDistance;
    private final Uniform distributionPoints;
    private final Uniform pointOffset;
    private final int minGenOffset;
    private final int maxGenOffset;
    private final double noiseMultiplier;
    private final int invalidBlocksThreshold;

    public GeodeFeature(LayerBlocks blocks, Layers layers, Crack crack, double placementChance, double alternateChance,
                        boolean placementsNeedAlternate, Uniform outerWallDistance, Uniform distributionPoints,
                        Uniform pointOffset, int minGenOffset, int maxGenOffset, double noiseMultiplier,
                        int invalidBlocksThreshold) {
        this.blocks = blocks;
        this.layers = layers;
        this.crack = crack;
        this.placementChance = placementChance;
        this.alternateChance = alternateChance;
        this.placementsNeedAlternate = placementsNeedAlternate;
        this.outerWallDistance = outerWallDistance;
        this.distributionPoints = distributionPoints;
        this.pointOffset = pointOffset;
        this.minGenOffset = minGenOffset;
        this.maxGenOffset = maxGenOffset;
        this.noiseMultiplier = noiseMultiplier;
        this.invalidBlocksThreshold = invalidBlocksThreshold;
    }

    @Override
    public MapCodec<GeodeFeature> codec() {
        return CODEC;
    }

    @Override
    public boolean place(WorldGenLevel level, ChunkGenerator generator, RandomSource random, BlockPos origin) {
        int reach = outerWallDistance.sample(random);
        List<BlockPos> points = new ArrayList<>();
        int invalid = 0;
        for (int n = distributionPoints.sample(random); n > 0; n--) {
            int off = pointOffset.sample(random);
            BlockPos p = origin.offset(random.nextIntBetweenInclusive(-off, off), random.nextIntBetweenInclusive(-off, off),
                    random.nextIntBetweenInclusive(-off, off));
            // Only invalid_blocks counts here; the game also counts a point that lies in air.
            if (level.getBlockState(p).is(blocks.invalidBlocks())) invalid++;
            points.add(p);
        }
        if (invalid >= invalidBlocksThreshold) return false;

        double scale = layers.outer() / reach;
        int box = reach + pointOffset.max();
        int lo = Math.max(-box, minGenOffset), hi = Math.min(box, maxGenOffset);
        List<BlockPos> geode = new ArrayList<>(), inner = new ArrayList<>();
        for (int dx = lo; dx <= hi; dx++) {
            for (int dy = lo; dy <= hi; dy++) {
                for (int dz = lo; dz <= hi; dz++) {
                    BlockPos p = origin.offset(dx, dy, dz);
                    double nearest = Double.MAX_VALUE;
                    for (BlockPos q : points) nearest = Math.min(nearest, Math.sqrt(p.distSqr(q)));
                    // Depth here is the nearest point's scaled distance plus even random jitter;
                    // the game sums inverse square roots of every point's distance and adds noise
                    // seeded from the world seed.
                    double depth = nearest * scale + noiseMultiplier * (2 * random.nextDouble() - 1);
                    if (depth >= layers.outer() || level.getBlockState(p).is(blocks.cannotReplace())) continue;
                    BlockState state;
                    if (depth < layers.filling()) {
                        state = blocks.filling();
                    } else if (depth < layers.inner()) {
                        boolean alternate = random.nextDouble() < alternateChance;
                        state = alternate ? blocks.alternateInner() : blocks.inner();
                        if (alternate || !placementsNeedAlternate) inner.add(p);
                    } else {
                        state = depth < layers.middle() ? blocks.middle() : blocks.outer();
                    }
                    setBlock(level, p, state);
                    geode.add(p);
                }
            }
        }

        // The crack here is a half-line filled with the filling; the game opens it as air where
        // the crack points' inverse distances sum high enough.
        if (random.nextDouble() < crack.chance()) {
            Direction way = Direction.from2DDataValue(random.nextInt(4));
            int o = crack.pointOffset();
            BlockPos start = origin.offset(random.nextIntBetweenInclusive(-o, o), random.nextIntBetweenInclusive(-o, o),
                    random.nextIntBetweenInclusive(-o, o));
            double radius = crack.size() / 2;
            for (BlockPos p : geode) {
                BlockPos v = p.subtract(start);
                double along = v.getX() * way.getStepX() + v.getY() * way.getStepY() + v.getZ() * way.getStepZ();
                if (along >= 0 && v.distSqr(BlockPos.ZERO) - along * along <= radius * radius) setBlock(level, p, blocks.filling());
            }
        }

        for (BlockPos p : inner) {
            BlockState shell = level.getBlockState(p);
            if (shell != blocks.inner() && shell != blocks.alternateInner() || random.nextDouble() >= placementChance) continue;
            List<Direction> open = new ArrayList<>();
            // Here only sides holding the filling count, and one is picked at random; the game
            // tries the sides in order for air or water and sets waterlogging too.
            for (Direction d : Direction.values()) if (level.getBlockState(p.relative(d)) == blocks.filling()) open.add(d);
            if (open.isEmpty()) continue;
            Direction out = open.get(random.nextInt(open.size()));
            BlockState placement = blocks.innerPlacements().get(random.nextInt(blocks.innerPlacements().size()));
            if (placement.hasProperty(BlockStateProperties.FACING)) placement = placement.setValue(BlockStateProperties.FACING, out);
            setBlock(level, p.relative(out), placement);
        }
        return true;
    }
}
