/*
 * Loads per-item matter values from every pack copy of matter_values.json, merges them into one
 * JSON string, parses that into an immutable rule table and swaps it into a volatile field.
 * Clients receive the same JSON on datapack sync and parse it through applyClient. Queries go from
 * of and accepted to value, which finds a rule by exact item, then item tag, then block tag, and
 * resolves Of and Raw references recursively up to MAX_DEPTH. Each successful parse rejects cycles
 * among exact-item rules and bumps VERSION. Nothing loads or syncs until register has added the
 * listeners.
 */
package dev.allanex.storage;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import dev.allanex.Allanex;
import dev.allanex.config.AllanexConfig;
import dev.allanex.network.AllanexNetwork;
import dev.allanex.network.MatterValuesPayload;

import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.core.component.DataComponents;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.SpawnEggItem;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.block.Block;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.AddServerReloadListenersEvent;
import net.neoforged.neoforge.event.OnDatapackSyncEvent;

import org.jspecify.annotations.Nullable;

/**
 * Matter values: every item's worth is a rule loaded from matter_values.json, resolved on
 * query by following chains of "of" and "raw" references.
 *
 * <p>Rule shapes:</p>
 * <ul>
 *   <li>{@code 9} — fixed MU value (positive).</li>
 *   <li>{@code {"of": "iron_block", "mul": 1, "div": 9}} — value derived from another item.</li>
 *   <li>{@code {"raw": "iron_ingot"}} — a mined (unsmelted) form, worth {@code ingot * multiplier}.</li>
 * </ul>
 *
 * <p>Key resolution, in order: exact item &gt; item tag &gt; block tag (block items only).
 * Items holding non-empty container contents are never accepted.</p>
 *
 * <p>Per-domain-tier behaviour rides on {@link #accepted} and {@link #rawMultiplier}.</p>
 */
public final class MatterValues {
    public static final TagKey<Item> DISSOLVABLE =
            TagKey.create(Registries.ITEM, Allanex.id("dissolvable"));
    /**
     * Items in this tag are refused by accepted even when they have a value; of still prices them.
     */
    public static final TagKey<Item> BLACKLIST =
            TagKey.create(Registries.ITEM, Allanex.id("matter_blacklist"));
    public static final TagKey<Block> BULK =
            TagKey.create(Registries.BLOCK, Allanex.id("matter_bulk"));

    /**
     * Looked up across the whole resource stack in prepare, so every pack supplying this path
     * contributes entries.
     */
    private static final Identifier FILE = Allanex.id("matter_values.json");
    /**
     * Depth starts at 0 and each reference adds one, so a chain may follow 8 references and a
     * ninth throws; a cycle such as A of B, B of A therefore throws instead of recursing forever.
     */
    private static final int MAX_DEPTH = 8;
    private static final AtomicInteger VERSION = new AtomicInteger();

    /**
     * Sealed so the switch in value covers all three rule kinds with no default branch.
     */
    private sealed interface Rule permits Fixed, Of, Raw {}
    private record Fixed(long mu) implements Rule {}
    /**
     * Resolves to value(item) * mul / div with integer division, so the fraction is truncated.
     */
    private record Of(Item item, long mul, long div) implements Rule {}
    private record Raw(Item ingot) implements Rule {}

    /**
     * The source json is kept so the server can resend it verbatim on sync; tag rules are ordered
     * lists because the first matching tag wins.
     */
    private record Table(String json, Map<Item, Rule> items,
                         List<Map.Entry<TagKey<Item>, Rule>> itemTags,
                         List<Map.Entry<TagKey<Block>, Rule>> blockTags) {}

    // Volatile: the whole table is swapped on reload or sync while other threads read it.
    private static volatile Table table = new Table("{}", Map.of(), List.of(), List.of());

    private MatterValues() {}

    /**
     * The reload listener fills the table on server resource reload; the sync handler sends the
     * current table's JSON to each relevant player.
     */
    public static void register() {
        NeoForge.EVENT_BUS.addListener((AddServerReloadListenersEvent event) ->
                event.addListener(Allanex.id("matter_values"), new Listener()));
        NeoForge.EVENT_BUS.addListener((OnDatapackSyncEvent event) -> {
            // One payload is built per sync event and shared by all its players.
            MatterValuesPayload payload = new MatterValuesPayload(table.json());
            event.getRelevantPlayers().forEach(player -> AllanexNetwork.toPlayer(player, payload));
        });
    }

    /** Client-side: parse and adopt a server-synced table. */
    public static void applyClient(String json) {
        // If parse throws on bad JSON or a rule cycle, the assignment never happens and the
        // previous table stays in use.
        table = parse(json);
    }

    /** Changes every time a table is parsed (reload or sync). */
    public static int version() {
        return VERSION.get();
    }

    /** Tier 6 and above use the T6 multiplier, lower tiers the T5 one. */
    public static int rawMultiplier(int domainTier) {
        return domainTier >= 6
                ? AllanexConfig.MATTER_RAW_ORE_MULTIPLIER_T6.get()
                : AllanexConfig.MATTER_RAW_ORE_MULTIPLIER_T5.get();
    }

