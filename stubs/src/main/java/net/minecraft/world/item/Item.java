// Stand-in for the game's item type and its hooks (net.minecraft.world.item.Item).
package net.minecraft.world.item;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.component.ItemAttributeModifiers;
import net.minecraft.world.item.component.Tool;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.item.equipment.ArmorMaterial;
import net.minecraft.world.item.equipment.ArmorType;
import net.minecraft.world.item.equipment.Equippable;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.ItemAbility;

import org.jspecify.annotations.Nullable;

public class Item implements ItemLike {
    /** Block to item, filled by each BlockItem as it is made; Block.asItem reads it through byBlock. */
    public static final Map<Block, Item> BY_BLOCK = new HashMap<>();
    public static final Identifier BASE_ATTACK_DAMAGE_ID = Identifier.withDefaultNamespace("base_attack_damage");
    public static final Identifier BASE_ATTACK_SPEED_ID = Identifier.withDefaultNamespace("base_attack_speed");
    public static final int DEFAULT_MAX_STACK_SIZE = 64;
    public static final int ABSOLUTE_MAX_STACK_SIZE = 99;

    /** The item's default components (its prototype); stacks patch over them. */
    private final Map<DataComponentType<?>, Object> components;
    private final @Nullable Item craftingRemainingItem;
    private final @Nullable ResourceKey<Item> id;
    private final float useCooldownSeconds;
    private final int weaponDamagePerAttack;
    private @Nullable String descriptionId;

    public Item(Properties properties) {
        this.components = Collections.unmodifiableMap(new LinkedHashMap<>(properties.components));
        this.craftingRemainingItem = properties.craftingRemainingItem;
        this.id = properties.id;
        this.useCooldownSeconds = properties.useCooldownSeconds;
        this.weaponDamagePerAttack = properties.weaponDamagePerAttack;
    }

    public static Item byBlock(Block block) {
        return BY_BLOCK.getOrDefault(block, Items.AIR);
    }

    @Override
    public Item asItem() {
        return this;
    }

    /** The prototype components: those every new stack of this item starts with. */
    Map<DataComponentType<?>, Object> components() {
        return components;
    }

    @SuppressWarnings("unchecked")
    <T> @Nullable T prototype(DataComponentType<? extends T> type) {
        return (T) components.get(type);
    }

    public int getDefaultMaxStackSize() {
        Integer max = prototype(DataComponents.MAX_STACK_SIZE);
        return max == null ? 1 : max;
    }

    public ItemStack getDefaultInstance() {
        return new ItemStack(this);
    }

    public String getDescriptionId() {
        if (descriptionId == null) {
            Identifier key = id != null ? id.identifier() : BuiltInRegistries.ITEM.getKey(this);
            descriptionId = "item." + key.getNamespace() + "." + key.getPath().replace('/', '.');
        }
        return descriptionId;
    }

    public Component getName() {
        return Component.translatable(getDescriptionId());
    }

    /**
     * The stack argument is ignored, so the name is always the translated description id. The
     * game's Item.getName(ItemStack) instead reads the stack's item-name component.
     */
    public Component getName(ItemStack stack) {
        return getName();
    }

    public @Nullable ItemStackTemplate getCraftingRemainder() {
        return craftingRemainingItem == null ? null : new ItemStackTemplate(craftingRemainingItem);
    }

    /** Seconds of cooldown a successful use starts ({@link Properties#useCooldown}); 0 for none. */
    float useCooldownSeconds() {
        return useCooldownSeconds;
    }

    // ---- hooks ----

    /** Default: an equippable item swaps into its slot; anything else passes. */
    public InteractionResult use(Level level, Player player, InteractionHand hand) {
        // Only the equippable component is checked here, and there is no swappable test. The
        // game's Item.use first starts the use of a consumable component, and it swaps only
        // equippables marked swappable.
        ItemStack stack = player.getItemInHand(hand);
        Equippable equippable = stack.get(DataComponents.EQUIPPABLE);
        if (equippable != null) return equippable.swapWithEquipmentSlot(stack, player, hand);
        return InteractionResult.PASS;
    }

    public InteractionResult useOn(UseOnContext context) {
        return InteractionResult.PASS;
    }

