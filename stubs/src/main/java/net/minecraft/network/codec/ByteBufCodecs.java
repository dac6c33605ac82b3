// Stand-in for the game's buffer codecs (net.minecraft.network.codec.ByteBufCodecs).
package net.minecraft.network.codec;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DynamicOps;
import io.netty.buffer.ByteBuf;
import io.netty.buffer.ByteBufInputStream;
import io.netty.buffer.ByteBufOutputStream;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.IntFunction;
import java.util.function.ToIntFunction;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderSet;
import net.minecraft.core.Registry;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtAccounter;
import net.minecraft.nbt.NbtIo;
import net.minecraft.nbt.NbtOps;
import net.minecraft.nbt.Tag;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;
import org.joml.Vector3f;
import org.joml.Vector3fc;

/**
 * Builds stream codecs for primitives, VarInts, byte arrays, length-limited UTF-8 strings, NBT
 * tags and vectors. It also builds lists, optionals, maps, id-mapped values, registry entries,
 * holders and holder sets out of other codecs. Each codec writes and reads its parts in one fixed
 * order, so a decoder must read exactly what its encoder wrote. All of them share the private
 * VarInt and tag helpers at the end. The registry-backed codecs need a RegistryFriendlyByteBuf
 * whose registries hold the given key.
 */
public interface ByteBufCodecs {
    StreamCodec<ByteBuf, Boolean> BOOL = StreamCodec.of(ByteBuf::writeBoolean, ByteBuf::readBoolean);
    StreamCodec<ByteBuf, Byte> BYTE = StreamCodec.of((b, v) -> b.writeByte(v), ByteBuf::readByte);
    StreamCodec<ByteBuf, Integer> INT = StreamCodec.of(ByteBuf::writeInt, ByteBuf::readInt);
    StreamCodec<ByteBuf, Integer> VAR_INT = StreamCodec.of(ByteBufCodecs::writeVarInt, ByteBufCodecs::readVarInt);
    StreamCodec<ByteBuf, Long> LONG = StreamCodec.of(ByteBuf::writeLong, ByteBuf::readLong);
    StreamCodec<ByteBuf, Long> VAR_LONG = StreamCodec.of(ByteBufCodecs::writeVarLong, ByteBufCodecs::readVarLong);
    StreamCodec<ByteBuf, Float> FLOAT = StreamCodec.of(ByteBuf::writeFloat, ByteBuf::readFloat);
    StreamCodec<ByteBuf, Double> DOUBLE = StreamCodec.of(ByteBuf::writeDouble, ByteBuf::readDouble);

    StreamCodec<ByteBuf, byte[]> BYTE_ARRAY = StreamCodec.of((b, v) -> {
        writeVarInt(b, v.length);
        b.writeBytes(v);
    }, b -> {
        int n = readVarInt(b);
        if (n < 0 || n > b.readableBytes()) {
            throw new IllegalStateException("Byte array of " + n + " bytes, only " + b.readableBytes() + " readable");
        }
        byte[] out = new byte[n];
        b.readBytes(out);
        return out;
    });

    StreamCodec<ByteBuf, String> STRING_UTF8 = stringUtf8(32767);

    StreamCodec<ByteBuf, CompoundTag> COMPOUND_TAG = StreamCodec.of((b, v) -> writeTag(b, v), b -> {
        Tag tag = readTag(b);
        if (tag instanceof CompoundTag compound) {
            return compound;
        }
        throw new IllegalStateException("Not a compound tag: " + tag);
    });

    StreamCodec<ByteBuf, Vector3fc> VECTOR3F = StreamCodec.of((b, v) -> {
        b.writeFloat(v.x());
        b.writeFloat(v.y());
        b.writeFloat(v.z());
    }, b -> new Vector3f(b.readFloat(), b.readFloat(), b.readFloat()));

    /** Strings as a VarInt byte count and UTF-8 bytes, at most {@code maxLength} characters. */
    static StreamCodec<ByteBuf, String> stringUtf8(int maxLength) {
        return StreamCodec.of((b, v) -> {
            if (v.length() > maxLength) {
                throw new IllegalArgumentException("String too big (was " + v.length() + " characters, max " + maxLength + ")");
            }
            byte[] bytes = v.getBytes(StandardCharsets.UTF_8);
            writeVarInt(b, bytes.length);
            b.writeBytes(bytes);
        }, b -> {
            int n = readVarInt(b);
            if (n < 0 || n > maxLength * 3 || n > b.readableBytes()) {
                throw new IllegalStateException("String of " + n + " bytes can't be read (max " + maxLength + " characters)");
            }
            String s = b.toString(b.readerIndex(), n, StandardCharsets.UTF_8);
            b.skipBytes(n);
            if (s.length() > maxLength) {
                throw new IllegalStateException("String too big (was " + s.length() + " characters, max " + maxLength + ")");
            }
            return s;
        });
    }

    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list() {
        return list(Integer.MAX_VALUE);
    }

