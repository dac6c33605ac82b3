// Stand-in for the game's flying navigation (net.minecraft.world.entity.ai.navigation.FlyingPathNavigation).
package net.minecraft.world.entity.ai.navigation;

import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;

/** Straight flight to the target; a node counts as reached in three dimensions. */
public class FlyingPathNavigation extends PathNavigation {
    public FlyingPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    public void tick() {
        tick++;
        if (isDone()) return;
        net.minecraft.world.phys.Vec3 node = net.minecraft.world.phys.Vec3.atBottomCenterOf(path.getNextNode().asBlockPos());
        if (mob.position().distanceToSqr(node) < Math.max(0.5, mob.getBbWidth() / 2.0)) {
            path.advance();
            if (path.isDone()) {
                stop();
                return;
            }
            node = net.minecraft.world.phys.Vec3.atBottomCenterOf(path.getNextNode().asBlockPos());
        }
        mob.getMoveControl().setWantedPosition(node.x, node.y, node.z, speedModifier);
    }
}
