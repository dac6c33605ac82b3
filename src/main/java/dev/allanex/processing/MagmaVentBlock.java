package dev.allanex.processing;

import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;

/**
 * A vent of hot rock, placed by the magma_vent features. A magma tap standing on it draws its full
 * 2048 FE/t (see MagmaTapBlockEntity).
 */
public class MagmaVentBlock extends Block {
    public MagmaVentBlock(BlockBehaviour.Properties props) {
        super(props);
    }
}
