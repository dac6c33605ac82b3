// Stand-in for GeckoLib's animated entity (com.geckolib.animatable.GeoEntity); inert.
package com.geckolib.animatable;

/** An entity animated by GeckoLib: one animation state per entity. */
public interface GeoEntity extends GeoAnimatable {
    /** Records a trigger of a triggerable animation on the named controller. */
    default void triggerAnim(String controllerName, String animName) {
        getAnimatableInstanceCache().getManagerForId(0).tryTriggerAnimation(controllerName, animName);
    }
}
