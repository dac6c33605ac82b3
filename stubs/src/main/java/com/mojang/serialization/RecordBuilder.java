// Stand-in for DataFixerUpper's builder of a map value (com.mojang.serialization.RecordBuilder).
package com.mojang.serialization;

import com.mojang.datafixers.util.Pair;
import java.util.ArrayList;
import java.util.List;
import java.util.Objects;

/** Collects the entries (and errors) of a map being encoded; build merges them into a prefix. */
public interface RecordBuilder<T> {

    /**
     * Unlike DataFixerUpper's RecordBuilder, this stub has no setLifecycle or mapError, so a
     * builder here carries error messages only.
     */
    DynamicOps<T> ops();

    RecordBuilder<T> add(T key, T value);

    RecordBuilder<T> add(T key, DataResult<T> value);

    /** Keeps the error of result, if it has one, for build to report. */
    RecordBuilder<T> withErrorsFrom(DataResult<?> result);

    DataResult<T> build(T prefix);

    default RecordBuilder<T> add(String key, T value) {
        return add(ops().createString(key), value);
    }

    default RecordBuilder<T> add(String key, DataResult<T> value) {
        return add(ops().createString(key), value);
    }

    /** The plain builder: entries in order, merged with the format's createMap/mergeToMap. */
    final class MapBuilder<T> implements RecordBuilder<T> {
        private final DynamicOps<T> ops;
        private final List<Pair<T, T>> entries = new ArrayList<>();
        private final List<String> errors = new ArrayList<>();

        public MapBuilder(DynamicOps<T> ops) {
            this.ops = ops;
        }

        @Override
        public DynamicOps<T> ops() {
            return ops;
        }

        @Override
        public RecordBuilder<T> add(T key, T value) {
            entries.add(Pair.of(key, value));
            return this;
        }

        @Override
        public RecordBuilder<T> add(T key, DataResult<T> value) {
            withErrorsFrom(value);
            value.resultOrPartial().ifPresent(v -> entries.add(Pair.of(key, v)));
            return this;
        }

        @Override
        public RecordBuilder<T> withErrorsFrom(DataResult<?> result) {
            result.error().ifPresent(e -> errors.add(e.message()));
            return this;
        }

        @Override
        public DataResult<T> build(T prefix) {
            DataResult<T> built;
            if (Objects.equals(prefix, ops.empty())) {
                built = DataResult.success(ops.createMap(entries.stream()));
            } else {
                built = DataResult.success(prefix);
                for (Pair<T, T> e : entries) {
                    built = built.flatMap(m -> ops.mergeToMap(m, e.getFirst(), e.getSecond()));
                }
            }
            if (errors.isEmpty()) {
                return built;
            }
            String message = String.join("; ", errors);
            DataResult<T> failed = built;
            return failed.resultOrPartial().<DataResult<T>>map(v -> DataResult.error(() -> message, v))
                    .orElseGet(() -> DataResult.error(() -> message));
        }
    }
}
