// Stand-in for GeckoLib's per-frame animation query (com.geckolib.animation.AnimationTest); inert.
package com.geckolib.animation;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.object.PlayState;

/** What a controller's state handler is given: the animatable, and the means to set the animation. */
public final class AnimationTest<T extends GeoAnimatable> {
    private final T animatable;
    private final AnimationController<T> controller;
    private final boolean moving;

    AnimationTest(T animatable, AnimationController<T> controller, boolean moving) {
        this.animatable = animatable;
        this.controller = controller;
        this.moving = moving;
    }

    /** The animatable, as the type the caller expects (the controller's own type by default). */
    @SuppressWarnings("unchecked")
    public <A extends T> A animatable() {
        return (A) animatable;
    }

    public boolean isMoving() {
        return moving;
    }

    public void setControllerSpeed(float speed) {
        controller.setAnimationSpeed(speed);
    }

    /** Sets the controller's animation and keeps it playing. */
    public PlayState setAndContinue(RawAnimation animation) {
        controller.setAnimation(animation);
        return PlayState.CONTINUE;
    }
}
