// Stand-in for the game's registry-aware DynamicOps (net.minecraft.resources.RegistryOps).
package net.minecraft.resources;

import com.mojang.serialization.DynamicOps;
import java.util.Optional;
import net.minecraft.core.HolderGetter;
import net.minecraft.core.HolderLookup;
import net.minecraft.core.Registry;

/** A format's ops that also carry the registries, for codecs of registry entries. */
public final class RegistryOps<T> extends DelegatingOps<T> {
    private final HolderLookup.Provider lookupProvider;

    private RegistryOps(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) {
        super(delegate instanceof RegistryOps<T> r ? r.delegate : delegate);
        this.lookupProvider = lookupProvider;
    }

    public static <T> RegistryOps<T> create(DynamicOps<T> delegate, HolderLookup.Provider lookupProvider) {
        return new RegistryOps<>(delegate, lookupProvider);
    }

    public HolderLookup.Provider lookupProvider() { return lookupProvider; }

    /** The getter of one registry's entries and tags, if the context has that registry. */
    public <E> Optional<HolderGetter<E>> getter(net.minecraft.resources.ResourceKey<? extends Registry<? extends E>> registryKey) {
        return lookupProvider.<E>lookup(registryKey).map(l -> l);
    }

    @Override
    public String toString() { return "RegistryOps[" + delegate + "]"; }
}
