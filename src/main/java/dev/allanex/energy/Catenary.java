package dev.allanex.energy;

import net.minecraft.util.Mth;
import net.minecraft.world.phys.Vec3;

/** Hanging-cable geometry. */
public final class Catenary {
    private Catenary() {
    }

    /** Sag depth of a span, scaled up by {@code h} and {@code u} (the latter capped at 2), and never more than a quarter of the length. */
    public static double sagDepth(CableTier tier, double length, double h, double u) {
        // For example, copper at 16 blocks with h = 0 and u = 0 gives 0.04 × 16 = 0.64. Capping u
        // at 2 limits the load factor to 1.5.
        double d = tier.sagFactor * length;
        d *= 1.0 + 1.5 * h;
        d *= 1.0 + 0.25 * Math.min(u, 2.0);
        return Math.min(d, 0.25 * length);
    }

    /** Newton-solves the catenary parameter for horizontal distance {@code dx} and sag depth {@code d}. */
    public static double solveA(double dx, double d) {
        // The parabola estimate dx²/(8a) = d gives the starting guess. Six fixed iterations
        // follow. d must be positive.
        double a = dx * dx / (8.0 * d);
        for (int i = 0; i < 6; i++) {
            double k = dx / (2.0 * a);
            double f = a * (Math.cosh(k) - 1.0) - d;
            double fp = Math.cosh(k) - 1.0 - k * Math.sinh(k);
            if (Math.abs(fp) < 1e-12) break;
            double next = a - f / fp;
            // If a step would make a non-positive, a is halved instead so the cosh argument stays
            // finite.
            a = next > 1e-6 ? next : a * 0.5;
        }
        return a;
    }

    /** World-space polyline for a hanging span. {@code sag} is the depth below the chord at the middle. */
    public static Vec3[] points(Vec3 a, Vec3 b, double sag) {
        double len = a.distanceTo(b);
        // The polyline uses two segments per block, clamped to 8..64. A 10-block span gets 20.
        int segs = Mth.clamp((int) Math.ceil(len * 2), 8, 64);
        Vec3[] pts = new Vec3[segs + 1];

        double dxw = b.x - a.x, dzw = b.z - a.z;
        double dh = Math.sqrt(dxw * dxw + dzw * dzw);
        // Near-vertical spans and negligible sag are drawn straight. This also keeps solveA away
        // from a near-zero d.
        boolean straight = dh < 0.5 || sag < 0.01;
        double ca = straight ? 0 : solveA(dh, sag);

        for (int i = 0; i <= segs; i++) {
            double t = i / (double) segs;
            double x = a.x + dxw * t;
            double z = a.z + dzw * t;
            double y = Mth.lerp(t, a.y, b.y);
            if (!straight) {
                double xc = t * dh - dh / 2.0;
                // xc runs from -dh/2 to dh/2. At the middle the cosh term is zero, so y sits sag
                // below the chord. At the ends it lifts back to the chord.
                y = y - sag + ca * (Math.cosh(xc / ca) - 1.0);
            }
            pts[i] = new Vec3(x, y, z);
        }
        return pts;
    }
}
