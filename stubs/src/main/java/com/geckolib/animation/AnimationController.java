// Stand-in for GeckoLib's animation controller (com.geckolib.animation.AnimationController); inert.
package com.geckolib.animation;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.animation.object.PlayState;

import java.util.LinkedHashMap;
import java.util.Map;

import org.jspecify.annotations.Nullable;

/**
 * One animation layer of an animatable: its state handler, its triggerable animations, and what
 * was last asked of it (the animation its handler set, the animation triggered on it, its speed).
 * Nothing is played.
 */
public class AnimationController<T extends GeoAnimatable> {
    private final String name;
    private final int transitionTicks;
    private final AnimationStateHandler<T> stateHandler;
    private final Map<String, RawAnimation> triggerableAnimations = new LinkedHashMap<>();
    private @Nullable RawAnimation currentAnimation;
    private @Nullable String triggeredAnimation;
    private float speed = 1;

    public AnimationController(String name, int transitionTicks, AnimationStateHandler<T> stateHandler) {
        this.name = name;
        this.transitionTicks = transitionTicks;
        this.stateHandler = stateHandler;
    }

    /** Registers an animation that can be triggered on this controller by name. */
    public AnimationController<T> triggerableAnim(String name, RawAnimation animation) {
        triggerableAnimations.put(name, animation);
        return this;
    }

    public String getName() {
        return name;
    }

    /** Records the trigger when the name is one of this controller's triggerable animations. */
    public void tryTriggerAnimation(String animName) {
        if (triggerableAnimations.containsKey(animName)) triggeredAnimation = animName;
    }

    /** Clears the triggered animation (only when it is animName, unless animName is null). */
    public void stopTriggeredAnimation(@Nullable String animName) {
        if (animName == null || animName.equals(triggeredAnimation)) triggeredAnimation = null;
    }

    void setAnimation(RawAnimation animation) {
        currentAnimation = animation;
    }

    void setAnimationSpeed(float speed) {
        this.speed = speed;
    }

    /** Decides, each frame, what the controller plays. */
    @FunctionalInterface
    public interface AnimationStateHandler<A extends GeoAnimatable> {
        PlayState handle(AnimationTest<A> test);
    }
}
