// Stand-in for the game's per-colour block family (as Blocks.WOOL); only the colours the mod names.
package net.minecraft.world.level.block;

/** One block per dye colour of a family. */
public final class ColoredBlocks {
    private final Block white;

    ColoredBlocks(Block white) {
        this.white = white;
    }

    public Block white() {
        return white;
    }
}
