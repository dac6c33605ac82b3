// Stand-in for Anthology's beam controller (com.craisinlord.anthology.beam.BeamController); inert.
package com.craisinlord.anthology.beam;

import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The firing state of one beam: started towards an end point for a number of ticks, then over.
 * Each tick reports where the beam ends (along the current direction, as far as it was aimed),
 * or null once it is over; the beam touches no block and no entity.
 */
public final class BeamController {
    private final LivingEntity owner;
    private double length;
    private int ticksLeft;

    public BeamController(LivingEntity owner) {
        this.owner = owner;
    }

    public void start(Vec3 origin, Vec3 end, int durationTicks) {
        this.length = origin.distanceTo(end);
        this.ticksLeft = durationTicks;
    }

    public boolean isFiring() {
        return ticksLeft > 0;
    }

    public void stop() {
        ticksLeft = 0;
    }

    /** Advances the beam a tick and reports its end point, or null when it is not firing. */
    public void tick(Vec3 origin, Vec3 direction, @Nullable Entity ignored, BeamSettings settings,
                     BeamTerrainMode terrainMode, EndListener onEnd) {
        if (ticksLeft <= 0) {
            onEnd.accept(null);
            return;
        }
        ticksLeft--;
        onEnd.accept(origin.add(direction.normalize().scale(length)));
    }

    /** Told the beam's end point each tick (null once the beam is over). */
    @FunctionalInterface
    public interface EndListener {
        void accept(@Nullable Vec3 end);
    }
}
