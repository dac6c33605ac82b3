// Stand-in helper: the codecs of an item stack's component patch, as the game writes them ("id": value, "!id": {} when removed).
package net.minecraft.world.item;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * The game keeps a stack's changes in its DataComponentPatch class. This stub uses a plain map
 * from component type to value instead, with ItemStack.REMOVED standing for a component the patch
 * removes.
 */
final class ComponentPatches {
    private ComponentPatches() {
    }

    static final Codec<Map<DataComponentType<?>, Object>> CODEC = new Codec<>() {
        @Override
        public <T> DataResult<Pair<Map<DataComponentType<?>, Object>, T>> decode(DynamicOps<T> ops, T input) {
            Optional<java.util.stream.Stream<Pair<T, T>>> entries = ops.getMapValues(input).result();
            if (entries.isEmpty()) return DataResult.error(() -> "Not a component map: " + input);
            Map<DataComponentType<?>, Object> out = new LinkedHashMap<>();
            List<String> errors = new ArrayList<>();
            entries.get().forEach(p -> {
                Optional<String> key = ops.getStringValue(p.getFirst()).result();
                if (key.isEmpty()) {
                    errors.add("bad key " + p.getFirst());
                    return;
                }
                boolean removed = key.get().startsWith("!");
                Identifier id = Identifier.parse(removed ? key.get().substring(1) : key.get());
                DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.getValue(id);
                if (type == null) {
                    errors.add("unknown component " + id);
                    return;
                }
                if (removed) {
                    out.put(type, ItemStack.REMOVED);
                    return;
                }
                Codec<?> codec = type.codec();
                if (codec == null) {
                    errors.add("component " + id + " is not persistent");
                    return;
                }
                Optional<?> value = codec.parse(ops, p.getSecond()).result();
                if (value.isEmpty()) errors.add("bad value for " + id + ": " + p.getSecond());
                else out.put(type, value.get());
            });
            if (!errors.isEmpty()) return DataResult.error(() -> String.join("; ", errors));
            return DataResult.success(Pair.of(out, input));
        }

        @Override
        @SuppressWarnings("unchecked")
        public <T> DataResult<T> encode(Map<DataComponentType<?>, Object> patch, DynamicOps<T> ops, T prefix) {
            Map<T, T> out = new LinkedHashMap<>();
            for (var e : patch.entrySet()) {
                Identifier id = BuiltInRegistries.DATA_COMPONENT_TYPE.getKey(e.getKey());
                if (e.getValue() == ItemStack.REMOVED) {
                    out.put(ops.createString("!" + id), ops.emptyMap());
                    continue;
                }
                Codec<Object> codec = (Codec<Object>) e.getKey().codec();
                if (codec == null) continue;
                Optional<T> value = codec.encodeStart(ops, e.getValue()).result();
                if (value.isEmpty()) return DataResult.error(() -> "Cannot encode component " + id);
                out.put(ops.createString(id.toString()), value.get());
            }
            return DataResult.success(ops.createMap(out));
        }
    };

    /** Added count, removed count, then each added (type id, value) and each removed type id. */
    static final StreamCodec<RegistryFriendlyByteBuf, Map<DataComponentType<?>, Object>> STREAM_CODEC = new StreamCodec<>() {
        @Override
        @SuppressWarnings("unchecked")
        public Map<DataComponentType<?>, Object> decode(RegistryFriendlyByteBuf buf) {
            int added = ByteBufCodecs.VAR_INT.decode(buf);
            int removed = ByteBufCodecs.VAR_INT.decode(buf);
            Map<DataComponentType<?>, Object> out = new LinkedHashMap<>();
            for (int i = 0; i < added; i++) {
                DataComponentType<?> type = BuiltInRegistries.DATA_COMPONENT_TYPE.byId(ByteBufCodecs.VAR_INT.decode(buf));
                out.put(type, ((StreamCodec<RegistryFriendlyByteBuf, Object>) type.streamCodec()).decode(buf));
            }
            for (int i = 0; i < removed; i++) {
                out.put(BuiltInRegistries.DATA_COMPONENT_TYPE.byId(ByteBufCodecs.VAR_INT.decode(buf)), ItemStack.REMOVED);
            }
            return out;
        }

        @Override
        @SuppressWarnings("unchecked")
        public void encode(RegistryFriendlyByteBuf buf, Map<DataComponentType<?>, Object> patch) {
            int removed = (int) patch.values().stream().filter(v -> v == ItemStack.REMOVED).count();
            ByteBufCodecs.VAR_INT.encode(buf, patch.size() - removed);
            ByteBufCodecs.VAR_INT.encode(buf, removed);
            for (var e : patch.entrySet()) {
                if (e.getValue() == ItemStack.REMOVED) continue;
                ByteBufCodecs.VAR_INT.encode(buf, BuiltInRegistries.DATA_COMPONENT_TYPE.getId(e.getKey()));
                ((StreamCodec<RegistryFriendlyByteBuf, Object>) e.getKey().streamCodec()).encode(buf, e.getValue());
            }
            for (var e : patch.entrySet()) {
                if (e.getValue() == ItemStack.REMOVED) ByteBufCodecs.VAR_INT.encode(buf, BuiltInRegistries.DATA_COMPONENT_TYPE.getId(e.getKey()));
            }
        }
    };
}
