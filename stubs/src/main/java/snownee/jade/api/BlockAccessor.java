// Stand-in for Jade's looked-at block (snownee.jade.api.BlockAccessor); inert.
package snownee.jade.api;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/** The block the player looks at. */
public interface BlockAccessor {
    Level getLevel();

    BlockPos getPosition();

    BlockState getBlockState();

    Block getBlock();

    @Nullable BlockEntity getBlockEntity();
}
