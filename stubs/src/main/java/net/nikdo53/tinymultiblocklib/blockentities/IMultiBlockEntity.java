// Stand-in for TinyMultiblockLib's multiblock block entity interface (net.nikdo53.tinymultiblocklib.blockentities.IMultiBlockEntity).
package net.nikdo53.tinymultiblocklib.blockentities;

import net.minecraft.core.BlockPos;

/** The block entity of one multiblock cell: the centre's does the work, the others point to it. */
public interface IMultiBlockEntity {
    boolean isCenter();

    /** The centre cell of the structure (this cell's own position for the centre). */
    BlockPos getCenter();

    /** Points a part at its centre (the library calls this when it fills the structure). */
    void setCenter(BlockPos center);
}
