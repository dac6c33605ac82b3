/*
 * Boiler menu built on the shared slot layout. The position-based constructor receives the live
 * inventory and data from BoilerBlockEntity.createMenu, and the buffer constructor builds the
 * client-side copy. Button clicks 0 through 4 pass straight through as fire levels to the boiler
 * at the menu's position.
 */
package dev.allanex.energy;

import dev.allanex.processing.MachineInventory;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.GuiLayouts;
import dev.allanex.registry.SlotMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.inventory.MenuType;

/** Boiler GUI; its buttons set the fire level. */
public class BoilerMenu extends SlotMenu {

    public BoilerMenu(int id, Inventory playerInv, BlockPos pos, MachineInventory inv, ContainerData data) {
        super(AllanexMenus.BOILER.get(), id, playerInv, pos, inv, data, GuiLayouts.BOILER);
    }

    public BoilerMenu(int id, Inventory playerInv, RegistryFriendlyByteBuf buf) {
        super(AllanexMenus.BOILER.get(), id, playerInv, buf, GuiLayouts.BOILER);
    }

    /**
     * The button id is the fire level itself. If the position no longer holds a boiler, or the id
     * is out of range, the click is ignored and false is returned.
     */
    @Override
    public boolean clickMenuButton(Player player, int button) {
        // buttons 0..4 set the fire level
        if (button >= 0 && button <= 4 && player.level().getBlockEntity(pos) instanceof BoilerBlockEntity b) {
            b.setFire(button);
            return true;
        }
        return false;
    }
}
