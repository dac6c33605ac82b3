// Stand-in for the game's flying movement control (net.minecraft.world.entity.ai.control.FlyingMoveControl).
package net.minecraft.world.entity.ai.control;

import net.minecraft.util.Mth;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;

/** Flies towards the wanted position at the flying speed, without gravity while moving. */
public class FlyingMoveControl extends MoveControl {
    private final int maxTurn;
    private final boolean hoversInPlace;

    public FlyingMoveControl(Mob mob, int maxTurn, boolean hoversInPlace) {
        super(mob);
        this.maxTurn = maxTurn;
        this.hoversInPlace = hoversInPlace;
    }

    @Override
    public void tick() {
        if (operation == Operation.MOVE_TO) {
            operation = Operation.WAIT;
            mob.setNoGravity(true);
            double dx = wantedX - mob.getX();
            double dy = wantedY - mob.getY();
            double dz = wantedZ - mob.getZ();
            if (dx * dx + dy * dy + dz * dz < 2.5E-7) {
                mob.setYya(0.0F);
                mob.setZza(0.0F);
                return;
            }
            float yaw = (float) (Mth.atan2(dz, dx) * Mth.RAD_TO_DEG) - 90.0F;
            mob.setYRot(rotateTowards(mob.getYRot(), yaw, 90.0F));
            // Within the last block it slows down, so it settles on the wanted position instead of
            // overshooting it.
            double dist = Math.sqrt(dx * dx + dy * dy + dz * dz);
            float speed = (float) (speedModifier * Math.min(1.0, dist) * (mob.onGround()
                    ? mob.getAttributeValue(Attributes.MOVEMENT_SPEED) : mob.getAttributeValue(Attributes.FLYING_SPEED)));
            mob.setSpeed(speed);
            double h = Math.sqrt(dx * dx + dz * dz);
            float pitch = (float) -(Mth.atan2(dy, h) * Mth.RAD_TO_DEG);
            mob.setXRot(rotateTowards(mob.getXRot(), pitch, maxTurn));
            // The thrust is split along the way: forwards on the level, up or down.
            mob.setZza((float) (speed * h / dist));
            mob.setYya((float) (speed * dy / dist));
        } else {
            if (!hoversInPlace) mob.setNoGravity(false);
            mob.setYya(0.0F);
            mob.setZza(0.0F);
        }
    }
}
