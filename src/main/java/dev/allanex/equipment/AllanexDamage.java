/*
 * Builds resource keys for five damage types under the mod's namespace in the damage-type
 * registry. Code that deals damage uses a key to look up the matching DamageType from the level's
 * registry, and the type's values come from that registry entry.
 */
package dev.allanex.equipment;

import dev.allanex.Allanex;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.damagesource.DamageType;

/**
 * The mod's damage-type keys; the damage types themselves are data-driven.
 */
public final class AllanexDamage {
    /** Sling damage. */
    public static final ResourceKey<DamageType> SLING =
            ResourceKey.create(Registries.DAMAGE_TYPE, Allanex.id("sling"));

    /** Shock damage. */
    public static final ResourceKey<DamageType> SHOCK =
            ResourceKey.create(Registries.DAMAGE_TYPE, Allanex.id("shock"));

    /** Arc damage. */
    public static final ResourceKey<DamageType> ARC =
            ResourceKey.create(Registries.DAMAGE_TYPE, Allanex.id("arc"));

    /** Rail damage. */
    public static final ResourceKey<DamageType> RAIL =
            ResourceKey.create(Registries.DAMAGE_TYPE, Allanex.id("rail"));

    /** Beam damage. */
    public static final ResourceKey<DamageType> BEAM =
            ResourceKey.create(Registries.DAMAGE_TYPE, Allanex.id("beam"));

    /**
     * Only static keys live here, so the class is never instantiated.
     */
    private AllanexDamage() {}
}
