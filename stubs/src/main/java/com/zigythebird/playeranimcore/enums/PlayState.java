// Stand-in for PlayerAnimator's play state (com.zigythebird.playeranimcore.enums.PlayState); inert.
package com.zigythebird.playeranimcore.enums;

/** Whether an animation controller keeps playing this frame. */
public enum PlayState {
    CONTINUE,
    STOP
}
