// Stand-in for the game's furnace-type recipe (net.minecraft.world.item.crafting.AbstractCookingRecipe).
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.level.Level;

import org.jspecify.annotations.Nullable;

public abstract class AbstractCookingRecipe implements Recipe<SingleRecipeInput> {
    private final String group;
    private final String category;
    private final Ingredient input;
    private final ItemStackTemplate result;
    private final float experience;
    private final int cookingTime;

    public AbstractCookingRecipe(String group, String category, Ingredient input, ItemStackTemplate result,
                                 float experience, int cookingTime) {
        this.group = group;
        this.category = category;
        this.input = input;
        this.result = result;
        this.experience = experience;
        this.cookingTime = cookingTime;
    }

    /** {"ingredient": .., "result": {"id": ..}, "experience": x, "cookingtime": ticks, "group"?, "category"?} */
    public static <T extends AbstractCookingRecipe> MapCodec<T> cookingMapCodec(Factory<T> factory, int defaultCookingTime) {
        // This stub accepts any string as category. The game decodes it as a cooking book category
        // (food, blocks or misc) and rejects other names.
        return RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.optionalFieldOf("group", "").forGetter(r -> ((AbstractCookingRecipe) r).group),
                Codec.STRING.optionalFieldOf("category", "misc").forGetter(r -> ((AbstractCookingRecipe) r).category),
                Ingredient.CODEC.fieldOf("ingredient").forGetter(r -> ((AbstractCookingRecipe) r).input),
                ItemStackTemplate.CODEC.fieldOf("result").forGetter(r -> ((AbstractCookingRecipe) r).result),
                Codec.FLOAT.optionalFieldOf("experience", 0.0F).forGetter(r -> ((AbstractCookingRecipe) r).experience),
                Codec.INT.optionalFieldOf("cookingtime", defaultCookingTime).forGetter(r -> ((AbstractCookingRecipe) r).cookingTime)
        ).apply(i, factory::create));
    }

    @Override
    public boolean matches(SingleRecipeInput in, Level level) {
        return input.test(in.item());
    }

    @Override
    public ItemStack assemble(SingleRecipeInput in) {
        return result.create();
    }

    public Ingredient input() {
        return input;
    }

    public ItemStackTemplate result() {
        return result;
    }

    public float experience() {
        return experience;
    }

    public int cookingTime() {
        return cookingTime;
    }

    @Override
    public String group() {
        return group;
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.create(input);
    }

    @Override
    public @Nullable RecipeBookCategory recipeBookCategory() {
        // Always null in this stub; the game's cooking recipes pick a recipe book tab from their
        // category.
        return null;
    }

    @FunctionalInterface
    public interface Factory<T extends AbstractCookingRecipe> {
        T create(String group, String category, Ingredient input, ItemStackTemplate result, float experience, int cookingTime);
    }
}
