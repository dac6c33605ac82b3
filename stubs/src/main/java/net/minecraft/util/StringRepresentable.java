// Stand-in for the game's named-constant interface and its enum codecs (net.minecraft.util.StringRepresentable).
package net.minecraft.util;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.HashMap;
import java.util.Map;
import java.util.function.Supplier;
import org.jspecify.annotations.Nullable;

public interface StringRepresentable {
    String getSerializedName();

    /** A codec that writes each constant as its serialized name. */
    static <E extends Enum<E> & StringRepresentable> EnumCodec<E> fromEnum(Supplier<E[]> values) {
        return new EnumCodec<>(values.get());
    }

    class EnumCodec<E extends Enum<E> & StringRepresentable> implements Codec<E> {
        private final Map<String, E> byName = new HashMap<>();
        private final Codec<E> codec;

        public EnumCodec(E[] values) {
            for (E e : values) byName.put(e.getSerializedName(), e);
            // Always writes and reads the serialized name; the game's enum codec writes the
            // ordinal instead when the ops are compressed.
            this.codec = Codec.STRING.comapFlatMap(
                    name -> {
                        E e = byName.get(name);
                        return e != null ? DataResult.success(e) : DataResult.error(() -> "Unknown element name: " + name);
                    },
                    StringRepresentable::getSerializedName);
        }

        public @Nullable E byName(@Nullable String name) { return name == null ? null : byName.get(name); }

        public E byName(@Nullable String name, E fallback) {
            E e = byName(name);
            return e != null ? e : fallback;
        }

        public E byName(@Nullable String name, Supplier<? extends E> fallback) {
            E e = byName(name);
            return e != null ? e : fallback.get();
        }

        @Override
        public <T> DataResult<Pair<E, T>> decode(DynamicOps<T> ops, T input) { return codec.decode(ops, input); }

        @Override
        public <T> DataResult<T> encode(E input, DynamicOps<T> ops, T prefix) { return codec.encode(input, ops, prefix); }
    }
}
