// Stand-in for the game's shape factory and combinators (net.minecraft.world.phys.shapes.Shapes).
package net.minecraft.world.phys.shapes;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.phys.AABB;

public final class Shapes {
    private static final VoxelShape EMPTY = new VoxelShape(List.of());
    private static final VoxelShape BLOCK = new VoxelShape(List.of(new AABB(0, 0, 0, 1, 1, 1)));

    private Shapes() {
    }

    public static VoxelShape empty() {
        return EMPTY;
    }

    public static VoxelShape block() {
        return BLOCK;
    }

    /** A box in block units (0..1); the blocks part's Block.box(..) divides by 16 and calls this. */
    public static VoxelShape box(double x1, double y1, double z1, double x2, double y2, double z2) {
        return create(new AABB(x1, y1, z1, x2, y2, z2));
    }

    public static VoxelShape create(AABB box) {
        if (box.getXsize() <= 0 || box.getYsize() <= 0 || box.getZsize() <= 0) return EMPTY;
        return new VoxelShape(List.of(box));
    }

    public static VoxelShape or(VoxelShape a, VoxelShape b) {
        if (a.isEmpty()) return b;
        if (b.isEmpty()) return a;
        List<AABB> all = new ArrayList<>(a.boxes);
        all.addAll(b.boxes);
        return new VoxelShape(all);
    }

    public static VoxelShape or(VoxelShape a, VoxelShape... more) {
        VoxelShape s = a;
        for (VoxelShape m : more) s = or(s, m);
        return s;
    }

    /** Whether the combination of a and b by op covers any volume. */
    public static boolean joinIsNotEmpty(VoxelShape a, VoxelShape b, BooleanOp op) {
        if (op.apply(false, false)) return true;
        boolean onlyA = op.apply(true, false), onlyB = op.apply(false, true), both = op.apply(true, true);
        if (onlyA && !a.isEmpty() && !covered(a, b)) return true;
        if (onlyB && !b.isEmpty() && !covered(b, a)) return true;
        if (both) {
            for (AABB x : a.boxes) for (AABB y : b.boxes) if (x.intersects(y)) return true;
        }
        return false;
    }

    /** Whether every box of a lies inside some single box of b (enough for the block shapes in play). */
    private static boolean covered(VoxelShape a, VoxelShape b) {
        outer:
        for (AABB x : a.boxes) {
            for (AABB y : b.boxes) {
                if (y.minX <= x.minX && y.minY <= x.minY && y.minZ <= x.minZ
                        && y.maxX >= x.maxX && y.maxY >= x.maxY && y.maxZ >= x.maxZ) continue outer;
            }
            return false;
        }
        return true;
    }
}
