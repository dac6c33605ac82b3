package dev.allanex.energy;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.BigMachineBlock;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.loot.LootParams;
import net.minecraft.world.level.storage.loot.parameters.LootContextParams;
import net.nikdo53.tinymultiblocklib.block.BaseMultiblock;
import net.nikdo53.tinymultiblocklib.block.IMultiBlock;

/**
 * The stone flywheel: a 3x3 disc standing across its facing, mounted on the block under its
 * center. Broken while charged, the disc rolls away instead of dropping (see
 * StoneFlywheelBlockEntity).
 */
public class StoneFlywheelBlock extends BigMachineBlock {

    public StoneFlywheelBlock(BlockBehaviour.Properties props) {
        super(props, AllanexBlockEntities.STONE_FLYWHEEL, box(-1, 0, 0, 1, 2, 0), true);
    }

    /** A charged wheel drops nothing: its block entity releases it as a rolling disc. */
    @Override
    protected List<ItemStack> getDrops(BlockState state, LootParams.Builder params) {
        // The loot block entity may be a limb's; the energy sits in the center's.
        if (params.getOptionalParameter(LootContextParams.BLOCK_ENTITY) instanceof BlockEntity be
                && params.getLevel().getBlockEntity(IMultiBlock.getCenter(params.getLevel(), be.getBlockPos()))
                        instanceof StoneFlywheelBlockEntity wheel
                && wheel.releases()) {
            return List.of();
        }
        return super.getDrops(state, params);
    }

    /** The mount: the center needs a sturdy block under it. */
    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        if (!state.getValue(BaseMultiblock.CENTER)) return true;
        BlockPos below = pos.below();
        return level.getBlockState(below).isFaceSturdy(level, below, Direction.UP);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction dir, BlockPos neighbor, BlockState neighborState, RandomSource random) {
        // Losing the mount breaks the wheel; the rest of the structure goes with its center.
        if (dir == Direction.DOWN && !canSurvive(state, level, pos)) return Blocks.AIR.defaultBlockState();
        return super.updateShape(state, level, ticks, pos, dir, neighbor, neighborState, random);
    }
}
