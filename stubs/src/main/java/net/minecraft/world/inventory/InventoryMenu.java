// Stand-in for the game's own player inventory menu (net.minecraft.world.inventory.InventoryMenu); its 2x2 crafting grid is not modelled.
package net.minecraft.world.inventory;

import net.minecraft.core.component.DataComponents;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.equipment.Equippable;

public class InventoryMenu extends AbstractContainerMenu {
    private static final EquipmentSlot[] ARMOR = {EquipmentSlot.HEAD, EquipmentSlot.CHEST, EquipmentSlot.LEGS, EquipmentSlot.FEET};
    /** Menu slot ranges: armour [0, 4), main [4, 31), hotbar [31, 40), offhand 40. */
    private static final int MAIN_START = 4, HOTBAR_START = 31, OFFHAND = 40;

    public final boolean active;

    public InventoryMenu(Inventory inventory, boolean active, Player owner) {
        super(null, 0);
        this.active = active;
        for (int i = 0; i < 4; i++) {
            EquipmentSlot slot = ARMOR[i];
            // These armour slots, unlike the game's, let an item with the binding curse be taken
            // off and play no equip sound.
            addSlot(new Slot(inventory, 39 - i, 8, 8 + i * 18) {
                @Override
                public int getMaxStackSize() {
                    return 1;
                }

                @Override
                public boolean mayPlace(ItemStack stack) {
                    Equippable e = stack.get(DataComponents.EQUIPPABLE);
                    return e != null && e.slot() == slot;
                }
            });
        }
        for (int row = 0; row < 3; row++) {
            for (int col = 0; col < 9; col++) {
                addSlot(new Slot(inventory, col + (row + 1) * 9, 8 + col * 18, 84 + row * 18));
            }
        }
        for (int col = 0; col < 9; col++) addSlot(new Slot(inventory, col, 8 + col * 18, 142));
        addSlot(new Slot(inventory, Inventory.SLOT_OFFHAND, 77, 62));
    }

    @Override
    public boolean stillValid(Player player) {
        return true;
    }

    /** Armour goes to its slot first; main and hotbar trade places; armour and offhand go back to the inventory. */
    @Override
    public ItemStack quickMoveStack(Player player, int index) {
        Slot slot = slots.get(index);
        if (!slot.hasItem()) return ItemStack.EMPTY;
        ItemStack stack = slot.getItem();
        ItemStack copy = stack.copy();
        Equippable e = stack.get(DataComponents.EQUIPPABLE);
        // Only the four armour slots are looked up; the game also sends an item equippable in the
        // offhand to an empty offhand slot.
        int armor = e == null ? -1 : java.util.List.of(ARMOR).indexOf(e.slot());
        if (index < MAIN_START || index == OFFHAND) {
            if (!moveItemStackTo(stack, MAIN_START, OFFHAND, false)) return ItemStack.EMPTY;
        } else if (armor >= 0 && !slots.get(armor).hasItem()) {
            if (!moveItemStackTo(stack, armor, armor + 1, false)) return ItemStack.EMPTY;
        } else if (index < HOTBAR_START) {
            if (!moveItemStackTo(stack, HOTBAR_START, OFFHAND, false)) return ItemStack.EMPTY;
        } else if (!moveItemStackTo(stack, MAIN_START, HOTBAR_START, false)) {
            return ItemStack.EMPTY;
        }
        if (stack.isEmpty()) slot.setByPlayer(ItemStack.EMPTY);
        else slot.setChanged();
        return copy;
    }
}
