// Stand-in for GeckoLib's animated block entity (com.geckolib.animatable.GeoBlockEntity); inert.
package com.geckolib.animatable;

/** A block entity animated by GeckoLib: one animation state per block entity. */
public interface GeoBlockEntity extends GeoAnimatable {
    /** Records a trigger of a triggerable animation on the named controller. */
    default void triggerAnim(String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(0).tryTriggerAnimation(controllerName, animName);
    }
}
