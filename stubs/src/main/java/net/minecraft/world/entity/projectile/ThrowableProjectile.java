// Stand-in for the game's thrown projectile (net.minecraft.world.entity.projectile.ThrowableProjectile).
package net.minecraft.world.entity.projectile;

import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

/** A projectile that flies under gravity (0.03 a tick) and air drag until it hits something. */
public abstract class ThrowableProjectile extends Projectile {
    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, Level level) {
        super(type, level);
    }

    protected ThrowableProjectile(EntityType<? extends ThrowableProjectile> type, double x, double y, double z,
            Level level) {
        this(type, level);
        setPos(x, y, z);
    }

    @Override
    protected double getDefaultGravity() {
        return 0.03;
    }

    @Override
    public void tick() {
        super.tick();
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        Vec3 to = hit.getType() != HitResult.Type.MISS ? hit.getLocation() : position().add(getDeltaMovement());
        setPos(to);
        // NeoForge's thrown projectile posts a ProjectileImpactEvent before onHit, which this stub
        // does not.
        if (hit.getType() != HitResult.Type.MISS && isAlive()) onHit(hit);
        if (isRemoved()) return;
        float drag = isInWater() ? 0.8F : 0.99F;
        setDeltaMovement(getDeltaMovement().scale(drag));
        applyGravity();
    }
}
