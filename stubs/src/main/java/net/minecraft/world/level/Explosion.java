// Stand-in for the game's explosion view (net.minecraft.world.level.Explosion).
package net.minecraft.world.level;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

public interface Explosion {
    Vec3 center();

    float radius();

    @Nullable Entity getDirectSourceEntity();

    BlockInteraction getBlockInteraction();

    enum BlockInteraction {
        KEEP, DESTROY, DESTROY_WITH_DECAY, TRIGGER_BLOCK
    }
}
