// Stand-in for GeckoLib's item renderer (com.geckolib.renderer.GeoItemRenderer); inert.
package com.geckolib.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.model.DefaultedGeoModel;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;

import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Draws an item stack with a GeckoLib model; no model is loaded, so nothing is drawn. */
public class GeoItemRenderer<T extends Item & GeoAnimatable>
        implements GeoRenderer<T, GeoItemRenderer.RenderData, GeoRenderState> {
    protected final DefaultedGeoModel<? super T> model;

    public GeoItemRenderer(DefaultedGeoModel<? super T> model) {
        this.model = model;
    }

    /** Copies what the frame needs into the render state; the base needs nothing. */
    @Override
    public void addRenderData(T animatable, @Nullable RenderData relatedObject, GeoRenderState renderState,
                              float partialTick) {}

    /** Changes bones for this frame; the base changes none. */
    public void adjustModelBonesForRender(RenderPassInfo<GeoRenderState> renderPassInfo, BoneSnapshots snapshots) {}

    /** The stack being drawn. */
    public record RenderData(ItemStack itemStack) {}
}
