// Stand-in for the game's registry entry handle (net.minecraft.core.Holder).
package net.minecraft.core;

import java.util.Collection;
import java.util.Optional;
import java.util.Set;
import java.util.function.Predicate;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

/**
 * A value, either bound to a registry entry (Reference) or free-standing (Direct). Only value() is
 * abstract: the key-based checks answer through unwrapKey(), and tag checks through the entry that the
 * key names in its registry (so a holder that only knows its key, like a DeferredHolder, answers too).
 */
public interface Holder<T> {
    T value();

    default boolean isBound() { return true; }

    default Optional<ResourceKey<T>> unwrapKey() { return Optional.empty(); }

    default Kind kind() { return Kind.DIRECT; }

    default boolean is(Identifier id) { return unwrapKey().map(k -> k.identifier().equals(id)).orElse(false); }

    default boolean is(ResourceKey<T> key) { return unwrapKey().map(k -> k == key).orElse(false); }

    default boolean is(Predicate<ResourceKey<T>> test) { return unwrapKey().map(test::test).orElse(false); }

    default boolean is(Holder<T> other) { return unwrapKey().isPresent() ? other.unwrapKey().equals(unwrapKey()) : other.value() == value(); }

    default boolean is(TagKey<T> tag) { return registered().map(r -> r.is(tag)).orElse(false); }

    default Stream<TagKey<T>> tags() { return registered().map(Reference::tags).orElseGet(Stream::empty); }

    default String getRegisteredName() { return unwrapKey().map(k -> k.identifier().toString()).orElse("[unregistered]"); }

    /** The registry entry this holder's key names in a built-in registry, if any. */
    @SuppressWarnings("unchecked")
    private Optional<Reference<T>> registered() {
        Optional<ResourceKey<T>> key = unwrapKey();
        if (key.isEmpty()) return Optional.empty();
        Registry<?> registry = BuiltInRegistries.REGISTRY.getValue(key.get().registry());
        return registry == null ? Optional.empty() : ((Registry<T>) registry).get(key.get());
    }

    static <T> Holder<T> direct(T value) { return new Direct<>(value); }

    enum Kind {
        REFERENCE,
        DIRECT
    }

    record Direct<T>(T value) implements Holder<T> {
        @Override
        public String toString() { return "Direct{" + value + "}"; }
    }

    /** The holder of one registry entry; made by the registry when the entry is registered. */
    final class Reference<T> implements Holder<T> {
        private final Registry<T> owner;
        private final ResourceKey<T> key;
        private T value;
        private volatile Set<TagKey<T>> tags = Set.of();

        Reference(Registry<T> owner, ResourceKey<T> key, T value) {
            this.owner = owner;
            this.key = key;
            this.value = value;
        }

        public ResourceKey<T> key() { return key; }

        public Registry<T> owner() { return owner; }

        @Override
        public T value() {
            if (value == null) throw new IllegalStateException("Trying to access unbound value '" + key + "' from registry " + owner.key());
            return value;
        }

        void bindValue(T value) { this.value = value; }

        void bindTags(Collection<TagKey<T>> tags) { this.tags = Set.copyOf(tags); }

        @Override
        public boolean isBound() { return value != null; }

        @Override
        public Optional<ResourceKey<T>> unwrapKey() { return Optional.of(key); }

        @Override
        public Kind kind() { return Kind.REFERENCE; }

        @Override
        public boolean is(Identifier id) { return key.identifier().equals(id); }

        @Override
        public boolean is(ResourceKey<T> other) { return key == other; }

        @Override
        public boolean is(TagKey<T> tag) { return tags.contains(tag); }

        @Override
        public Stream<TagKey<T>> tags() { return tags.stream(); }

        @Override
        public String getRegisteredName() { return key.identifier().toString(); }

        @Override
        public String toString() { return "Reference{" + key + "=" + value + "}"; }
    }
}
