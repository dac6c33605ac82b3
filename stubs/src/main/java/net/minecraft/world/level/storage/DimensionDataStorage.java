// Stand-in for the game's saved-data store of a level or the server (net.minecraft.world.level.storage.DimensionDataStorage).
package net.minecraft.world.level.storage;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Optional;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.resources.Identifier;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * One object per SavedDataType id. The world is in memory: {@link #saveAll()} encodes every dirty
 * object through its type's codec into an NBT tag kept here (and clears the flag), and a later
 * {@link #get} of an id that is no longer cached decodes it from that tag.
 */
public class DimensionDataStorage {
    private static final Logger LOGGER = LoggerFactory.getLogger("DimensionDataStorage");
    private final Map<Identifier, Optional<SavedData>> cache = new LinkedHashMap<>();
    private final Map<Identifier, SavedDataType<?>> types = new LinkedHashMap<>();
    private final Map<Identifier, Tag> saved = new LinkedHashMap<>();
    private final HolderLookup.Provider registries;

    public DimensionDataStorage(HolderLookup.Provider registries) {
        this.registries = registries;
    }

    public <T extends SavedData> T computeIfAbsent(SavedDataType<T> type) {
        T value = get(type);
        if (value == null) {
            value = type.constructor().get();
            set(type, value);
        }
        return value;
    }

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T get(SavedDataType<T> type) {
        Optional<SavedData> cached = cache.get(type.id());
        if (cached == null) {
            cached = Optional.ofNullable(load(type));
            cache.put(type.id(), cached);
            types.put(type.id(), type);
        }
        return (T) cached.orElse(null);
    }

    public <T extends SavedData> void set(SavedDataType<T> type, T value) {
        cache.put(type.id(), Optional.of(value));
        types.put(type.id(), type);
        value.setDirty();
    }

    private <T extends SavedData> T load(SavedDataType<T> type) {
        Tag tag = saved.get(type.id());
        if (tag == null) return null;
        return type.codec().parse(registries.createSerializationContext(NbtOps.INSTANCE), tag)
                .resultOrPartial(err -> LOGGER.error("Cannot load saved data {}: {}", type.id(), err)).orElse(null);
    }

    /** Encodes every dirty object (the server calls this when it saves and stops). */
    public void saveAll() {
        cache.forEach((id, value) -> value.ifPresent(v -> {
            if (v.isDirty()) save(types.get(id), v);
        }));
    }

    @SuppressWarnings("unchecked")
    private <T extends SavedData> void save(SavedDataType<T> type, SavedData value) {
        type.codec().encodeStart(registries.createSerializationContext(NbtOps.INSTANCE), (T) value)
                .resultOrPartial(err -> LOGGER.error("Cannot save saved data {}: {}", type.id(), err))
                .ifPresent(tag -> saved.put(type.id(), tag));
        value.setDirty(false);
    }
}
