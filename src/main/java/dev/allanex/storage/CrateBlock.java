package dev.allanex.storage;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.MachineBlock;

import net.minecraft.world.level.block.state.BlockBehaviour;

/** The crate: a 27-slot item storage block backed by a {@link CrateBlockEntity}. */
public class CrateBlock extends MachineBlock {
    public CrateBlock(BlockBehaviour.Properties props) {
        // No shape argument: a full-block collision box, and a normal block model because geo is
        // false.
        super(props, AllanexBlockEntities.CRATE, false);
    }
}
