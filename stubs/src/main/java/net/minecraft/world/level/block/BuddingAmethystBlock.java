// Stand-in for the game's budding amethyst (net.minecraft.world.level.block.BuddingAmethystBlock).
package net.minecraft.world.level.block;

import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

public class BuddingAmethystBlock extends Block {
    public BuddingAmethystBlock(BlockBehaviour.Properties properties) {
        super(properties);
    }

    /** A cluster may grow into air or a full water source. */
    public static boolean canClusterGrowAtState(BlockState state) {
        return state.isAir() || state.is(Blocks.WATER) && state.getFluidState().getAmount() == 8;
    }
}
