package dev.allanex.equipment;

import dev.allanex.registry.AllanexComponents;

import java.util.function.Consumer;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;
import net.minecraft.world.item.component.TooltipDisplay;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

// base for items that store FE in the energy component and spend some per block mined
public class PoweredItem extends Item {
    /**
     * Shared by the charge bar and the tooltip text.
     */
    public static final int BAR_COLOR = 0x3FA9F5;
    private final int capacity;
    private final int input;
    private final int blockCost;

    public PoweredItem(Item.Properties props, int capacity, int input, int blockCost) {
        super(props);
        this.capacity = capacity;
        this.input = input;
        this.blockCost = blockCost;
    }

    public int capacity() {
        return capacity;
    }

    public int input() {
        return input;
    }

    // the stack's stored FE, 0 when unset
    public static int energy(ItemStack stack) {
        return stack.getOrDefault(AllanexComponents.ENERGY.get(), 0);
    }

    // writes the stack's FE, clamped to 0 and the capacity of a powered item or suit; other items
    // are capped only at Integer.MAX_VALUE
    public static void setEnergy(ItemStack stack, int fe) {
        // A suit is capped at its own capacity, since it is not a PoweredItem.
        int cap = stack.getItem() instanceof PoweredItem powered
                ? powered.capacity
                : stack.getItem() instanceof SuitItem suit ? suit.capacity() : Integer.MAX_VALUE;
        // Clamping absorbs overshoot. mineBlock can ask for 50 - 100, which is stored as 0.
        stack.set(AllanexComponents.ENERGY.get(), Math.max(0, Math.min(cap, fe)));
    }

    // takes the amount if the stack holds that much; false leaves the stack untouched
    public static boolean spend(ItemStack stack, int amount) {
        int current = energy(stack);
        // All or nothing: a partial charge is never drained.
        if (current < amount) return false;
        setEnergy(stack, current - amount);
        return true;
    }

    // uncharged tools mine at bare-hand speed
    @Override
    public float getDestroySpeed(ItemStack stack, BlockState state) {
        // 1.0F is bare-hand speed, whatever the block.
        return energy(stack) <= 0 ? 1.0F : super.getDestroySpeed(stack, state);
    }

    @Override
    public boolean isCorrectToolForDrops(ItemStack stack, BlockState state) {
        // An uncharged tool yields no drops from blocks that need the right tool.
        return energy(stack) > 0 && super.isCorrectToolForDrops(stack, state);
    }

    @Override
    public boolean mineBlock(ItemStack stack, Level level, BlockState state, BlockPos pos, LivingEntity miner) {
        // Charged on the server only, and only with charge left. Zero-hardness blocks are free.
        if (!level.isClientSide() && blockCost > 0
                && state.getDestroySpeed(level, pos) != 0.0F && energy(stack) > 0) {
            setEnergy(stack, energy(stack) - blockCost);
        }
        // Always reports the block as mined, charged or not.
        return true;
    }

    @Override
    public boolean isBarVisible(ItemStack stack) {
        // The bar stays visible even when full or empty.
        return true;
    }

    @Override
    public int getBarWidth(ItemStack stack) {
        // Bar width runs from 0 to 13. For example, 5,000,000 of 10,000,000 gives 6.5, which
        // rounds to 7.
        return Math.round(13.0F * energy(stack) / capacity);
    }

    @Override
    public int getBarColor(ItemStack stack) {
        return BAR_COLOR;
    }

    @Override
    public void appendHoverText(ItemStack stack, TooltipContext ctx, TooltipDisplay display,
                                Consumer<Component> out, TooltipFlag flag) {
        out.accept(Component.translatable("tooltip.allanex.energy", energy(stack), capacity)
                .withColor(BAR_COLOR));
    }
}
