/*
 * Registers one SoundEvent per name in SoundIds.NAMES, each a variable-range event whose id is
 * Allanex.id(name), and keeps the holders in a name-keyed map. get and of look sounds up by that
 * plain name and throw on names not in the list.
 */
package dev.allanex.registry;

import dev.allanex.Allanex;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.Holder;
import net.minecraft.core.registries.Registries;
import net.minecraft.sounds.SoundEvent;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

/**
 * Los sonidos del mod: uno por cada nombre de SoundIds, buscables por nombre.
 */
public final class AllanexSounds {
    public static final DeferredRegister<SoundEvent> SOUNDS =
            DeferredRegister.create(Registries.SOUND_EVENT, "allanex");

    /**
     * Insertion order follows NAMES. A repeated name would overwrite its map entry after
     * registering twice.
     */
    private static final Map<String, DeferredHolder<SoundEvent, SoundEvent>> BY_NAME = new LinkedHashMap<>();

    static {
        for (String name : dev.allanex.registry.SoundIds.NAMES) {
            BY_NAME.put(name, SOUNDS.register(name,
                    () -> SoundEvent.createVariableRangeEvent(Allanex.id(name))));
        }
    }

    /**
     * Returns the deferred holder itself as a Holder. An unknown name throws instead of returning
     * null.
     */
    public static Holder<SoundEvent> get(String name) {
        var h = BY_NAME.get(name);
        if (h == null) throw new IllegalArgumentException("Unknown Allanex sound event: " + name);
        return h;
    }

    /**
     * value() resolves the holder, so this works only after sound events are registered.
     */
    public static SoundEvent of(String name) { return get(name).value(); }

    private AllanexSounds() {}
}
