// Stand-in for GeckoLib's renderer base (com.geckolib.renderer.base.GeoRenderer); inert.
package com.geckolib.renderer.base;

import com.geckolib.animatable.GeoAnimatable;

import org.jspecify.annotations.Nullable;

/**
 * A GeckoLib renderer of animatables of type T, with a related object of type O (Void when none)
 * and render states of type R.
 */
public interface GeoRenderer<T extends GeoAnimatable, O, R> {
    /** Copies what the frame needs from the animatable into the render state. */
    void addRenderData(T animatable, @Nullable O relatedObject, R renderState, float partialTick);
}
