package dev.allanex.colony;

import dev.allanex.processing.MachineRecipe;
import dev.allanex.storage.MatterValues;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.crafting.CraftingInput;
import net.minecraft.world.item.crafting.Ingredient;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.crafting.RecipeMap;
import net.minecraft.world.item.crafting.ShapedRecipe;
import net.minecraft.world.item.crafting.ShapelessRecipe;
import net.neoforged.neoforge.common.crafting.SizedIngredient;

/** The materials price of a colony kit, derived from the recipe graph: an item
 * costs its matter value if it has one, else the cheapest recipe that makes it,
 * down to the leaves. What nothing prices and nothing makes costs a nominal
 * unit. Cached per recipe map. */
public final class KitPrice {
    /** The price of an item that has no matter value and no recipe. */
    public static final long LEAF = 1;

    private static RecipeMap cachedFor;
    private static final Map<Item, Long> PRICES = new HashMap<>();

    private KitPrice() {}

    // ---- the bill ----------------------------------------------------------

    /** The price of one kit: every item of the kit bill at its recipe price. */
    public static long of(Colony c, ServerLevel level) {
        long total = 0;
        for (var e : OutpostProjects.kitBill(c, level).entrySet()) {
            total += price(level, e.getKey()) * e.getValue();
        }
        return total;
    }

    // ---- the recipe graph --------------------------------------------------

    /** The cheapest way the rule set makes this item, down to leaves. */
    public static long price(ServerLevel level, Item item) {
        RecipeMap map = level.recipeAccess().recipeMap();
        // The cache is keyed on the identity of the recipe map. A new map object, as after a
        // reload, empties every cached price before this lookup.
        if (map != cachedFor) { PRICES.clear(); cachedFor = map; }
        return price(level, map, item, new HashSet<>());
    }

    private static long price(ServerLevel level, RecipeMap map, Item item, Set<Item> visiting) {
        Long known = PRICES.get(item);
        if (known != null) return known;
        long value = MatterValues.of(new ItemStack(item), 5);
        if (value > 0) { PRICES.put(item, value); return value; }   // the matter value answers for it
        // An item already on the current descent is part of a cycle. Returning MAX_VALUE makes any
        // recipe that needs it drop out instead of recursing forever.
        if (!visiting.add(item)) return Long.MAX_VALUE;  // a loop quotes no price
        long best = Long.MAX_VALUE;
        for (RecipeHolder<?> h : map.values()) {
            Optional<Long> cost = cost(level, map, h.value(), item, visiting);
            if (cost.isPresent()) best = Math.min(best, cost.get());
        }
        // This is removed before caching, so another branch can still price this item.
        visiting.remove(item);
        if (best == Long.MAX_VALUE) best = LEAF;  // nothing makes it, nothing buys it
        if (visiting.isEmpty()) PRICES.put(item, best);  // an inner price may rest on a cut cycle
        return best;
    }

    /** The cost per output item of one craft of [r] if it yields [item]; only
     * shaped, shapeless and machine recipes are considered. */
    private static Optional<Long> cost(ServerLevel level, RecipeMap map,
                                       Recipe<?> r, Item item, Set<Item> visiting) {
        ItemStack out;
        List<Ingredient> ins;
        List<Integer> counts;
        if (r instanceof ShapedRecipe shaped) {
            out = shaped.assemble(CraftingInput.EMPTY);
            // Empty grid slots are dropped, and each filled slot consumes one item.
            ins = shaped.getIngredients().stream().flatMap(Optional::stream).toList();
            counts = ins.stream().map(i -> 1).toList();
        } else if (r instanceof ShapelessRecipe shapeless) {
            out = shapeless.result().create();
            ins = shapeless.placementInfo().ingredients();
            counts = ins.stream().map(i -> 1).toList();
        } else if (r instanceof MachineRecipe m && !m.results().isEmpty()) {
            out = m.results().get(0).item().create();
            ins = m.inputs().stream().map(SizedIngredient::ingredient).toList();
            counts = m.inputs().stream().map(SizedIngredient::count).toList();
        } else return Optional.empty();
        // Recipes for other items, or with an empty result or no inputs, never set a price.
        if (!out.is(item) || out.getCount() <= 0 || ins.isEmpty()) return Optional.empty();
        long sum = 0;
        for (int i = 0; i < ins.size(); i++) {
            long cheapest = Long.MAX_VALUE;
            for (Holder<Item> h : (Iterable<Holder<Item>>) ins.get(i).items()::iterator)
                cheapest = Math.min(cheapest, price(level, map, h.value(), visiting));
            // An ingredient that matches no item, or only items on the cycle, rules out the whole
            // recipe.
            if (cheapest == Long.MAX_VALUE) return Optional.empty();
            sum += cheapest * counts.get(i);
        }
        // The price is rounded up per output item: inputs costing 10 for a craft of 4 give (10 +
        // 3) / 4 = 3.
        return Optional.of((sum + out.getCount() - 1) / out.getCount());
    }
}
