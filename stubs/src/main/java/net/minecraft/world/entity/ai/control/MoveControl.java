// Stand-in for the game's movement control (net.minecraft.world.entity.ai.control.MoveControl).
package net.minecraft.world.entity.ai.control;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Turns the mob towards a wanted position and walks it there at a factor of its speed. */
public class MoveControl implements Control {
    protected final Mob mob;
    protected double wantedX;
    protected double wantedY;
    protected double wantedZ;
    protected double speedModifier;
    protected Operation operation = Operation.WAIT;
    /** How high a jump from the ground lifts the feet. */
    private static final double JUMP_HEIGHT = 1.25;

    public MoveControl(Mob mob) {
        this.mob = mob;
    }

    public double getSpeedModifier() {
        return speedModifier;
    }

    public void setWantedPosition(double x, double y, double z, double speed) {
        wantedX = x;
        wantedY = y;
        wantedZ = z;
        speedModifier = speed;
        if (operation != Operation.JUMPING) operation = Operation.MOVE_TO;
    }

    public void tick() {
        if (operation == Operation.MOVE_TO) {
            operation = Operation.WAIT;
            double dx = wantedX - mob.getX();
            double dz = wantedZ - mob.getZ();
            double dy = wantedY - mob.getY();
            if (dx * dx + dy * dy + dz * dz < 2.5E-7) {
                mob.setZza(0.0F);
                return;
            }
            float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
            mob.setYRot(rotateTowards(mob.getYRot(), yaw, 90.0F));
            mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
            // Up to a higher target close by, or over a step that blocks the straight way and can be climbed.
            boolean blocked = mob.horizontalCollision && mob.onGround() && climbable(dx, dz);
            if (dy > mob.maxUpStep() && dx * dx + dz * dz < Math.max(1.0F, mob.getBbWidth()) || blocked) {
                mob.getJumpControl().jump();
                operation = Operation.JUMPING;
            }
        } else if (operation == Operation.JUMPING) {
            mob.setSpeed((float) (speedModifier * mob.getAttributeValue(Attributes.MOVEMENT_SPEED)));
            if (mob.onGround()) operation = Operation.WAIT;
        } else {
            mob.setZza(0.0F);
        }
    }

    /**
     * Whether the block just ahead (towards dx, dz) is an obstacle a jump clears: its top within
     * JUMP_HEIGHT of the feet and room for the body above it. A wall two blocks high is not.
     */
    private boolean climbable(double dx, double dz) {
        double len = Math.sqrt(dx * dx + dz * dz);
        if (len < 1.0E-4) return false;
        double reach = mob.getBbWidth() / 2.0 + 0.5;
        Level level = mob.level();
        BlockPos front = BlockPos.containing(mob.getX() + dx / len * reach, mob.getY(), mob.getZ() + dz / len * reach);
        VoxelShape shape = level.getBlockState(front).getCollisionShape(level, front);
        if (shape.isEmpty()) return false;
        double top = front.getY() + shape.max(Direction.Axis.Y);
        if (top - mob.getY() > JUMP_HEIGHT) return false;
        for (int y = Mth.floor(top); y < top + mob.getBbHeight(); y++) {
            BlockPos p = new BlockPos(front.getX(), y, front.getZ());
            VoxelShape above = level.getBlockState(p).getCollisionShape(level, p);
            if (!above.isEmpty() && p.getY() + above.min(Direction.Axis.Y) < top + mob.getBbHeight()
                    && p.getY() + above.max(Direction.Axis.Y) > top) return false;
        }
        return true;
    }

    public double getWantedX() {
        return wantedX;
    }

    public double getWantedY() {
        return wantedY;
    }

    public double getWantedZ() {
        return wantedZ;
    }

    protected enum Operation {
        WAIT,
        MOVE_TO,
        STRAFE,
        JUMPING
    }
}
