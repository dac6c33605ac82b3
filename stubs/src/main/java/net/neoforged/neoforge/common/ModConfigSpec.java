// Stand-in for the loader's config specification (net.neoforged.neoforge.common.ModConfigSpec).
package net.neoforged.neoforge.common;

import com.electronwill.nightconfig.core.CommentedConfig;
import com.electronwill.nightconfig.core.Config;
import com.electronwill.nightconfig.core.InMemoryFormat;
import com.electronwill.nightconfig.core.UnmodifiableConfig;
import com.electronwill.nightconfig.toml.TomlParser;
import com.electronwill.nightconfig.toml.TomlWriter;

import java.io.IOException;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.io.Writer;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.function.Function;

import org.jspecify.annotations.Nullable;

/**
 * A tree of typed config values built with {@link Builder}. Each value answers its default until a
 * config is loaded; a loaded TOML file overrides the values it holds (a wrong type or an
 * out-of-range number keeps the default).
 */
public final class ModConfigSpec {
    /** Sections as nested configs, values as ConfigValue leaves. */
    private final Config values;
    private final List<ConfigValue<?>> all;
    private @Nullable Path file;
    private boolean loaded;

    private ModConfigSpec(Config values, List<ConfigValue<?>> all) {
        this.values = values;
        this.all = all;
    }

    public UnmodifiableConfig getValues() {
        return values;
    }

    public boolean isLoaded() {
        return loaded;
    }

