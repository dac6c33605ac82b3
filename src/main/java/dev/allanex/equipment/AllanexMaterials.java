/*
 * Declares the mod's equipment tiers as static constants. Each ToolMaterial combines a vanilla
 * incorrect-for-tier block tag with durability, mining speed, attack bonus, enchantability and an
 * item tag of repair materials. Each ArmorMaterial combines a durability multiplier, per-type
 * defense from defense(), enchantability, equip sound, toughness, knockback resistance, a repair
 * tag and an equipment asset key. Each tag and asset key is declared before the material that
 * reads it, because static fields initialize in textual order. steelRig layers an extra attribute
 * onto the steel rig's generated attributes.
 */
package dev.allanex.equipment;

import dev.allanex.Allanex;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ToolMaterial;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.EquipmentAsset;
import net.minecraft.world.item.equipment.EquipmentAssets;

/**
 * Equipment tiers. Tools use a ToolMaterial; armor uses an ArmorMaterial with its EquipmentAsset,
 * and each tier has its own repair tag.
 */
public final class AllanexMaterials {
    // --- Bronze ---

    public static final TagKey<Item> BRONZE_TOOL_MATERIALS =
            TagKey.create(Registries.ITEM, Allanex.id("bronze_tool_materials"));

    /**
     * Membership of this item tag comes from tag data, so bronze armor's repair items can change
     * without touching code.
     */
    public static final TagKey<Item> REPAIRS_BRONZE_ARMOR =
            TagKey.create(Registries.ITEM, Allanex.id("repairs_bronze_armor"));

    /**
     * Holds only constants, so there are no instances.
     */
    private AllanexMaterials() {}

    /**
     * Blocks in INCORRECT_FOR_IRON_TOOL give no drops, so bronze mines like iron. It has 300 uses,
     * mining speed 6.5, attack bonus 2.0 and enchantability 16.
     */
    public static final ToolMaterial BRONZE = new ToolMaterial(
            BlockTags.INCORRECT_FOR_IRON_TOOL,
            300,
            6.5F,
            2.0F,
            16,
            BRONZE_TOOL_MATERIALS);

    /**
     * Names the equipment asset that renders worn bronze pieces, resolved under
     * EquipmentAssets.ROOT_ID.
     */
    public static final ResourceKey<EquipmentAsset> BRONZE_ASSET =
            ResourceKey.create(EquipmentAssets.ROOT_ID, Allanex.id("bronze"));

    /**
     * The first value is multiplied by each armor type's base durability. For example, a helmet
     * base of 11 gives 14 × 11 = 154 uses, and a chestplate base of 16 gives 224. Enchantability
     * is 12, with no toughness or knockback resistance.
     */
    public static final ArmorMaterial BRONZE_ARMOR = new ArmorMaterial(
            14,
            defense(2, 5, 4, 2, 5),
            12,
            SoundEvents.ARMOR_EQUIP_IRON,
            0.0F,
            0.0F,
            REPAIRS_BRONZE_ARMOR,
            BRONZE_ASSET);

    // --- Steel ---

    public static final TagKey<Item> STEEL_TOOL_MATERIALS =
            TagKey.create(Registries.ITEM, Allanex.id("steel_tool_materials"));

    /**
     * Repair items for the steel rig come from this tag's data.
     */
    public static final TagKey<Item> REPAIRS_STEEL_ARMOR =
            TagKey.create(Registries.ITEM, Allanex.id("repairs_steel_armor"));

    /** Mines at diamond level. */
    public static final ToolMaterial STEEL = new ToolMaterial(
            BlockTags.INCORRECT_FOR_DIAMOND_TOOL,
            1200,
            7.5F,
            2.5F,
            12,
            STEEL_TOOL_MATERIALS);

    /**
     * Asset key for the steel rig's worn model.
     */
    public static final ResourceKey<EquipmentAsset> STEEL_RIG_ASSET =
            ResourceKey.create(EquipmentAssets.ROOT_ID, Allanex.id("steel_rig"));

