// Stand-in for TinyMultiblockLib's multiblock shape (net.nikdo53.tinymultiblocklib.block.shape.MultiblockShape).
package net.nikdo53.tinymultiblocklib.block.shape;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * The cells of one placed multiblock: its centre plus every offset the block added, turned by
 * the directional operations pushed before them, each with the data attached to it.
 */
public class MultiblockShape {
    /** Global position -> data of that cell (keys in insertion order, the centre first). */
    private final Map<BlockPos, Map<ShapeDataKey<?>, Object>> cells;

    private MultiblockShape(Map<BlockPos, Map<ShapeDataKey<?>, Object>> cells) {
        this.cells = cells;
    }

    /** Every position the multiblock occupies, the centre included (first). */
    public Set<BlockPos> getGlobalPositions() {
        return Collections.unmodifiableSet(cells.keySet());
    }

    /** The data of the cell at a global position, or null. */
    @SuppressWarnings("unchecked")
    public <T> @Nullable T getData(BlockPos pos, ShapeDataKey<T> key) {
        Map<ShapeDataKey<?>, Object> data = cells.get(pos);
        return data == null ? null : (T) data.get(key);
    }

    /** Collects the cells a block declares in {@code makeMultiblockShape}. */
    public static class Builder {
        private final BlockPos center;
        private final List<Direction> operations = new ArrayList<>();
        private final Map<BlockPos, Map<ShapeDataKey<?>, Object>> cells = new LinkedHashMap<>();

        public Builder(BlockPos center) {
            this.center = center.immutable();
            cells.put(this.center, new LinkedHashMap<>());
        }

        /**
         * Turns every offset added after this from the north-facing frame to the given facing
         * (east is a quarter turn clockwise, as the game's rotations go).
         */
        public Builder pushDirectionalOperation(Direction direction) {
            operations.add(direction);
            return this;
        }

        /** Adds the cell at an offset from the centre, with optional data for it. */
        public Builder addNoLogic(int x, int y, int z, ShapeDataKey.Pair<?>... data) {
            int rx = x, rz = z;
            for (Direction d : operations) {
                int turns = turns(d);
                for (int i = 0; i < turns; i++) {
                    int t = rx;
                    rx = -rz;
                    rz = t;
                }
            }
            Map<ShapeDataKey<?>, Object> cell = cells.computeIfAbsent(center.offset(rx, y, rz), p -> new LinkedHashMap<>());
            for (ShapeDataKey.Pair<?> pair : data) {
                Object value = pair.value();
                if (value instanceof VoxelShape shape) value = rotate(shape);
                cell.put(pair.key(), value);
            }
            return this;
        }

        /** Quarter turns clockwise from north to the direction (0 for up and down). */
        private static int turns(Direction d) {
            return switch (d) {
                case EAST -> 1;
                case SOUTH -> 2;
                case WEST -> 3;
                default -> 0;
            };
        }

        /** A cell shape in block coordinates turned by the pushed operations about the block's vertical axis. */
        private VoxelShape rotate(VoxelShape shape) {
            int turns = 0;
            for (Direction d : operations) turns += turns(d);
            turns %= 4;
            if (turns == 0) return shape;
            VoxelShape out = Shapes.empty();
            for (AABB b : shape.toAabbs()) {
                double x1 = b.minX, z1 = b.minZ, x2 = b.maxX, z2 = b.maxZ;
                for (int i = 0; i < turns; i++) {
                    // (x, z) -> (1 - z, x) about the block centre, a quarter turn clockwise.
                    double nx1 = 1 - z2, nx2 = 1 - z1, nz1 = x1, nz2 = x2;
                    x1 = nx1;
                    x2 = nx2;
                    z1 = nz1;
                    z2 = nz2;
                }
                out = Shapes.or(out, Shapes.box(x1, b.minY, z1, x2, b.maxY, z2));
            }
            return out;
        }

        public MultiblockShape build() {
            return new MultiblockShape(cells);
        }
    }
}
