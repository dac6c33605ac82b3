// Stand-in for GeckoLib's path-convention model (com.geckolib.model.DefaultedGeoModel); inert.
package com.geckolib.model;

import com.geckolib.animatable.GeoAnimatable;

import net.minecraft.resources.Identifier;

import org.jspecify.annotations.Nullable;

/**
 * A model found by convention from one asset id and a subtype folder ("block", "entity",
 * "item"...), optionally with a texture of another id. Nothing is loaded.
 */
public abstract class DefaultedGeoModel<T extends GeoAnimatable> {
    private final Identifier assetSubpath;
    private @Nullable Identifier altTexture;

    protected DefaultedGeoModel(Identifier assetSubpath) {
        this.assetSubpath = assetSubpath;
    }

    /** The folder under the model, texture and animation roots where this kind of model lives. */
    protected abstract String subtype();

    /** Uses the texture of another asset id. */
    public DefaultedGeoModel<T> withAltTexture(Identifier altPath) {
        this.altTexture = altPath;
        return this;
    }
}
