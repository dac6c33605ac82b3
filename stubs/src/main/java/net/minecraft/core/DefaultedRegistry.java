// Stand-in for the game's registry with a fallback entry (net.minecraft.core.DefaultedRegistry).
package net.minecraft.core;

import net.minecraft.resources.Identifier;
import org.jspecify.annotations.Nullable;

public interface DefaultedRegistry<T> extends Registry<T> {
    /** Unknown values map to this id. */
    Identifier getDefaultKey();

    @Override
    Identifier getKey(T value);

    /** Unknown ids map to the default entry. */
    @Override
    T getValue(@Nullable Identifier id);

    @Override
    T byId(int id);
}
