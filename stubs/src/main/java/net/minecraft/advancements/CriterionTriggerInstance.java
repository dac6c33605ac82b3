// Stand-in for the game's configured criterion conditions (net.minecraft.advancements.CriterionTriggerInstance).
package net.minecraft.advancements;

/** The conditions of one criterion, decoded by its trigger's codec. */
public interface CriterionTriggerInstance {}
