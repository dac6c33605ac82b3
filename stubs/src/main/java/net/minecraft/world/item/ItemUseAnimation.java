// Stand-in for the game's item use animation (net.minecraft.world.item.ItemUseAnimation).
package net.minecraft.world.item;

public enum ItemUseAnimation {
    NONE,
    EAT,
    DRINK,
    BLOCK,
    BOW,
    CROSSBOW
}