    /** A VarInt count (at most {@code maxSize}) and the elements in order. */
    static <B extends ByteBuf, V> StreamCodec.CodecOperation<B, V, List<V>> list(int maxSize) {
        return codec -> new StreamCodec<B, List<V>>() {
            @Override
            public List<V> decode(B buffer) {
                int n = readVarInt(buffer);
                // This stub throws IllegalStateException for a count above maxSize, while the
                // game's count check throws a netty DecoderException.
                if (n < 0 || n > maxSize) {
                    throw new IllegalStateException(n + " elements exceeds the limit of " + maxSize);
                }
                List<V> out = new ArrayList<>(Math.min(n, 65536));
                for (int i = 0; i < n; i++) {
                    out.add(codec.decode(buffer));
                }
                return out;
            }

            @Override
            public void encode(B buffer, List<V> value) {
                if (value.size() > maxSize) {
                    throw new IllegalArgumentException(value.size() + " elements exceeds the limit of " + maxSize);
                }
                writeVarInt(buffer, value.size());
                for (V v : value) {
                    codec.encode(buffer, v);
                }
            }
        };
    }

    /** A presence flag, then the value if present. */
    static <B extends ByteBuf, V> StreamCodec<B, Optional<V>> optional(StreamCodec<B, V> codec) {
        return new StreamCodec<>() {
            @Override
            public Optional<V> decode(B buffer) {
                return buffer.readBoolean() ? Optional.of(codec.decode(buffer)) : Optional.empty();
            }

            @Override
            public void encode(B buffer, Optional<V> value) {
                buffer.writeBoolean(value.isPresent());
                value.ifPresent(v -> codec.encode(buffer, v));
            }
        };
    }

    /** Values as their VarInt id. */
    static <T> StreamCodec<ByteBuf, T> idMapper(IntFunction<T> byId, ToIntFunction<T> toId) {
        return StreamCodec.of((b, v) -> writeVarInt(b, toId.applyAsInt(v)), b -> byId.apply(readVarInt(b)));
    }

    /** Values encoded by a codec to NBT, written as a tag. */
    static <T> StreamCodec<ByteBuf, T> fromCodec(Codec<T> codec) {
        return StreamCodec.of((b, v) -> writeTag(b, codec.encodeStart(NbtOps.INSTANCE, v).getOrThrow()),
                b -> codec.parse(NbtOps.INSTANCE, readTag(b)).getOrThrow());
    }

    /** Like {@link #fromCodec} with the buffer's registries in the ops. */
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> fromCodecWithRegistries(Codec<T> codec) {
        return StreamCodec.of((b, v) -> {
            DynamicOps<Tag> ops = b.registryAccess().createSerializationContext(NbtOps.INSTANCE);
            writeTag(b, codec.encodeStart(ops, v).getOrThrow());
        }, b -> {
            DynamicOps<Tag> ops = b.registryAccess().createSerializationContext(NbtOps.INSTANCE);
            return codec.parse(ops, readTag(b)).getOrThrow();
        });
    }

    /** Registry entries by their id, looked up in the buffer's registries. */
    static <T> StreamCodec<RegistryFriendlyByteBuf, T> registry(ResourceKey<? extends Registry<T>> key) {
        // Entries go on the wire as their Identifier here, while the game's registry codec writes
        // each entry's numeric registry id as a VarInt, so bytes from this stub do not match the
        // game's.
        return StreamCodec.of((b, v) -> {
            Registry<T> registry = b.registryAccess().lookupOrThrow(key);
            Identifier id = registry.getKey(v);
            if (id == null) {
                throw new IllegalArgumentException("Not registered in " + key + ": " + v);
            }
            Identifier.STREAM_CODEC.encode(b, id);
        }, b -> {
            Registry<T> registry = b.registryAccess().lookupOrThrow(key);
            Identifier id = Identifier.STREAM_CODEC.decode(b);
            T value = registry.getValue(id);
            if (value == null) {
                throw new IllegalStateException("Unknown entry of " + key + ": " + id);
            }
            return value;
        });
    }

