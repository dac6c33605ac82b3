// Stand-in for the loader's record of a block before a change (net.neoforged.neoforge.common.util.BlockSnapshot).
package net.neoforged.neoforge.common.util;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;

/** The block state at a position when the snapshot was taken; restore() puts it back. */
public final class BlockSnapshot {
    private final ResourceKey<Level> dimension;
    private final Level level;
    private final BlockPos pos;
    private final BlockState state;

    private BlockSnapshot(ResourceKey<Level> dimension, Level level, BlockPos pos, BlockState state) {
        this.dimension = dimension;
        this.level = level;
        this.pos = pos.immutable();
        this.state = state;
    }

    public static BlockSnapshot create(ResourceKey<Level> dimension, Level level, BlockPos pos) {
        return new BlockSnapshot(dimension, level, pos, level.getBlockState(pos));
    }

    public Level getLevel() {
        return level;
    }

    public BlockPos getPos() {
        return pos;
    }

    /** The state recorded when the snapshot was taken. */
    public BlockState getState() {
        return state;
    }

    /** The state at the position now. */
    public BlockState getCurrentState() {
        return level.getBlockState(pos);
    }

    /** Sets the recorded state back (with block updates); false when the level already holds it. */
    public boolean restore() {
        if (level.getBlockState(pos) == state) return false;
        return level.setBlock(pos, state, 3);
    }
}
