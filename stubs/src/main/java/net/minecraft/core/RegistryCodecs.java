// Stand-in for the game's codecs of registry entry sets (net.minecraft.core.RegistryCodecs).
package net.minecraft.core;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.stream.Stream;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.RegistryOps;
import net.minecraft.resources.ResourceKey;
import net.minecraft.tags.TagKey;

public final class RegistryCodecs {
    private RegistryCodecs() {}

    /** "#ns:tag", a single "ns:id", or a list of ids; entries are looked up in the ops' registries. */
    public static <E> Codec<HolderSet<E>> homogeneousList(ResourceKey<? extends Registry<E>> registryKey) {
        return new Codec<>() {
            @Override
            public <T> DataResult<T> encode(HolderSet<E> input, DynamicOps<T> ops, T prefix) {
                Optional<TagKey<E>> tag = input.unwrapKey();
                if (tag.isPresent()) return ops.mergeToPrimitive(prefix, ops.createString("#" + tag.get().location()));
                List<T> ids = new ArrayList<>();
                for (Holder<E> h : input) {
                    Optional<ResourceKey<E>> key = h.unwrapKey();
                    if (key.isEmpty()) return DataResult.error(() -> "Unregistered element in " + registryKey + ": " + h);
                    ids.add(ops.createString(key.get().identifier().toString()));
                }
                // A one-entry set is still written as a list here, while the game's codec writes
                // it as a bare id.
                return ops.mergeToPrimitive(prefix, ops.createList(ids.stream()));
            }

            @Override
            public <T> DataResult<Pair<HolderSet<E>, T>> decode(DynamicOps<T> ops, T input) {
                Optional<HolderGetter<E>> getter = getter(ops, registryKey);
                if (getter.isEmpty()) return DataResult.error(() -> "Can't access registry " + registryKey);
                DataResult<String> str = ops.getStringValue(input);
                if (str.result().isPresent()) {
                    String s = str.result().get();
                    if (s.startsWith("#")) {
                        return Identifier.read(s.substring(1)).map(id -> Pair.of(
                                (HolderSet<E>) getter.get().getOrThrow(TagKey.create(registryKey, id)), input));
                    }
                    return one(getter.get(), s).map(h -> Pair.of((HolderSet<E>) HolderSet.direct(h), input));
                }
                DataResult<Stream<T>> list = ops.getStream(input);
                if (list.result().isEmpty()) return DataResult.error(() -> "Not a tag id, an id or a list of ids: " + input);
                List<Holder<E>> out = new ArrayList<>();
                for (T element : (Iterable<T>) list.result().get()::iterator) {
                    DataResult<Holder<E>> h = ops.getStringValue(element).flatMap(s -> one(getter.get(), s));
                    if (h.result().isEmpty()) return DataResult.error(() -> "Bad element " + element + " in " + registryKey);
                    out.add(h.result().get());
                }
                return DataResult.success(Pair.of(HolderSet.direct(out), input));
            }

            private DataResult<Holder<E>> one(HolderGetter<E> getter, String s) {
                return Identifier.read(s).flatMap(id -> getter.get(ResourceKey.create(registryKey, id))
                        .<DataResult<Holder<E>>>map(DataResult::success)
                        .orElseGet(() -> DataResult.error(() -> "Missing element " + id + " in " + registryKey)));
            }
        };
    }

    @SuppressWarnings("unchecked")
    private static <E> Optional<HolderGetter<E>> getter(DynamicOps<?> ops, ResourceKey<? extends Registry<E>> registryKey) {
        if (ops instanceof RegistryOps<?> r) {
            Optional<HolderGetter<E>> g = r.getter(registryKey);
            if (g.isPresent()) return g;
        }
        // Ops without registry access fall back to the built-in registries here, while the game's
        // codec answers "Can't access registry" instead.
        return Optional.ofNullable((HolderGetter<E>) BuiltInRegistries.REGISTRY.getValue(registryKey.identifier()));
    }
}
