// Stand-in for PlayerAnimator's player animation layer (com.zigythebird.playeranim.animation.PlayerAnimationController); inert.
package com.zigythebird.playeranim.animation;

import com.zigythebird.playeranimcore.enums.PlayState;

import java.util.function.Consumer;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;

import org.jspecify.annotations.Nullable;

/**
 * An animation layer on a player: its state handler and the animation triggered on it. Nothing
 * is played.
 */
public class PlayerAnimationController {
    private final Avatar avatar;
    private final AnimationStateHandler stateHandler;
    private @Nullable Identifier triggeredAnimation;

    public PlayerAnimationController(Avatar avatar, AnimationStateHandler stateHandler) {
        this.avatar = avatar;
        this.stateHandler = stateHandler;
    }

    /** Records the animation as triggered on this layer. */
    public void triggerAnimation(Identifier animation) {
        triggeredAnimation = animation;
    }

    public void stopTriggeredAnimation() {
        triggeredAnimation = null;
    }

    /**
     * Decides, each frame, what the layer plays: it is given the controller, the triggered
     * animation (or null), and a setter for the animation to play.
     */
    @FunctionalInterface
    public interface AnimationStateHandler {
        PlayState handle(PlayerAnimationController controller, @Nullable Identifier triggered,
                         Consumer<Identifier> setAnimation);
    }
}
