package dev.allanex.registry;

import dev.allanex.Allanex;

import net.minecraft.core.registries.Registries;
import net.minecraft.tags.TagKey;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.block.Block;

/**
 * Tags propias del mod (`#allanex:`).
 */
public final class AllanexTags {
    /** Protegidos: el planificador no los pisa. */
    public static final TagKey<Block> PLANNER_PROTECTED =
            TagKey.create(Registries.BLOCK, Allanex.id("planner_protected"));

    /** Bloques que los workers pueden reemplazar. */
    public static final TagKey<Block> WORKER_REPLACEABLE =
            TagKey.create(Registries.BLOCK, Allanex.id("worker_replaceable"));

    /** Bloques que los workers no rompen. */
    public static final TagKey<Block> WORKER_UNBREAKABLE =
            TagKey.create(Registries.BLOCK, Allanex.id("worker_unbreakable"));

    /** Tipos de entidad que cuentan como workers. */
    public static final TagKey<EntityType<?>> WORKERS =
            TagKey.create(Registries.ENTITY_TYPE, Allanex.id("workers"));

    /** Bloques inmunes a la nanitería. */
    public static final TagKey<Block> NANITE_IMMUNE =
            TagKey.create(Registries.BLOCK, Allanex.id("nanite_immune"));

    /**
     * Only keys are held here. Which blocks and entity types belong to each tag comes from tag
     * data under the allanex namespace.
     */
    private AllanexTags() {}
}
