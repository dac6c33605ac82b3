// Stand-in for the game's equipment model asset marker (net.minecraft.world.item.equipment.EquipmentAsset).
package net.minecraft.world.item.equipment;

public interface EquipmentAsset {
}
