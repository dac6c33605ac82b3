// Stand-in for the game's furnace block entity base (net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity).
package net.minecraft.world.level.block.entity;

import java.util.Optional;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.CookingFuel;
import net.minecraft.world.item.crafting.AbstractCookingRecipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.item.crafting.SingleRecipeInput;
import net.minecraft.world.level.block.AbstractFurnaceBlock;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.level.storage.loot.providers.number.ints.ResolvableInt;

/**
 * Slot 0 input, 1 fuel, 2 result. Each server tick burns fuel while there is something it can
 * cook, advances the cook timer, moves the result out when done and keeps the block's LIT in step.
 */
public abstract class AbstractFurnaceBlockEntity extends BaseContainerBlockEntity {
    protected static final int SLOT_INPUT = 0;
    protected static final int SLOT_FUEL = 1;
    protected static final int SLOT_RESULT = 2;

    protected NonNullList<ItemStack> items = NonNullList.withSize(3, ItemStack.EMPTY);
    int litTimeRemaining;
    int litTotalTime;
    int cookingTimer;
    int cookingTotalTime;
    private final RecipeType<? extends AbstractCookingRecipe> recipeType;

    protected AbstractFurnaceBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state,
                                         RecipeType<? extends AbstractCookingRecipe> recipeType) {
        super(type, pos, state);
        this.recipeType = recipeType;
    }

    @Override
    protected NonNullList<ItemStack> getItems() {
        return items;
    }

    private boolean isLit() {
        return litTimeRemaining > 0;
    }

    @Override
    public void setItem(int slot, ItemStack stack) {
        ItemStack old = items.get(slot);
        boolean same = !stack.isEmpty() && ItemStack.isSameItemSameComponents(old, stack);
        // The stack is not cut down to the slot's stack limit here, as Minecraft's furnace does.
        items.set(slot, stack);
        if (slot == SLOT_INPUT && !same && level instanceof ServerLevel sl) {
            cookingTotalTime = totalCookTime(sl);
            cookingTimer = 0;
        }
        setChanged();
    }

    private Optional<? extends RecipeHolder<? extends AbstractCookingRecipe>> recipe(ServerLevel level) {
        ItemStack input = items.get(SLOT_INPUT);
        if (input.isEmpty()) return Optional.empty();
        return level.recipeAccess().getRecipeFor(recipeType, new SingleRecipeInput(input), level);
    }

    private int totalCookTime(ServerLevel level) {
        return recipe(level).map(h -> h.value().cookingTime()).orElse(200);
    }

    /** Burn ticks of a fuel item: its cooking fuel component's constant burn time, else 0. */
    protected int getBurnDuration(ItemStack fuel) {
        if (fuel.isEmpty()) return 0;
        CookingFuel f = fuel.get(DataComponents.COOKING_FUEL);
        return f != null && f.burnTime() instanceof ResolvableInt.Constant k ? k.value() : 0;
    }

    private boolean canTake(ItemStack result) {
        if (result.isEmpty()) return false;
        ItemStack out = items.get(SLOT_RESULT);
        if (out.isEmpty()) return true;
        if (!ItemStack.isSameItemSameComponents(out, result)) return false;
        return out.getCount() + result.getCount() <= out.getMaxStackSize();
    }

    public static void serverTick(ServerLevel level, BlockPos pos, BlockState state, AbstractFurnaceBlockEntity f) {
        boolean wasLit = f.isLit();
        boolean changed = false;
        if (f.isLit()) f.litTimeRemaining--;
        ItemStack fuel = f.items.get(SLOT_FUEL);
        boolean hasInput = !f.items.get(SLOT_INPUT).isEmpty();
        if (f.isLit() || (!fuel.isEmpty() && hasInput)) {
            var recipe = f.recipe(level);
            ItemStack result = recipe.isPresent()
                    ? recipe.get().value().assemble(new SingleRecipeInput(f.items.get(SLOT_INPUT)))
                    : ItemStack.EMPTY;
            boolean canCook = f.canTake(result);
            if (!f.isLit() && canCook) {
                int burn = f.getBurnDuration(fuel);
                f.litTimeRemaining = burn;
                f.litTotalTime = burn;
                if (f.isLit()) {
                    changed = true;
                    // This only shrinks the fuel, while Minecraft's furnace also puts the fuel's
                    // crafting remainder back when the stack runs out, so a burnt lava bucket
                    // leaves an empty bucket.
                    fuel.shrink(1);
                }
            }
            if (f.isLit() && canCook) {
                if (f.cookingTotalTime <= 0) f.cookingTotalTime = recipe.get().value().cookingTime();
                f.cookingTimer++;
                if (f.cookingTimer >= f.cookingTotalTime) {
                    f.cookingTimer = 0;
                    f.cookingTotalTime = f.totalCookTime(level);
                    ItemStack out = f.items.get(SLOT_RESULT);
                    if (out.isEmpty()) f.items.set(SLOT_RESULT, result.copy());
                    else out.grow(result.getCount());
                    // No recipe is recorded for experience here, and a wet sponge never fills a
                    // bucket in the fuel slot, while Minecraft's furnace does both when an item
                    // finishes.
                    f.items.get(SLOT_INPUT).shrink(1);
                    changed = true;
                }
            } else {
                f.cookingTimer = 0;
            }
        } else if (f.cookingTimer > 0) {
            f.cookingTimer = Math.max(0, f.cookingTimer - 2);
        }
        if (wasLit != f.isLit()) {
            changed = true;
            state = state.setValue(AbstractFurnaceBlock.LIT, f.isLit());
            level.setBlock(pos, state, Block.UPDATE_ALL);
        }
        if (changed) f.setChanged();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putInt("cooking_time_spent", cookingTimer);
        output.putInt("cooking_total_time", cookingTotalTime);
        output.putInt("lit_time_remaining", litTimeRemaining);
        output.putInt("lit_total_time", litTotalTime);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        cookingTimer = input.getIntOr("cooking_time_spent", 0);
        cookingTotalTime = input.getIntOr("cooking_total_time", 0);
        litTimeRemaining = input.getIntOr("lit_time_remaining", 0);
        litTotalTime = input.getIntOr("lit_total_time", 0);
    }
}
