// Stand-in for TinyMultiblockLib's multiblock block entity base (net.nikdo53.tinymultiblocklib.blockentities.AbstractMultiBlockEntity).
package net.nikdo53.tinymultiblocklib.blockentities;

import org.jspecify.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.nikdo53.tinymultiblocklib.block.BaseMultiblock;

/**
 * A block entity on a multiblock cell. The centre is the cell whose state has CENTER set; a part
 * stores the position of its centre (saved with it).
 */
public abstract class AbstractMultiBlockEntity extends BlockEntity implements IMultiBlockEntity {
    private @Nullable BlockPos center;

    protected AbstractMultiBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    @Override
    public boolean isCenter() {
        BlockState state = getBlockState();
        return !state.hasProperty(BaseMultiblock.CENTER) || state.getValue(BaseMultiblock.CENTER);
    }

    @Override
    public BlockPos getCenter() {
        return isCenter() || center == null ? worldPosition : center;
    }

    @Override
    public void setCenter(BlockPos center) {
        this.center = center.immutable();
        setChanged();
    }

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        if (!isCenter() && center != null) output.store("tmbl_center", BlockPos.CODEC, center);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        center = input.read("tmbl_center", BlockPos.CODEC).orElse(null);
    }

    /** Tells the block which structure this cell belonged to, so it can break the rest once the cell is gone. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (level != null && !level.isClientSide()) BaseMultiblock.cellRemoving(level, pos, getCenter());
    }
}
