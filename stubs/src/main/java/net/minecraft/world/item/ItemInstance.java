// Stand-in for the game's read view shared by stacks and stack templates (net.minecraft.world.item.ItemInstance).
package net.minecraft.world.item;

import net.minecraft.core.component.DataComponentGetter;

public interface ItemInstance extends DataComponentGetter {
}
