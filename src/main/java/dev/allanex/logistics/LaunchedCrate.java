package dev.allanex.logistics;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.allanex.Allanex;
import dev.allanex.config.AllanexConfig;
import dev.allanex.registry.AllanexAdvancements;
import dev.allanex.registry.AllanexEntities;
import dev.allanex.storage.FallingCrateEntity;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MoverType;
import net.minecraft.world.phys.Vec3;

/**
 * A crate on the throw: its flight along the launch arc, the catch net at the far end, and the ways the
 * flight can end — caught, refused, landed, spilled in lava or lost below the world.
 */
public final class LaunchedCrate {
    /**
     * The flight state a launched {@code FallingCrateEntity} carries. Persisted through {@link #CODEC}.
     */
    public static final class Flight {
        /**
         * The hit set is not part of the codec, so a crate reloaded mid-flight can strike the same
         * entity again; refused and ticks default to false and 0 when absent.
         */
        public static final Codec<Flight> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("launcher").forGetter(f -> f.launcher),
                BlockPos.CODEC.fieldOf("net").forGetter(f -> f.net),
                Codec.DOUBLE.fieldOf("distance").forGetter(f -> f.distance),
                Codec.BOOL.optionalFieldOf("refused", false).forGetter(f -> f.refused),
                Codec.INT.optionalFieldOf("ticks", 0).forGetter(f -> f.ticks)
        ).apply(i, Flight::new));

        /** The launcher the shot's result is reported to. */
        public final BlockPos launcher;
        public final BlockPos net;
        public final double distance;
        private boolean refused;
        private int ticks;

        /** Entities already struck by this crate: each one is hit at most once per flight. */
        private final IntOpenHashSet hit = new IntOpenHashSet();

        public Flight(BlockPos launcher, BlockPos net, double distance, boolean refused, int ticks) {
            this.launcher = launcher.immutable();
            this.net = net.immutable();
            this.distance = distance;
            this.refused = refused;
            this.ticks = ticks;
        }

        /** A refused crate is no longer considered by the net and lands where it lands. */
        public boolean refused() { return refused; }

        public int ticks() { return ticks; }
    }

    private LaunchedCrate() {
    }

    /**
     * How many launched crates are currently in the air in this level.
     */
    public static int inFlight(ServerLevel level) {
        return level.getEntities(AllanexEntities.FALLING_CRATE.get(), FallingCrateEntity::launched).size();
    }

    /**
     * One tick of flight.
     *
     * @return whether the crate is gone — caught, landed, spilled or discarded.
     */
    public static boolean tick(FallingCrateEntity entity, ServerLevel level, Flight f) {
        f.ticks++;
        var acceleration = LaunchArc.acceleration(
                LaunchArc.wind(level, entity.position()),
                AllanexConfig.GONDOLA_WIND_FACTOR.get());

        var v = entity.getDeltaMovement();
        var step = LaunchArc.step(v, acceleration);
        // The catch plane sits 0.75 above the net block's base, the same height target() aims at.
        double plane = f.net.getY() + CatchNetBlock.PLANE;

        // The net intervenes where the arc crosses its catch plane on the way down, unless it already refused.
        var p = entity.position();
        var end = p.add(step);
        // True only on the tick whose step crosses the plane downward. Once refused is set, the
        // net never intervenes again.
        if (!f.refused && step.y < 0 && p.y > plane && end.y <= plane) {
            // Linear interpolation to the crossing point; the denominator is positive because p.y
            // > plane >= end.y. For example, p.y 70, end.y 68 and plane 69 give 0.5, halfway along
            // the step.
            var at = p.add(step.scale((p.y - plane) / (p.y - end.y)));
            double r = AllanexConfig.LAUNCHER_CATCH_RADIUS.get();
            // The catch area is a square of half-width r around the net's centre, not a circle.
            if (Math.abs(at.x - (f.net.getX() + 0.5)) <= r && Math.abs(at.z - (f.net.getZ() + 0.5)) <= r) {
                // Only a loaded catch net that accepts the crate holds it; otherwise the crate is refused.
                if (level.isLoaded(f.net) && level.getBlockState(f.net).getBlock() instanceof CatchNetBlock
                        && CatchNetBlock.tryCatch(level, f.net, entity.crate())) {
                    report(level, f, true, at);
                    entity.discard();
                    return true;
                }
                // A crossing inside the area with the net unloaded, missing or rejecting the crate
                // all count as refused.
                f.refused = true;
                var out = new Vec3(at.x - (f.net.getX() + 0.5), 0, at.z - (f.net.getZ() + 0.5));
                // Dead-centre over the net there is no outward direction; use the horizontal velocity instead.
                out = out.lengthSqr() < 1.0E-2 ? new Vec3(v.x, 0, v.z).normalize() : out.normalize();
                // Put the crate back on the plane at the impact point and bounce it outward.
                entity.setPos(at.x, plane + 0.05, at.z);
                // A fixed bounce of 0.18 outward and 0.30 upward, independent of the incoming
                // speed.
                entity.setDeltaMovement(out.x * 0.18, 0.30, out.z * 0.18);
                CatchNetBlock.bounce(level, f.net);
                Allanex.LOG.info("[launcher] the net at {} refused a crate", f.net.toShortString());
                return false;
            }
        }

        // Contact damage: each living entity in the crate's path is hit once, and the hit halves the
        // crate's horizontal speed.
        for (var mob : level.getEntitiesOfClass(LivingEntity.class, entity.getBoundingBox().expandTowards(step).inflate(0.1))) {
            // add returns false for an id already present, so each entity is hit only once.
            if (f.hit.add(mob.getId())) {
                mob.hurtServer(level, level.damageSources().fallingBlock(entity), 4.0f);
                // Each new hit halves the horizontal speed again, so two mobs in one tick leave a
                // quarter.
                v = new Vec3(v.x * 0.5, v.y, v.z * 0.5);
                step = LaunchArc.step(v, acceleration); // and the arc with it
            }
        }

        // The next velocity is built from the possibly slowed v, so slowing from hits carries into
        // later ticks.
        var nextV = v.add(acceleration);
        entity.move(MoverType.SELF, step);
        // A vertical collision while not on the ground means the crate struck something above it.
        if (entity.verticalCollision && !entity.onGround()) nextV = new Vec3(nextV.x, 0, nextV.z); // hit a ceiling: drop the vertical speed
        entity.setDeltaMovement(nextV);

        // The crate is given 16 blocks of margin below the world's minimum Y before it is declared
        // lost.
        if (entity.getY() < level.getMinY() - 16) {
            Allanex.LOG.info("[launcher] a crate fell below the world at {}", entity.blockPosition().toShortString());
            report(level, f, false, entity.position());
            entity.discard();
            return true;
        }

        // Lava spills the crate; a wall, the ground or the flight time limit lands it.
        if (entity.isInLava() || level.getFluidState(entity.blockPosition()).is(FluidTags.LAVA)) {
            FallingCrateEntity.spill(level, entity.blockPosition(), entity.crate(), entity.position());
            report(level, f, false, entity.position());
            entity.discard();
            return true;
        }
        // 600 ticks is 30 seconds at the normal 20 ticks per second.
        if (entity.horizontalCollision || entity.onGround() || f.ticks >= 600) {
            // The miss is measured from where the crate was placed, if it was placed.
            var at = FallingCrateEntity.land(level, entity.blockPosition(), entity.crate(), entity.position());
            // land may return null; the miss is then measured from the entity's own position.
            report(level, f, false, at != null ? Vec3.atBottomCenterOf(at) : entity.position());
            entity.discard();
            return true;
        }
        return false;
    }

    /**
     * Reports the shot's result to the launcher, if it is loaded, awards the long-distance delivery
     * advancement on a catch and logs the outcome. A miss is measured horizontally from the net's centre.
     */
    private static void report(ServerLevel level, Flight f, boolean hit, Vec3 at) {
        double dx = at.x - (f.net.getX() + 0.5), dz = at.z - (f.net.getZ() + 0.5);
        double miss = hit ? 0 : Math.sqrt(dx * dx + dz * dz);
        var launcher = level.isLoaded(f.launcher)
                && level.getBlockEntity(f.launcher) instanceof CrateLauncherBlockEntity l ? l : null;
        // With the launcher unloaded, the result is only logged.
        if (launcher != null) launcher.shotResult(hit, miss, f.refused);
        // A catch over 48 blocks or more earns 'Special Delivery'.
        if (hit && f.distance >= 48) {
            var netCentre = Vec3.atCenterOf(f.net);
            if (launcher != null) launcher.award(level, netCentre, "logistics/special_delivery");
            else AllanexAdvancements.awardNear(level, netCentre, "logistics/special_delivery");
        }
        Allanex.LOG.info("[launcher] shot from {}: {}", f.launcher.toShortString(),
                hit ? "HIT" : String.format(Locale.ROOT, "MISS by %.1f", miss));
    }

    /** Where the crate aims: the centre of the net block, at the height of its catch plane. */
    public static Vec3 target(BlockPos net) {
        return new Vec3(net.getX() + 0.5, net.getY() + CatchNetBlock.PLANE, net.getZ() + 0.5);
    }

}
