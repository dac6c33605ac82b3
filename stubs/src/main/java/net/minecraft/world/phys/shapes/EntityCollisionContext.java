// Stand-in for the game's entity-bound collision context (net.minecraft.world.phys.shapes.EntityCollisionContext).
package net.minecraft.world.phys.shapes;

import net.minecraft.world.entity.Entity;

/**
 * Entity only; no isDescending or isAbove queries here.
 */
public class EntityCollisionContext implements CollisionContext {
    static final EntityCollisionContext EMPTY = new EntityCollisionContext(null);
    private final Entity entity;

    public EntityCollisionContext(Entity entity) {
        this.entity = entity;
    }

    public Entity getEntity() {
        return entity;
    }
}
