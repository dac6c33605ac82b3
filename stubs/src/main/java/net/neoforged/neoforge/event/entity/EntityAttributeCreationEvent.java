// Stand-in for the loader's attribute creation event (net.neoforged.neoforge.event.entity.EntityAttributeCreationEvent).
package net.neoforged.neoforge.event.entity;

import java.util.HashSet;
import java.util.Set;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.DefaultAttributes;
import net.neoforged.bus.api.Event;

/**
 * Fired once on the mod bus, before any mod living entity exists; each put gives a mod entity type
 * its default attributes (in DefaultAttributes, where living entities take them from).
 */
public class EntityAttributeCreationEvent extends Event {
    private final Set<EntityType<?>> added = new HashSet<>();

    public EntityAttributeCreationEvent() {}

    public void put(EntityType<? extends LivingEntity> entity, AttributeSupplier supplier) {
        if (!added.add(entity) || DefaultAttributes.hasSupplier(entity)) {
            throw new IllegalStateException("Duplicate DefaultAttributes entry: " + entity);
        }
        DefaultAttributes.put(entity, supplier);
    }
}