    public InteractionResult interactLivingEntity(ItemStack stack, Player player, LivingEntity target, InteractionHand hand) {
        return InteractionResult.PASS;
    }

    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {
    }

    public void onUseTick(Level level, LivingEntity entity, ItemStack stack, int remainingUseDuration) {
    }

    /** Called when the user lets go; true when the release did something. */
    public boolean releaseUsing(ItemStack stack, Level level, LivingEntity entity, int timeLeft) {
        return false;
    }

    /** NeoForge: called whenever using stops, released or interrupted. */
    public void onStopUsing(ItemStack stack, LivingEntity entity, int count) {
    }

    /**
     * This stub always gives 0. The game returns the consumable component's use duration when the
     * stack has one.
     */
    public int getUseDuration(ItemStack stack, LivingEntity entity) {
        return 0;
    }

    /**
     * This stub always gives NONE. The game returns the consumable component's animation when
     * there is one.
     */
    public ItemUseAnimation getUseAnimation(ItemStack stack) {
        return ItemUseAnimation.NONE;
    }

    /** A tool takes its per-block damage for every block that is not instantly broken. */
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity miner) {
        Tool tool = stack.get(DataComponents.TOOL);
        if (tool == null) return false;
        if (!level.isClientSide() && state.getDestroySpeed(level, pos) != 0.0F && tool.damagePerBlock() > 0) {
            stack.hurtAndBreak(tool.damagePerBlock(), miner, EquipmentSlot.MAINHAND);
        }
        return true;
    }

    public void hurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
    }

    /** After a hit: weapons (swords, tools) lose durability. */
    public void postHurtEnemy(ItemStack stack, LivingEntity target, LivingEntity attacker) {
        if (weaponDamagePerAttack > 0) stack.hurtAndBreak(weaponDamagePerAttack, attacker, EquipmentSlot.MAINHAND);
    }

    public float getAttackDamageBonus(Entity target, float damage, DamageSource source) {
        return 0.0F;
    }

    public float getDestroySpeed(ItemStack stack, BlockState state) {
        Tool tool = stack.get(DataComponents.TOOL);
        return tool != null ? tool.getMiningSpeed(state) : 1.0F;
    }

    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        Tool tool = stack.get(DataComponents.TOOL);
        return tool != null && tool.isCorrectForDrops(state);
    }

    public void appendHoverText(ItemStack stack, TooltipContext context, TooltipDisplay display,
                                Consumer<Component> tooltip, TooltipFlag flag) {
    }

    public boolean isFoil(ItemStack stack) {
        return stack.isEnchanted();
    }

    public boolean isBarVisible(ItemStack stack) {
        return stack.isDamaged();
    }

    public int getBarWidth(ItemStack stack) {
        return Math.clamp(Math.round(13.0F - stack.getDamageValue() * 13.0F / stack.getMaxDamage()), 0, 13);
    }

    /** Green at full durability through red when worn out. */
    public int getBarColor(ItemStack stack) {
        int max = stack.getMaxDamage();
        float f = Math.max(0.0F, (max - (float) stack.getDamageValue()) / max);
        // hue f/3 at full saturation and value: red -> yellow -> green
        float h = Math.min(f, 1.0F) * 2.0F;
        float r = h < 1.0F ? 1.0F : 2.0F - h;
        float g = h < 1.0F ? h : 1.0F;
        return (Math.round(r * 255) << 16) | (Math.round(g * 255) << 8);
    }

    /** NeoForge: whether the item can do the given tool action. */
    public boolean canPerformAction(ItemInstance stack, ItemAbility ability) {
        return false;
    }

    /** NeoForge: whether swapping oldStack for newStack replays the equip animation. */
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        return slotChanged || !ItemStack.matches(oldStack, newStack);
    }

    @Override
    public String toString() {
        return id != null ? id.identifier().toString() : String.valueOf(BuiltInRegistries.ITEM.getKey(this));
    }

    /** Where an item's tooltip is built: the registries it may read. */
    public interface TooltipContext {
        TooltipContext EMPTY = () -> null;

        HolderLookup.@Nullable Provider registries();

        static TooltipContext of(HolderLookup.@Nullable Provider registries) {
            return () -> registries;
        }
    }

    /** The builder of an item's default components. */
    public static class Properties {
        private final Map<DataComponentType<?>, Object> components = new LinkedHashMap<>();
        private @Nullable Item craftingRemainingItem;
        private @Nullable ResourceKey<Item> id;
        private float useCooldownSeconds;
        private int weaponDamagePerAttack;

        public Properties() {
            // Only these three defaults are put in. The game's Properties starts from a fuller
            // common component set, which includes rarity, lore and repair cost.
            components.put(DataComponents.MAX_STACK_SIZE, DEFAULT_MAX_STACK_SIZE);
            components.put(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY);
            components.put(DataComponents.ATTRIBUTE_MODIFIERS, ItemAttributeModifiers.EMPTY);
        }

        public <T> Properties component(DataComponentType<T> type, T value) {
            components.put(type, value);
            return this;
        }

        public Properties stacksTo(int max) {
            return component(DataComponents.MAX_STACK_SIZE, max);
        }

        public Properties durability(int maxDamage) {
            component(DataComponents.MAX_DAMAGE, maxDamage);
            component(DataComponents.MAX_STACK_SIZE, 1);
            return component(DataComponents.DAMAGE, 0);
        }

        public Properties craftRemainder(Item item) {
            this.craftingRemainingItem = item;
            return this;
        }

        /** Anvil repair material: accepted (the host has no anvils). */
        public Properties repairable(Item item) {
            // The argument is dropped, so no repairable component is set. The game's
            // Properties.repairable adds one.
            return this;
        }

        /** Anvil repair material tag: accepted (the host has no anvils). */
        public Properties repairable(TagKey<Item> tag) {
            return this;
        }

        /**
         * The seconds are kept in a plain field and not in the game's use-cooldown component, so
         * no stack can change them.
         */
        public Properties useCooldown(float seconds) {
            this.useCooldownSeconds = seconds;
            return this;
        }

        public Properties attributes(ItemAttributeModifiers modifiers) {
            return component(DataComponents.ATTRIBUTE_MODIFIERS, modifiers);
        }

        public Properties setId(ResourceKey<Item> id) {
            this.id = id;
            return this;
        }

        /** Marks the item a weapon: each hit costs this much durability (see postHurtEnemy). */
        Properties weapon(int damagePerAttack) {
            this.weaponDamagePerAttack = damagePerAttack;
            return this;
        }

        public Properties sword(ToolMaterial material, float attackDamage, float attackSpeed) {
            return material.applySwordProperties(this, attackDamage, attackSpeed);
        }

        public Properties pickaxe(ToolMaterial material, float attackDamage, float attackSpeed) {
            return tool(material, net.minecraft.tags.BlockTags.MINEABLE_WITH_PICKAXE, attackDamage, attackSpeed, 0.0F);
        }

        public Properties axe(ToolMaterial material, float attackDamage, float attackSpeed) {
            return tool(material, net.minecraft.tags.BlockTags.MINEABLE_WITH_AXE, attackDamage, attackSpeed, 5.0F);
        }

        public Properties hoe(ToolMaterial material, float attackDamage, float attackSpeed) {
            return tool(material, net.minecraft.tags.BlockTags.MINEABLE_WITH_HOE, attackDamage, attackSpeed, 0.0F);
        }

        public Properties shovel(ToolMaterial material, float attackDamage, float attackSpeed) {
            return tool(material, net.minecraft.tags.BlockTags.MINEABLE_WITH_SHOVEL, attackDamage, attackSpeed, 0.0F);
        }

        public Properties tool(ToolMaterial material, TagKey<Block> mineable, float attackDamage, float attackSpeed,
                               float disableBlockingForSeconds) {
            return material.applyToolProperties(this, mineable, attackDamage, attackSpeed, disableBlockingForSeconds);
        }

        /**
         * Unlike the game's humanoidArmor, no enchantable value is set from the material.
         */
        public Properties humanoidArmor(ArmorMaterial material, ArmorType type) {
            return durability(type.getDurability(material.durability()))
                    .attributes(material.createAttributes(type))
                    .component(DataComponents.EQUIPPABLE, Equippable.builder(type.getSlot())
                            .setEquipSound(material.equipSound())
                            .setAsset(material.assetId())
                            .build())
                    .repairable(material.repairIngredient());
        }
    }
}
