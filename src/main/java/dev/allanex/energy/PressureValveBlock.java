package dev.allanex.energy;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** The pressure valve: a small fixed shape whose look comes entirely from the
 * animated model of its block entity. */
public class PressureValveBlock extends Block implements EntityBlock {

    /**
     * Box units are sixteenths of a block. The shape ignores the state, so the handle stays along
     * X however the valve is placed.
     */
    private static final VoxelShape SHAPE = Shapes.or(
            // the base
            Block.box(4, 0, 4, 12, 4, 12),
            // the stem standing on the base
            Block.box(6, 4, 6, 10, 12, 10),
            // the handle, wide along X
            Block.box(3, 9, 7, 13, 11, 9));

    public PressureValveBlock(BlockBehaviour.Properties props) {
        super(props);
    }

    @Override
    protected VoxelShape getShape(BlockState pState, BlockGetter pLevel, BlockPos pPos, CollisionContext pCtx) {
        return SHAPE;
    }

    // No block model; the animated model of the block entity draws it.
    @Override
    protected RenderShape getRenderShape(BlockState pState) {
        return RenderShape.INVISIBLE;
    }

    @Override
    public BlockEntity newBlockEntity(BlockPos pPos, BlockState pState) {
        // Every valve needs this block entity, because the block renders nothing itself and only
        // the entity's animated model makes it visible.
        return new PressureValveBlockEntity(pPos, pState);
    }
}
