// Stand-in for the game's data component type (net.minecraft.core.component.DataComponentType).
package net.minecraft.core.component;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import org.jspecify.annotations.Nullable;

/** A kind of item data: its saved codec (none for transient ones) and its network codec. */
public interface DataComponentType<T> {
    Codec<DataComponentType<?>> CODEC = BuiltInRegistries.DATA_COMPONENT_TYPE.byNameCodec();
    Codec<DataComponentType<?>> PERSISTENT_CODEC = CODEC.validate(t -> t.isTransient()
            ? DataResult.error(() -> "Encountered transient component " + BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(t))
            : DataResult.success(t));
    StreamCodec<RegistryFriendlyByteBuf, DataComponentType<?>> STREAM_CODEC = ByteBufCodecs.registry(Registries.DATA_COMPONENT_TYPE);

    static <T> Builder<T> builder() { return new Builder<>(); }

    @Nullable Codec<T> codec();

    default Codec<T> codecOrThrow() {
        Codec<T> codec = codec();
        if (codec == null) throw new IllegalStateException(this + " is not a persistent component");
        return codec;
    }

    StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec();

    default boolean isTransient() { return codec() == null; }

    final class Builder<T> {
        private @Nullable Codec<T> codec;
        private @Nullable StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        public Builder<T> persistent(Codec<T> codec) {
            this.codec = codec;
            return this;
        }

        public Builder<T> networkSynchronized(StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.streamCodec = streamCodec;
            return this;
        }

        /** A persistent type without a network codec is sent through its saved codec. */
        public DataComponentType<T> build() {
            StreamCodec<? super RegistryFriendlyByteBuf, T> net = streamCodec;
            if (net == null) {
                // With neither codec set, this stub throws IllegalStateException; the game's build
                // demands the codec through Objects.requireNonNull and so throws
                // NullPointerException instead.
                if (codec == null) throw new IllegalStateException("Component type needs a codec or a stream codec");
                net = ByteBufCodecs.fromCodecWithRegistries(codec);
            }
            return new Simple<>(codec, net);
        }
    }

    final class Simple<T> implements DataComponentType<T> {
        private final @Nullable Codec<T> codec;
        private final StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec;

        Simple(@Nullable Codec<T> codec, StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec) {
            this.codec = codec;
            this.streamCodec = streamCodec;
        }

        @Override
        public @Nullable Codec<T> codec() { return codec; }

        @Override
        public StreamCodec<? super RegistryFriendlyByteBuf, T> streamCodec() { return streamCodec; }

        @Override
        public String toString() {
            var id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(this);
            // The game names an unregistered type just "[unregistered]"; the prefix here is this
            // stub's own.
            return id != null ? id.toString() : "DataComponentType[unregistered]";
        }
    }
}
