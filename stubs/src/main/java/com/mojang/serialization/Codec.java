// Stand-in for DataFixerUpper's two-way converter between a value and a tree format (com.mojang.serialization.Codec).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.function.Function;
import java.util.function.Supplier;
import java.util.stream.IntStream;
import java.util.stream.LongStream;

/**
 * Encodes a value of A into any format through its {@link DynamicOps}, and decodes it back.
 * Failures are {@link DataResult} errors, never exceptions.
 */
public interface Codec<A> {

    /** Encodes input and merges it into prefix (ops.empty() for a fresh value). */
    <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix);

    /** Decodes a value; the pair's second is what remains of the input. */
    <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input);

    default <T> DataResult<T> encodeStart(DynamicOps<T> ops, A input) {
        return encode(input, ops, ops.empty());
    }

    default <T> DataResult<A> parse(DynamicOps<T> ops, T input) {
        return decode(ops, input).map(Pair::getFirst);
    }

    default <T> DataResult<A> parse(Dynamic<T> input) {
        return parse(input.getOps(), input.getValue());
    }

    Codec<Boolean> BOOL = new Codecs.Primitive<>("Bool") {
        @Override
        <T> DataResult<Boolean> read(DynamicOps<T> ops, T input) {
            return ops.getBooleanValue(input);
        }

        @Override
        <T> T write(DynamicOps<T> ops, Boolean value) {
            return ops.createBoolean(value);
        }
    };

    Codec<Byte> BYTE = new Codecs.Primitive<>("Byte") {
        @Override
        <T> DataResult<Byte> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::byteValue);
        }

        @Override
        <T> T write(DynamicOps<T> ops, Byte value) {
            return ops.createByte(value);
        }
    };

    Codec<Integer> INT = new Codecs.Primitive<>("Int") {
        @Override
        <T> DataResult<Integer> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::intValue);
        }

        @Override
        <T> T write(DynamicOps<T> ops, Integer value) {
            return ops.createInt(value);
        }
    };

    Codec<Long> LONG = new Codecs.Primitive<>("Long") {
        @Override
        <T> DataResult<Long> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::longValue);
        }

        @Override
        <T> T write(DynamicOps<T> ops, Long value) {
            return ops.createLong(value);
        }
    };

    Codec<Float> FLOAT = new Codecs.Primitive<>("Float") {
        @Override
        <T> DataResult<Float> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::floatValue);
        }

        @Override
        <T> T write(DynamicOps<T> ops, Float value) {
            return ops.createFloat(value);
        }
    };

    Codec<Double> DOUBLE = new Codecs.Primitive<>("Double") {
        @Override
        <T> DataResult<Double> read(DynamicOps<T> ops, T input) {
            return ops.getNumberValue(input).map(Number::doubleValue);
        }

        @Override
        <T> T write(DynamicOps<T> ops, Double value) {
            return ops.createDouble(value);
        }
    };

    Codec<String> STRING = new Codecs.Primitive<>("String") {
        @Override
        <T> DataResult<String> read(DynamicOps<T> ops, T input) {
            return ops.getStringValue(input);
        }

        @Override
        <T> T write(DynamicOps<T> ops, String value) {
            return ops.createString(value);
        }
    };

    Codec<IntStream> INT_STREAM = new Codecs.Primitive<>("IntStream") {
        @Override
        <T> DataResult<IntStream> read(DynamicOps<T> ops, T input) {
            return ops.getIntStream(input);
        }

        @Override
        <T> T write(DynamicOps<T> ops, IntStream value) {
            return ops.createIntList(value);
        }
    };

    Codec<LongStream> LONG_STREAM = new Codecs.Primitive<>("LongStream") {
        @Override
        <T> DataResult<LongStream> read(DynamicOps<T> ops, T input) {
            return ops.getLongStream(input);
        }

        @Override
        <T> T write(DynamicOps<T> ops, LongStream value) {
            return ops.createLongList(value);
        }
    };

    /** Keeps the value as it is, in whatever format it came. */
    Codec<Dynamic<?>> PASSTHROUGH = new Codecs.Passthrough();

    /** A required field: a missing key is an error. */
    default MapCodec<A> fieldOf(String name) {
        return new Codecs.Field<>(name, this);
    }

    /** An optional field: missing (or empty) is Optional.empty(); present but malformed is an error. */
    default MapCodec<Optional<A>> optionalFieldOf(String name) {
        return new Codecs.OptionalField<>(name, this);
    }

    /** An optional field with a default; a value equal to the default is not written. */
    default MapCodec<A> optionalFieldOf(String name, A defaultValue) {
        return optionalFieldOf(name).xmap(o -> o.orElse(defaultValue),
                a -> Objects.equals(a, defaultValue) ? Optional.empty() : Optional.of(a));
    }

    default Codec<List<A>> listOf() {
        return new Codecs.ListOf<>(this, 0, Integer.MAX_VALUE);
    }

    /** A list whose size must lie in [minSize, maxSize], both ways. */
    default Codec<List<A>> listOf(int minSize, int maxSize) {
        return new Codecs.ListOf<>(this, minSize, maxSize);
    }

    default <S> Codec<S> xmap(Function<? super A, ? extends S> to, Function<? super S, ? extends A> from) {
        return flatXmap(a -> DataResult.success(to.apply(a)), s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> comapFlatMap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends A> from) {
        return flatXmap(to, s -> DataResult.success(from.apply(s)));
    }

    default <S> Codec<S> flatXmap(Function<? super A, ? extends DataResult<? extends S>> to,
            Function<? super S, ? extends DataResult<? extends A>> from) {
        return new Codecs.FlatXmap<>(this, to, from);
    }

    /** Checks every value on both encode and decode. */
    default Codec<A> validate(Function<A, DataResult<A>> checker) {
        return flatXmap(checker, checker);
    }

    /** Values of several kinds: the key typeKey holds the kind (encoded with this codec), the kind's map codec the rest. */
    default <E> Codec<E> dispatch(String typeKey, Function<? super E, ? extends A> type,
            Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return new Codecs.Dispatch<>(typeKey, this, type, codec).codec();
    }

    default <E> Codec<E> dispatch(Function<? super E, ? extends A> type,
            Function<? super A, ? extends MapCodec<? extends E>> codec) {
        return dispatch("type", type, codec);
    }

    /** Always decodes to value and writes nothing. */
    static <A> Codec<A> unit(A value) {
        return unit(() -> value);
    }

    static <A> Codec<A> unit(Supplier<A> value) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return DataResult.success(prefix);
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return DataResult.success(Pair.of(value.get(), input));
            }

            @Override
            public String toString() {
                return "Unit";
            }
        };
    }

    /** A codec made on first use (for codecs that refer to values not yet built). */
    static <A> Codec<A> lazyInitialized(Supplier<Codec<A>> delegate) {
        return new Codec<>() {
            private Codec<A> codec;

            private Codec<A> get() {
                if (codec == null) {
                    codec = delegate.get();
                }
                return codec;
            }

            @Override
            public <T> DataResult<T> encode(A input, DynamicOps<T> ops, T prefix) {
                return get().encode(input, ops, prefix);
            }

            @Override
            public <T> DataResult<Pair<A, T>> decode(DynamicOps<T> ops, T input) {
                return get().decode(ops, input);
            }

            @Override
            public String toString() {
                return "Lazy[" + get() + "]";
            }
        };
    }

    /** A map with keys of any codec that encodes to strings (in a format's map). */
    static <K, V> Codec<Map<K, V>> unboundedMap(Codec<K> keyCodec, Codec<V> elementCodec) {
        return new Codecs.UnboundedMap<>(keyCodec, elementCodec);
    }

    /** Both map codecs read from and write into the same map. */
    static <F, S> MapCodec<Pair<F, S>> mapPair(MapCodec<F> first, MapCodec<S> second) {
        return new Codecs.MapPair<>(first, second);
    }

    static Codec<Integer> intRange(int minInclusive, int maxInclusive) {
        return INT.validate(v -> v >= minInclusive && v <= maxInclusive ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + minInclusive + ":" + maxInclusive + "]"));
    }

    static Codec<Float> floatRange(float minInclusive, float maxInclusive) {
        return FLOAT.validate(v -> v >= minInclusive && v <= maxInclusive ? DataResult.success(v)
                : DataResult.error(() -> "Value " + v + " outside of range [" + minInclusive + ":" + maxInclusive + "]"));
    }
}
