// Stand-in for the game's working registry (net.minecraft.core.MappedRegistry).
package net.minecraft.core;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import org.jspecify.annotations.Nullable;

/**
 * Ids <-> values both ways, kept in registration order with int ids 0..n-1, one Holder.Reference
 * per entry, and tags whose members bindTag sets (the data loader calls it).
 */
public class MappedRegistry<T> implements Registry<T> {
    private final ResourceKey<? extends Registry<T>> key;
    private final List<Holder.Reference<T>> byId = new ArrayList<>();
    private final Map<T, Integer> toId = new IdentityHashMap<>();
    private final Map<Identifier, Holder.Reference<T>> byLocation = new LinkedHashMap<>();
    private final Map<ResourceKey<T>, Holder.Reference<T>> byKey = new LinkedHashMap<>();
    private final Map<T, Holder.Reference<T>> byValue = new IdentityHashMap<>();
    private final Map<TagKey<T>, HolderSet.Named<T>> tags = new LinkedHashMap<>();

    public MappedRegistry(ResourceKey<? extends Registry<T>> key) { this.key = key; }

    @Override
    public ResourceKey<? extends Registry<T>> key() { return key; }

    /** Adds an entry; a key or value registered twice is an error. */
    public synchronized Holder.Reference<T> register(ResourceKey<T> entryKey, T value) {
        // No frozen check comes first, so registering works at any time here, while the game's
        // MappedRegistry throws once the registry is frozen.
        if (value == null) throw new IllegalArgumentException("Null value for " + entryKey);
        if (!entryKey.isFor(key)) throw new IllegalArgumentException(entryKey + " does not belong to registry " + key);
        if (byKey.containsKey(entryKey)) throw new IllegalStateException("Adding duplicate key '" + entryKey + "' to registry");
        if (byValue.containsKey(value)) throw new IllegalStateException("Adding duplicate value '" + value + "' to registry");
        Holder.Reference<T> ref = new Holder.Reference<>(this, entryKey, value);
        toId.put(value, byId.size());
        byId.add(ref);
        byKey.put(entryKey, ref);
        byLocation.put(entryKey.identifier(), ref);
        byValue.put(value, ref);
        return ref;
    }

    /** Sets the members of a tag (replacing earlier ones); each member's Reference learns the tag. */
    public synchronized void bindTag(TagKey<T> tag, List<Holder<T>> members) {
        HolderSet.Named<T> set = getOrCreateTag(tag);
        set.bind(members);
        Map<Holder.Reference<T>, List<TagKey<T>>> perEntry = new HashMap<>();
        for (HolderSet.Named<T> named : tags.values())
            for (Holder<T> h : (Iterable<Holder<T>>) named.stream()::iterator) {
                Holder.Reference<T> ref = h instanceof Holder.Reference<T> r ? r : h.unwrapKey().map(byKey::get).orElse(null);
                if (ref != null) perEntry.computeIfAbsent(ref, r -> new ArrayList<>()).add(named.key());
            }
        for (Holder.Reference<T> ref : byId) ref.bindTags(perEntry.getOrDefault(ref, List.of()));
    }

    /** The tag's set, made empty on first use so that it can be handed out before tags load. */
    public synchronized HolderSet.Named<T> getOrCreateTag(TagKey<T> tag) {
        return tags.computeIfAbsent(tag, HolderSet.Named::new);
    }

    @Override
    public @Nullable Identifier getKey(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref == null ? null : ref.key().identifier();
    }

    @Override
    public Optional<ResourceKey<T>> getResourceKey(T value) {
        return Optional.ofNullable(byValue.get(value)).map(Holder.Reference::key);
    }

    @Override
    public int getId(@Nullable T value) {
        Integer id = value == null ? null : toId.get(value);
        return id == null ? IdMap.DEFAULT : id;
    }

    @Override
    public @Nullable T byId(int id) { return id >= 0 && id < byId.size() ? byId.get(id).value() : null; }

    @Override
    public int size() { return byId.size(); }

    @Override
    public @Nullable T getValue(@Nullable ResourceKey<T> entryKey) {
        Holder.Reference<T> ref = entryKey == null ? null : byKey.get(entryKey);
        return ref == null ? null : ref.value();
    }

    @Override
    public @Nullable T getValue(@Nullable Identifier id) {
        Holder.Reference<T> ref = id == null ? null : byLocation.get(id);
        return ref == null ? null : ref.value();
    }

    @Override
    public Optional<Holder.Reference<T>> get(Identifier id) { return Optional.ofNullable(byLocation.get(id)); }

    @Override
    public Optional<Holder.Reference<T>> get(ResourceKey<T> entryKey) { return Optional.ofNullable(byKey.get(entryKey)); }

    @Override
    public Optional<HolderSet.Named<T>> get(TagKey<T> tag) { return Optional.ofNullable(tags.get(tag)); }

    /** As in the game's bootstrap lookups, a tag not loaded yet is handed out as an empty set that fills later. */
    @Override
    public HolderSet.Named<T> getOrThrow(TagKey<T> tag) { return getOrCreateTag(tag); }

    @Override
    public Set<Identifier> keySet() { return Collections.unmodifiableSet(byLocation.keySet()); }

    @Override
    public Set<Map.Entry<ResourceKey<T>, T>> entrySet() {
        Map<ResourceKey<T>, T> m = new LinkedHashMap<>();
        for (Holder.Reference<T> ref : byId) m.put(ref.key(), ref.value());
        return Collections.unmodifiableSet(m.entrySet());
    }

    @Override
    public Set<ResourceKey<T>> registryKeySet() { return Collections.unmodifiableSet(byKey.keySet()); }

    @Override
    public boolean containsKey(Identifier id) { return byLocation.containsKey(id); }

    @Override
    public boolean containsKey(ResourceKey<T> entryKey) { return byKey.containsKey(entryKey); }

    @Override
    public Holder<T> wrapAsHolder(T value) {
        Holder.Reference<T> ref = byValue.get(value);
        return ref != null ? ref : Holder.direct(value);
    }

    @Override
    public Stream<Holder.Reference<T>> listElements() { return List.copyOf(byId).stream(); }

    @Override
    public Stream<HolderSet.Named<T>> listTags() { return List.copyOf(tags.values()).stream(); }

    @Override
    public Iterator<T> iterator() { return byId.stream().map(Holder.Reference::value).collect(Collectors.toList()).iterator(); }

    @Override
    public String toString() { return "Registry[" + key + " (" + byId.size() + ")]"; }
}
