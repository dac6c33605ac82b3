// Stand-in for GeckoLib's controller play state (com.geckolib.animation.object.PlayState); inert.
package com.geckolib.animation.object;

/** Whether a controller keeps playing this frame. */
public enum PlayState {
    CONTINUE,
    STOP
}
