// Stand-in for the loader's own registries (net.neoforged.neoforge.registries.NeoForgeRegistries).
package net.neoforged.neoforge.registries;

import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.neoforged.neoforge.attachment.AttachmentType;
import net.neoforged.neoforge.common.world.BiomeModifier;

import org.jspecify.annotations.Nullable;

public final class NeoForgeRegistries {
    public static final Registry<AttachmentType<?>> ATTACHMENT_TYPES = new MappedRegistry<>(Keys.ATTACHMENT_TYPES);

    static {
        // Listed in the root registry like the game's own, so lookups by registry key find it.
        Registry.register(BuiltInRegistries.REGISTRY, Keys.ATTACHMENT_TYPES.identifier(), ATTACHMENT_TYPES);
    }

    private NeoForgeRegistries() {}

    /** The registry for a registry key: the game's built-in ones and the loader's own. */
    static @Nullable Registry<?> find(ResourceKey<? extends Registry<?>> registryKey) {
        if (ATTACHMENT_TYPES.key().identifier().equals(registryKey.identifier())) return ATTACHMENT_TYPES;
        return BuiltInRegistries.REGISTRY.getValue(registryKey.identifier());
    }

    public static final class Keys {
        public static final ResourceKey<Registry<AttachmentType<?>>> ATTACHMENT_TYPES =
                ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("neoforge", "attachment_types"));
        public static final ResourceKey<Registry<BiomeModifier>> BIOME_MODIFIERS =
                ResourceKey.createRegistryKey(Identifier.fromNamespaceAndPath("neoforge", "biome_modifier"));

        private Keys() {}
    }
}
