// Stand-in for the game's registry interface (net.minecraft.core.Registry).
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.Map;
import java.util.Optional;
import java.util.Set;
import java.util.stream.Stream;
import java.util.stream.StreamSupport;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import org.jspecify.annotations.Nullable;

/** Ids <-> values in registration order; MappedRegistry is the implementation. */
public interface Registry<T> extends HolderLookup.RegistryLookup<T>, IdMap<T> {
    @Override
    ResourceKey<? extends Registry<T>> key();

    @Nullable Identifier getKey(T value);

    Optional<ResourceKey<T>> getResourceKey(T value);

    @Nullable T getValue(@Nullable ResourceKey<T> key);

    @Nullable T getValue(@Nullable Identifier id);

    Optional<Holder.Reference<T>> get(Identifier id);

    default Optional<T> getOptional(@Nullable Identifier id) { return Optional.ofNullable(getValue(id)); }

    default Optional<T> getOptional(@Nullable ResourceKey<T> key) { return Optional.ofNullable(getValue(key)); }

    default T getValueOrThrow(ResourceKey<T> key) {
        T value = getValue(key);
        if (value == null) throw new IllegalStateException("Missing key in " + key() + ": " + key);
        return value;
    }

    Set<Identifier> keySet();

    Set<Map.Entry<ResourceKey<T>, T>> entrySet();

    Set<ResourceKey<T>> registryKeySet();

    boolean containsKey(Identifier id);

    boolean containsKey(ResourceKey<T> key);

    default Stream<T> stream() { return StreamSupport.stream(spliterator(), false); }

    /** The entry's Reference when the value is registered here, else a Direct holder. */
    Holder<T> wrapAsHolder(T value);

    default Stream<HolderSet.Named<T>> getTags() { return listTags(); }

    default Iterable<Holder<T>> getTagOrEmpty(TagKey<T> tag) {
        return get(tag).<Iterable<Holder<T>>>map(s -> s).orElse(java.util.List.of());
    }

    /** Encodes a value as its id; decoding an unknown id is an error. */
    default Codec<T> byNameCodec() {
        return Identifier.CODEC.comapFlatMap(
                id -> get(id).<DataResult<T>>map(r -> DataResult.success(r.value()))
                        .orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key() + ": " + id)),
                value -> {
                    Identifier id = getKey(value);
                    // Encoding an unregistered value throws here, while the game's byNameCodec
                    // returns a DataResult error instead.
                    if (id == null) throw new IllegalStateException("Unknown registry element in " + key() + ": " + value);
                    return id;
                });
    }

    default Codec<Holder<T>> holderByNameCodec() {
        // An unregistered (Direct) holder also throws on encode here, where the game gives a
        // DataResult error.
        return Identifier.CODEC.comapFlatMap(
                id -> get(id).<DataResult<Holder<T>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Unknown registry key in " + key() + ": " + id)),
                holder -> holder.unwrapKey().map(ResourceKey::identifier).orElseThrow(
                        () -> new IllegalStateException("Unregistered holder in " + key() + ": " + holder)));
    }

    static <T> T register(Registry<? super T> registry, String name, T value) {
        return register(registry, Identifier.withDefaultNamespace(name), value);
    }

    @SuppressWarnings("unchecked")
    static <T> T register(Registry<? super T> registry, Identifier id, T value) {
        // Any registry but a MappedRegistry fails this cast, while the game casts to its writable
        // registry type instead.
        Registry<T> r = (Registry<T>) registry;
        ((MappedRegistry<T>) r).register(ResourceKey.create(r.key(), id), value);
        return value;
    }

    @SuppressWarnings("unchecked")
    static <V, T extends V> T register(Registry<V> registry, ResourceKey<V> key, T value) {
        ((MappedRegistry<V>) registry).register(key, value);
        return value;
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, ResourceKey<T> key, T value) {
        return ((MappedRegistry<T>) registry).register(key, value);
    }

    static <T> Holder.Reference<T> registerForHolder(Registry<T> registry, Identifier id, T value) {
        return registerForHolder(registry, ResourceKey.create(registry.key(), id), value);
    }
}
