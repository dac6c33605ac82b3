// Stand-in for the game's vanilla armour materials (net.minecraft.world.item.equipment.ArmorMaterials).
package net.minecraft.world.item.equipment;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.TagKey;

public interface ArmorMaterials {
    /**
     * Only leather here; the game also defines chainmail, iron, gold, diamond, netherite and more.
     */
    ArmorMaterial LEATHER = new ArmorMaterial(5, defense(1, 3, 2, 1, 3), 15, SoundEvents.ARMOR_EQUIP_LEATHER, 0.0F, 0.0F,
            TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace("repairs_leather_armor")), EquipmentAssets.LEATHER);

    private static Map<ArmorType, Integer> defense(int helmet, int chestplate, int leggings, int boots, int body) {
        Map<ArmorType, Integer> m = new EnumMap<>(ArmorType.class);
        m.put(ArmorType.HELMET, helmet);
        m.put(ArmorType.CHESTPLATE, chestplate);
        m.put(ArmorType.LEGGINGS, leggings);
        m.put(ArmorType.BOOTS, boots);
        m.put(ArmorType.BODY, body);
        return m;
    }
}
