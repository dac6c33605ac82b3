// Stand-in for the game's screen-with-a-menu view (net.minecraft.client.gui.screens.inventory.MenuAccess).
package net.minecraft.client.gui.screens.inventory;

import net.minecraft.world.inventory.AbstractContainerMenu;

public interface MenuAccess<T extends AbstractContainerMenu> {
    T getMenu();
}
