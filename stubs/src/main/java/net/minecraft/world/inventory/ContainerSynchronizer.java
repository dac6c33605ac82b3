// Stand-in for the game's menu-to-client sync (net.minecraft.world.inventory.ContainerSynchronizer).
package net.minecraft.world.inventory;

import net.minecraft.world.item.ItemStack;

/** Where a server menu's broadcastChanges sends the slots and data values that changed (the player's client). */
public interface ContainerSynchronizer {
    void sendSlotChange(AbstractContainerMenu menu, int slot, ItemStack stack);

    void sendDataChange(AbstractContainerMenu menu, int id, int value);
}
