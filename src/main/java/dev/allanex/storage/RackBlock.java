package dev.allanex.storage;

import dev.allanex.registry.MachineBlock;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/**
 * A storage rack: {@code positions} crate positions rated for {@code rating} units. BEND shows the
 * strain stage its block entity reports (0 straight .. 3 critical). The rack stands on the block
 * below; when that support goes, the rack comes down through its block entity's collapse.
 */
public class RackBlock extends MachineBlock {

    public static final IntegerProperty BEND = IntegerProperty.create("bend", 0, 3);

    public final int positions;
    public final int rating;
    private final Supplier<ItemStack> salvage;

    public RackBlock(BlockBehaviour.Properties props, Supplier<? extends BlockEntityType<?>> type,
                     int positions, int rating, Supplier<ItemStack> salvage) {
        super(props, type, false);
        this.positions = positions;
        this.rating = rating;
        this.salvage = salvage;
    }

    /** What a collapsed rack leaves behind: a fresh stack each call. */
    public ItemStack salvage() {
        return salvage.get();
    }

    @Override
    protected Facing facingMode() {
        return Facing.HORIZONTAL;
    }

    @Override
    protected BlockState defaultState(BlockState state) {
        return state.setValue(BEND, 0);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(BEND);
    }

    /** Support: a sturdy top face below (floor, prop beam or another rack). */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        BlockPos below = pos.below();
        return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction dir, BlockPos neighbor, BlockState neighborState, RandomSource random) {
        // The collapse changes the world, so it runs a tick later rather than inside the update.
        // A rack collapsing underneath has taken this one down by then ("cascade").
        if (dir == Direction.DOWN && !canSurvive(state, level, pos)) ticks.scheduleTick(pos, this, 1);
        return super.updateShape(state, level, ticks, pos, dir, neighbor, neighborState, random);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        if (!canSurvive(state, level, pos) && level.getBlockEntity(pos) instanceof RackBlockEntity be)
            be.collapse("support");
    }
}
