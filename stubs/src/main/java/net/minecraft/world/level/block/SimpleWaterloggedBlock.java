// Stand-in for the game's waterloggable-block marker (net.minecraft.world.level.block.SimpleWaterloggedBlock).
package net.minecraft.world.level.block;

/** A block that can hold a water source; it adds BlockStateProperties.WATERLOGGED and answers water from getFluidState. */
public interface SimpleWaterloggedBlock {
}
