// Stand-in for the game's loot table (net.minecraft.world.level.storage.loot.LootTable): pools, entries, conditions and functions the block tables use.
package net.minecraft.world.level.storage.loot;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import it.unimi.dsi.fastutil.objects.Object2IntMap;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.BiFunction;
import net.minecraft.core.Holder;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.item.enchantment.ItemEnchantments;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.Property;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.minecraft.world.level.storage.loot.predicates.LootItemCondition;

public final class LootTable {
    private final List<Pool> pools;

    private LootTable(List<Pool> pools) {
        this.pools = pools;
    }

    /** The items the table yields for the parameters, with the level's random. */
    public List<ItemStack> getRandomItems(LootParams params) {
        LootContext ctx = new LootContext.Builder(params).create(Optional.empty());
        List<ItemStack> out = new ArrayList<>();
        // Stacks are kept as the functions leave them; the game splits any stack above the item's
        // maximum stack size into several.
        for (Pool pool : pools) pool.roll(ctx, out);
        return out;
    }

    /** A table from its JSON form; a type the stand-in does not know is an error. */
    public static LootTable parse(JsonObject json) {
        List<Pool> pools = new ArrayList<>();
        if (json.has("pools")) for (JsonElement p : json.getAsJsonArray("pools")) {
            JsonObject o = p.getAsJsonObject();
            List<Entry> entries = new ArrayList<>();
            for (JsonElement e : o.getAsJsonArray("entries")) entries.add(entry(e.getAsJsonObject()));
            // Rolls must be a plain whole number here, and bonus_rolls and pool or table functions
            // are not read; the game also takes number providers such as uniform ranges.
            pools.add(new Pool(o.get("rolls").getAsInt(), entries, conditions(o)));
        }
        return new LootTable(pools);
    }

    /** The game's self-drop table of a block: its item, if it survives the explosion. */
    public static LootTable dropSelf(Item item) {
        return new LootTable(List.of(new Pool(1, List.of(new ItemEntry(item, List.of(), List.of())),
                List.of(LootTable::survivesExplosion))));
    }

    /** The explosion's survival roll: always without an explosion radius, else with chance 1 / radius. */
    private static boolean survivesExplosion(LootContext ctx) {
        Float radius = ctx.getOptionalParameter(LootContextParams.EXPLOSION_RADIUS);
        return radius == null || ctx.getRandom().nextFloat() <= 1.0F / radius;
    }

    private record Pool(int rolls, List<Entry> entries, List<LootItemCondition> conditions) {
        void roll(LootContext ctx, List<ItemStack> out) {
            if (!all(conditions, ctx)) return;
            for (int i = 0; i < rolls; i++) {
                List<ItemEntry> choices = new ArrayList<>();
                for (Entry e : entries) choices.addAll(e.choices(ctx));
                if (choices.isEmpty()) continue;
                // Picks uniformly among the offered entries, unlike the game, which weighs entries
                // by their weight and quality; weight is not read here.
                ItemStack stack = choices.get(ctx.getRandom().nextInt(choices.size())).create(ctx);
                if (!stack.isEmpty()) out.add(stack);
            }
        }
    }

    private interface Entry {
        /** The item entries this one offers in ctx: none when its conditions fail. */
        List<ItemEntry> choices(LootContext ctx);
    }

    private record ItemEntry(Item item, List<LootItemCondition> conditions,
                             List<BiFunction<ItemStack, LootContext, ItemStack>> functions) implements Entry {
        @Override
        public List<ItemEntry> choices(LootContext ctx) {
            return all(conditions, ctx) ? List.of(this) : List.of();
        }

        ItemStack create(LootContext ctx) {
            ItemStack stack = new ItemStack(item);
            for (var f : functions) stack = f.apply(stack, ctx);
            return stack;
        }
    }

    /** minecraft:alternatives: the first child that offers anything. */
    private record Alternatives(List<Entry> children, List<LootItemCondition> conditions) implements Entry {
        @Override
        public List<ItemEntry> choices(LootContext ctx) {
            if (!all(conditions, ctx)) return List.of();
            for (Entry child : children) {
                List<ItemEntry> c = child.choices(ctx);
                if (!c.isEmpty()) return c;
            }
            return List.of();
        }
    }

    private static boolean all(List<LootItemCondition> conditions, LootContext ctx) {
        for (LootItemCondition c : conditions) if (!c.test(ctx)) return false;
        return true;
    }

    private static Entry entry(JsonObject o) {
        String type = o.get("type").getAsString();
        switch (type) {
            case "minecraft:item" -> {
                List<BiFunction<ItemStack, LootContext, ItemStack>> functions = new ArrayList<>();
                if (o.has("functions")) for (JsonElement f : o.getAsJsonArray("functions")) functions.add(function(f.getAsJsonObject()));
                return new ItemEntry(item(o.get("name").getAsString()), conditions(o), functions);
            }
            case "minecraft:alternatives" -> {
                List<Entry> children = new ArrayList<>();
                for (JsonElement c : o.getAsJsonArray("children")) children.add(entry(c.getAsJsonObject()));
                return new Alternatives(children, conditions(o));
            }
            default -> throw new IllegalArgumentException("Unknown loot entry type " + type);
        }
    }

