// Stand-in for GeckoLib's animation sequence (com.geckolib.animation.RawAnimation); inert.
package com.geckolib.animation;

import java.util.ArrayList;
import java.util.List;

/** A sequence of named animations, each played once, looped or held on its last frame. */
public final class RawAnimation {
    private final List<Stage> stages = new ArrayList<>();

    private RawAnimation() {}

    public static RawAnimation begin() {
        return new RawAnimation();
    }

    public RawAnimation thenPlay(String animationName) {
        stages.add(new Stage(animationName, Mode.PLAY_ONCE));
        return this;
    }

    public RawAnimation thenLoop(String animationName) {
        stages.add(new Stage(animationName, Mode.LOOP));
        return this;
    }

    public RawAnimation thenPlayAndHold(String animationName) {
        stages.add(new Stage(animationName, Mode.HOLD_ON_LAST_FRAME));
        return this;
    }

    @Override
    public String toString() {
        return "RawAnimation" + stages;
    }

    private enum Mode { PLAY_ONCE, LOOP, HOLD_ON_LAST_FRAME }

    private record Stage(String animationName, Mode mode) {}
}
