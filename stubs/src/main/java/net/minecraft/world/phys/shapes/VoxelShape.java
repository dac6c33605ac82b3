// Stand-in for the game's block shape (net.minecraft.world.phys.shapes.VoxelShape): a union of boxes.
package net.minecraft.world.phys.shapes;

import java.util.List;
import java.util.Optional;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Vec3i;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;

public class VoxelShape {
    final List<AABB> boxes;

    VoxelShape(List<AABB> boxes) {
        this.boxes = List.copyOf(boxes);
    }

    public boolean isEmpty() {
        return boxes.isEmpty();
    }

    public List<AABB> toAabbs() {
        return boxes;
    }

    public AABB bounds() {
        if (boxes.isEmpty()) throw new UnsupportedOperationException("an empty shape has no bounds");
        AABB b = boxes.get(0);
        for (AABB o : boxes) b = b.minmax(o);
        return b;
    }

    public double min(Direction.Axis axis) {
        if (boxes.isEmpty()) return Double.POSITIVE_INFINITY;
        AABB b = bounds();
        return switch (axis) {
            case X -> b.minX;
            case Y -> b.minY;
            case Z -> b.minZ;
        };
    }

    public double max(Direction.Axis axis) {
        if (boxes.isEmpty()) return Double.NEGATIVE_INFINITY;
        AABB b = bounds();
        return switch (axis) {
            case X -> b.maxX;
            case Y -> b.maxY;
            case Z -> b.maxZ;
        };
    }

    public VoxelShape move(double dx, double dy, double dz) {
        return new VoxelShape(boxes.stream().map(b -> b.move(dx, dy, dz)).toList());
    }

    public VoxelShape move(Vec3i by) {
        return move(by.getX(), by.getY(), by.getZ());
    }

    /** Ray cast against this shape placed at pos: the nearest entry point, or null. */
    public BlockHitResult clip(Vec3 from, Vec3 to, BlockPos pos) {
        if (boxes.isEmpty()) return null;
        // This stub has no short-segment cutoff, unlike the game's VoxelShape.clip, which returns
        // null when to minus from has squared length under 1.0E-7. It also tests for and reports
        // an inside hit at from itself, where the game uses a point 0.001 of the way along the
        // segment.
        Vec3 d = to.subtract(from);
        double best = Double.MAX_VALUE;
        Vec3 hit = null;
        for (AABB b : boxes) {
            AABB w = b.move(pos.getX(), pos.getY(), pos.getZ());
            Optional<Vec3> at = w.clip(from, to);
            if (at.isPresent() && at.get().distanceToSqr(from) < best) {
                best = at.get().distanceToSqr(from);
                hit = at.get();
            }
            if (w.contains(from)) return new BlockHitResult(from, nearest(d.x, d.y, d.z).getOpposite(), pos, true);
        }
        if (hit == null) return null;
        return new BlockHitResult(hit, faceAt(hit, pos, d), pos, false);
    }

    private Direction faceAt(Vec3 hit, BlockPos pos, Vec3 d) {
        double eps = 1.0E-7;
        for (AABB b : boxes) {
            AABB w = b.move(pos.getX(), pos.getY(), pos.getZ());
            if (Math.abs(hit.x - w.minX) < eps && d.x > 0) return Direction.WEST;
            if (Math.abs(hit.x - w.maxX) < eps && d.x < 0) return Direction.EAST;
            if (Math.abs(hit.y - w.minY) < eps && d.y > 0) return Direction.DOWN;
            if (Math.abs(hit.y - w.maxY) < eps && d.y < 0) return Direction.UP;
            if (Math.abs(hit.z - w.minZ) < eps && d.z > 0) return Direction.NORTH;
            if (Math.abs(hit.z - w.maxZ) < eps && d.z < 0) return Direction.SOUTH;
        }
        return nearest(-d.x, -d.y, -d.z);
    }

    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az) return x >= 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return y >= 0 ? Direction.UP : Direction.DOWN;
        return z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
