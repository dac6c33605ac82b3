// Stand-in for the game's menu-to-screen factories (net.minecraft.client.gui.screens.MenuScreens).
package net.minecraft.client.gui.screens;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.inventory.MenuAccess;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.MenuType;

public final class MenuScreens {
    private MenuScreens() {}

    /** Builds the screen of a menu type (what RegisterMenuScreensEvent registers). */
    @FunctionalInterface
    public interface ScreenConstructor<T extends AbstractContainerMenu, U extends Screen & MenuAccess<T>> {
        U create(T menu, Inventory inventory, Component title);

        /**
         * What the client does when the server opened a menu: it makes its own copy of the menu
         * under the same id, makes it the local player's open menu and shows the screen.
         */
        default void fromPacket(Component title, MenuType<T> type, Minecraft minecraft, int containerId) {
            if (minecraft.player == null) return;
            T menu = type.create(containerId, minecraft.player.getInventory());
            U screen = create(menu, minecraft.player.getInventory(), title);
            minecraft.player.containerMenu = screen.getMenu();
            minecraft.gui.setScreen(screen);
        }
    }
}
