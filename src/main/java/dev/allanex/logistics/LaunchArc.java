package dev.allanex.logistics;

import java.util.function.Predicate;

import net.frozenblock.lib.wind.WindManager;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Ballistics for launched cargo: launch velocities at fixed angles, a
 * wind-affected flight simulation, and a swept collision check along the path.
 */
public final class LaunchArc {
    /** Gravity in blocks per tick². */
    public static final double GRAVITY = 0.05;
    /** The fastest launch speed allowed, in blocks per tick. */
    public static final double MAX_SPEED = 4.0;
    /** Scale from wind movement times wind factor to acceleration. */
    public static final double WIND_SCALE = 0.025;
    /** Side of the collision box around a flying body. */
    public static final double BOX = 0.875;
    /** Ticks checked for collisions along a path. */
    public static final int MAX_SAMPLES = 120;
    /** The angles launch is solved at, flattest first. */
    public static final int[] ANGLES = {45, 55, 65, 75};

    /** A solved launch: the angle, its velocity, and its flight time. */
    public record Arc(int angle, Vec3 velocity, int ticks) {
    }

    /** Where a trajectory meets a height plane, and when. */
    public record Crossing(Vec3 point, int ticks) {
    }

    private LaunchArc() {
    }

    /**
     * The launch velocity from {@code start} to {@code aim} at a fixed angle,
     * without wind, or null when the angle cannot make it.
     */
    public static @Nullable Vec3 velocity(Vec3 start, Vec3 aim, int angle) {
        double dx = aim.x - start.x, dz = aim.z - start.z;
        double d = Math.sqrt(dx * dx + dz * dz);
        double h = aim.y - start.y;
        double a = Math.toRadians(angle);
        // How far the straight line at this angle passes above the target. At zero or below, no
        // speed can reach it.
        double lift = d * Math.tan(a) - h;
        if (d < 1.0E-6 || lift <= 0.0) {
            return null; // right above it, or out of reach at that angle
        }
        double cos = Math.cos(a);
        // Solves h = d·tan a − g·d²/(2v²·cos²a) for v. For d=10, h=0 and a=45 degrees: v² =
        // 0.05·100/(2·0.5·10) = 0.5, so v ≈ 0.707.
        double v = Math.sqrt(GRAVITY * d * d / (2.0 * cos * cos * lift));
        if (v > MAX_SPEED) {
            return null; // faster than allowed
        }
        return new Vec3(dx / d * v * cos, v * Math.sin(a), dz / d * v * cos);
    }

    /** The wind movement at {@code at}, or zero when the wind manager is not usable. */
    public static Vec3 wind(ServerLevel sl, Vec3 at) {
        WindManager wm = WindManager.getOrCreate(sl);
        // Wind is zero whenever the manager reports itself unusable.
        return wm.usable() ? wm.getWindMovement(at) : Vec3.ZERO;
    }

    /** Per-tick acceleration: wind scaled by {@code windFactor}, plus gravity down. */
    public static Vec3 acceleration(Vec3 wind, double windFactor) {
        // A wind of 1 along x with factor 1 adds 0.025 per tick along x.
        Vec3 w = wind.scale(windFactor * WIND_SCALE);
        return new Vec3(w.x, w.y - GRAVITY, w.z);
    }

    /** Displacement over one tick: velocity plus half the acceleration. */
    public static Vec3 step(Vec3 v, Vec3 accel) {
        // Under constant acceleration this gives the exact per-tick position, so velocity() hits
        // the target exactly when there is no wind.
        return v.add(accel.scale(0.5));
    }

    /** Simulates to the first descent through {@code planeY}, interpolated. Null after 600 ticks. */
    public static @Nullable Crossing simulate(Vec3 start, Vec3 v0, Vec3 accel, double planeY) {
        Vec3 p = start;
        Vec3 v = v0;
        for (int t = 1; t <= 600; t++) {
            Vec3 next = p.add(step(v, accel));
            v = v.add(accel);
            // Only a downward pass from above counts. A rising pass, or a start already below the
            // plane, is skipped.
            if (v.y < 0 && next.y <= planeY && p.y > planeY) {
                // Linear fraction of the tick: from y=5 to y=1 across plane 2, f = 0.75.
                double f = (p.y - planeY) / (p.y - next.y);
                return new Crossing(p.add(next.subtract(p).scale(f)), t);
            }
            p = next;
        }
        return null;
    }

    /**
     * Whether the flight from {@code start} reaches its first descent through
     * {@code planeY} within {@link #MAX_SAMPLES} ticks without the body box
     * meeting a block; {@code ignore} blocks do not count.
     */
    public static boolean clear(ServerLevel sl, Vec3 start, Vec3 v0, Vec3 accel, double planeY,
                                Predicate<BlockState> ignore) {
        Vec3 p = start;
        Vec3 v = v0;
        // Only 120 ticks are checked here, against 600 in simulate, so longer flights are never
        // clear.
        for (int t = 1; t <= MAX_SAMPLES; t++) {
            Vec3 next = p.add(step(v, accel));
            v = v.add(accel);
            boolean crossing = v.y < 0 && next.y <= planeY && p.y > planeY;
            // The final sample is taken at the crossing point, not beyond it.
            Vec3 at = crossing ? p.add(next.subtract(p).scale((p.y - planeY) / (p.y - next.y))) : next;
            if (GondolaEntity.blocked(sl, box(at), ignore) != null) {
                return false;
            }
            if (crossing) {
                return true;
            }
            p = next;
        }
        return false;
    }

    public static AABB box(Vec3 p) {
        // The box stands on p with its base centred, and rises BOX blocks.
        return new AABB(p.x - BOX / 2, p.y, p.z - BOX / 2, p.x + BOX / 2, p.y + BOX, p.z + BOX / 2);
    }

    /**
     * Tries the angles flattest first: aim at the target, simulate, shift the
     * aim by the landing error, three times. The first angle whose flight
     * reaches the target height and is {@link #clear} is returned; null when
     * no angle does.
     */
    public static @Nullable Arc solve(ServerLevel sl, Vec3 start, Vec3 target, Vec3 accel,
                                      Predicate<BlockState> ignore) {
        // Flattest first, so the lowest angle that works is the one returned.
        for (int angle : ANGLES) {
            Vec3 aim = target;
            Vec3 v = velocity(start, aim, angle);
            for (int i = 0; i < 3 && v != null; i++) {
                Crossing c = simulate(start, v, accel, target.y);
                if (c == null) {
                    v = null;
                    break;
                }
                // Shifts the aim against the miss: landing 2 blocks east moves the aim 2 blocks
                // west.
                aim = aim.subtract(c.point().x - target.x, 0.0, c.point().z - target.z);
                v = velocity(start, aim, angle);
            }
            if (v != null) {
                // Re-simulated to get the flight time after the last correction. The landing point
                // is not checked again against the target.
                Crossing c = simulate(start, v, accel, target.y);
                if (c != null && clear(sl, start, v, accel, target.y, ignore)) {
                    return new Arc(angle, v, c.ticks());
                }
            }
        }
        return null;
    }
}
