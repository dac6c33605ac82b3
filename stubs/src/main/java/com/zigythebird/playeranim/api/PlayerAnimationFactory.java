// Stand-in for PlayerAnimator's animation layer factory (com.zigythebird.playeranim.api.PlayerAnimationFactory); inert.
package com.zigythebird.playeranim.api;

import com.zigythebird.playeranim.animation.PlayerAnimationController;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Function;

import net.minecraft.resources.Identifier;
import net.minecraft.world.entity.Avatar;

/** The registered player animation layers: per id, a priority and a factory of the layer. */
public final class PlayerAnimationFactory {
    public static final PlayerAnimationFactory ANIMATION_DATA_FACTORY = new PlayerAnimationFactory();

    final Map<Identifier, Registered> factories = new ConcurrentHashMap<>();

    private PlayerAnimationFactory() {}

    public void registerFactory(Identifier id, int priority, Function<Avatar, PlayerAnimationController> factory) {
        factories.put(id, new Registered(priority, factory));
    }

    record Registered(int priority, Function<Avatar, PlayerAnimationController> factory) {}
}
