// Stand-in for the game's loot parameter set declarations (net.minecraft.world.level.storage.loot.parameters.LootContextParamSets).
package net.minecraft.world.level.storage.loot.parameters;

import net.minecraft.util.context.ContextKeySet;

/**
 * Holds only two parameter sets; the game's others, such as CHEST, are absent.
 */
public final class LootContextParamSets {
    public static final ContextKeySet BLOCK = new ContextKeySet.Builder()
            .required(LootContextParams.BLOCK_STATE).required(LootContextParams.ORIGIN).required(LootContextParams.TOOL)
            .optional(LootContextParams.THIS_ENTITY).optional(LootContextParams.BLOCK_ENTITY)
            .optional(LootContextParams.EXPLOSION_RADIUS).build();
    public static final ContextKeySet CONTAINER_PROCESS = new ContextKeySet.Builder()
            .required(LootContextParams.ORIGIN).required(LootContextParams.BLOCK_ENTITY)
            .required(LootContextParams.BLOCK_STATE).required(LootContextParams.CONTAINER).build();

    private LootContextParamSets() {
    }
}
