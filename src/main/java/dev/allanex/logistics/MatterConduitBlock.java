/*
 * Declares a machine block that may face any direction and, when placed, points back toward the
 * block face the player clicked.
 */
package dev.allanex.logistics;

import dev.allanex.registry.MachineBlock;

import java.util.function.Supplier;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The Matter Conduit: a {@link MachineBlock} that may face any direction
 * ({@link Facing#ALL}).
 */
public class MatterConduitBlock extends MachineBlock {
    public MatterConduitBlock(BlockBehaviour.Properties props, Supplier<? extends BlockEntityType<?>> beType) {
        super(props, beType, false);
    }

    @Override
    protected Facing facingMode() {
        return Facing.ALL;
    }

    /** Faces opposite the clicked face. */
    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Placing against the top of a block gives clicked face UP, so the conduit faces DOWN,
        // into the block it was placed on; all other state properties keep their defaults.
        return defaultBlockState().setValue(dev.allanex.registry.MachineBlock.FACING, ctx.getClickedFace().getOpposite());
    }
}