    /** Defense 3/7/5/2 with one point of toughness. */
    public static final ArmorMaterial STEEL_RIG = new ArmorMaterial(
            25,
            defense(3, 7, 5, 2, 7),
            10,
            SoundEvents.ARMOR_EQUIP_IRON,
            1.0F,
            0.0F,
            REPAIRS_STEEL_ARMOR,
            STEEL_RIG_ASSET);

    // --- Electric tools ---

    public static final TagKey<Item> ELECTRIC_TOOL_MATERIALS =
            TagKey.create(Registries.ITEM, Allanex.id("electric_tool_materials"));

    /**
     * Uses the same diamond-level drop rule as steel, with mining speed 12.0, attack bonus 3.0 and
     * enchantability 14.
     */
    public static final ToolMaterial ELECTRIC = new ToolMaterial(
            BlockTags.INCORRECT_FOR_DIAMOND_TOOL,
            1,
            12.0F,
            3.0F,
            14,
            ELECTRIC_TOOL_MATERIALS);

    // --- Exo rig ---

    public static final TagKey<Item> REPAIRS_EXO_RIG =
            TagKey.create(Registries.ITEM, Allanex.id("repairs_exo_rig"));

    /**
     * Asset key for the exo rig's worn model.
     */
    public static final ResourceKey<EquipmentAsset> EXO_RIG_ASSET =
            ResourceKey.create(EquipmentAssets.ROOT_ID, Allanex.id("exo_rig"));

    /** Defense 3/7/6/3 with two points of toughness. */
    public static final ArmorMaterial EXO_RIG = new ArmorMaterial(
            33,
            defense(3, 7, 6, 3, 7),
            12,
            SoundEvents.ARMOR_EQUIP_IRON,
            2.0F,
            0.0F,
            REPAIRS_EXO_RIG,
            EXO_RIG_ASSET);

    // --- Vantite ---

    public static final TagKey<Item> VANTITE_TOOL_MATERIALS =
            TagKey.create(Registries.ITEM, Allanex.id("vantite_tool_materials"));

    /** Mines at netherite level. */
    public static final ToolMaterial VANTITE = new ToolMaterial(
            BlockTags.INCORRECT_FOR_NETHERITE_TOOL,
            3000,
            16.0F,
            4.5F,
            15,
            VANTITE_TOOL_MATERIALS);

    /**
     * Repair items for the frontier suit come from this tag's data.
     */
    public static final TagKey<Item> REPAIRS_FRONTIER_SUIT =
            TagKey.create(Registries.ITEM, Allanex.id("repairs_frontier_suit"));

    /**
     * The asset path is frontier_suit, while the constant is FRONTIER_ASSET.
     */
    public static final ResourceKey<EquipmentAsset> FRONTIER_ASSET =
            ResourceKey.create(EquipmentAssets.ROOT_ID, Allanex.id("frontier_suit"));

    /** Defense 3/8/6/3, three points of toughness and a small knockback resistance. */
    public static final ArmorMaterial FRONTIER = new ArmorMaterial(
            40,
            defense(3, 8, 6, 3, 8),
            15,
            SoundEvents.ARMOR_EQUIP_NETHERITE,
            3.0F,
            0.05F,
            REPAIRS_FRONTIER_SUIT,
            FRONTIER_ASSET);

    // --- Lattice ---

    public static final TagKey<Item> LATTICE_TOOL_MATERIALS =
            TagKey.create(Registries.ITEM, Allanex.id("lattice_tool_materials"));

    /**
     * Netherite-level drops, mining speed 24.0, attack bonus 6.0 and enchantability 18.
     */
    public static final ToolMaterial LATTICE = new ToolMaterial(
            BlockTags.INCORRECT_FOR_NETHERITE_TOOL,
            1,
            24.0F,
            6.0F,
            18,
            LATTICE_TOOL_MATERIALS);

