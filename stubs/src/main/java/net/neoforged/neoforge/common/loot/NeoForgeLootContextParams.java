// Stand-in for the loader's extra loot parameters (net.neoforged.neoforge.common.loot.NeoForgeLootContextParams).
package net.neoforged.neoforge.common.loot;

import net.minecraft.resources.Identifier;
import net.minecraft.util.context.ContextKey;
import net.minecraft.world.item.ItemStack;

public final class NeoForgeLootContextParams {
    /** The stack a loot query is about (e.g. a fuel item). */
    public static final ContextKey<ItemStack> QUERIED_STACK = new ContextKey<>(Identifier.fromNamespaceAndPath("neoforge", "queried_itemstack"));

    private NeoForgeLootContextParams() {}
}