    /** MU value of one item at the given domain tier. 0 = unpriceable. */
    public static long of(ItemStack stack, int domainTier) {
        // Empty stacks return 0 before any rule lookup.
        if (stack.isEmpty()) {
            return 0;
        }
        // The tier only affects raw-ore rules.
        return value(table, stack.getItem(), domainTier, 0);
    }

    /** Depositable = has a value, isn't blacklisted or a spawn egg, and holds no items. */
    public static boolean accepted(ItemStack stack, int domainTier) {
        // Blacklisted items and spawn eggs are rejected before any value lookup.
        if (stack.isEmpty() || stack.is(BLACKLIST) || stack.getItem() instanceof SpawnEggItem) {
            return false;
        }
        ItemContainerContents container = stack.get(DataComponents.CONTAINER);
        // Any non-empty slot rejects the stack, while an item whose container component is empty
        // is still accepted.
        if (container != null && container.nonEmptyItemCopyStream().findAny().isPresent()) {
            return false; // items holding other items are never accepted
        }
        // A value of 0 means no rule resolved, so only positive values are accepted.
        return of(stack, domainTier) > 0;
    }

    /**
     * Example: iron_block fixed at 81 and iron_ingot {"of":"iron_block","div":9} give 81 * 1 / 9 =
     * 9; raw_iron {"raw":"iron_ingot"} then gives 9 times the tier's raw multiplier. Multiplying
     * before dividing keeps precision, e.g. a base of 10 with mul 2 and div 3 gives 20 / 3 = 6.
     */
    private static long value(Table t, Item item, int tier, int depth) {
        // Chains that pass through tag rules are not checked at load time, so a cycle through tags
        // can only surface here, at query time.
        if (depth > MAX_DEPTH) {
            throw new IllegalStateException("Matter value rule cycle at "
                    + BuiltInRegistries.ITEM.getKey(item));
        }
        Rule r = rule(t, item);
        // An unpriced item yields 0, and any chain ending in it also yields 0 because 0 times mul
        // divided by div stays 0.
        if (r == null) {
            return 0;
        }
        return switch (r) {
            case Fixed f -> f.mu();
            case Of o -> value(t, o.item(), tier, depth + 1) * o.mul() / o.div();
            case Raw raw -> value(t, raw.ingot(), tier, depth + 1) * rawMultiplier(tier);
        };
    }

    private static @Nullable Rule rule(Table t, Item item) {
        Rule r = t.items().get(item);
        if (r != null) {
            return r;
        }
        // Item tag membership is tested through ItemStack.is, so a throwaway one-item stack is
        // built.
        ItemStack probe = new ItemStack(item);
        // The first matching tag in list order wins; that order is the key order of the merged
        // JSON section.
        for (var e : t.itemTags()) {
            if (probe.is(e.getKey())) {
                return e.getValue();
            }
        }
        // Block tags apply only to block items, and are tested on the block's default state.
        if (item instanceof BlockItem bi) {
            for (var e : t.blockTags()) {
                if (bi.getBlock().defaultBlockState().is(e.getKey())) {
                    return e.getValue();
                }
            }
        }
        return null;
    }

    private static Table parse(String json) {
        JsonObject root = JsonParser.parseString(json).getAsJsonObject();
        List<String> skipped = new ArrayList<>();
        Map<Item, Rule> items = new LinkedHashMap<>();
        for (var e : section(root, "items").entrySet()) {
            Item item = item(e.getKey());
            // The rule is parsed even when the key's item is unregistered, so malformed values
            // still throw and unregistered references are still recorded.
            Rule r = rule(e.getKey(), e.getValue(), skipped);
            if (item == null) {
                skipped.add(e.getKey());
                continue;
            }
            // A null rule means its referenced item is unregistered; that case was already
            // recorded in skipped.
            if (r != null) {
                items.put(item, r);
            }
        }
        List<Map.Entry<TagKey<Item>, Rule>> itemTags = new ArrayList<>();
        for (var e : section(root, "item_tags").entrySet()) {
            Rule r = rule(e.getKey(), e.getValue(), skipped);
            if (r != null) {
                // Tag ids are not checked against any registry; a tag with no members simply never
                // matches.
                itemTags.add(Map.entry(
                        TagKey.create(Registries.ITEM, Identifier.parse(e.getKey())), r));
            }
        }
        List<Map.Entry<TagKey<Block>, Rule>> blockTags = new ArrayList<>();
        for (var e : section(root, "block_tags").entrySet()) {
            Rule r = rule(e.getKey(), e.getValue(), skipped);
            if (r != null) {
                blockTags.add(Map.entry(
                        TagKey.create(Registries.BLOCK, Identifier.parse(e.getKey())), r));
            }
        }
        if (!skipped.isEmpty()) {
            // The TreeSet sorts the skipped entries and drops duplicates before logging; the count
            // is taken from the full list.
            Allanex.LOG.info("[matter] skipped {} matter value entries that name unregistered items: {}",
                    skipped.size(), new TreeSet<>(skipped));
        }
        // Tag lists are copied in order, since lookup order matters for them; exact items are
        // looked up by key, so map order does not matter.
        Table t = new Table(json, Map.copyOf(items), List.copyOf(itemTags), List.copyOf(blockTags));
        // Every exact-item chain is walked before the table is returned, so a cycle throws here
        // and the caller keeps its old table; VERSION is bumped only after this passes.
        for (Item item : t.items().keySet()) {
            checkDepth(t, item, 0);
        }
        VERSION.incrementAndGet();
        return t;
    }

