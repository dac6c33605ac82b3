// Stand-in for PlayerAnimator's layer lookup (com.zigythebird.playeranim.api.PlayerAnimationAccess); inert.
package com.zigythebird.playeranim.api;

import com.zigythebird.playeranim.animation.PlayerAnimationController;

import java.util.Collections;
import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;

import org.jspecify.annotations.Nullable;

public final class PlayerAnimationAccess {
    /** Each player's layers, made on first lookup from the registered factories. */
    private static final Map<Avatar, Map<Identifier, PlayerAnimationController>> LAYERS =
            Collections.synchronizedMap(new WeakHashMap<>());

    private PlayerAnimationAccess() {}

    /** The player's layer of the id, or null when no factory is registered for it. */
    public static @Nullable PlayerAnimationController getPlayerAnimationLayer(Avatar avatar, Identifier id) {
        PlayerAnimationFactory.Registered registered = PlayerAnimationFactory.ANIMATION_DATA_FACTORY.factories.get(id);
        if (registered == null) return null;
        return LAYERS.computeIfAbsent(avatar, a -> new ConcurrentHashMap<>())
                .computeIfAbsent(id, i -> registered.factory().apply(avatar));
    }
}
