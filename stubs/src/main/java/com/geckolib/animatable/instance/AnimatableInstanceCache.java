// Stand-in for GeckoLib's animation instance cache (com.geckolib.animatable.instance.AnimatableInstanceCache); inert.
package com.geckolib.animatable.instance;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animatable.manager.AnimatableManager;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The animation state of one animatable: one manager per instance id (0 for a block entity or an
 * entity, the stack id for an item), each made on first use from the animatable's controllers.
 */
public class AnimatableInstanceCache {
    protected final GeoAnimatable animatable;
    private final Map<Long, AnimatableManager> managers = new ConcurrentHashMap<>();

    public AnimatableInstanceCache(GeoAnimatable animatable) {
        this.animatable = animatable;
    }

    /** The manager for the instance id, registering the animatable's controllers the first time. */
    public AnimatableManager getManagerForId(long uniqueId) {
        return managers.computeIfAbsent(uniqueId, id -> new AnimatableManager(animatable));
    }
}
