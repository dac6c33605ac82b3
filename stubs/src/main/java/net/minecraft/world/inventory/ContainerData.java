// Stand-in for the game's synced int array of a menu (net.minecraft.world.inventory.ContainerData).
package net.minecraft.world.inventory;

public interface ContainerData {
    int get(int index);

    void set(int index, int value);

    int getCount();
}
