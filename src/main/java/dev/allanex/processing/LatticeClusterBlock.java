package dev.allanex.processing;

import net.minecraft.world.level.block.AmethystClusterBlock;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A lattice crystal grown by a charged geode shell. It stands on the face it grew from and points
 * along FACING; which tools get shards out of it is up to its loot table.
 */
public class LatticeClusterBlock extends AmethystClusterBlock {
    public LatticeClusterBlock(BlockBehaviour.Properties props) {
        // The size of a full amethyst cluster: 7 pixels tall, inset 3 at the sides.
        super(7, 3, props);
    }
}