    /**
     * Repair items for the lattice carapace come from this tag's data.
     */
    public static final TagKey<Item> REPAIRS_LATTICE =
            TagKey.create(Registries.ITEM, Allanex.id("repairs_lattice"));

    /**
     * The asset path is lattice_carapace.
     */
    public static final ResourceKey<EquipmentAsset> LATTICE_ASSET =
            ResourceKey.create(EquipmentAssets.ROOT_ID, Allanex.id("lattice_carapace"));

    /** Defense 4/9/7/4, four points of toughness and 0.15 knockback resistance. */
    public static final ArmorMaterial LATTICE_CARAPACE = new ArmorMaterial(
            50,
            defense(4, 9, 7, 4, 9),
            18,
            SoundEvents.ARMOR_EQUIP_NETHERITE,
            4.0F,
            0.15F,
            REPAIRS_LATTICE,
            LATTICE_ASSET);

    // --- Aegis ---

    public static final TagKey<Item> AEGIS_TOOL_MATERIALS =
            TagKey.create(Registries.ITEM, Allanex.id("aegis_tool_materials"));

    /**
     * Netherite-level drops, mining speed 2000.0, attack bonus 10.0 and enchantability 22.
     */
    public static final ToolMaterial AEGIS = new ToolMaterial(
            BlockTags.INCORRECT_FOR_NETHERITE_TOOL,
            1,
            2000.0F,
            10.0F,
            22,
            AEGIS_TOOL_MATERIALS);

    /**
     * Repair items for the aegis armor come from this tag's data.
     */
    public static final TagKey<Item> REPAIRS_AEGIS =
            TagKey.create(Registries.ITEM, Allanex.id("repairs_aegis"));

    /**
     * Asset key for the aegis armor's worn model.
     */
    public static final ResourceKey<EquipmentAsset> AEGIS_ASSET =
            ResourceKey.create(EquipmentAssets.ROOT_ID, Allanex.id("aegis"));

    /** Defense 5/10/8/5, five points of toughness and 0.25 knockback resistance. */
    public static final ArmorMaterial AEGIS_ARMOR = new ArmorMaterial(
            1,
            defense(5, 10, 8, 5, 10),
            22,
            SoundEvents.ARMOR_EQUIP_NETHERITE,
            5.0F,
            0.25F,
            REPAIRS_AEGIS,
            AEGIS_ASSET);

    /**
     * Returns a new EnumMap on each call, filled for all five ArmorType values, so no armor type
     * is left without a defense value. BODY is the slot vanilla uses for animal body armor. For
     * example, defense(2, 5, 4, 2, 5) gives a bronze chestplate 5 armor.
     */
    static Map<ArmorType, Integer> defense(int helmet, int chestplate, int leggings, int boots, int body) {
        Map<ArmorType, Integer> m = new EnumMap<>(ArmorType.class);
        m.put(ArmorType.HELMET, helmet);
        m.put(ArmorType.CHESTPLATE, chestplate);
        m.put(ArmorType.LEGGINGS, leggings);
        m.put(ArmorType.BOOTS, boots);
        m.put(ArmorType.BODY, body);
        return m;
    }

    /**
     * The steel rig's attributes for one piece: the material's armor attributes plus a 4% block break
     * speed bonus in that piece's slot.
     */
    public static ItemAttributeModifiers steelRig(ArmorType type) {
        // The modifier id includes the type's serialized name, so each piece adds its own modifier
        // instead of sharing one id. ADD_MULTIPLIED_BASE adds 0.04 × base, so with a base break
        // speed of 1.0 each worn piece adds 0.04, and four pieces add 0.16.
        return STEEL_RIG.createAttributes(type)
                .withModifierAdded(
                        Attributes.BLOCK_BREAK_SPEED,
                        new AttributeModifier(
                                Allanex.id("steel_rig_break_speed_" + type.getSerializedName()),
                                0.04,
                                AttributeModifier.Operation.ADD_MULTIPLIED_BASE),
                        EquipmentSlotGroup.bySlot(type.getSlot()));
    }
}
