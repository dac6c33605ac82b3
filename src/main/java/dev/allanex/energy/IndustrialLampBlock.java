package dev.allanex.energy;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.MachineBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/**
 * An industrial lamp, hung as a tap beside a grid node. LIT is driven by its block entity; hanging
 * or removing a lamp makes the node's networks re-read their taps.
 */
public class IndustrialLampBlock extends MachineBlock {
    public static final BooleanProperty LIT = BooleanProperty.create("lit");

    public IndustrialLampBlock(BlockBehaviour.Properties props) {
        super(props, AllanexBlockEntities.INDUSTRIAL_LAMP, false);
    }

    @Override
    protected BlockState defaultState(BlockState state) {
        // A new lamp is dark until it has drawn power.
        return state.setValue(LIT, false);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(LIT);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        // Only a lamp newly hung counts; LIT switching on and off does not.
        if (level instanceof ServerLevel sl && !oldState.is(this)) tapsChanged(sl, pos);
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        tapsChanged(level, pos);
    }

    /** Every tapping node beside the lamp re-reads its taps on the next grid tick. */
    private static void tapsChanged(ServerLevel level, BlockPos pos) {
        for (Direction d : Direction.values()) {
            BlockPos node = pos.relative(d);
            if (level.getBlockState(node).getBlock() instanceof GridConnector c && c.tapsNeighbours())
                Grid.tapsChanged(level, node);
        }
    }
}
