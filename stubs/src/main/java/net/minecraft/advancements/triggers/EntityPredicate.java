// Stand-in for the game's entity predicate (net.minecraft.advancements.triggers.EntityPredicate).
package net.minecraft.advancements.triggers;

import com.mojang.serialization.Codec;

public final class EntityPredicate {
    /** A player condition parsed through this codec (advancement data) accepts every player. */
    public static final Codec<ContextAwarePredicate> ADVANCEMENT_CODEC = Codec.unit(ContextAwarePredicate::new);

    private EntityPredicate() {
    }
}
