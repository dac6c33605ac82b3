package dev.allanex.equipment;

import dev.allanex.registry.AllanexComponents;

import java.util.List;
import java.util.function.Consumer;

import net.minecraft.core.Holder;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemInstance;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.item.enchantment.Enchantments;
import net.neoforged.neoforge.common.ItemAbilities;
import net.neoforged.neoforge.common.ItemAbility;

import org.jspecify.annotations.Nullable;

/**
 * Aegis multitool: the {@link NaniteMultitoolItem} sibling on the Aegis battery,
 * with the same block transform, shearing and a switchable Silk/Fortune enchant.
 */
public class AegisMultitoolItem extends PoweredGeoItem implements ModalItem {

    public static final int CAPACITY = 100000000;
    public static final int INPUT = 50000;
    /** Charge per block. */
    public static final int BLOCK_COST = 50;
    /** Dig speed. */
    public static final float SPEED = 2000.0f;
    /** Dig speed in the area modes. */
    public static final float AREA_SPEED = 1.0f;
    /** Fortune level granted while the Fortune enchant mode is active. */
    public static final int FORTUNE_LEVEL = 3;

    /** Single block plus the two area sizes. */
    @Override
    public List<ToolMode> modes() {
        // These are single block plus the 3 and 5 area sizes.
        return List.of(ToolMode.SINGLE, ToolMode.AREA3, ToolMode.AREA5);
    }

    /**
     * Every area mode digs at 1.0, far below the single-block SPEED of 2000.
     */
    @Override
    public float areaSpeed(ToolMode mode) { return AREA_SPEED; }

    public AegisMultitoolItem(Item.Properties props) {
        // BLOCK_COST is passed as the per-use charge.
        super(props, CAPACITY, INPUT, BLOCK_COST, "aegis_multitool", "use");
    }

    /** Advance to the next enchant mode and apply it. */
    public static EnchantMode cycleEnchant(ItemStack stack, HolderLookup.Provider registries) {
        // A stack with no stored mode counts as NONE, so the first cycle moves to NONE.next().
        EnchantMode next = stack.getOrDefault(AllanexComponents.ENCHANT_MODE.get(), EnchantMode.NONE).next();
        applyEnchant(stack, next, registries);
        return next;
    }

    /** Store the mode and replace Silk Touch / Fortune with at most the selected one. */
    public static void applyEnchant(ItemStack stack, EnchantMode mode,
                                    HolderLookup.Provider registries) {
        // This throws if the registry lacks Silk Touch or Fortune.
        var enchantments = registries.lookupOrThrow(Registries.ENCHANTMENT);
        Holder.Reference<Enchantment> silk =
                enchantments.getOrThrow(Enchantments.SILK_TOUCH);
        Holder.Reference<Enchantment> fortune =
                enchantments.getOrThrow(Enchantments.FORTUNE);
        stack.set(AllanexComponents.ENCHANT_MODE.get(), mode);
        EnchantmentHelper.updateEnchantments(stack, e -> {
            // Both are always stripped first, so the stack never holds both. Any Silk Touch or
            // Fortune from another source is also replaced. NONE leaves neither.
            e.removeIf(holder -> holder.is(Enchantments.SILK_TOUCH)
                    || holder.is(Enchantments.FORTUNE));
            if (mode == EnchantMode.SILK) {
                e.set(silk, 1);
            } else if (mode == EnchantMode.FORTUNE) {
                e.set(fortune, FORTUNE_LEVEL);
            }
        });
    }

    /** Block transform (shared with the Nanite multitool); empty charge → no-op. */
    @Override
    public InteractionResult useOn(UseOnContext ctx) {
        // At zero charge this returns PASS and no blocks change.
        return energy(ctx.getItemInHand()) <= 0 ? InteractionResult.PASS : NaniteMultitoolItem.transformBlocks(ctx);
    }

    @Override
    public boolean canPerformAction(ItemInstance stack, ItemAbility ability) {
        // The ENERGY component is read directly, and a missing one counts as 0. Shearing and
        // shovel douse work only while charged.
        return stack.getOrDefault(AllanexComponents.ENERGY.get(), 0) > 0 && (ItemAbilities.DEFAULT_SHEARS_ACTIONS.contains(ability) || ability == ItemAbilities.SHOVEL_DOUSE);
    }

    /** Charges from a tether column. */
    @Override
    public void inventoryTick(ItemStack stack, ServerLevel level, Entity entity, @Nullable EquipmentSlot slot) {
        // No super call, so tether charging is the only inventory tick.
        AegisTether.charge(level, entity, stack);
    }

    @Override
    public boolean shouldCauseReequipAnimation(ItemStack oldStack, ItemStack newStack, boolean slotChanged) {
        // This replays the re-equip animation only on a slot or item change, not when the charge
        // updates.
        return slotChanged || !ItemStack.isSameItem(oldStack, newStack);
    }

    @Override
    public void appendHoverText(ItemStack stack, Item.TooltipContext ctx, TooltipDisplay display, Consumer<Component> out, TooltipFlag flag) {
        // The enchant mode line follows the inherited lines; a stack with no stored mode shows
        // NONE.
        super.appendHoverText(stack, ctx, display, out, flag);
        // Shows the active enchant mode.
        out.accept(
                Component.translatable("tooltip.allanex.enchant_mode",
                Component.translatable(stack.getOrDefault(
                AllanexComponents.ENCHANT_MODE.get(),
                EnchantMode.NONE).key())));
    }
}
