// Stand-in for the game's atlas render types (net.minecraft.client.renderer.Sheets).
package net.minecraft.client.renderer;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.client.renderer.rendertype.RenderSetup;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.resources.Identifier;

public final class Sheets {
    private static final RenderType TRANSLUCENT_BLOCK_ITEM = RenderType.create("translucent_block_item_sheet",
            RenderSetup.builder(RenderPipeline.builder().withLocation(Identifier.withDefaultNamespace("pipeline/translucent_block_item")).build())
                    .withTexture("Sampler0", Identifier.withDefaultNamespace("textures/atlas/blocks.png")).createRenderSetup());

    private Sheets() {}

    public static RenderType translucentBlockItemSheet() {
        return TRANSLUCENT_BLOCK_ITEM;
    }
}
