// Stand-in for the game's accelerating projectile (net.minecraft.world.entity.projectile.hurtingprojectile.AbstractHurtingProjectile).
package net.minecraft.world.entity.projectile.hurtingprojectile;

import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.projectile.Projectile;
import net.minecraft.world.entity.projectile.ProjectileUtil;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.HitResult;

/** A projectile that flies straight without gravity (fireballs, wither skulls). */
public abstract class AbstractHurtingProjectile extends Projectile {
    protected AbstractHurtingProjectile(EntityType<? extends AbstractHurtingProjectile> type, Level level) {
        super(type, level);
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder builder) {
    }

    @Override
    public void tick() {
        super.tick();
        HitResult hit = ProjectileUtil.getHitResultOnMoveVector(this, this::canHitEntity);
        if (hit.getType() != HitResult.Type.MISS) {
            setPos(hit.getLocation());
            onHit(hit);
        } else {
            // Moves by the unchanged delta movement; the game's class also adds acceleration and
            // applies drag each tick.
            setPos(position().add(getDeltaMovement()));
        }
    }
}
