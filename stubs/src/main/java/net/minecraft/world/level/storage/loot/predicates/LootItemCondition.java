// Stand-in for the game's loot condition (net.minecraft.world.level.storage.loot.predicates.LootItemCondition).
package net.minecraft.world.level.storage.loot.predicates;

import com.mojang.serialization.Codec;
import java.util.function.Predicate;
import net.minecraft.core.Holder;
import net.minecraft.world.level.storage.loot.LootContext;

public interface LootItemCondition extends Predicate<LootContext> {
    /** A condition parsed through this codec (advancement data) accepts every context; loot tables parse their own. */
    Codec<Holder<LootItemCondition>> CODEC = Codec.unit(() -> Holder.direct((LootItemCondition) ctx -> true));
}