    /** A VarInt count, then each key and value. */
    static <B extends ByteBuf, K, V, M extends Map<K, V>> StreamCodec<B, M> map(
            IntFunction<? extends M> factory, StreamCodec<? super B, K> keyCodec, StreamCodec<? super B, V> valueCodec) {
        return new StreamCodec<>() {
            @Override
            public M decode(B buffer) {
                int n = readVarInt(buffer);
                M map = factory.apply(Math.min(n, 65536));
                for (int i = 0; i < n; i++) {
                    K key = keyCodec.decode(buffer);
                    map.put(key, valueCodec.decode(buffer));
                }
                return map;
            }

            @Override
            public void encode(B buffer, M value) {
                writeVarInt(buffer, value.size());
                value.forEach((k, v) -> {
                    keyCodec.encode(buffer, k);
                    valueCodec.encode(buffer, v);
                });
            }
        };
    }

    /** Registry entries as holders, by their id. */
    static <T> StreamCodec<RegistryFriendlyByteBuf, Holder<T>> holderRegistry(ResourceKey<? extends Registry<T>> key) {
        // Holders are written as Identifiers here, while the game writes a holder's numeric
        // registry id as a VarInt.
        return StreamCodec.of((b, holder) -> Identifier.STREAM_CODEC.encode(b, holderId(b, key, holder)), b -> {
            Identifier id = Identifier.STREAM_CODEC.decode(b);
            return b.registryAccess().lookupOrThrow(key).get(id)
                    .orElseThrow(() -> new IllegalStateException("Unknown entry of " + key + ": " + id));
        });
    }

    /** A tag as 0 and its id, or a list as count + 1 and each entry's id. */
    static <T> StreamCodec<RegistryFriendlyByteBuf, HolderSet<T>> holderSet(ResourceKey<? extends Registry<T>> key) {
        return StreamCodec.of((b, set) -> {
            Optional<TagKey<T>> tag = set.unwrapKey();
            if (tag.isPresent()) {
                writeVarInt(b, 0);
                Identifier.STREAM_CODEC.encode(b, tag.get().location());
                return;
            }
            writeVarInt(b, set.size() + 1);
            for (Holder<T> holder : set) {
                // List entries are written as Identifiers here, not as the numeric registry ids
                // the game writes.
                Identifier.STREAM_CODEC.encode(b, holderId(b, key, holder));
            }
        }, b -> {
            Registry<T> registry = b.registryAccess().lookupOrThrow(key);
            int n = readVarInt(b);
            if (n == 0) {
                return registry.getOrThrow(TagKey.create(key, Identifier.STREAM_CODEC.decode(b)));
            }
            List<Holder<T>> holders = new ArrayList<>(n - 1);
            for (int i = 0; i < n - 1; i++) {
                Identifier id = Identifier.STREAM_CODEC.decode(b);
                holders.add(registry.get(id).orElseThrow(() -> new IllegalStateException("Unknown entry of " + key + ": " + id)));
            }
            return HolderSet.direct(holders);
        });
    }

    private static <T> Identifier holderId(RegistryFriendlyByteBuf buffer, ResourceKey<? extends Registry<T>> key, Holder<T> holder) {
        Identifier id = holder.unwrapKey().map(ResourceKey::identifier)
                .orElseGet(() -> buffer.registryAccess().lookupOrThrow(key).getKey(holder.value()));
        if (id == null) {
            throw new IllegalArgumentException("Not registered in " + key + ": " + holder);
        }
        return id;
    }

    private static void writeTag(ByteBuf buffer, Tag tag) {
        try {
            NbtIo.writeAnyTag(tag, new ByteBufOutputStream(buffer));
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static Tag readTag(ByteBuf buffer) {
        try {
            // Every tag this stub reads, through COMPOUND_TAG, fromCodec and
            // fromCodecWithRegistries alike, uses an unlimited NbtAccounter, unlike the game,
            // whose tag codecs cap how many bytes one tag may use.
            return NbtIo.readAnyTag(new ByteBufInputStream(buffer), NbtAccounter.unlimitedHeap());
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    private static int readVarInt(ByteBuf buffer) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new IllegalStateException("VarInt too big");
            }
            byte b = buffer.readByte();
            value |= (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    private static ByteBuf writeVarInt(ByteBuf buffer, int value) {
        while ((value & ~0x7F) != 0) {
            buffer.writeByte((value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return buffer.writeByte(value);
    }

    private static long readVarLong(ByteBuf buffer) {
        long value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 70) {
                throw new IllegalStateException("VarLong too big");
            }
            byte b = buffer.readByte();
            value |= (long) (b & 0x7F) << shift;
            if ((b & 0x80) == 0) {
                return value;
            }
        }
    }

    private static ByteBuf writeVarLong(ByteBuf buffer, long value) {
        while ((value & ~0x7FL) != 0) {
            buffer.writeByte((int) (value & 0x7F) | 0x80);
            value >>>= 7;
        }
        return buffer.writeByte((int) value);
    }
}
