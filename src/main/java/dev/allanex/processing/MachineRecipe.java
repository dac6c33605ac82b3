package dev.allanex.processing;

import com.mojang.serialization.Codec;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.allanex.registry.AllanexRecipes;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.item.crafting.PlacementInfo;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeBookCategory;
import net.minecraft.world.item.crafting.RecipeSerializer;
import net.minecraft.world.item.crafting.RecipeType;
import net.minecraft.world.level.Level;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

import org.jspecify.annotations.Nullable;

/**
 * The one recipe class for every colony machine. Machines differ only in the
 * {@link MachineRecipeKind} carried by their recipe type.
 *
 * <ul>
 *   <li>{@code stations} — which machine stations may run it; empty means every
 *       machine of this kind.</li>
 *   <li>{@code results} — probability-roll outputs (1–4 entries). A chance-1 result
 *       always fires; any other entry fires on its own roll.</li>
 *   <li>{@code time} / {@code energy} — optional ticks and FE per craft; the machine
 *       supplies a fallback when the recipe omits them.</li>
 *   <li>{@code water}, {@code matter} — optional per-craft water and matter cost.</li>
 * </ul>
 *
 * {@link #matches} is an exact-slot match: each ingredient (with a minimum count)
 * claims a distinct machine slot, and every non-empty machine slot must be claimed.
 */
