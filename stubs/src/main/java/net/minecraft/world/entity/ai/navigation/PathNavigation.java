// Stand-in for the game's mob navigation (net.minecraft.world.entity.ai.navigation.PathNavigation).
package net.minecraft.world.entity.ai.navigation;

import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

/**
 * Moves a mob along a path by steering its move control. Paths are straight: one node at the
 * target (finding a way around obstacles is left out); the mob walks, steps and jumps towards it.
 */
public abstract class PathNavigation {
    protected final Mob mob;
    protected final Level level;
    protected @Nullable Path path;
    protected double speedModifier;
    protected int tick;
    private @Nullable BlockPos targetPos;
    private int reachRange;
    private boolean canFloat;
    private Vec3 lastStuckCheckPos = Vec3.ZERO;
    private int lastStuckCheck;
    private boolean stuck;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public void setCanFloat(boolean canFloat) {
        this.canFloat = canFloat;
    }

    public boolean canFloat() {
        return canFloat;
    }

    public @Nullable Path createPath(double x, double y, double z, int reach) {
        return createPath(BlockPos.containing(x, y, z), reach);
    }

    public @Nullable Path createPath(Entity entity, int reach) {
        return createPath(entity.blockPosition(), reach);
    }

    /** A straight path ending at the target; null when the target is not a place to be. */
    public @Nullable Path createPath(BlockPos target, int reach) {
        if (!level.isInWorldBounds(target)) return null;
        targetPos = target.immutable();
        reachRange = reach;
        return new Path(List.of(new Node(target.getX(), target.getY(), target.getZ())), targetPos, true);
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(x, y, z, 1), speed);
    }

    public boolean moveTo(double x, double y, double z, int reach, double speed) {
        return moveTo(createPath(x, y, z, reach), speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(createPath(entity, 1), speed);
    }

    public boolean moveTo(@Nullable Path path, double speed) {
        if (path == null) {
            this.path = null;
            return false;
        }
        this.path = path;
        this.speedModifier = speed;
        this.lastStuckCheck = tick;
        this.lastStuckCheckPos = mob.position();
        this.stuck = false;
        if (path.isDone()) {
            this.path = null;
            return false;
        }
        return true;
    }

    public @Nullable Path getPath() {
        return path;
    }

    public void recomputePath() {
        if (targetPos != null && path != null) moveTo(createPath(targetPos, reachRange), speedModifier);
    }

    /** Steers towards the next node; a node counts as reached within half a block sideways. */
    public void tick() {
        tick++;
        if (isDone()) return;
        Vec3 node = Vec3.atBottomCenterOf(path.getNextNode().asBlockPos());
        double dx = node.x - mob.getX();
        double dz = node.z - mob.getZ();
        double dy = node.y - mob.getY();
        double reach = Math.max(0.5, mob.getBbWidth() / 2.0);
        if (dx * dx + dz * dz < reach * reach && Math.abs(dy) < 1.0 + mob.maxUpStep()) {
            path.advance();
            if (path.isDone()) {
                stop();
                return;
            }
            node = Vec3.atBottomCenterOf(path.getNextNode().asBlockPos());
        }
        mob.getMoveControl().setWantedPosition(node.x, node.y, node.z, speedModifier);
        checkStuck();
    }

    private void checkStuck() {
        if (tick - lastStuckCheck > 100) {
            double moved = mob.position().distanceToSqr(lastStuckCheckPos);
            stuck = moved < 0.25 * 0.25;
            lastStuckCheck = tick;
            lastStuckCheckPos = mob.position();
        }
    }

    public boolean isDone() {
        return path == null || path.isDone();
    }

    public boolean isInProgress() {
        return !isDone();
    }

    public void stop() {
        path = null;
    }

}
