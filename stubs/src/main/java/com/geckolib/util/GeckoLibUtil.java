// Stand-in for GeckoLib's helpers (com.geckolib.util.GeckoLibUtil); inert.
package com.geckolib.util;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.instance.AnimatableInstanceCache;

public final class GeckoLibUtil {
    private GeckoLibUtil() {}

    public static AnimatableInstanceCache createInstanceCache(GeoAnimatable animatable) {
        // Unlike GeckoLib, which picks a singleton or per-instance cache by the animatable's kind,
        // this stub always builds one plain cache.
        return new AnimatableInstanceCache(animatable);
    }
}
