// Stand-in for the game's entity position tracker (net.minecraft.world.entity.ai.behavior.EntityTracker).
package net.minecraft.world.entity.ai.behavior;

import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

public class EntityTracker implements PositionTracker {
    private final Entity entity;
    private final boolean trackEyeHeight;

    public EntityTracker(Entity entity, boolean trackEyeHeight) {
        this.entity = entity;
        this.trackEyeHeight = trackEyeHeight;
    }

    @Override
    public Vec3 currentPosition() {
        return trackEyeHeight ? entity.position().add(0.0, entity.getEyeHeight(), 0.0) : entity.position();
    }

    @Override
    public BlockPos currentBlockPosition() {
        return entity.blockPosition();
    }

    @Override
    public boolean isVisibleBy(LivingEntity viewer) {
        // The game uses the viewer's visible-entities memory and passes non-living entities; this
        // stub tests line of sight and aliveness.
        return entity instanceof LivingEntity le ? le.isAlive() && viewer.hasLineOfSight(le) : entity.isAlive();
    }

    public Entity getEntity() {
        return entity;
    }
}
