// Stand-in for TinyMultiblockLib's shape building context (net.nikdo53.tinymultiblocklib.block.shape.ShapeContext).
package net.nikdo53.tinymultiblocklib.block.shape;

import net.minecraft.core.Direction;

/** What a multiblock's shape is built for: the facing read from the centre's state. */
public class ShapeContext {
    private final Direction direction;

    public ShapeContext(Direction direction) {
        this.direction = direction;
    }

    /** The facing of the multiblock (north when the block has no direction property). */
    public Direction getDirection() {
        return direction;
    }
}
