// Stand-in for the game's render type factories (net.minecraft.client.renderer.rendertype.RenderTypes).
package net.minecraft.client.renderer.rendertype;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import net.minecraft.resources.Identifier;

public final class RenderTypes {
    private static final RenderPipeline ENTITY_CUTOUT = RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/entity_cutout")).build();
    private static final RenderPipeline ENTITY_TRANSLUCENT = RenderPipeline.builder()
            .withLocation(Identifier.withDefaultNamespace("pipeline/entity_translucent")).build();

    private RenderTypes() {}

    /**
     * Builds a new render type on each call, whereas the game memoizes one render type per
     * texture.
     */
    public static RenderType entityCutout(Identifier texture) {
        return RenderType.create("entity_cutout", RenderSetup.builder(ENTITY_CUTOUT).withTexture("Sampler0", texture).createRenderSetup());
    }

    public static RenderType entityTranslucent(Identifier texture) {
        return RenderType.create("entity_translucent", RenderSetup.builder(ENTITY_TRANSLUCENT).withTexture("Sampler0", texture).createRenderSetup());
    }
}
