// Stand-in for Anthology's beam controller (com.craisinlord.anthology.beam.BeamController): a small working replacement.
package com.craisinlord.anthology.beam;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import net.minecraft.core.BlockPos;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ClipContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.HitResult;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The firing state of one beam: started for a number of ticks, then over. Each tick the beam is
 * traced from the origin along the direction up to the settings' range and ends at the first block
 * that stops it; with destroyBlocks and {@link BeamTerrainMode#DESTROY} it then breaks the blocks
 * within the terrain radius of that end point, nearest first, at most the per-tick budget, each
 * below the resistance limit (and, with keepBlockEntities, none that holds a block entity).
 */
public final class BeamController {
    private final LivingEntity owner;
    private int ticksLeft;

    public BeamController(LivingEntity owner) {
        this.owner = owner;
    }

    public void start(Vec3 origin, Vec3 end, int durationTicks) {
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
        Level level = owner.level();
        BlockHitResult hit = level.clip(new ClipContext(origin, origin.add(direction.normalize().scale(settings.range())),
                ClipContext.Block.COLLIDER, ClipContext.Fluid.NONE, ignored == null ? owner : ignored));
        Vec3 end = hit.getLocation();
        if (hit.getType() == HitResult.Type.BLOCK && settings.destroyBlocks() && terrainMode == BeamTerrainMode.DESTROY
                && !level.isClientSide()) {
            dig(level, end, settings);
        }
        onEnd.accept(end);
    }

    private void dig(Level level, Vec3 end, BeamSettings settings) {
        double r = settings.terrainRadius();
        List<BlockPos> within = new ArrayList<>();
        for (BlockPos p : BlockPos.betweenClosed(BlockPos.containing(end.subtract(r, r, r)), BlockPos.containing(end.add(r, r, r)))) {
            if (Vec3.atCenterOf(p).distanceToSqr(end) > r * r) continue;
            BlockState state = level.getBlockState(p);
            if (state.isAir() || settings.keepBlockEntities() && state.hasBlockEntity()
                    || state.getBlock().getExplosionResistance() >= settings.maxTerrainResistance()
                    || state.getDestroySpeed(level, p) < 0) continue;
            within.add(p.immutable());
        }
        within.sort(Comparator.comparingDouble(p -> Vec3.atCenterOf(p).distanceToSqr(end)));
        for (BlockPos p : within.subList(0, Math.min(within.size(), settings.maxTerrainMutations()))) {
            level.destroyBlock(p, true, owner);
        }
    }

    /** Told the beam's end point each tick (null once the beam is over). */
    @FunctionalInterface
    public interface EndListener {
        void accept(@Nullable Vec3 end);
    }
}
