// Stand-in for GeckoLib's armour renderer (com.geckolib.renderer.GeoArmorRenderer); inert.
package com.geckolib.renderer;

import com.geckolib.animatable.GeoItem;
import com.geckolib.model.DefaultedGeoModel;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.layer.GeoRenderLayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.entity.state.HumanoidRenderState;
import net.minecraft.world.item.Item;

import org.jspecify.annotations.Nullable;

/** Draws worn armour with a GeckoLib model; its layers are kept, nothing is drawn. */
public class GeoArmorRenderer<T extends Item & GeoItem, R extends HumanoidRenderState>
        implements GeoRenderer<T, Void, R> {
    protected final DefaultedGeoModel<? super T> model;
    protected final List<GeoRenderLayer<T, Void, R>> renderLayers = new ArrayList<>();

    public GeoArmorRenderer(DefaultedGeoModel<? super T> model) {
        this.model = model;
    }

    public GeoArmorRenderer<T, R> withRenderLayer(GeoRenderLayer<T, Void, R> renderLayer) {
        renderLayers.add(renderLayer);
        return this;
    }

    /** Records the render data of each layer. */
    @Override
    public void addRenderData(T animatable, @Nullable Void relatedObject, R renderState, float partialTick) {
        for (GeoRenderLayer<T, Void, R> layer : renderLayers) {
            layer.addRenderData(animatable, relatedObject, renderState, partialTick);
        }
    }
}
