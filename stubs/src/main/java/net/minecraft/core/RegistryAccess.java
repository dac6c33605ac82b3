// Stand-in for the game's set of registries of a server (net.minecraft.core.RegistryAccess).
package net.minecraft.core;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.ResourceKey;

/**
 * The registries of a context. The data-driven ones (damage types, enchantments, features...) are
 * MappedRegistries that the data loader fills; every built-in registry is found too.
 */
public interface RegistryAccess extends HolderLookup.Provider {
    @Override
    <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> registryKey);

    @Override
    default <E> Registry<E> lookupOrThrow(ResourceKey<? extends Registry<? extends E>> registryKey) {
        return this.<E>lookup(registryKey).orElseThrow(() -> new IllegalStateException("Missing registry: " + registryKey));
    }

    Stream<RegistryEntry<?>> registries();

    @Override
    default Stream<ResourceKey<? extends Registry<?>>> listRegistryKeys() { return registries().map(RegistryEntry::key); }

    default Frozen freeze() {
        return new ImmutableRegistryAccess(registries().<Registry<?>>map(RegistryEntry::value).toList());
    }

    record RegistryEntry<T>(ResourceKey<? extends Registry<T>> key, Registry<T> value) {
        static <T> RegistryEntry<T> of(Registry<T> registry) { return new RegistryEntry<>(registry.key(), registry); }
    }

    interface Frozen extends RegistryAccess {}

    /** Given registries first, then the built-in ones (BuiltInRegistries.REGISTRY). */
    final class ImmutableRegistryAccess implements Frozen {
        private final Map<ResourceKey<? extends Registry<?>>, Registry<?>> registries = new LinkedHashMap<>();

        public ImmutableRegistryAccess(List<? extends Registry<?>> registries) {
            for (Registry<?> r : registries) this.registries.put(r.key(), r);
        }

        @Override
        @SuppressWarnings("unchecked")
        public <E> Optional<Registry<E>> lookup(ResourceKey<? extends Registry<? extends E>> registryKey) {
            Registry<?> r = registries.get(registryKey);
            // The fallback to the built-in registries is stub behavior: the game's
            // ImmutableRegistryAccess finds only the registries it was built with.
            if (r == null) r = BuiltInRegistries.REGISTRY.getValue(registryKey.identifier());
            return Optional.ofNullable((Registry<E>) r);
        }

        @Override
        public Stream<RegistryEntry<?>> registries() {
            Map<ResourceKey<? extends Registry<?>>, Registry<?>> all = new LinkedHashMap<>(registries);
            // Listing every built-in registry as well is stub behavior that the game's
            // ImmutableRegistryAccess does not have.
            for (Registry<?> r : BuiltInRegistries.REGISTRY) all.putIfAbsent(r.key(), r);
            return all.values().stream().map(RegistryEntry::of);
        }

        @Override
        public Frozen freeze() { return this; }
    }
}
