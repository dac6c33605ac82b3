/*
 * Client side of the ascension poses. register() adds an animation layer to each avatar. handle()
 * finds that layer on the avatar a payload names and then triggers or stops the named animation.
 * register() must run before handle() can find a controller; if it has not run, the instanceof
 * check fails and handle() does nothing.
 */
package dev.allanex.client;

import com.zigythebird.playeranim.animation.PlayerAnimationController;
import com.zigythebird.playeranim.api.PlayerAnimationAccess;
import com.zigythebird.playeranim.api.PlayerAnimationFactory;
import com.zigythebird.playeranimcore.enums.PlayState;

import dev.allanex.Allanex;
import dev.allanex.network.AscensionPosePayload;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;

/** Player animation layer for ascension poses; the server triggers and stops them by payload. */
public final class AscensionPoses {
    public static final Identifier LAYER = Allanex.id("ascension");

    private AscensionPoses() {
    }

    public static void register() {
        // The controller's state handler always returns STOP, so this layer shows nothing on its
        // own; only what handle() triggers plays on it.
        PlayerAnimationFactory.ANIMATION_DATA_FACTORY.registerFactory(LAYER, 1000,
                avatar -> new PlayerAnimationController(avatar, (controller, data, setter) -> PlayState.STOP));
    }

    public static void handle(final AscensionPosePayload p) {
        var mc = Minecraft.getInstance();
        // A payload is dropped with no effect when the client has no level, the entity is not
        // loaded, or the entity is not an Avatar.
        if (mc.level == null || !(mc.level.getEntity(p.playerId()) instanceof Avatar avatar)) return;
        if (PlayerAnimationAccess.getPlayerAnimationLayer(avatar, LAYER) instanceof PlayerAnimationController c) {
            if (p.play()) c.triggerAnimation(p.animation());
            else c.stopTriggeredAnimation();
        }
    }
}
