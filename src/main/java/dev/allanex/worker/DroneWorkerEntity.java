package dev.allanex.worker;

import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.control.FlyingMoveControl;
import net.minecraft.world.entity.ai.navigation.FlyingPathNavigation;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.level.Level;

/**
 * A worker on the drone rig (builder drone, surveyor, cable layer, sentinel). It flies: gravity
 * stays off, falls never hurt it, and it moves with flying navigation at its FLYING_SPEED.
 * Everything else is the shared {@link WorkerEntity}.
 */
public class DroneWorkerEntity extends WorkerEntity {

    public DroneWorkerEntity(EntityType<? extends WorkerEntity> type, Level level) {
        super(type, level);
        // Steers in three dimensions at FLYING_SPEED and hovers in place when it has nowhere to go.
        this.moveControl = new FlyingMoveControl(this, 20, true);
    }

    /** The worker attributes plus a flying speed equal to the type's speed (builder drone 0.5,
     *  surveyor 0.70, cable layer 0.45). WorkerUpgrades scales FLYING_SPEED for these. */
    public static AttributeSupplier.Builder droneAttributes(WorkerType t) {
        return WorkerEntity.attributes(t).add(Attributes.FLYING_SPEED, t.speed());
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        // Runs inside the Mob constructor: it must read no field of this class.
        FlyingPathNavigation nav = new FlyingPathNavigation(this, level);
        nav.setCanFloat(true);
        return nav;
    }

    /** Drones never fall, whatever a behaviour or a saved tag says. */
    @Override
    public boolean isNoGravity() {
        return true;
    }

    @Override
    public boolean causeFallDamage(double fallDistance, float multiplier, DamageSource source) {
        return false;
    }
}
