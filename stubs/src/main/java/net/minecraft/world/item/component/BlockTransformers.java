// Stand-in for the game's keys of the built-in block transformers (net.minecraft.world.item.component.BlockTransformers).
package net.minecraft.world.item.component;

import net.minecraft.core.component.BlockTransformer;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

public final class BlockTransformers {
    public static final ResourceKey<BlockTransformer> AXE = key("axe");
    public static final ResourceKey<BlockTransformer> SHOVEL = key("shovel");
    public static final ResourceKey<BlockTransformer> HOE = key("hoe");

    private BlockTransformers() {
    }

    private static ResourceKey<BlockTransformer> key(String name) {
        return ResourceKey.create(Registries.BLOCK_TRANSFORMER, Identifier.withDefaultNamespace(name));
    }
}
