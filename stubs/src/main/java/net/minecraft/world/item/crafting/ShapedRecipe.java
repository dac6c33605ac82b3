// Stand-in for the game's shaped crafting recipe (net.minecraft.world.item.crafting.ShapedRecipe).
package net.minecraft.world.item.crafting;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.ItemStackTemplate;
import net.minecraft.world.level.Level;

/** {"type": "minecraft:crafting_shaped", "key": {"#": ingredient}, "pattern": ["##", "# "], "result": {"id": .., "count": n}} */
public class ShapedRecipe implements CraftingRecipe {
    public static final MapCodec<ShapedRecipe> MAP_CODEC = RecordCodecBuilder.<ShapedRecipe>mapCodec(i -> i.group(
            Codec.STRING.optionalFieldOf("group", "").forGetter(r -> r.group),
            Codec.STRING.optionalFieldOf("category", "misc").forGetter(r -> r.category),
            Codec.unboundedMap(Codec.STRING, Ingredient.CODEC).fieldOf("key").forGetter(r -> r.key),
            Codec.STRING.listOf(1, 3).fieldOf("pattern").forGetter(r -> r.pattern),
            ItemStackTemplate.CODEC.fieldOf("result").forGetter(r -> r.result),
            Codec.BOOL.optionalFieldOf("show_notification", true).forGetter(r -> r.showNotification)
    ).apply(i, ShapedRecipe::new)).validate(ShapedRecipe::validate);

    private final String group;
    private final String category;
    private final Map<String, Ingredient> key;
    private final List<String> pattern;
    private final ItemStackTemplate result;
    private final boolean showNotification;
    private final int width;
    private final int height;
    private final List<Optional<Ingredient>> ingredients;
    private final boolean symmetrical;

    public ShapedRecipe(String group, String category, Map<String, Ingredient> key, List<String> pattern,
                        ItemStackTemplate result, boolean showNotification) {
        this.group = group;
        this.category = category;
        this.key = Map.copyOf(key);
        this.pattern = List.copyOf(pattern);
        this.result = result;
        this.showNotification = showNotification;
        this.height = pattern.size();
        this.width = pattern.isEmpty() ? 0 : pattern.getFirst().length();
        List<Optional<Ingredient>> cells = new ArrayList<>(width * height);
        for (String row : pattern) {
            for (int x = 0; x < width; x++) {
                char c = x < row.length() ? row.charAt(x) : ' ';
                cells.add(c == ' ' ? Optional.empty() : Optional.ofNullable(key.get(String.valueOf(c))));
            }
        }
        this.ingredients = List.copyOf(cells);
        boolean sym = true;
        for (int y = 0; y < height && sym; y++) {
            for (int x = 0; x < width / 2; x++) {
                if (!cells.get(y * width + x).equals(cells.get(y * width + width - 1 - x))) sym = false;
            }
        }
        this.symmetrical = sym;
    }

    /**
     * Checks only that rows share one width and that each non-space symbol is in the key; the game
     * also rejects an empty pattern, rows or columns beyond three, key symbols the pattern never
     * uses, multi-character or space key symbols, and it trims blank outer rows and columns, which
     * this stub never does.
     */
    private static DataResult<ShapedRecipe> validate(ShapedRecipe r) {
        for (String row : r.pattern) {
            if (row.length() != r.width) return DataResult.error(() -> "Pattern rows must be the same width");
            for (char c : row.toCharArray()) {
                if (c != ' ' && !r.key.containsKey(String.valueOf(c))) {
                    return DataResult.error(() -> "Pattern references symbol '" + c + "' but it's not defined in the key");
                }
            }
        }
        return DataResult.success(r);
    }

    /** The grid's cells row by row; empty where the pattern has a space. */
    public List<Optional<Ingredient>> getIngredients() {
        return ingredients;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    @Override
    public String group() {
        return group;
    }

    @Override
    public boolean showNotification() {
        return showNotification;
    }

    /** The input's filled cells, trimmed to their bounding box, must fit the pattern (or its mirror). */
    @Override
    public boolean matches(CraftingInput input, Level level) {
        int minX = Integer.MAX_VALUE, minY = Integer.MAX_VALUE, maxX = -1, maxY = -1;
        for (int y = 0; y < input.height(); y++) {
            for (int x = 0; x < input.width(); x++) {
                if (!input.getItem(x, y).isEmpty()) {
                    minX = Math.min(minX, x);
                    minY = Math.min(minY, y);
                    maxX = Math.max(maxX, x);
                    maxY = Math.max(maxY, y);
                }
            }
        }
        if (maxX < 0 || maxX - minX + 1 != width || maxY - minY + 1 != height) return false;
        return matches(input, minX, minY, false) || (!symmetrical && matches(input, minX, minY, true));
    }

    private boolean matches(CraftingInput input, int ox, int oy, boolean mirrored) {
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                Optional<Ingredient> cell = ingredients.get(y * width + (mirrored ? width - 1 - x : x));
                ItemStack stack = input.getItem(ox + x, oy + y);
                if (cell.isPresent() ? !cell.get().test(stack) : !stack.isEmpty()) return false;
            }
        }
        return true;
    }

    @Override
    public ItemStack assemble(CraftingInput input) {
        return result.create();
    }

    @Override
    public RecipeSerializer<ShapedRecipe> getSerializer() {
        return RecipeSerializer.SHAPED_RECIPE;
    }

    @Override
    public PlacementInfo placementInfo() {
        return PlacementInfo.create(ingredients.stream().flatMap(Optional::stream).toList());
    }
}
