// Stand-in for the game's start-up initialisation of vanilla content (net.minecraft.server.Bootstrap).
package net.minecraft.server;

import java.util.List;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.levelgen.feature.GeodeFeature;
import net.minecraft.world.level.levelgen.feature.OreFeature;

public final class Bootstrap {
    /** The vanilla content holders, in the game's registry order; each registers its constants when it initialises. */
    private static final List<String> CONTENT = List.of(
            "net.minecraft.sounds.SoundEvents",
            "net.minecraft.core.component.DataComponents",
            "net.minecraft.core.particles.ParticleTypes",
            "net.minecraft.world.level.material.Fluids",
            "net.minecraft.world.level.block.Blocks",
            "net.minecraft.world.item.Items",
            "net.minecraft.world.level.block.entity.BlockEntityType",
            "net.minecraft.world.effect.MobEffects",
            "net.minecraft.world.entity.ai.attributes.Attributes",
            "net.minecraft.world.entity.ai.memory.MemoryModuleType",
            "net.minecraft.world.entity.EntityTypes",
            "net.minecraft.world.inventory.MenuType",
            "net.minecraft.world.item.crafting.RecipeType",
            "net.minecraft.world.item.crafting.RecipeSerializer");
    private static volatile boolean isBootstrapped;

    private Bootstrap() {
    }

    public static void bootStrap() {
        if (isBootstrapped) return;
        isBootstrapped = true;
        ClassLoader loader = Bootstrap.class.getClassLoader();
        for (String name : CONTENT) {
            try {
                Class.forName(name, true, loader);
            } catch (ClassNotFoundException e) {
                throw new IllegalStateException("Vanilla content class missing: " + name, e);
            }
        }
        // the vanilla feature types the data names ("type" of worldgen/feature files)
        Registry.register(BuiltInRegistries.FEATURE_TYPE, Identifier.withDefaultNamespace("ore"), OreFeature.CODEC);
        Registry.register(BuiltInRegistries.FEATURE_TYPE, Identifier.withDefaultNamespace("geode"), GeodeFeature.CODEC);
        // the flat world's one biome (biome tags and biome modifiers name it)
        Registry.register(BuiltInRegistries.BIOME, Identifier.withDefaultNamespace("plains"), Biome.PLAINS);
    }
}
