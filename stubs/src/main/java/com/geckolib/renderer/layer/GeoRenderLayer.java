// Stand-in for GeckoLib's render layer (com.geckolib.renderer.layer.GeoRenderLayer); inert.
package com.geckolib.renderer.layer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.renderer.base.GeoRenderer;

import org.jspecify.annotations.Nullable;

/** An extra layer of a GeckoLib renderer; it may add its own render data. Nothing is drawn. */
public abstract class GeoRenderLayer<T extends GeoAnimatable, O, R> {
    protected final GeoRenderer<T, O, R> renderer;

    protected GeoRenderLayer(GeoRenderer<T, O, R> renderer) {
        this.renderer = renderer;
    }

    /** Copies what this layer needs from the animatable into the render state; the base needs nothing. */
    public void addRenderData(T animatable, @Nullable O relatedObject, R renderState, float partialTick) {}
}