    /** Loads the TOML file at path when it exists; every value not in it keeps its default. */
    public void load(Path path) {
        this.file = path;
        for (ConfigValue<?> v : all) v.value = null;
        // A missing file is left unwritten and every value stays at its default, whereas the
        // loader creates the file filled with defaults.
        if (Files.isRegularFile(path)) {
            CommentedConfig data;
            try (Reader r = Files.newBufferedReader(path)) {
                data = new TomlParser().parse(r);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            for (ConfigValue<?> v : all) {
                Object raw = data.get(v.path);
                if (raw != null) v.accept(raw);
            }
        }
        loaded = true;
    }

    /** Writes every value (loaded, set or default) to the file this spec was loaded from. */
    public void save() {
        if (file == null) return;
        Config out = orderedConfig();
        for (ConfigValue<?> v : all) out.set(v.path, v.get());
        try {
            if (file.getParent() != null) Files.createDirectories(file.getParent());
            try (Writer w = Files.newBufferedWriter(file)) {
                TomlWriter writer = new TomlWriter();
                writer.setWriteTableInlinePredicate(t -> false);
                writer.write(out, w);
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    /** An in-memory config that keeps its keys in insertion order. */
    private static Config orderedConfig() {
        return Config.of(LinkedHashMap::new, InMemoryFormat.withUniversalSupport());
    }

    public static final class Builder {
        private final Config values = orderedConfig();
        private final List<ConfigValue<?>> all = new ArrayList<>();
        private final List<String> current = new ArrayList<>();

        public Builder() {}

        public Builder push(String path) {
            current.addAll(split(path));
            return this;
        }

        public Builder pop() {
            if (current.isEmpty()) throw new IllegalStateException("pop() without a matching push()");
            current.removeLast();
            return this;
        }

        public BooleanValue define(String path, boolean defaultValue) {
            return add(new BooleanValue(fullPath(path), defaultValue, null));
        }

        public IntValue defineInRange(String path, int defaultValue, int min, int max) {
            return add(new IntValue(fullPath(path), defaultValue, new Range<>(Integer.class, min, max)));
        }

        public LongValue defineInRange(String path, long defaultValue, long min, long max) {
            return add(new LongValue(fullPath(path), defaultValue, new Range<>(Long.class, min, max)));
        }

        public DoubleValue defineInRange(String path, double defaultValue, double min, double max) {
            return add(new DoubleValue(fullPath(path), defaultValue, new Range<>(Double.class, min, max)));
        }

        public ModConfigSpec build() {
            ModConfigSpec spec = new ModConfigSpec(values, List.copyOf(all));
            for (ConfigValue<?> v : all) v.spec = spec;
            return spec;
        }

        private List<String> fullPath(String path) {
            List<String> p = new ArrayList<>(current);
            p.addAll(split(path));
            return List.copyOf(p);
        }

        private <V extends ConfigValue<?>> V add(V value) {
            if (values.contains(value.path)) throw new IllegalArgumentException("Duplicate config value " + value.path);
            values.set(value.path, value);
            all.add(value);
            return value;
        }

        private static List<String> split(String path) {
            return Arrays.asList(path.split("\\."));
        }
    }

    /** The bounds of a ranged value. */
    public static final class Range<V extends Comparable<? super V>> {
        private final Class<V> type;
        private final V min;
        private final V max;

        Range(Class<V> type, V min, V max) {
            this.type = type;
            this.min = min;
            this.max = max;
        }

        public V getMin() {
            return min;
        }

        public V getMax() {
            return max;
        }

        boolean test(Object value) {
            if (!type.isInstance(value)) return false;
            V v = type.cast(value);
            return v.compareTo(min) >= 0 && v.compareTo(max) <= 0;
        }
    }

    /** What the spec knows about one value: its default and its range. */
    public static final class ValueSpec {
        private final Object defaultValue;
        private final @Nullable Range<?> range;

        ValueSpec(Object defaultValue, @Nullable Range<?> range) {
            this.defaultValue = defaultValue;
            this.range = range;
        }

        public Object getDefault() {
            return defaultValue;
        }

        @SuppressWarnings("unchecked")
        public <V extends Comparable<? super V>> @Nullable Range<V> getRange() {
            return (Range<V>) range;
        }
    }

    public static class ConfigValue<T> {
        final List<String> path;
        final T defaultValue;
        final ValueSpec valueSpec;
        private final Function<Object, @Nullable T> convert;
        @Nullable T value;
        @Nullable ModConfigSpec spec;

        ConfigValue(List<String> path, T defaultValue, @Nullable Range<?> range, Function<Object, @Nullable T> convert) {
            this.path = path;
            this.defaultValue = defaultValue;
            this.valueSpec = new ValueSpec(defaultValue, range);
            this.convert = convert;
        }

        /** The loaded or set value, else the default. */
        public T get() {
            T v = value;
            return v != null ? v : defaultValue;
        }

        public void set(T value) {
            this.value = value;
        }

        public T getDefault() {
            return defaultValue;
        }

        public List<String> getPath() {
            return Collections.unmodifiableList(path);
        }

        public ValueSpec getSpec() {
            return valueSpec;
        }

        void accept(Object raw) {
            T v = convert.apply(raw);
            Range<?> range = valueSpec.getRange();
            // A value outside the range falls back to the default here, whereas the loader
            // corrects an out-of-range number to the nearer bound, so 150 read for a 0 to 100
            // value gives 100 there but the default here.
            value = v != null && (range == null || range.test(v)) ? v : null;
        }
    }

    public static final class BooleanValue extends ConfigValue<Boolean> {
        BooleanValue(List<String> path, boolean defaultValue, @Nullable Range<?> range) {
            super(path, defaultValue, range, o -> o instanceof Boolean b ? b : null);
        }
    }

    public static final class IntValue extends ConfigValue<Integer> {
        IntValue(List<String> path, int defaultValue, Range<Integer> range) {
            super(path, defaultValue, range, o -> o instanceof Number n && n.longValue() == n.intValue() ? n.intValue() : null);
        }
    }

    public static final class LongValue extends ConfigValue<Long> {
        LongValue(List<String> path, long defaultValue, Range<Long> range) {
            super(path, defaultValue, range, o -> o instanceof Number n ? n.longValue() : null);
        }
    }

    public static final class DoubleValue extends ConfigValue<Double> {
        DoubleValue(List<String> path, double defaultValue, Range<Double> range) {
            super(path, defaultValue, range, o -> o instanceof Number n ? n.doubleValue() : null);
        }
    }
}
