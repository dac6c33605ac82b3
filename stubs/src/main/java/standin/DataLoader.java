// Stand-in for the game's data pack loading (the data-driven registries, tags and recipes read from data/ on the classpath).
package standin;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.mojang.serialization.Codec;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.Reader;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import net.minecraft.core.Holder;
import net.minecraft.core.MappedRegistry;
import net.minecraft.core.Registry;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.component.BlockTransformer;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.tags.TagKey;
import net.minecraft.world.damagesource.DamageType;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.item.enchantment.Enchantment;
import net.minecraft.world.level.levelgen.feature.Feature;
import net.minecraft.world.level.levelgen.placement.PlacedFeature;
import net.minecraft.world.level.storage.loot.LootTable;
import net.neoforged.neoforge.common.world.BiomeModifier;
import net.neoforged.neoforge.registries.NeoForgeRegistries;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Reads the data on the classpath as the game reads a world's data packs: first the data-driven
 * registries (each file data/&lt;ns&gt;/&lt;registry path&gt;/&lt;id&gt;.json through the value's codec; the
 * registry path starts with the registry's namespace when that isn't minecraft),
 * then the tags of every registry (data/&lt;ns&gt;/tags/&lt;registry path&gt;/&lt;id&gt;.json, merged over all
 * packs, nested tags resolved), then the recipes (data/&lt;ns&gt;/recipe, through each serializer's codec).
 * The loot tables (data/&lt;ns&gt;/loot_table) load with the registries, each read by LootTable.parse.
 */
public final class DataLoader {
    private static final Logger LOGGER = LoggerFactory.getLogger("DataLoader");

    private record DataRegistry<T>(ResourceKey<? extends Registry<T>> key, Codec<T> codec) {}

    private final ResourceManager resources;

    public DataLoader(ResourceManager resources) {
        this.resources = resources;
    }

    /** The data-driven registries the mod and the host look up, filled from data. */
    public RegistryAccess.Frozen loadRegistries() {
        Codec<Feature> feature = BuiltInRegistries.FEATURE_TYPE.byNameCodec().dispatch(Feature::codec, c -> c);
        // The game's data pack load fills many more data-driven registries, such as biomes and
        // dimension types; only these six and the loot tables are filled here.
        List<DataRegistry<?>> kinds = List.of(
                new DataRegistry<>(Registries.DAMAGE_TYPE, DamageType.DIRECT_CODEC),
                new DataRegistry<>(Registries.ENCHANTMENT, Enchantment.DIRECT_CODEC),
                new DataRegistry<>(Registries.BLOCK_TRANSFORMER, BlockTransformer.DIRECT_CODEC),
                new DataRegistry<>(Registries.FEATURE, feature),
                new DataRegistry<>(Registries.PLACED_FEATURE, PlacedFeature.DIRECT_CODEC),
                new DataRegistry<>(NeoForgeRegistries.Keys.BIOME_MODIFIERS, BiomeModifier.DIRECT_CODEC));
        List<Registry<?>> loaded = new ArrayList<>();
        // Each registry is parsed seeing only those loaded before it, so a value can refer only to
        // registries earlier in this list, while the game lets registries refer to one another in
        // any order.
        for (DataRegistry<?> kind : kinds) loaded.add(load(kind, new RegistryAccess.ImmutableRegistryAccess(loaded)));
        loaded.add(loadLootTables());
        return new RegistryAccess.ImmutableRegistryAccess(loaded);
    }

    private MappedRegistry<LootTable> loadLootTables() {
        MappedRegistry<LootTable> registry = new MappedRegistry<>(Registries.LOOT_TABLE);
        readAll("loot_table", (id, json) -> registry.register(ResourceKey.create(Registries.LOOT_TABLE, id),
                LootTable.parse(json.getAsJsonObject())));
        LOGGER.info("Loaded {} loot tables", registry.size());
        return registry;
    }

    private <T> MappedRegistry<T> load(DataRegistry<T> kind, RegistryAccess soFar) {
        MappedRegistry<T> registry = new MappedRegistry<>(kind.key());
        RegistryOps<JsonElement> ops = soFar.createSerializationContext(JsonOps.INSTANCE);
        Identifier name = kind.key().identifier();
        String dir = name.getNamespace().equals("minecraft") ? name.getPath() : name.getNamespace() + "/" + name.getPath();
        // A file that fails to parse is only logged and skipped, and a partial result is still
        // registered, whereas the game gathers such errors and refuses to load the world.
        readAll(dir, (id, json) -> kind.codec().parse(ops, json)
                .resultOrPartial(err -> LOGGER.error("Cannot parse {} {}: {}", kind.key().identifier(), id, err))
                .ifPresent(value -> registry.register(ResourceKey.create(kind.key(), id), value)));
        LOGGER.info("Loaded {} entries of {}", registry.size(), kind.key().identifier());
        return registry;
    }

    /** Binds the tags of every registry of access (built-in and data-driven). */
    public void bindTags(RegistryAccess access) {
        access.registries().forEach(entry -> bindTags(entry.value()));
    }

    private <T> void bindTags(Registry<T> registry) {
        if (!(registry instanceof MappedRegistry<T> mapped)) return;
        // Only the registry's path is used, so tags of a registry outside the minecraft namespace
        // are read from tags/<path>, where the game reads tags/<namespace>/<path>.
        String dir = "tags/" + registry.key().identifier().getPath();
        // each tag's raw entries, merged over the packs (a file with "replace": true drops the lower ones)
        Map<Identifier, List<JsonElement>> raw = new LinkedHashMap<>();
        for (Identifier file : resources.listResources(dir, id -> id.getPath().endsWith(".json")).keySet()) {
            Identifier tag = strip(file, dir);
            List<JsonElement> values = new ArrayList<>();
            for (Resource r : resources.getResourceStack(file)) {
                JsonObject json = read(file, r);
                if (json == null) continue;
                if (json.has("replace") && json.get("replace").getAsBoolean()) values.clear();
                // Only "values" is read, so NeoForge's "remove" entries in a tag file are not
                // applied.
                if (json.has("values")) json.getAsJsonArray("values").forEach(values::add);
            }
            raw.put(tag, values);
        }
        if (raw.isEmpty()) return;
        Map<Identifier, Set<Holder<T>>> resolved = new LinkedHashMap<>();
        for (Identifier tag : raw.keySet()) resolve(mapped, tag, raw, resolved, new LinkedHashSet<>());
        resolved.forEach((tag, members) -> mapped.bindTag(TagKey.create(registry.key(), tag), List.copyOf(members)));
        LOGGER.info("Bound {} tags of {}", resolved.size(), registry.key().identifier());
    }

    private <T> Set<Holder<T>> resolve(MappedRegistry<T> registry, Identifier tag, Map<Identifier, List<JsonElement>> raw,
                                       Map<Identifier, Set<Holder<T>>> resolved, Set<Identifier> visiting) {
        Set<Holder<T>> done = resolved.get(tag);
        if (done != null) return done;
        if (!visiting.add(tag)) throw new IllegalStateException("Tag cycle through #" + tag + " in " + registry.key().identifier());
        Set<Holder<T>> members = new LinkedHashSet<>();
        for (JsonElement e : raw.getOrDefault(tag, List.of())) {
            String ref = e.isJsonObject() ? e.getAsJsonObject().get("id").getAsString() : e.getAsString();
            boolean required = !e.isJsonObject() || !e.getAsJsonObject().has("required")
                    || e.getAsJsonObject().get("required").getAsBoolean();
            // A missing required tag or entry only logs a warning and the tag is bound with the
            // rest, whereas the game drops a tag with missing required references.
            if (ref.startsWith("#")) {
                Identifier inner = Identifier.parse(ref.substring(1));
                if (raw.containsKey(inner)) members.addAll(resolve(registry, inner, raw, resolved, visiting));
                else if (required) LOGGER.warn("Tag #{} of {} names the missing tag #{}", tag, registry.key().identifier(), inner);
            } else {
                var holder = registry.get(ResourceKey.create(registry.key(), Identifier.parse(ref)));
                if (holder.isPresent()) members.add(holder.get());
                else if (required) LOGGER.warn("Tag #{} of {} names the missing entry {}", tag, registry.key().identifier(), ref);
            }
        }
        visiting.remove(tag);
        resolved.put(tag, members);
        return members;
    }

    /** Every recipe file, parsed through the recipe codec (the serializer named by "type" decodes the rest). */
    public List<RecipeHolder<?>> loadRecipes(RegistryAccess access) {
        RegistryOps<JsonElement> ops = access.createSerializationContext(JsonOps.INSTANCE);
        List<RecipeHolder<?>> recipes = new ArrayList<>();
        readAll("recipe", (id, json) -> Recipe.CODEC.parse(ops, json)
                .resultOrPartial(err -> LOGGER.error("Cannot parse recipe {}: {}", id, err))
                .ifPresent(r -> recipes.add(new RecipeHolder<>(ResourceKey.create(Registries.RECIPE, id), r))));
        LOGGER.info("Loaded {} recipes", recipes.size());
        return recipes;
    }

    private void readAll(String dir, java.util.function.BiConsumer<Identifier, JsonElement> each) {
        resources.listResources(dir, id -> id.getPath().endsWith(".json")).forEach((file, r) -> {
            JsonObject json = read(file, r);
            if (json != null) each.accept(strip(file, dir), json);
        });
    }

    private static Identifier strip(Identifier file, String dir) {
        String path = file.getPath();
        return Identifier.fromNamespaceAndPath(file.getNamespace(), path.substring(dir.length() + 1, path.length() - ".json".length()));
    }

    private static JsonObject read(Identifier file, Resource r) {
        try (Reader reader = r.openAsReader()) {
            return JsonParser.parseReader(reader).getAsJsonObject();
        } catch (IOException | RuntimeException e) {
            LOGGER.error("Cannot read {} from {}: {}", file, r.sourcePackId(), e.toString());
            return null;
        }
    }
}
