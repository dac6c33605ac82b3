// Stand-in for DataFixerUpper's read-only view of a map value (com.mojang.serialization.MapLike).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.HashMap;
import java.util.Map;
import java.util.stream.Stream;

/** The entries of a map value of some format, looked up by key. */
public interface MapLike<T> {

    /** The value under key, or null. */
    T get(T key);

    /** The value under the string key, or null. */
    T get(String key);

    Stream<Pair<T, T>> entries();

    static <T> MapLike<T> forMap(Map<T, T> map, DynamicOps<T> ops) {
        Map<String, T> byName = new HashMap<>();
        map.forEach((k, v) -> ops.getStringValue(k).result().ifPresent(s -> byName.put(s, v)));
        return new MapLike<>() {
            @Override
            public T get(T key) {
                T v = map.get(key);
                return v != null ? v : ops.getStringValue(key).result().map(byName::get).orElse(null);
            }

            @Override
            public T get(String key) {
                return byName.get(key);
            }

            @Override
            public Stream<Pair<T, T>> entries() {
                return map.entrySet().stream().map(e -> Pair.of(e.getKey(), e.getValue()));
            }

            @Override
            public String toString() {
                return "MapLike[" + map + "]";
            }
        };
    }
}
