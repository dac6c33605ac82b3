// Stand-in for GeckoLib's emissive texture layer (com.geckolib.renderer.layer.builtin.AutoGlowingGeoLayer); inert.
package com.geckolib.renderer.layer.builtin;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.layer.GeoRenderLayer;

/** Draws the model's glowmask texture at full brightness (nothing is drawn here). */
public class AutoGlowingGeoLayer<T extends GeoAnimatable, O, R> extends GeoRenderLayer<T, O, R> {
    public AutoGlowingGeoLayer(GeoRenderer<T, O, R> renderer) {
        super(renderer);
    }
}
