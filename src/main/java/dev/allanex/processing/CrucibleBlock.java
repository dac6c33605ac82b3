package dev.allanex.processing;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.MachineBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;

/** The clay crucible: a pot heated from below. MOLTEN shows (and lights) a running melt. */
public class CrucibleBlock extends MachineBlock {
    /** Kept in step with the block entity's running() by CrucibleBlockEntity.serverTick. */
    public static final BooleanProperty MOLTEN = BooleanProperty.create("molten");

    public CrucibleBlock(BlockBehaviour.Properties props) {
        super(props, AllanexBlockEntities.CRUCIBLE, false, Block.box(2, 0, 2, 14, 12, 14));
    }

    @Override
    protected BlockState defaultState(BlockState state) {
        // A new crucible is cold.
        return state.setValue(MOLTEN, false);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(MOLTEN);
    }
}