    private static List<LootItemCondition> conditions(JsonObject o) {
        List<LootItemCondition> out = new ArrayList<>();
        if (o.has("conditions")) for (JsonElement c : o.getAsJsonArray("conditions")) out.add(condition(c.getAsJsonObject()));
        return out;
    }

    private static LootItemCondition condition(JsonObject o) {
        String type = o.get("condition").getAsString();
        switch (type) {
            case "minecraft:survives_explosion" -> {
                return LootTable::survivesExplosion;
            }
            case "minecraft:match_tool" -> {
                // the item and enchantment predicates the tables use
                JsonObject p = o.getAsJsonObject("predicate");
                // Only a single item id and each enchantment's minimum level are read; the game's
                // predicate also takes item lists and tags, maximum and exact levels and other
                // checks.
                Item item = p.has("items") ? item(p.get("items").getAsString()) : null;
                List<Map.Entry<Identifier, Integer>> enchantments = new ArrayList<>();
                if (p.has("predicates")) for (JsonElement e : p.getAsJsonObject("predicates").getAsJsonArray("minecraft:enchantments")) {
                    JsonObject eo = e.getAsJsonObject();
                    enchantments.add(Map.entry(Identifier.parse(eo.get("enchantments").getAsString()),
                            eo.getAsJsonObject("levels").get("min").getAsInt()));
                }
                return ctx -> {
                    ItemStack tool = ctx.getOptionalParameter(LootContextParams.TOOL);
                    if (tool == null || item != null && !tool.is(item)) return false;
                    for (var e : enchantments) if (level(tool, e.getKey()) < e.getValue()) return false;
                    return true;
                };
            }
            case "minecraft:block_state_property" -> {
                Identifier block = Identifier.parse(o.get("block").getAsString());
                Map<String, String> properties = new java.util.LinkedHashMap<>();
                // Each property must name one exact value here; the game also accepts min and max
                // ranges.
                if (o.has("properties")) o.getAsJsonObject("properties").entrySet()
                        .forEach(e -> properties.put(e.getKey(), e.getValue().getAsString()));
                return ctx -> {
                    BlockState state = ctx.getOptionalParameter(LootContextParams.BLOCK_STATE);
                    if (state == null || !block.equals(BuiltInRegistries.BLOCK.getKey(state.getBlock()))) return false;
                    for (var e : properties.entrySet()) {
                        Property<?> property = state.getBlock().getStateDefinition().getProperty(e.getKey());
                        if (property == null || !e.getValue().equals(valueName(state, property))) return false;
                    }
                    return true;
                };
            }
            default -> throw new IllegalArgumentException("Unknown loot condition " + type);
        }
    }

    private static BiFunction<ItemStack, LootContext, ItemStack> function(JsonObject o) {
        // Conditions attached to a function are not read, so it always applies; in the game it
        // applies only when they hold.
        String type = o.get("function").getAsString();
        switch (type) {
            case "minecraft:set_count" -> {
                int count = o.get("count").getAsInt();
                // The count must be a plain number and the add flag is ignored; the game also
                // takes number providers and can add to the count.
                return (stack, ctx) -> stack.copyWithCount(count);
            }
            case "minecraft:apply_bonus" -> {
                // formula minecraft:ore_drops: with level L, count x (1 + max(0, random(L + 2) - 1))
                if (!"minecraft:ore_drops".equals(o.get("formula").getAsString())) {
                    throw new IllegalArgumentException("Unknown apply_bonus formula " + o.get("formula"));
                }
                Identifier enchantment = Identifier.parse(o.get("enchantment").getAsString());
                return (stack, ctx) -> {
                    ItemStack tool = ctx.getOptionalParameter(LootContextParams.TOOL);
                    int level = tool == null ? 0 : level(tool, enchantment);
                    if (level <= 0) return stack;
                    int bonus = Math.max(0, ctx.getRandom().nextInt(level + 2) - 1);
                    return stack.copyWithCount(stack.getCount() * (bonus + 1));
                };
            }
            case "minecraft:explosion_decay" -> {
                // each item of the stack survives the explosion on its own
                return (stack, ctx) -> {
                    int kept = 0;
                    for (int i = 0; i < stack.getCount(); i++) if (survivesExplosion(ctx)) kept++;
                    return stack.copyWithCount(kept);
                };
            }
            default -> throw new IllegalArgumentException("Unknown loot function " + type);
        }
    }

    private static Item item(String id) {
        return BuiltInRegistries.ITEM.getValue(Identifier.parse(id));
    }

    /** The tool's level of the enchantment with this id. */
    private static int level(ItemStack tool, Identifier id) {
        for (Object2IntMap.Entry<Holder<Enchantment>> e
                : tool.getOrDefault(DataComponents.ENCHANTMENTS, ItemEnchantments.EMPTY).entrySet()) {
            if (e.getKey().is(id)) return e.getIntValue();
        }
        return 0;
    }

    private static <T extends Comparable<T>> String valueName(BlockState state, Property<T> property) {
        return property.getName(state.getValue(property));
    }
}
