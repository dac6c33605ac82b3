// Stand-in for the game's spawn egg item (net.minecraft.world.item.SpawnEggItem).
package net.minecraft.world.item;

public class SpawnEggItem extends Item {
    public SpawnEggItem(Properties properties) {
        super(properties);
    }
}
