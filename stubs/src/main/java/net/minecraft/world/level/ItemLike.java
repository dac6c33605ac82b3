// Stand-in for the game's "has an item form" interface (net.minecraft.world.level.ItemLike).
package net.minecraft.world.level;

import net.minecraft.world.item.Item;

public interface ItemLike {
    Item asItem();
}
