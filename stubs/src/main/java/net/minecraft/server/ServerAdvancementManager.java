// Stand-in for the game's advancement store (net.minecraft.server.ServerAdvancementManager), loaded from data/*/advancement/*.json.
package net.minecraft.server;

import com.google.gson.JsonElement;
import com.google.gson.JsonParser;
import com.mojang.serialization.JsonOps;
import java.io.IOException;
import java.io.Reader;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.advancements.Advancement;
import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.HolderLookup;
import net.minecraft.resources.Identifier;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimplePreparableReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import org.jspecify.annotations.Nullable;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ServerAdvancementManager extends SimplePreparableReloadListener<Map<Identifier, JsonElement>> {
    private static final Logger LOGGER = LoggerFactory.getLogger("ServerAdvancementManager");
    private static final String DIRECTORY = "advancement";
    private final HolderLookup.Provider registries;
    private Map<Identifier, AdvancementHolder> advancements = Map.of();

    public ServerAdvancementManager(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    @Override
    protected Map<Identifier, JsonElement> prepare(ResourceManager manager, ProfilerFiller profiler) {
        Map<Identifier, JsonElement> out = new LinkedHashMap<>();
        for (Map.Entry<Identifier, Resource> e : manager.listResources(DIRECTORY, id -> id.getPath().endsWith(".json")).entrySet()) {
            String path = e.getKey().getPath();
            Identifier id = Identifier.fromNamespaceAndPath(e.getKey().getNamespace(),
                    path.substring(DIRECTORY.length() + 1, path.length() - ".json".length()));
            try (Reader r = e.getValue().openAsReader()) {
                out.put(id, JsonParser.parseReader(r));
            } catch (IOException | RuntimeException ex) {
                LOGGER.error("Cannot read advancement {}: {}", id, ex.toString());
            }
        }
        return out;
    }

    @Override
    protected void apply(Map<Identifier, JsonElement> prepared, ResourceManager manager, ProfilerFiller profiler) {
        Map<Identifier, AdvancementHolder> loaded = new LinkedHashMap<>();
        // Each advancement is only decoded and stored here; unlike the game's manager, no criteria
        // are validated and no tree linking parents to children is built, so nothing from this
        // stub can be asked for an advancement's parent or children.
        prepared.forEach((id, json) -> Advancement.CODEC.parse(registries.createSerializationContext(JsonOps.INSTANCE), json)
                .resultOrPartial(err -> LOGGER.error("Cannot parse advancement {}: {}", id, err))
                .ifPresent(adv -> loaded.put(id, new AdvancementHolder(id, adv))));
        advancements = Collections.unmodifiableMap(loaded);
        LOGGER.info("Loaded {} advancements", loaded.size());
    }

    public @Nullable AdvancementHolder get(Identifier id) {
        return advancements.get(id);
    }

    public Collection<AdvancementHolder> getAllAdvancements() {
        return advancements.values();
    }
}
