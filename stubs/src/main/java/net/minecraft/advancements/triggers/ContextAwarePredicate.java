// Stand-in for the game's advancement player condition (net.minecraft.advancements.triggers.ContextAwarePredicate).
package net.minecraft.advancements.triggers;

/** A criterion's condition on the player; the stand-in has no entity predicates, so it holds none. */
public final class ContextAwarePredicate {
}
