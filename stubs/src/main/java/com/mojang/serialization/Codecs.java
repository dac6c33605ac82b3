// Stand-in for DataFixerUpper's built-in codec implementations (the classes behind com.mojang.serialization.Codec).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;

/** The codec implementations behind Codec's constants and methods (package-private). */
final class Codecs {
    private Codecs() {
    }

    @SuppressWarnings("unchecked")
    static <R> DataResult<R> widen(DataResult<? extends R> result) {
        return (DataResult<R>) result;
    }

    /** Joins the messages of the errors among results, or null when there is none. */
    static String errors(List<? extends DataResult<?>> results) {
        List<String> messages = new ArrayList<>();
        for (DataResult<?> r : results) {
            r.error().ifPresent(e -> messages.add(e.message()));
        }
        return messages.isEmpty() ? null : String.join("; ", messages);
    }

    /** A single value of the format (number, string, boolean, number array). */
    abstract static class Primitive<A> implements Codec<A> {
        private final String name;

        Primitive(String name) {
            this.name = name;
        }

        abstract <T> DataResult<A> read(DynamicOps<T> ops, T input);

        abstract <T> T write(DynamicOps<T> ops, A value);

        @Override
        public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
            return ops.mergeToPrimitive(prefix, write(ops, input));
        }

        @Override
        public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
            return read(ops, input).map(a -> Pair.of(a, ops.empty()));
        }

        @Override
        public String toString() {
            return name;
        }
    }

    static final class Passthrough implements Codec<Dynamic<?>> {
        @Override
        public <T> DataResult<T> encode(Dynamic<?> input, DynamicOps<T> ops, T prefix) {
            T value = input.convert(ops).getValue();
            if (Objects.equals(prefix, ops.empty())) {
                return DataResult.success(value);
            }
            if (Objects.equals(value, ops.empty())) {
                return DataResult.success(prefix);
            }
            // Only map values are merged into a non-empty prefix here; DataFixerUpper's
            // passthrough also merges lists and primitives.
            return ops.getMapValues(value).flatMap(entries -> {
                DataResult<T> out = DataResult.success(prefix);
                for (Pair<T, T> e : entries.toList()) {
                    out = out.flatMap(m -> ops.mergeToMap(m, e.getFirst(), e.getSecond()));
                }
                return out;
            });
        }

        @Override
        public <T> DataResult<Pair<Dynamic<?>, T>> decode(DynamicOps<T> ops, T input) {
            return DataResult.success(Pair.of(new Dynamic<>(ops, input), ops.empty()));
        }

        @Override
        public String toString() {
            return "Passthrough";
        }
    }

    static final class Field<A> extends MapCodec<A> {
        private final String name;
        private final Codec<A> codec;

        Field(String name, Codec<A> codec) {
            this.name = name;
            this.codec = codec;
        }

        @Override
        public <T> DataResult<A> decode(DynamicOps<T> ops, MapLike<T> input) {
            T value = input.get(name);
            if (value == null) {
                return DataResult.error(() -> "No key " + name + " in " + input);
            }
            return codec.parse(ops, value);
        }

        @Override
        public <T> RecordBuilder<T> encode(A input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
            return prefix.add(name, codec.encodeStart(ops, input));
        }

        @Override
        public String toString() {
            return "Field[" + name + ": " + codec + "]";
        }
    }

    static final class OptionalField<A> extends MapCodec<Optional<A>> {
        private final String name;
        private final Codec<A> codec;

        OptionalField(String name, Codec<A> codec) {
            this.name = name;
            this.codec = codec;
        }

        @Override
        public <T> DataResult<Optional<A>> decode(DynamicOps<T> ops, MapLike<T> input) {
            T value = input.get(name);
            if (value == null || Objects.equals(value, ops.empty())) {
                return DataResult.success(Optional.empty());
            }
            return codec.parse(ops, value).map(Optional::of);
        }

        @Override
        public <T> RecordBuilder<T> encode(Optional<A> input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
            return input.isPresent() ? prefix.add(name, codec.encodeStart(ops, input.get())) : prefix;
        }

        @Override
        public String toString() {
            return "OptionalField[" + name + ": " + codec + "]";
        }
    }

    static final class ListOf<A> implements Codec<List<A>> {
        private final Codec<A> element;
        private final int min;
        private final int max;

        ListOf(Codec<A> element, int min, int max) {
            this.element = element;
            this.min = min;
            this.max = max;
        }

        private <R> DataResult<R> checkSize(int size, R value) {
            if (size < min) {
                return DataResult.error(() -> "List too short: " + size + ", expected range [" + min + "-" + max + "]");
            }
            if (size > max) {
                return DataResult.error(() -> "List too long: " + size + ", expected range [" + min + "-" + max + "]");
            }
            return DataResult.success(value);
        }

        @Override
        public <T> DataResult<T> encode(List<A> input, DynamicOps<T> ops, T prefix) {
            DataResult<T> sized = checkSize(input.size(), prefix);
            if (sized.isError()) {
                return sized;
            }
            List<T> out = new ArrayList<>(input.size());
            List<DataResult<T>> results = new ArrayList<>(input.size());
            for (A a : input) {
                DataResult<T> r = element.encodeStart(ops, a);
                results.add(r);
                r.resultOrPartial().ifPresent(out::add);
            }
            DataResult<T> merged = Objects.equals(prefix, ops.empty())
                    ? DataResult.success(ops.createList(out.stream())) : ops.mergeToList(prefix, out);
            String errors = errors(results);
            if (errors == null) {
                return merged;
            }
            return merged.resultOrPartial().<DataResult<T>>map(v -> DataResult.error(() -> errors, v))
                    .orElseGet(() -> DataResult.error(() -> errors));
        }

        @Override
        public <T> DataResult<Pair<List<A>, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getStream(input).flatMap(stream -> {
                List<T> items = stream.toList();
                List<A> out = new ArrayList<>(items.size());
                List<DataResult<A>> results = new ArrayList<>(items.size());
                for (T item : items) {
                    DataResult<A> r = element.parse(ops, item);
                    results.add(r);
                    r.resultOrPartial().ifPresent(out::add);
                }
                List<A> list = List.copyOf(out);
                String errors = errors(results);
                if (errors != null) {
                    // The remainder is always ops.empty() here; DataFixerUpper's list codec
                    // returns the elements that failed, as a list, for the remainder.
                    return DataResult.error(() -> errors, Pair.of(list, ops.empty()));
                }
                return checkSize(list.size(), Pair.of(list, ops.empty()));
            });
        }

        @Override
        public String toString() {
            return "List[" + element + "]";
        }
    }

    static final class FlatXmap<A, S> implements Codec<S> {
        private final Codec<A> codec;
        private final Function<? super A, ? extends DataResult<? extends S>> to;
        private final Function<? super S, ? extends DataResult<? extends A>> from;

        FlatXmap(Codec<A> codec, Function<? super A, ? extends DataResult<? extends S>> to,
                Function<? super S, ? extends DataResult<? extends A>> from) {
            this.codec = codec;
            this.to = to;
            this.from = from;
        }

        @Override
        public <T> DataResult<T> encode(S input, DynamicOps<T> ops, T prefix) {
            DataResult<A> a = widen(from.apply(input));
            // An error from from, even one with a partial value, encodes nothing and keeps prefix
            // as the partial result; DataFixerUpper's flatXmap goes on to encode the partial
            // value.
            return a.result().isPresent() ? codec.encode(a.result().get(), ops, prefix) : a.map(x -> prefix);
        }

        @Override
        public <T> DataResult<Pair<S, T>> decode(DynamicOps<T> ops, T input) {
            return codec.decode(ops, input).flatMap(p -> widen(to.apply(p.getFirst())).map(s -> Pair.of(s, p.getSecond())));
        }

        @Override
        public String toString() {
            return codec + "[mapped]";
        }
    }

    static final class UnboundedMap<K, V> implements Codec<Map<K, V>> {
        private final Codec<K> keyCodec;
        private final Codec<V> elementCodec;

        UnboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
            this.keyCodec = keyCodec;
            this.elementCodec = elementCodec;
        }

        @Override
        public <T> DataResult<T> encode(Map<K, V> input, DynamicOps<T> ops, T prefix) {
            RecordBuilder<T> builder = ops.mapBuilder();
            for (Map.Entry<K, V> e : input.entrySet()) {
                DataResult<T> k = keyCodec.encodeStart(ops, e.getKey());
                DataResult<T> v = elementCodec.encodeStart(ops, e.getValue());
                if (k.result().isPresent() && v.result().isPresent()) {
                    builder.add(k.result().get(), v.result().get());
                } else {
                    builder.withErrorsFrom(k).withErrorsFrom(v);
                }
            }
            return builder.build(prefix);
        }

        @Override
        public <T> DataResult<Pair<Map<K, V>, T>> decode(DynamicOps<T> ops, T input) {
            return ops.getMapValues(input).flatMap(entries -> {
                Map<K, V> out = new LinkedHashMap<>();
                List<DataResult<?>> results = new ArrayList<>();
                entries.forEach(p -> {
                    DataResult<K> k = keyCodec.parse(ops, p.getFirst());
                    DataResult<V> v = elementCodec.parse(ops, p.getSecond());
                    results.add(k);
                    results.add(v);
                    if (k.resultOrPartial().isPresent() && v.resultOrPartial().isPresent()) {
                        out.put(k.resultOrPartial().get(), v.resultOrPartial().get());
                    }
                });
                Map<K, V> map = Collections.unmodifiableMap(out);
                String errors = errors(results);
                // The remainder is ops.empty() here; DataFixerUpper's unbounded map codec returns
                // the whole input as the remainder.
                return errors == null ? DataResult.success(Pair.of(map, ops.empty()))
                        : DataResult.error(() -> errors, Pair.of(map, ops.empty()));
            });
        }

        @Override
        public String toString() {
            return "UnboundedMap[" + keyCodec + " -> " + elementCodec + "]";
        }
    }

    static final class MapPair<F, S> extends MapCodec<Pair<F, S>> {
        private final MapCodec<F> first;
        private final MapCodec<S> second;

        MapPair(MapCodec<F> first, MapCodec<S> second) {
            this.first = first;
            this.second = second;
        }

        @Override
        public <T> DataResult<Pair<F, S>> decode(DynamicOps<T> ops, MapLike<T> input) {
            // Both halves are always decoded and their errors joined; DataFixerUpper's pair map
            // codec stops after a first half that fails with no partial value.
            DataResult<F> f = first.decode(ops, input);
            DataResult<S> s = second.decode(ops, input);
            String errors = errors(List.of(f, s));
            if (errors == null) {
                return DataResult.success(Pair.of(f.result().get(), s.result().get()));
            }
            if (f.resultOrPartial().isPresent() && s.resultOrPartial().isPresent()) {
                return DataResult.error(() -> errors, Pair.of(f.resultOrPartial().get(), s.resultOrPartial().get()));
            }
            return DataResult.error(() -> errors);
        }

        @Override
        public <T> RecordBuilder<T> encode(Pair<F, S> input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
            return second.encode(input.getSecond(), ops, first.encode(input.getFirst(), ops, prefix));
        }

        @Override
        public String toString() {
            return "MapPair[" + first + ", " + second + "]";
        }
    }

    /** The kind under typeKey, then the kind's own map codec over the same map. */
    static final class Dispatch<K, V> extends MapCodec<V> {
        private final String typeKey;
        private final Codec<K> keyCodec;
        private final Function<? super V, ? extends K> type;
        private final Function<? super K, ? extends MapCodec<? extends V>> codec;

        Dispatch(String typeKey, Codec<K> keyCodec, Function<? super V, ? extends K> type,
                Function<? super K, ? extends MapCodec<? extends V>> codec) {
            this.typeKey = typeKey;
            this.keyCodec = keyCodec;
            this.type = type;
            this.codec = codec;
        }

        @Override
        public <T> DataResult<V> decode(DynamicOps<T> ops, MapLike<T> input) {
            T key = input.get(typeKey);
            if (key == null) {
                return DataResult.error(() -> "Missing key [" + typeKey + "]: " + input);
            }
            return keyCodec.parse(ops, key).flatMap(k -> {
                MapCodec<? extends V> c = codec.apply(k);
                // A null codec gives an error result here; DataFixerUpper's dispatch makes no such
                // check.
                if (c == null) {
                    return DataResult.error(() -> "No codec for " + typeKey + " " + k);
                }
                return widen(c.decode(ops, input));
            });
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> RecordBuilder<T> encode(V input, DynamicOps<T> ops, RecordBuilder<T> prefix) {
            K k = type.apply(input);
            MapCodec<V> c = (MapCodec<V>) codec.apply(k);
            if (c == null) {
                return prefix.withErrorsFrom(DataResult.error(() -> "No codec for " + typeKey + " " + k));
            }
            // The type key goes in before the kind's own fields; DataFixerUpper's dispatch writes
            // the fields first, then the type key.
            prefix.add(typeKey, keyCodec.encodeStart(ops, k));
            return c.encode(input, ops, prefix);
        }

        @Override
        public String toString() {
            return "Dispatch[" + typeKey + ": " + keyCodec + "]";
        }
    }
}
