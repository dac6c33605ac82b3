// Stand-in for GeckoLib's animation manager (com.geckolib.animatable.manager.AnimatableManager); inert.
package com.geckolib.animatable.manager;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.AnimationController;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/** The controllers of one animatable instance, by name, as its registerControllers added them. */
public class AnimatableManager {
    private final Map<String, AnimationController<?>> controllers = new LinkedHashMap<>();

    public AnimatableManager(GeoAnimatable animatable) {
        animatable.registerControllers(new ControllerRegistrar(controllers));
    }

    /** Records a trigger on the named controller; unknown names are ignored. */
    public void tryTriggerAnimation(String controllerName, String animName) {
        AnimationController<?> controller = controllers.get(controllerName);
        if (controller != null) controller.tryTriggerAnimation(animName);
    }

    /** Stops the triggered animation on the named controller (any, when animName is null). */
    public void stopTriggeredAnimation(String controllerName, @Nullable String animName) {
        AnimationController<?> controller = controllers.get(controllerName);
        if (controller != null) controller.stopTriggeredAnimation(animName);
    }

    /** Handed to {@link GeoAnimatable#registerControllers}: keeps each controller it is given. */
    public static final class ControllerRegistrar {
        private final Map<String, AnimationController<?>> controllers;

        private ControllerRegistrar(Map<String, AnimationController<?>> controllers) {
            this.controllers = controllers;
        }

        public ControllerRegistrar add(AnimationController<?> controller) {
            controllers.put(controller.getName(), controller);
            return this;
        }
    }
}
