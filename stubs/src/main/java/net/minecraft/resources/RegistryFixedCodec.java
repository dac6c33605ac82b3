// Stand-in for the game's by-id codec of registry holders (net.minecraft.resources.RegistryFixedCodec).
package net.minecraft.resources;

import com.mojang.datafixers.util.Pair;
import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.core.Holder;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;

/**
 * A holder written as its id and read back through the registries the ops carry (RegistryOps);
 * with plain ops only the built-in registries are found.
 */
public final class RegistryFixedCodec<E> implements Codec<Holder<E>> {
    private final ResourceKey<? extends Registry<E>> registryKey;

    private RegistryFixedCodec(ResourceKey<? extends Registry<E>> registryKey) { this.registryKey = registryKey; }

    public static <E> RegistryFixedCodec<E> create(ResourceKey<? extends Registry<E>> registryKey) {
        return new RegistryFixedCodec<>(registryKey);
    }

    /**
     * Any ops are accepted here, and the holder is not checked against a registry set; the game's
     * codec fails without RegistryOps for this registry and rejects holders not valid there.
     */
    @Override
    public <T> DataResult<T> encode(Holder<E> input, DynamicOps<T> ops, T prefix) {
        Optional<ResourceKey<E>> key = input.unwrapKey();
        if (key.isEmpty()) return DataResult.error(() -> "Elements from registry " + registryKey + " can't be serialized to a value");
        return ops.mergeToPrimitive(prefix, ops.createString(key.get().identifier().toString()));
    }

    @Override
    public <T> DataResult<Pair<Holder<E>, T>> decode(DynamicOps<T> ops, T input) {
        return Identifier.CODEC.decode(ops, input).flatMap(p -> {
            Optional<HolderGetter<E>> getter = getter(ops, registryKey);
            if (getter.isEmpty()) return DataResult.error(() -> "Can't access registry " + registryKey);
            ResourceKey<E> key = ResourceKey.create(registryKey, p.getFirst());
            return getter.get().get(key).<DataResult<Pair<Holder<E>, T>>>map(h -> DataResult.success(Pair.of(h, p.getSecond())))
                    .orElseGet(() -> DataResult.error(() -> "Failed to get element " + key));
        });
    }

    /**
     * The built-in fallback is the stub's own; the game's codec reports the registry as
     * inaccessible unless RegistryOps supply it.
     */
    @SuppressWarnings("unchecked")
    static <E> Optional<HolderGetter<E>> getter(DynamicOps<?> ops, ResourceKey<? extends Registry<E>> registryKey) {
        if (ops instanceof RegistryOps<?> r) {
            Optional<HolderGetter<E>> g = r.getter(registryKey);
            if (g.isPresent()) return g;
        }
        return Optional.ofNullable((HolderGetter<E>) BuiltInRegistries.REGISTRY.getValue(registryKey.identifier()));
    }

    @Override
    public String toString() { return "RegistryFixedCodec[" + registryKey + "]"; }
}
