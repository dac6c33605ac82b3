package dev.allanex.colony;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/**
 * A nanite claim marker: a glowing stake. Two of them near a Nanite Hive span the box a claim
 * quarries (see NaniteClaims, which finds them through their point of interest).
 */
public class ClaimMarkerBlock extends Block {
    private static final VoxelShape SHAPE = Shapes.or(
            // the stake
            Block.box(7, 0, 7, 9, 12, 9),
            // the crystal head
            Block.box(5.5, 12, 5.5, 10.5, 16, 10.5));

    public ClaimMarkerBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPE;
    }
}
