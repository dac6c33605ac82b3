// Stand-in for Jade's looked-at entity (snownee.jade.api.EntityAccessor); inert.
package snownee.jade.api;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.Level;

/** The entity the player looks at. */
public interface EntityAccessor {
    Level getLevel();

    Entity getEntity();
}
