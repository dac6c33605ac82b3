// Stand-in for the loader's biome modifiers (net.neoforged.neoforge.common.world.BiomeModifier): the kind the data uses, neoforge:add_features.
package net.neoforged.neoforge.common.world;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.RegistryCodecs;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.GenerationStep;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;

/** add_features: the placed features join the step of every biome in biomes. */
public record BiomeModifier(HolderSet<Biome> biomes, HolderSet<PlacedFeature> features, GenerationStep.Decoration step) {
    private static final Identifier ADD_FEATURES = Identifier.fromNamespaceAndPath("neoforge", "add_features");
    private static final MapCodec<BiomeModifier> ADD_FEATURES_CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
            RegistryCodecs.homogeneousList(Registries.BIOME).fieldOf("biomes").forGetter(BiomeModifier::biomes),
            RegistryCodecs.homogeneousList(Registries.PLACED_FEATURE).fieldOf("features").forGetter(BiomeModifier::features),
            GenerationStep.Decoration.CODEC.fieldOf("step").forGetter(BiomeModifier::step)
    ).apply(i, BiomeModifier::new));
    /**
     * Every modifier encodes as neoforge:add_features, the only type that decodes here; the loader
     * instead dispatches through a registry of modifier serializers that also holds types such as
     * remove_features and add_spawns.
     */
    public static final Codec<BiomeModifier> DIRECT_CODEC =
            Identifier.CODEC.dispatch(m -> ADD_FEATURES, type -> type.equals(ADD_FEATURES) ? ADD_FEATURES_CODEC : null);
}
