/*
 * Capacitor bank block with horizontal facing and an extra CHARGE state of 0 to 4. New states
 * start at 0, and the block entity rewrites CHARGE from its stripe count whenever that count
 * changes.
 */
package dev.allanex.energy;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.MachineBlock;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** Charge shows as 0..4 stripes in the block state. */
public class CapacitorBankBlock extends MachineBlock {
    /**
     * The upper bound 4 matches stripes(), which is capped at 4.
     */
    public static final IntegerProperty CHARGE = IntegerProperty.create("charge", 0, 4);

    public CapacitorBankBlock(BlockBehaviour.Properties props) {
        super(props, AllanexBlockEntities.CAPACITOR_BANK, false);
    }

    @Override
    protected Facing facingMode() {
        return Facing.HORIZONTAL;
    }

    @Override
    protected BlockState defaultState(BlockState state) {
        return state.setValue(CHARGE, 0);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        // The super call keeps the base class's properties before CHARGE is added.
        builder.add(CHARGE);
    }
}
