/*
 * Describes one equipment-upgrade recipe, and checks and spends its inputs from a machine's slots.
 * Callers test with available or matches, both of which go through holds. holds totals the
 * matching stack counts across all slots for each input separately. consume re-checks against a
 * scratch copy of the counts before shrinking anything, so a failed call leaves the inventory
 * unchanged. Both codecs carry the six record fields in constructor order, and the remaining
 * overrides keep the recipe out of the recipe book.
 */
package dev.allanex.equipment;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.allanex.processing.MachineInput;
import dev.allanex.processing.MachineInventory;
import dev.allanex.registry.AllanexRecipes;

import java.util.List;
import java.util.function.IntFunction;

import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.entity.EquipmentSlot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

import org.jspecify.annotations.Nullable;

/**
 * A fitting recipe for an equipment piece: the {@code worn} item in the {@link #piece()} slot becomes
 * {@code result}, spending the listed {@code inputs} and {@code energy}.
 *
 * <p>Matching only checks that every input is present in its declared count; {@code worn}, {@code step}
 * and {@code energy} are data carried by the recipe, not part of the match.
 */
public record AscensionFittingRecipe(
        EquipmentSlot piece, Item worn, List<SizedIngredient> inputs, long energy, int step, Item result)
        implements Recipe<MachineInput> {

    /**
     * Decoding rejects data with fewer than 1 or more than 27 inputs, or a step outside 2 to 5.
     * Energy accepts any long, including zero or negative values.
     */
    public static final MapCodec<AscensionFittingRecipe> CODEC = RecordCodecBuilder.mapCodec(i -> i.group(
                    EquipmentSlot.CODEC.fieldOf("piece").forGetter(AscensionFittingRecipe::piece),
                    BuiltInRegistries.ITEM.byNameCodec().fieldOf("worn").forGetter(AscensionFittingRecipe::worn),
                    SizedIngredient.NESTED_CODEC
                            .listOf(1, 27)
                            .fieldOf("inputs")
                            .forGetter(AscensionFittingRecipe::inputs),
                    Codec.LONG.fieldOf("energy").forGetter(AscensionFittingRecipe::energy),
                    Codec.intRange(2, 5).fieldOf("step").forGetter(AscensionFittingRecipe::step),
                    BuiltInRegistries.ITEM.byNameCodec().fieldOf("result").forGetter(AscensionFittingRecipe::result))
            .apply(i, AscensionFittingRecipe::new));

    /**
     * Writes the fields in the same order as CODEC and the constructor. This codec applies no
     * range checks, so it relies on recipes having been decoded through CODEC first.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AscensionFittingRecipe> STREAM_CODEC = StreamCodec
            .composite(
                    EquipmentSlot.STREAM_CODEC,
                    AscensionFittingRecipe::piece,
                    ByteBufCodecs.registry(Registries.ITEM),
                    AscensionFittingRecipe::worn,
                    SizedIngredient.STREAM_CODEC.apply(ByteBufCodecs.list()),
                    AscensionFittingRecipe::inputs,
                    ByteBufCodecs.VAR_LONG,
                    AscensionFittingRecipe::energy,
                    ByteBufCodecs.VAR_INT,
                    AscensionFittingRecipe::step,
                    ByteBufCodecs.registry(Registries.ITEM),
                    AscensionFittingRecipe::result,
                    AscensionFittingRecipe::new);

    /** Every declared material is in the inventory in its declared count. */
    public boolean available(MachineInventory inv) {
        // Uses the same counting as matches, read through the inventory's own accessors.
        return holds(inv.size(), inv::get);
    }

    /**
     * Each input is checked against a fresh total over every slot. A stack that fits two inputs
     * therefore counts fully toward both. For example, one stack of 3 satisfies two inputs that
     * each need 2, even though only 3 items exist.
     */
    private boolean holds(int size, IntFunction<ItemStack> slot) {
        for (SizedIngredient s : inputs) {
            int have = 0;
            for (int i = 0; i < size; i++) {
                ItemStack st = slot.apply(i);
                if (!st.isEmpty() && s.ingredient().test(st)) {
                    have += st.getCount();
                }
            }
            // A single short input fails the whole check immediately.
            if (have < s.count()) {
                return false;
            }
        }
        return true;
    }

    /** Spend every declared material from the inventory. Returns whether it spent. */
    public boolean consume(MachineInventory inv) {
        // Cheap first filter. Passing it does not guarantee that consume succeeds, because of the
        // double counting in holds.
        if (!available(inv)) {
            return false;
        }
        // Walk the same taking order on a copy of the counts, so a stack shared by two
        // ingredients is only spent once.
        int[] spare = new int[inv.size()];
        for (int i = 0; i < spare.length; i++) {
            spare[i] = inv.get(i).getCount();
        }
        // Dry run over the copied counts. For example, spare [3] with two inputs needing 2 each
        // goes 3 → 1 for the first input, then leaves 1 unmet for the second.
        for (SizedIngredient s : inputs) {
            int left = s.count();
            for (int i = 0; i < spare.length && left > 0; i++) {
                ItemStack st = inv.get(i);
                if (!st.isEmpty() && s.ingredient().test(st)) {
                    int take = Math.min(left, spare[i]);
                    spare[i] -= take;
                    left -= take;
                }
            }
            // Nothing has been shrunk yet, so returning here leaves the inventory as it was.
            if (left > 0) {
                return false;
            }
        }
        // Repeats the dry run's slot order and take rule against the live stacks, so it takes the
        // same amounts the dry run proved were there.
        for (SizedIngredient s : inputs) {
            int left = s.count();
            for (int i = 0; i < inv.size() && left > 0; i++) {
                ItemStack st = inv.get(i);
                if (!st.isEmpty() && s.ingredient().test(st)) {
                    int take = Math.min(left, st.getCount());
                    inv.shrink(i, take);
                    left -= take;
                }
            }
        }
        // Every input has now been taken in full.
        return true;
    }

    // ---- Recipe<MachineInput> ----

    @Override
    public boolean matches(MachineInput input, Level level) {
        // Matching ignores the level and checks only input counts through the recipe input's
        // getItem view.
        return holds(input.size(), input::getItem);
    }

    @Override
    public ItemStack assemble(MachineInput input) {
        // Returns a single fresh result item. Nothing is carried over from the worn item.
        return new ItemStack(result);
    }

    @Override
    public PlacementInfo placementInfo() {
        // The recipe book cannot place these inputs into a grid.
        return PlacementInfo.NOT_PLACEABLE;
    }

    @Override
    public boolean isSpecial() {
        // Marked special, so vanilla's recipe book does not list or unlock it.
        return true;
    }

    @Override
    public boolean showNotification() {
        // No toast is shown when the recipe is unlocked.
        return false;
    }

    @Override
    public String group() {
        // Ungrouped.
        return "";
    }

    @Override
    public @Nullable RecipeBookCategory recipeBookCategory() {
        // Belongs to no recipe book tab.
        return null;
    }

    @Override
    public RecipeSerializer<AscensionFittingRecipe> getSerializer() {
        // Serialization is routed through the serializer registered in AllanexRecipes.
        return AllanexRecipes.ASCENSION_FITTING_SERIALIZER.get();
    }

    @Override
    public RecipeType<AscensionFittingRecipe> getType() {
        // Machines look up fittings by this recipe type.
        return AllanexRecipes.ASCENSION_FITTING.get();
    }
}