    /**
     * Uses the same depth limit as value, but follows exact-item rules only; a chain that leaves
     * the items map ends the check.
     */
    private static void checkDepth(Table t, Item item, int depth) {
        if (depth > MAX_DEPTH) {
            throw new IllegalStateException("Matter value rule cycle at "
                    + BuiltInRegistries.ITEM.getKey(item));
        }
        // Exact item rules only: item and block tags are not bound to this reload's data yet.
        Rule r = t.items().get(item);
        if (r instanceof Of o) {
            checkDepth(t, o.item(), depth + 1);
        } else if (r instanceof Raw raw) {
            checkDepth(t, raw.ingot(), depth + 1);
        }
    }

    private static JsonObject section(JsonObject root, String name) {
        // A missing section is treated as empty, so a file may supply only some sections.
        return root.has(name) ? root.getAsJsonObject(name) : new JsonObject();
    }

    private static @Nullable Item item(String id) {
        // Unregistered ids map to null, which callers record as skipped entries.
        return BuiltInRegistries.ITEM.getOptional(Identifier.parse(id)).orElse(null);
    }

    /**
     * Malformed rules throw. A rule whose referenced item isn't registered is recorded in
     * {@code skipped} and yields null.
     */
    private static @Nullable Rule rule(String key, JsonElement v, List<String> skipped) {
        if (v.isJsonPrimitive() && v.getAsJsonPrimitive().isNumber()) {
            long mu = v.getAsLong();
            // Zero or negative fixed values are rejected because 0 already means unpriceable.
            if (mu <= 0) {
                throw new IllegalStateException("Matter value " + key + ": MU must be positive, got " + mu);
            }
            return new Fixed(mu);
        }
        if (!v.isJsonObject()) {
            throw new IllegalStateException("Matter value " + key + ": expected a number or an object, got " + v);
        }
        JsonObject o = v.getAsJsonObject();
        String ref = o.has("of") ? o.get("of").getAsString()
                : o.has("raw") ? o.get("raw").getAsString() : null;
        if (ref == null) {
            throw new IllegalStateException("Matter value " + key + ": an object needs \"of\" or \"raw\", got " + o);
        }
        Item target = item(ref);
        if (target == null) {
            skipped.add(key + " (" + ref + ")");
            return null;
        }
        if (o.has("raw")) {
            return new Raw(target);
        }
        // Both factors default to 1, so {"of": "x"} copies x's value unchanged.
        long mul = o.has("mul") ? o.get("mul").getAsLong() : 1;
        long div = o.has("div") ? o.get("div").getAsLong() : 1;
        // A zero div would divide by zero in value, so non-positive factors are rejected here, at
        // load time.
        if (mul <= 0 || div <= 0) {
            throw new IllegalStateException("Matter value " + key + ": mul and div must be positive, got " + o);
        }
        return new Of(target, mul, div);
    }

    private static final class Listener extends SimplePreparableReloadListener<String> {
        /** Merges every copy of {@code matter_values.json} on the resource stack; entries from
         *  later resources replace earlier ones with the same key. */
        @Override
        protected String prepare(ResourceManager manager, ProfilerFiller profiler) {
            // All three sections are always present in the merged result, even when no pack
            // supplies the file.
            JsonObject merged = new JsonObject();
            for (String s : List.of("items", "item_tags", "block_tags")) {
                merged.add(s, new JsonObject());
            }
            // JsonObject.add replaces an existing key, so a resource later in the stack overrides
            // the same entry from an earlier one.
            for (Resource res : manager.getResourceStack(FILE)) {
                try (Reader r = res.openAsReader()) {
                    JsonObject o = JsonParser.parseReader(r).getAsJsonObject();
                    for (String s : List.of("items", "item_tags", "block_tags")) {
                        if (o.has(s)) {
                            o.getAsJsonObject(s).entrySet().forEach(en -> merged.getAsJsonObject(s).add(en.getKey(), en.getValue()));
                        }
                    }
                } catch (IOException ex) {
                    // An unreadable copy aborts the reload instead of loading a partial table.
                    throw new IllegalStateException("Cannot read " + FILE + " from pack "
                            + res.sourcePackId(), ex);
                }
            }
            // Re-serialising lets server reload and client sync share one parse path and one
            // stored JSON string.
            return merged.toString();
        }

        @Override
        protected void apply(String json, ResourceManager manager, ProfilerFiller profiler) {
            // The volatile write publishes the complete new table to reader threads in one step.
            table = parse(json);
            Allanex.LOG.info("[matter] loaded {} item values, {} item tag values, {} block tag values",
                    table.items().size(), table.itemTags().size(), table.blockTags().size());
        }
    }
}
