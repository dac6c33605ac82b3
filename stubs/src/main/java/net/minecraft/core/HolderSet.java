// Stand-in for the game's set of registry entries (net.minecraft.core.HolderSet).
package net.minecraft.core;

import java.util.Iterator;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.tags.TagKey;

public interface HolderSet<T> extends Iterable<Holder<T>> {
    Stream<Holder<T>> stream();

    int size();

    Holder<T> get(int index);

    boolean contains(Holder<T> holder);

    Optional<TagKey<T>> unwrapKey();

    @Override
    default Iterator<Holder<T>> iterator() { return stream().iterator(); }

    @SafeVarargs
    static <T> Direct<T> direct(Holder<T>... holders) { return new Direct<>(List.of(holders)); }

    static <T> Direct<T> direct(List<? extends Holder<T>> holders) { return new Direct<>(List.copyOf(holders)); }

    static <T> Direct<T> empty() { return new Direct<>(List.of()); }

    /** A fixed list of entries. */
    final class Direct<T> implements HolderSet<T> {
        private final List<Holder<T>> contents;

        Direct(List<Holder<T>> contents) { this.contents = contents; }

        @Override
        public Stream<Holder<T>> stream() { return contents.stream(); }

        @Override
        public int size() { return contents.size(); }

        @Override
        public Holder<T> get(int index) { return contents.get(index); }

        @Override
        public boolean contains(Holder<T> holder) {
            // Besides the holder itself, any entry with an equal key counts here, so a key-only
            // holder still finds its registry Reference. The game's Direct set only checks whether
            // the holder itself is among its contents.
            for (Holder<T> h : contents)
                if (h == holder || h.equals(holder) || h.unwrapKey().isPresent() && h.unwrapKey().equals(holder.unwrapKey()))
                    return true;
            return false;
        }

        @Override
        public Optional<TagKey<T>> unwrapKey() { return Optional.empty(); }

        @Override
        public String toString() { return "DirectSet" + contents; }
    }

    /** The members of a tag; the registry binds them when tag data is loaded (empty until then). */
    final class Named<T> implements HolderSet<T> {
        private final TagKey<T> key;
        private volatile List<Holder<T>> contents = List.of();

        Named(TagKey<T> key) { this.key = key; }

        public TagKey<T> key() { return key; }

        void bind(List<Holder<T>> contents) { this.contents = List.copyOf(contents); }

        @Override
        public Stream<Holder<T>> stream() { return contents.stream(); }

        @Override
        public int size() { return contents.size(); }

        @Override
        public Holder<T> get(int index) { return contents.get(index); }

        @Override
        public boolean contains(Holder<T> holder) { return holder.is(key); }

        @Override
        public Optional<TagKey<T>> unwrapKey() { return Optional.of(key); }

        @Override
        public String toString() { return "NamedSet(" + key + ")" + contents; }
    }
}
