// Stand-in for the game's loot condition (net.minecraft.world.level.storage.loot.predicates.LootItemCondition).
package net.minecraft.world.level.storage.loot.predicates;

import java.util.function.Predicate;
import net.minecraft.world.level.storage.loot.LootContext;

public interface LootItemCondition extends Predicate<LootContext> {
}
