// Stand-in for the loader's lazily bound registry entry (net.neoforged.neoforge.registries.DeferredHolder).
package net.neoforged.neoforge.registries;

import java.util.Optional;
import java.util.function.Supplier;

import net.minecraft.core.Holder;
import net.minecraft.core.Registry;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;

import org.jspecify.annotations.Nullable;

/**
 * A registry entry known by key before it exists. get() answers the value once the entry is in its
 * registry (after the RegisterEvent of that registry); before that it throws.
 */
public class DeferredHolder<R, T extends R> implements Holder<R>, Supplier<T> {
    protected final ResourceKey<R> key;
    private @Nullable Holder<R> holder;

    protected DeferredHolder(ResourceKey<R> key) {
        this.key = key;
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<? extends Registry<R>> registryKey, Identifier valueName) {
        return create(ResourceKey.create(registryKey, valueName));
    }

    public static <R, T extends R> DeferredHolder<R, T> create(ResourceKey<R> key) {
        return new DeferredHolder<>(key);
    }

    @SuppressWarnings("unchecked")
    private @Nullable Holder<R> bind() {
        Holder<R> h = holder;
        if (h == null) {
            Registry<R> registry = (Registry<R>) NeoForgeRegistries.find(key.registryKey());
            if (registry != null) {
                h = registry.get(key).orElse(null);
                holder = h;
            }
        }
        return h;
    }

    @Override
    @SuppressWarnings("unchecked")
    public T get() {
        Holder<R> h = bind();
        // A key whose registry cannot be found also ends in this NullPointerException in this
        // stub, unlike NeoForge's DeferredHolder, which throws IllegalStateException when the
        // registry itself is absent.
        if (h == null) throw new NullPointerException("Trying to access unbound value: " + key);
        return (T) h.value();
    }

    @Override
    public R value() {
        return get();
    }

    @Override
    public boolean isBound() {
        Holder<R> h = bind();
        return h != null && h.isBound();
    }

    @Override
    public Optional<ResourceKey<R>> unwrapKey() {
        return Optional.of(key);
    }

    @Override
    public Kind kind() {
        return Kind.REFERENCE;
    }

    public Identifier getId() {
        return key.identifier();
    }

    public ResourceKey<R> key() {
        return key;
    }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof DeferredHolder<?, ?> d && d.key.identifier().equals(key.identifier())
                && d.key.registry().equals(key.registry());
    }

    @Override
    public int hashCode() {
        return key.identifier().hashCode();
    }

    @Override
    public String toString() {
        return "DeferredHolder{" + key + "}";
    }
}
