// Stand-in for the game's baked model of a block state (net.minecraft.client.renderer.block.dispatch.BlockStateModel).
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.resources.model.Material;
import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

public interface BlockStateModel {
    /** Appends the parts to draw for the state at a position. */
    void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random, List<BlockStateModelPart> parts);

    /** The texture used for the state's particles. */
    Material particleMaterial(BlockAndTintGetter level, BlockPos pos, BlockState state);
}
