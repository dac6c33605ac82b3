package dev.allanex.logistics;

import dev.allanex.registry.MachineBlock;

import java.util.function.Supplier;

import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

import org.jspecify.annotations.Nullable;

/**
 * The Filter: a horizontally facing machine block that faces the direction
 * the placing player looks.
 */
public class FilterBlock extends MachineBlock {

    public FilterBlock(Properties props, Supplier<? extends BlockEntityType<?>> type) {
        // Base plate: 16x10x16.
        super(props, type, false, box(0, 0, 0, 16, 10, 16));
    }

    /**
     * Horizontal mode means placement sets only HORIZONTAL_FACING.
     */
    @Override protected Facing facingMode() { return Facing.HORIZONTAL; }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The facing is the placer's own look direction, not its opposite.
        return defaultBlockState().setValue(HORIZONTAL_FACING, ctx.getHorizontalDirection());
    }
}
