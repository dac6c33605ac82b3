// Stand-in for the game's integer vector (net.minecraft.core.Vec3i).
package net.minecraft.core;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import java.util.stream.IntStream;

public class Vec3i implements Comparable<Vec3i> {
    public static final Codec<Vec3i> CODEC = Codec.INT_STREAM.comapFlatMap(
            s -> {
                int[] a = s.limit(4).toArray();
                return a.length == 3 ? DataResult.success(new Vec3i(a[0], a[1], a[2]))
                        : DataResult.error(() -> "Input is not a list of 3 elements: " + java.util.Arrays.toString(a));
            },
            v -> IntStream.of(v.getX(), v.getY(), v.getZ()));
    public static final Vec3i ZERO = new Vec3i(0, 0, 0);

    private int x;
    private int y;
    private int z;

    public Vec3i(int x, int y, int z) {
        this.x = x;
        this.y = y;
        this.z = z;
    }

    public int getX() { return x; }

    public int getY() { return y; }

    public int getZ() { return z; }

    protected Vec3i setX(int x) { this.x = x; return this; }

    protected Vec3i setY(int y) { this.y = y; return this; }

    protected Vec3i setZ(int z) { this.z = z; return this; }

    public int get(Direction.Axis axis) { return axis.choose(x, y, z); }

    public Vec3i offset(int dx, int dy, int dz) {
        return dx == 0 && dy == 0 && dz == 0 ? this : new Vec3i(getX() + dx, getY() + dy, getZ() + dz);
    }

    public Vec3i offset(Vec3i v) { return offset(v.getX(), v.getY(), v.getZ()); }

    public Vec3i subtract(Vec3i v) { return offset(-v.getX(), -v.getY(), -v.getZ()); }

    public Vec3i multiply(int f) {
        return f == 1 ? this : f == 0 ? ZERO : new Vec3i(getX() * f, getY() * f, getZ() * f);
    }

    public Vec3i above() { return above(1); }

    public Vec3i above(int n) { return relative(Direction.UP, n); }

    public Vec3i below() { return below(1); }

    public Vec3i below(int n) { return relative(Direction.DOWN, n); }

    public Vec3i north() { return north(1); }

    public Vec3i north(int n) { return relative(Direction.NORTH, n); }

    public Vec3i south() { return south(1); }

    public Vec3i south(int n) { return relative(Direction.SOUTH, n); }

    public Vec3i west() { return west(1); }

    public Vec3i west(int n) { return relative(Direction.WEST, n); }

    public Vec3i east() { return east(1); }

    public Vec3i east(int n) { return relative(Direction.EAST, n); }

    public Vec3i relative(Direction d) { return relative(d, 1); }

    public Vec3i relative(Direction d, int n) {
        return n == 0 ? this : new Vec3i(getX() + d.getStepX() * n, getY() + d.getStepY() * n, getZ() + d.getStepZ() * n);
    }

    public Vec3i relative(Direction.Axis axis, int n) {
        if (n == 0) return this;
        return new Vec3i(getX() + (axis == Direction.Axis.X ? n : 0), getY() + (axis == Direction.Axis.Y ? n : 0),
                getZ() + (axis == Direction.Axis.Z ? n : 0));
    }

    public Vec3i cross(Vec3i v) {
        return new Vec3i(getY() * v.getZ() - getZ() * v.getY(), getZ() * v.getX() - getX() * v.getZ(),
                getX() * v.getY() - getY() * v.getX());
    }

    public boolean closerThan(Vec3i v, double dist) { return distSqr(v) < dist * dist; }

    public double distSqr(Vec3i v) {
        double dx = getX() - v.getX(), dy = getY() - v.getY(), dz = getZ() - v.getZ();
        return dx * dx + dy * dy + dz * dz;
    }

    public double distToCenterSqr(Position p) { return distToCenterSqr(p.x(), p.y(), p.z()); }

    public double distToCenterSqr(double px, double py, double pz) {
        double dx = getX() + 0.5 - px, dy = getY() + 0.5 - py, dz = getZ() + 0.5 - pz;
        return dx * dx + dy * dy + dz * dz;
    }

    /**
     * The game adds the three gaps as floats and casts the sum back to int, so sums above 2^24
     * round and sums past Integer.MAX_VALUE clamp; this stub adds them as ints, which is exact
     * below that limit and wraps above it.
     */
    public int distManhattan(Vec3i v) {
        return Math.abs(v.getX() - getX()) + Math.abs(v.getY() - getY()) + Math.abs(v.getZ() - getZ());
    }

    public int distChessboard(Vec3i v) {
        return Math.max(Math.max(Math.abs(getX() - v.getX()), Math.abs(getY() - v.getY())), Math.abs(getZ() - v.getZ()));
    }

    public String toShortString() { return getX() + ", " + getY() + ", " + getZ(); }

    @Override
    public boolean equals(Object o) {
        return this == o || o instanceof Vec3i v && getX() == v.getX() && getY() == v.getY() && getZ() == v.getZ();
    }

    @Override
    public int hashCode() { return (getY() + getZ() * 31) * 31 + getX(); }

    @Override
    public int compareTo(Vec3i v) {
        if (getY() != v.getY()) return Integer.compare(getY(), v.getY());
        if (getZ() != v.getZ()) return Integer.compare(getZ(), v.getZ());
        return Integer.compare(getX(), v.getX());
    }

    @Override
    public String toString() { return getClass().getSimpleName() + "{x=" + getX() + ", y=" + getY() + ", z=" + getZ() + "}"; }
}
