// Stand-in for the game's item model lookup (net.minecraft.client.renderer.item.ItemModelResolver).
package net.minecraft.client.renderer.item;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

/** Fills an item render state from a stack (an empty stack leaves it empty). */
public class ItemModelResolver {
    public void updateForTopItem(ItemStackRenderState state, ItemStack stack, ItemDisplayContext displayContext,
                                 @Nullable Level level, @Nullable LivingEntity owner, int seed) {
        state.stack = stack.isEmpty() ? null : stack.copy();
        state.displayContext = displayContext;
    }
}
