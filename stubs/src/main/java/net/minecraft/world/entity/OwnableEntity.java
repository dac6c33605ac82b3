// Stand-in for the game's owned-entity interface (net.minecraft.world.entity.OwnableEntity).
package net.minecraft.world.entity;

import org.jspecify.annotations.Nullable;

public interface OwnableEntity {
    @Nullable LivingEntity getOwner();
}
