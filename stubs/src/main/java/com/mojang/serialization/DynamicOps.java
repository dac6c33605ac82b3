// Stand-in for DataFixerUpper's operations on one tree format (com.mojang.serialization.DynamicOps).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.stream.IntStream;
import java.util.stream.LongStream;
import java.util.stream.Stream;

/**
 * How codecs read and write one tree format (JSON, NBT...). A format implements the abstract
 * methods; the defaults build on them and may be overridden where the format has typed values
 * (bytes, ints, int and long arrays...).
 *
 * <p>mergeToList and mergeToMap must accept {@link #empty()} as an empty list or map.
 */
public interface DynamicOps<T> {

    /** The empty value (JSON null, the NBT end tag). */
    T empty();

    /** Converts a value of this format into the other format. */
    <U> U convertTo(DynamicOps<U> outOps, T input);

    DataResult<Number> getNumberValue(T input);

    T createNumeric(Number i);

    DataResult<String> getStringValue(T input);

    T createString(String value);

    /** A new list: the given list (or empty) with value appended. */
    DataResult<T> mergeToList(T list, T value);

    /** A new map: the given map (or empty) with key set to value. */
    DataResult<T> mergeToMap(T map, T key, T value);

    /** The entries of a map, or an error when input is not a map. */
    DataResult<Stream<Pair<T, T>>> getMapValues(T input);

    T createMap(Stream<Pair<T, T>> map);

    default T createMap(Map<T, T> map) {
        return createMap(map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue())));
    }

    /** The elements of a list, or an error when input is not a list. */
    DataResult<Stream<T>> getStream(T input);

    T createList(Stream<T> input);

    /** The map without key; input itself when it is no map. */
    T remove(T input, String key);

    default T emptyMap() {
        return createMap(Stream.empty());
    }

    default T emptyList() {
        return createList(Stream.empty());
    }

    default T createByte(byte value) {
        return createNumeric(value);
    }

    default T createShort(short value) {
        return createNumeric(value);
    }

    default T createInt(int value) {
        return createNumeric(value);
    }

    default T createLong(long value) {
        return createNumeric(value);
    }

    default T createFloat(float value) {
        return createNumeric(value);
    }

    default T createDouble(double value) {
        return createNumeric(value);
    }

    default T createBoolean(boolean value) {
        return createByte((byte) (value ? 1 : 0));
    }

    default DataResult<Boolean> getBooleanValue(T input) {
        return getNumberValue(input).map(n -> n.byteValue() != 0);
    }

    default DataResult<IntStream> getIntStream(T input) {
        return getStream(input).flatMap(s -> {
            List<T> all = s.toList();
            int[] out = new int[all.size()];
            for (int i = 0; i < out.length; i++) {
                DataResult<Number> n = getNumberValue(all.get(i));
                if (n.result().isEmpty()) {
                    T bad = all.get(i);
                    return DataResult.error(() -> "Not every element is an int: " + bad);
                }
                out[i] = n.result().get().intValue();
            }
            return DataResult.success(IntStream.of(out));
        });
    }

    default T createIntList(IntStream input) {
        return createList(input.mapToObj(this::createInt));
    }

    default DataResult<LongStream> getLongStream(T input) {
        return getStream(input).flatMap(s -> {
            List<T> all = s.toList();
            long[] out = new long[all.size()];
            for (int i = 0; i < out.length; i++) {
                DataResult<Number> n = getNumberValue(all.get(i));
                if (n.result().isEmpty()) {
                    T bad = all.get(i);
                    return DataResult.error(() -> "Not every element is a long: " + bad);
                }
                out[i] = n.result().get().longValue();
            }
            return DataResult.success(LongStream.of(out));
        });
    }

    default T createLongList(LongStream input) {
        return createList(input.mapToObj(this::createLong));
    }

    /** Places a primitive value where prefix stands; only an empty prefix takes one. */
    default DataResult<T> mergeToPrimitive(T prefix, T value) {
        if (!Objects.equals(prefix, empty())) {
            return DataResult.error(() -> "A plain value can't take more entries: " + value + " to " + prefix, value);
        }
        return DataResult.success(value);
    }

    default DataResult<T> mergeToList(T list, List<T> values) {
        DataResult<T> result = DataResult.success(list);
        for (T value : values) {
            result = result.flatMap(l -> mergeToList(l, value));
        }
        return result;
    }

    default DataResult<T> mergeToMap(T map, Map<T, T> values) {
        DataResult<T> result = DataResult.success(map);
        for (Map.Entry<T, T> e : values.entrySet()) {
            result = result.flatMap(m -> mergeToMap(m, e.getKey(), e.getValue()));
        }
        return result;
    }

    /** The map as a MapLike, for field lookups. */
    default DataResult<MapLike<T>> getMap(T input) {
        return getMapValues(input).map(entries -> {
            Map<T, T> map = new LinkedHashMap<>();
            entries.forEach(p -> map.put(p.getFirst(), p.getSecond()));
            return MapLike.forMap(map, this);
        });
    }

    /** A builder of a map in this format, used by map codecs. */
    default RecordBuilder<T> mapBuilder() {
        return new RecordBuilder.MapBuilder<>(this);
    }

    /** Helper for convertTo: a list of this format as a list of the other. */
    default <U> U convertList(DynamicOps<U> outOps, T input) {
        List<U> out = new ArrayList<>();
        getStream(input).result().orElse(Stream.empty()).forEach(e -> out.add(convertTo(outOps, e)));
        return outOps.createList(out.stream());
    }

    /** Helper for convertTo: a map of this format as a map of the other. */
    default <U> U convertMap(DynamicOps<U> outOps, T input) {
        List<Pair<U, U>> out = new ArrayList<>();
        getMapValues(input).result().orElse(Stream.empty())
                .forEach(p -> out.add(Pair.of(convertTo(outOps, p.getFirst()), convertTo(outOps, p.getSecond()))));
        return outOps.createMap(out.stream());
    }
}
