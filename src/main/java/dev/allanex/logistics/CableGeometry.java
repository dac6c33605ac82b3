package dev.allanex.logistics;

import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

// Geometry of one cable-car line between two anchors: the two sagging cable strands, the closed
// loop a hanger travels (measured in pu, thousandths of a block), and the cabin's box.
public final class CableGeometry {
    public static final double CABLE_HEIGHT = 2.9;
    public static final double HALF_GAP = 0.75; // each strand's sideways offset from the centre line
    public static final double SAG_RATIO = 0.03; // sag per block of chord
    public static final double HANG = 2.5; // hanger length below the cable
    // Horizontal distance from each anchor at which the loop turns round.
    public static final double TURN = 2.25;
    // Cabin half-extents across and along the line, and its full height.
    public static final double CABIN_HALF_ACROSS = 1.0;
    public static final double CABIN_HALF_ALONG = 0.625;
    public static final double CABIN_HEIGHT = 0.875;

    public final Vec3 a;
    public final Vec3 b;
    public final Vec3 dir;
    public final Vec3 right;
    public final double chord;
    public final double horizontal;
    public final double sag;
    private final double t0;
    private final double t1;
    private final int cablePu;
    private final int arcPu;
    private final int loopPu;
    private final int stopB;

    public CableGeometry(Vec3 a, Vec3 b) {
        this.a = a;
        this.b = b;
        Vec3 flat = new Vec3(b.x - a.x, 0, b.z - a.z);
        horizontal = flat.length();
        // Coincident or vertically stacked anchors fall back to +Z, so dir and right stay unit
        // length.
        dir = horizontal < 1.0e-6 ? new Vec3(0, 0, 1) : flat.scale(1.0 / horizontal);
        // right = dir × Y
        right = new Vec3(-dir.z, 0, dir.x);
        chord = a.distanceTo(b);
        sag = SAG_RATIO * chord;
        // Capped at 0.45 so the two turns never cross and the straight run is at least 0.1 of the
        // line. For example, horizontal 10 gives t0 = 0.225, while horizontal 4 gives 0.5625,
        // capped to 0.45.
        t0 = Math.min(0.45, TURN / Math.max(1.0e-6, horizontal));
        t1 = 1.0 - t0;
        // straight run along one strand, and a half circle of radius HALF_GAP at each turn
        cablePu = (int) Math.round(chord * (t1 - t0) * 1000.0);
        // Evaluates to π · 0.75 · 1000 ≈ 2356.
        arcPu = (int) Math.round(Math.PI * HALF_GAP * 1000.0);
        int half = cablePu + arcPu;
        // For the example above, loopPu = 2 · (5500 + 2356) = 15712 and stopB = 5500 + 1178 =
        // 6678.
        loopPu = 2 * half;
        stopB = cablePu + arcPu / 2; // halfway round the turn at the b end
    }

    // Centre of the footprint, CABLE_HEIGHT above its lowest block.
    public static Vec3 anchor(Set<BlockPos> footprint) {
        int x0 = Integer.MAX_VALUE;
        int z0 = Integer.MAX_VALUE;
        int y0 = Integer.MAX_VALUE;
        int x1 = Integer.MIN_VALUE;
        int z1 = Integer.MIN_VALUE;
        for (var p : footprint) {
            x0 = Math.min(x0, p.getX());
            z0 = Math.min(z0, p.getZ());
            y0 = Math.min(y0, p.getY());
            x1 = Math.max(x1, p.getX());
            z1 = Math.max(z1, p.getZ());
        }
        // Block coordinates are minimum corners, hence the +1. Blocks x 3..5 give 4.5. footprint
        // must be non-empty.
        return new Vec3((x0 + x1 + 1) / 2.0, y0 + CABLE_HEIGHT, (z0 + z1 + 1) / 2.0);
    }

    public int loopPu() {
        return loopPu;
    }

    public int stopB() {
        return stopB;
    }

    // Halfway round the turn at the a end.
    public int stopA() {
        // For the example above, 6678 + 7856 = 14534.
        return stopB + loopPu / 2;
    }

    public Vec3 cable(double t, double side) {
        double drop = 4 * sag * t * (1 - t); // parabolic sag, largest at mid-span
        return new Vec3(a.x + (b.x - a.x) * t + right.x * side * HALF_GAP,
                a.y + (b.y - a.y) * t - drop,
                a.z + (b.z - a.z) * t + right.z * side * HALF_GAP);
    }

