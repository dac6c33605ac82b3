// Stand-in for TinyMultiblockLib's per-cell shape data key (net.nikdo53.tinymultiblocklib.block.shape.ShapeDataKey).
package net.nikdo53.tinymultiblocklib.block.shape;

import net.minecraft.world.phys.shapes.VoxelShape;

/** A kind of data a multiblock cell can carry (its outline, for one). */
public final class ShapeDataKey<T> {
    /** The cell's own outline and collision shape, given in the north-facing frame of the block. */
    public static final ShapeDataKey<VoxelShape> VOXEL_SHAPE = new ShapeDataKey<>("voxel_shape");

    private final String name;

    private ShapeDataKey(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return "ShapeDataKey[" + name + "]";
    }

    /** One value for one key, attached to a cell when the shape is built. */
    public record Pair<T>(ShapeDataKey<T> key, T value) {
        public static <T> Pair<T> of(ShapeDataKey<T> key, T value) {
            return new Pair<>(key, value);
        }
    }
}
