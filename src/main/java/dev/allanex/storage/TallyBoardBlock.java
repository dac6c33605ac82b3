/*
 * Horizontally facing machine block whose block entity is the tally board.
 */
package dev.allanex.storage;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.MachineBlock;

import net.minecraft.world.level.block.state.BlockBehaviour;

public class TallyBoardBlock extends MachineBlock {
    public TallyBoardBlock(BlockBehaviour.Properties props) {
        super(props, AllanexBlockEntities.TALLY_BOARD, false);
    }

    @Override
    protected Facing facingMode() {
        return Facing.HORIZONTAL;
    }
}