    public Vec3 hang(long pu) {
        // floorMod wraps negative and overflowing positions into 0..loopPu-1.
        int s = (int) Math.floorMod(pu, (long) loopPu);
        if (s < cablePu) return cable(t0 + (t1 - t0) * s / cablePu, 1); // out along the right strand
        s -= cablePu;
        if (s < arcPu) { // half circle round the b end
            double k = Math.PI * s / arcPu;
            Vec3 c = cable(t1, 0);
            // Starts at the right strand (k = 0), bulges past b along dir, and ends on the left
            // strand (k = π).
            return c.add(right.scale(HALF_GAP * Math.cos(k))).add(dir.scale(HALF_GAP * Math.sin(k)));
        }
        s -= arcPu;
        if (s < cablePu) return cable(t1 - (t1 - t0) * s / cablePu, -1);
        double k = Math.PI * Math.min(s - cablePu, arcPu) / arcPu;
        Vec3 c = cable(t0, 0);
        // Mirrors the b turn: left strand back to the right one, bulging behind a.
        return c.subtract(right.scale(HALF_GAP * Math.cos(k))).subtract(dir.scale(HALF_GAP * Math.sin(k)));
    }

    public float yaw() {
        // Heading +Z gives 0°, and +X gives -90°.
        return (float) Math.toDegrees(Math.atan2(-dir.x, dir.z));
    }

    // Both anchors, down to the bottom of a cabin hanging at full sag, widened by TURN.
    public AABB bounds() {
        // Allows room for full sag, the hanger and the cabin under the lower anchor.
        double minY = Math.min(a.y, b.y) - sag - HANG - CABIN_HEIGHT;
        double maxY = Math.max(a.y, b.y) + 1;
        return new AABB(Math.min(a.x, b.x), minY, Math.min(a.z, b.z),
                        Math.max(a.x, b.x), maxY, Math.max(a.z, b.z)).inflate(TURN);
    }

    // Points along one strand for rendering, at least one per block of chord.
    public Vec3[] points(double side) {
        int n = Math.max(8, (int) Math.ceil(chord));
        Vec3[] out = new Vec3[n + 1];
        for (int i = 0; i <= n; i++)
            out[i] = cable(i / (double) n, side);
        return out;
    }

    // Chunks touched by either strand, sampled about every 4 blocks.
    public Set<ChunkPos> chunks() {
        var out = new LinkedHashSet<ChunkPos>();
        int n = Math.max(2, (int) Math.ceil(chord / 4));
        for (int i = 0; i <= n; i++)
            for (int side = -1; side <= 1; side += 2)
                out.add(ChunkPos.containing(BlockPos.containing(cable(i / (double) n, side))));
        return out;
    }

    // First block with a collision shape along either strand, checked from the cable down to the
    // hanger's length; states accepted by ignore are skipped.
    public @Nullable BlockPos firstBlocked(BlockGetter level, Predicate<BlockState> ignore) {
        // Four samples per horizontal block, checking the right strand first.
        int n = Math.max(4, (int) Math.ceil(horizontal * 4));
        for (int side = 1; side >= -1; side -= 2)
            for (int i = 0; i <= n; i++) {
                Vec3 p = cable(i / (double) n, side);
                for (double dy : new double[] { 0, 1, 2, HANG }) {
                    var bp = BlockPos.containing(p.x, p.y - dy, p.z);
                    BlockState st = level.getBlockState(bp);
                    if (ignore.test(st)) continue;
                    if (!st.getCollisionShape(level, bp).isEmpty()) return bp;
                }
            }
        return null;
    }

    // Cabin box for a hanger swung by the given angles along and across the line.
    public AABB cabin(Vec3 hang, double along, double across) {
        // 2.5 - 0.4375 = 2.0625.
        double reach = HANG - CABIN_HEIGHT / 2; // distance from the cable to the cabin's centre
        double sa = Math.sin(along);
        double sc = Math.sin(across);
        // Keeps the hanger length fixed as it swings. The max(0, …) guards against combined swings
        // that push the sum past 1.
        double down = reach * Math.sqrt(Math.max(0, 1 - sa * sa - sc * sc));
        Vec3 c = hang.add(dir.scale(reach * sa)).add(right.scale(reach * sc)).subtract(0, down, 0);
        // Projects the line-aligned cabin onto world axes. With dir along Z, hx = 1.0 and hz =
        // 0.625.
        double hx = Math.abs(dir.x) * CABIN_HALF_ALONG + Math.abs(right.x) * CABIN_HALF_ACROSS;
        double hz = Math.abs(dir.z) * CABIN_HALF_ALONG + Math.abs(right.z) * CABIN_HALF_ACROSS;
        return new AABB(c.x - hx, c.y - CABIN_HEIGHT / 2, c.z - hz,
                        c.x + hx, c.y + CABIN_HEIGHT / 2, c.z + hz).deflate(0.05);
    }
}
