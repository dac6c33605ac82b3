// Stand-in for the game's tool tier (net.minecraft.world.item.ToolMaterial).
package net.minecraft.world.item;

import java.util.List;

import net.minecraft.core.HolderGetter;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EquipmentSlotGroup;
import net.minecraft.world.entity.ai.attributes.AttributeModifier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Tool;
import net.minecraft.core.component.DataComponents;
import net.minecraft.world.level.block.Block;

public record ToolMaterial(TagKey<Block> incorrectBlocksForDrops, int durability, float speed,
                           float attackDamageBonus, int enchantmentValue, TagKey<Item> repairItems) {
    public static final ToolMaterial IRON = new ToolMaterial(BlockTags.INCORRECT_FOR_IRON_TOOL, 250, 6.0F, 2.0F, 14,
            TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace("iron_tool_materials")));
    public static final ToolMaterial DIAMOND = new ToolMaterial(BlockTags.INCORRECT_FOR_DIAMOND_TOOL, 1561, 8.0F, 3.0F, 10,
            TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace("diamond_tool_materials")));
    public static final ToolMaterial NETHERITE = new ToolMaterial(BlockTags.INCORRECT_FOR_NETHERITE_TOOL, 2031, 9.0F, 4.0F, 15,
            TagKey.create(Registries.ITEM, Identifier.withDefaultNamespace("netherite_tool_materials")));

    /** Durability and repair material shared by every tool of this tier. */
    private Item.Properties applyCommonProperties(Item.Properties properties) {
        // The game also makes the item enchantable with enchantmentValue; this stub uses that
        // field nowhere.
        return properties.durability(durability).repairable(repairItems);
    }

    /**
     * A mining tool: drops denied for the tier's incorrect-blocks tag, the tier's speed on the
     * mineable tag, the attack modifiers, and 2 durability per hit.
     */
    public Item.Properties applyToolProperties(Item.Properties properties, TagKey<Block> mineable, float attackDamage,
                                               float attackSpeed, float disableBlockingForSeconds) {
        HolderGetter<Block> blocks = BuiltInRegistries.acquireBootstrapRegistrationLookup(BuiltInRegistries.BLOCK);
        // The disableBlockingForSeconds argument is ignored in this stub, and the weapon component
        // gets only the 2 durability per hit; the game stores those seconds in it as well.
        return applyCommonProperties(properties)
                .component(DataComponents.TOOL, new Tool(List.of(
                        Tool.Rule.deniesDrops(blocks.getOrThrow(incorrectBlocksForDrops)),
                        Tool.Rule.minesAndDrops(blocks.getOrThrow(mineable), speed)), 1.0F, 1, true))
                .attributes(createToolAttributes(attackDamage, attackSpeed))
                .weapon(2);
    }

    /** Attack damage (plus the tier's bonus) and attack speed in the main hand. */
    private ItemAttributeModifiers createToolAttributes(float attackDamage, float attackSpeed) {
        return ItemAttributeModifiers.builder()
                .add(Attributes.ATTACK_DAMAGE, new AttributeModifier(Item.BASE_ATTACK_DAMAGE_ID,
                        attackDamage + attackDamageBonus, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .add(Attributes.ATTACK_SPEED, new AttributeModifier(Item.BASE_ATTACK_SPEED_ID,
                        attackSpeed, AttributeModifier.Operation.ADD_VALUE), EquipmentSlotGroup.MAINHAND)
                .build();
    }

    /** A sword: fast on cobwebs and sword-efficient blocks, correct for cobwebs, 1 durability per hit. */
    public Item.Properties applySwordProperties(Item.Properties properties, float attackDamage, float attackSpeed) {
        HolderGetter<Block> blocks = BuiltInRegistries.acquireBootstrapRegistrationLookup(BuiltInRegistries.BLOCK);
        return applyCommonProperties(properties)
                .component(DataComponents.TOOL, new Tool(List.of(
                        Tool.Rule.minesAndDrops(net.minecraft.core.HolderSet.direct(blocks.getOrThrow(
                                BuiltInRegistries.BLOCK.getResourceKey(net.minecraft.world.level.block.Blocks.COBWEB)
                                        .orElseThrow())), 15.0F),
                        Tool.Rule.overrideSpeed(blocks.getOrThrow(BlockTags.SWORD_EFFICIENT), 1.5F)), 1.0F, 2, false))
                .attributes(createToolAttributes(attackDamage, attackSpeed))
                .weapon(1);
    }
}
