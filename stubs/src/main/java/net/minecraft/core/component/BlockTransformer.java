// Stand-in for the game's data-driven block conversion (net.minecraft.core.component.BlockTransformer).
package net.minecraft.core.component;

import net.minecraft.core.Holder;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.item.context.UseOnContext;

/** One entry of the BLOCK_TRANSFORMER registry (axe stripping, shovel paths, hoe tilling...). */
public interface BlockTransformer {
    InteractionResult transformBlock(UseOnContext context, Holder<BlockTransformer> self);
}
