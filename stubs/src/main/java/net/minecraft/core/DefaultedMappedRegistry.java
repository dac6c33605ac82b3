// Stand-in for the game's registry with a fallback entry (net.minecraft.core.DefaultedMappedRegistry).
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import org.jspecify.annotations.Nullable;

/** A MappedRegistry whose unknown ids and values answer with the default entry (air, pig, empty...). */
public class DefaultedMappedRegistry<T> extends MappedRegistry<T> implements DefaultedRegistry<T> {
    private final Identifier defaultKey;

    public DefaultedMappedRegistry(String defaultKey, ResourceKey<? extends Registry<T>> key) {
        super(key);
        this.defaultKey = Identifier.parse(defaultKey);
    }

    @Override
    public Identifier getDefaultKey() { return defaultKey; }

    @Override
    public Identifier getKey(T value) {
        Identifier id = super.getKey(value);
        return id == null ? defaultKey : id;
    }

    @Override
    public T getValue(@Nullable Identifier id) {
        T value = id == null ? null : super.getValue(id);
        return value == null ? super.getValue(defaultKey) : value;
    }

    @Override
    public T byId(int id) {
        T value = super.byId(id);
        return value == null ? super.getValue(defaultKey) : value;
    }

    @Override
    public int getId(@Nullable T value) {
        int id = super.getId(value);
        return id == IdMap.DEFAULT ? super.getId(super.getValue(defaultKey)) : id;
    }
}
