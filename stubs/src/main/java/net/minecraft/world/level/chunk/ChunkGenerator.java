// Stand-in for the game's chunk generator (net.minecraft.world.level.chunk.ChunkGenerator): places the features the biome modifiers add.
package net.minecraft.world.level.chunk;

import java.util.ArrayList;
import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.registries.Registries;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.levelgen.placement.PlacementModifier;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.registries.NeoForgeRegistries;

/** The flat world's layers come from the level; this runs the placed features of a new chunk's biome over them. */
public class ChunkGenerator {
    private final RegistryAccess registries;
    private final Map<Holder<Biome>, Map<GenerationStep.Decoration, List<PlacedFeature>>> byBiome = new HashMap<>();

    public ChunkGenerator(RegistryAccess registries) {
        this.registries = registries;
    }

    /** The placed features the biome modifiers add to biome, by step in the game's order. */
    public Map<GenerationStep.Decoration, List<PlacedFeature>> features(Holder<Biome> biome) {
        return byBiome.computeIfAbsent(biome, b -> {
            Map<GenerationStep.Decoration, List<PlacedFeature>> steps = new EnumMap<>(GenerationStep.Decoration.class);
            for (BiomeModifier m : registries.lookupOrThrow(NeoForgeRegistries.Keys.BIOME_MODIFIERS)) {
                if (!m.biomes().contains(b)) continue;
                for (Holder<PlacedFeature> f : m.features()) steps.computeIfAbsent(m.step(), s -> new ArrayList<>()).add(f.value());
            }
            return steps;
        });
    }

    /**
     * Places the features of the chunk's biome step by step, each from the chunk's corner through its rules. Each
     * placed feature gets its own random, seeded from the world seed, the chunk and the feature's place in the list.
     */
    public void applyBiomeDecoration(WorldGenLevel level, ChunkAccess chunk, long worldSeed) {
        ChunkPos pos = chunk.getPos();
        BlockPos corner = pos.getWorldPosition();
        carve(level, corner, RandomSource.create(seed(worldSeed, pos, -1)));
        Registry<Feature> configured = registries.lookupOrThrow(Registries.FEATURE);
        int index = 0;
        for (List<PlacedFeature> step : features(level.getLevel().getBiome(corner)).values()) {
            for (PlacedFeature placed : step) {
                RandomSource random = RandomSource.create(seed(worldSeed, pos, index++));
                Feature feature = configured.getValue(placed.feature());
                if (feature != null) placed.place(new PlacementModifier.Context(level, this, placed), feature, random, corner);
            }
        }
    }

    /**
     * Caves, carved before the features as in the game: one to four tunnels of air a chunk, wandering between y -61 and
     * -3 within the chunk's columns (the flat world's surface and the test floors above y 0 stay whole).
     */
    private static void carve(WorldGenLevel level, BlockPos corner, RandomSource random) {
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        BlockState air = Blocks.AIR.defaultBlockState();
        for (int tunnel = 1 + random.nextInt(4); tunnel > 0; tunnel--) {
            double x = 2 + random.nextInt(12), y = -56 + random.nextInt(48), z = 2 + random.nextInt(12);
            double yaw = random.nextDouble() * Math.PI * 2;
            for (int step = 0; step < 24 && x >= 2 && x < 14 && z >= 2 && z < 14; step++) {
                for (int dx = -2; dx <= 2; dx++) {
                    for (int dy = -2; dy <= 2; dy++) {
                        for (int dz = -2; dz <= 2; dz++) {
                            if (dx * dx + dy * dy + dz * dz > 4) continue;
                            level.setBlock(p.set(corner.getX() + (int) x + dx, (int) y + dy, corner.getZ() + (int) z + dz), air, 2);
                        }
                    }
                }
                x += Math.cos(yaw) * 0.7;
                z += Math.sin(yaw) * 0.7;
                y = Math.clamp(y + random.nextDouble() - 0.5, -59, -5);
                yaw += (random.nextDouble() - 0.5) * 0.8;
            }
        }
    }

    /** The seed mixed with the chunk and the index (MurmurHash3's finaliser), so neighbours' randoms don't run alike. */
    private static long seed(long worldSeed, ChunkPos pos, int index) {
        long h = ((worldSeed * 31 + pos.x()) * 31 + pos.z()) * 31 + index;
        h = (h ^ h >>> 33) * 0xff51afd7ed558ccdL;
        h = (h ^ h >>> 33) * 0xc4ceb9fe1a85ec53L;
        return h ^ h >>> 33;
    }
}