public record MachineRecipe(MachineRecipeKind kind, List<String> stations, List<SizedIngredient> inputs,
        List<Result> results, Optional<Integer> time, Optional<Integer> energy, int water, long matter)
        implements Recipe<MachineInput> {

    /** Per-kind codec: same fields under every recipe type's codec. */
    public static MapCodec<MachineRecipe> codec(MachineRecipeKind kind) {
        // The kind is not a JSON field. It comes from the recipe type whose codec this is, so one
        // JSON shape serves every kind. Inputs are capped at 9 entries and results at 1–4. A
        // missing water or matter reads as 0.
        return RecordCodecBuilder.mapCodec(i -> i.group(
                Codec.STRING.listOf().optionalFieldOf("stations", List.of()).forGetter(MachineRecipe::stations),
                SizedIngredient.NESTED_CODEC.listOf(0, 9).optionalFieldOf("inputs", List.of()).forGetter(MachineRecipe::inputs),
                Result.CODEC.listOf(1, 4).fieldOf("results").forGetter(MachineRecipe::results),
                Codec.INT.optionalFieldOf("time").forGetter(MachineRecipe::time),
                Codec.INT.optionalFieldOf("energy").forGetter(MachineRecipe::energy),
                Codec.INT.optionalFieldOf("water", 0).forGetter(MachineRecipe::water),
                Codec.LONG.optionalFieldOf("matter", 0L).forGetter(MachineRecipe::matter)
        ).apply(i, (stations, inputs, results, time, energy, water, matter) ->
                new MachineRecipe(kind, stations, inputs, results, time, energy, water, matter)));
    }

    public static StreamCodec<RegistryFriendlyByteBuf, MachineRecipe> streamCodec(MachineRecipeKind kind) {
        // The kind is not written to the buffer. Each end fills it in from the recipe type, so
        // both sides must decode with the same kind. Unlike the map codec, the list lengths are
        // sent as they are.
        return StreamCodec.composite(
                ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list()), MachineRecipe::stations,
                SizedIngredient.STREAM_CODEC.apply(ByteBufCodecs.list()), MachineRecipe::inputs,
                Result.STREAM_CODEC.apply(ByteBufCodecs.list()), MachineRecipe::results,
                ByteBufCodecs.optional(ByteBufCodecs.VAR_INT), MachineRecipe::time,
                ByteBufCodecs.optional(ByteBufCodecs.VAR_INT), MachineRecipe::energy,
                ByteBufCodecs.VAR_INT, MachineRecipe::water,
                ByteBufCodecs.VAR_LONG, MachineRecipe::matter,
                (stations, inputs, results, time, energy, water, matter) ->
                        new MachineRecipe(kind, stations, inputs, results, time, energy, water, matter));
    }

    /** Whether a machine with this station may run this recipe. */
    public boolean allows(String station) {
        // An empty station list admits every station. Otherwise the station must match an entry
        // exactly.
        return stations.isEmpty() || stations.contains(station);
    }

    /**
     * The exact-match assignment: ingredient i lives in machine slot
     * {@code result[i]}. Null when the slots and ingredients don't pair up exactly.
     * Greedy first-fit is fine at 3×3 with distinct-ish inputs.
     */
    public int @org.jspecify.annotations.Nullable [] slotMatch(MachineInput input) {
        // used[k] is the slot claimed by ingredient k. taken marks slots already claimed, so no
        // slot serves two ingredients.
        int[] used = new int[inputs.size()];
        boolean[] taken = new boolean[input.size()];
        for (int k = 0; k < inputs.size(); k++) {
            SizedIngredient ing = inputs.get(k);
            int found = -1;
            for (int s = 0; s < input.size(); s++) {
                ItemStack st = input.getItem(s);
                // Empty slots are never claimed, even by an ingredient that might accept air.
                if (taken[s] || st.isEmpty()) continue;
                // The count is a minimum. A stack of 5 satisfies an ingredient asking for 3.
                if (ing.ingredient().test(st) && st.getCount() >= ing.count()) {
                    found = s;
                    break;
                }
            }
            // One ingredient with no free fitting slot fails the whole match.
            if (found < 0) return null;
            taken[found] = true;
            used[k] = found;
        }
        // Any non-empty slot left unclaimed means extra items, so there is no match. A recipe with
        // no inputs therefore matches only an entirely empty machine.
        for (int s = 0; s < input.size(); s++) {
            if (!taken[s] && !input.getItem(s).isEmpty()) return null;
        }
        return used;
    }

    /**
     * Probability-roll outputs for one craft. A chance≥1 result always fires; the
     * rest fire independently on {@code random}.
     */
    public List<ItemStack> roll(RandomSource random) {
        List<ItemStack> out = new ArrayList<>();
        // certain() short-circuits, so certain results never consume a random draw. nextFloat is
        // in [0,1), so chance 0 never fires and chance 0.25 fires about one craft in four.
        for (Result r : results) if (r.certain() || random.nextFloat() < r.chance()) out.add(r.item().create());
        return out;
    }

    /** Every possible output, regardless of chance. */
    public List<ItemStack> allResults() {
        // This is the full set a craft could yield, for checking output room before rolling.
        return results.stream().map(r -> r.item().create()).toList();
    }

    /**
     * The fallback applies only when the recipe omits the field. An explicit value, even 0, is
     * kept.
     */
    public int timeOr(int fallback) { return time.orElse(fallback); }
    public int energyOr(int fallback) { return energy.orElse(fallback); }

    @Override
    public boolean matches(MachineInput input, Level level) {
        return slotMatch(input) != null;
    }

    @Override
    public ItemStack assemble(MachineInput input) {
        // Only the first result is returned. Actual machine output comes from roll(). The codec
        // guarantees at least one result.
        return results.getFirst().item().create();
    }

    /** Machine recipes are used through the machine, not assembled by hand. */
    @Override
    public boolean isSpecial() {
        return true;
    }

    @Override
    public boolean showNotification() {
        return false;
    }

    @Override
    public String group() {
        return "";
    }

    @Override
    public RecipeSerializer<MachineRecipe> getSerializer() {
        return AllanexRecipes.serializer(kind);
    }

    @Override
    public RecipeType<MachineRecipe> getType() {
        return AllanexRecipes.type(kind);
    }

    /** Machines only; never in the recipe book, so never placeable. */
    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.NOT_PLACEABLE;
    }

    @Override
    public @Nullable RecipeBookCategory recipeBookCategory() {
        // A null category keeps the recipe out of the recipe book.
        return null;
    }

    /** A weighted output. {@code chance} ∈ [0,1]; 1.0 always fires. */
    public record Result(ItemStackTemplate item, float chance) {
        /**
         * An omitted chance means 1.0, a certain result. JSON values outside [0,1] are rejected.
         */
        public static final Codec<Result> CODEC = RecordCodecBuilder.create(i -> i.group(
                ItemStackTemplate.MAP_CODEC.forGetter(Result::item),
                Codec.floatRange(0f, 1f).optionalFieldOf("chance", 1.0f).forGetter(Result::chance)
        ).apply(i, Result::new));

        /**
         * The chance travels as a raw float with no range check.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Result> STREAM_CODEC = StreamCodec.composite(
                ItemStackTemplate.STREAM_CODEC, Result::item,
                ByteBufCodecs.FLOAT, Result::chance,
                Result::new);

        /**
         * Any chance of 1 or more counts as certain.
         */
        public boolean certain() { return chance >= 1f; }
    }
}
