// Stand-in for the game's loot condition (net.minecraft.world.level.storage.loot.predicates.LootItemCondition); inert.
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.Codec;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.world.level.storage.loot.LootContext;

public interface LootItemCondition extends Predicate<LootContext> {
    /** Conditions are not evaluated by the plain host: a condition parsed from data accepts every context. */
    Codec<Holder<LootItemCondition>> CODEC = Codec.unit(() -> Holder.direct((LootItemCondition) ctx -> true));
}
