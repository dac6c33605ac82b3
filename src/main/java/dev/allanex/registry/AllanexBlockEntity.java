package dev.allanex.registry;

import dev.allanex.energy.Grid;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.nikdo53.tinymultiblocklib.blockentities.AbstractMultiBlockEntity;

/** Base for every allanex block entity. Provides immediate client sync and a throttled variant
 *  that coalesces client-bound updates instead of sending a packet per change. */
public abstract class AllanexBlockEntity extends AbstractMultiBlockEntity {

    /**
     * Half of Long.MIN_VALUE keeps "gameTime - lastSync" from overflowing while still far
     * exceeding any interval, so the first throttled call syncs at once.
     */
    private long lastSync = Long.MIN_VALUE / 2;
    /**
     * Set by syncThrottled and cleared only when syncNow actually sends.
     */
    private boolean syncPending;

    protected AllanexBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
    }

    /** Immediate client refresh of this block's entity state. */
    public void syncNow() {
        setChanged();
        if (level instanceof ServerLevel sl) {
            sl.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
            lastSync = sl.getGameTime();
            syncPending = false;
        }
    }

    /** Per-tick state changes: at most one client update per {@code interval} ticks. */
    public void syncThrottled(int interval) {
        setChanged();
        // The block is marked for saving on every call, even when the packet is deferred. With
        // interval 10, a change at tick 100 syncs, one at tick 103 waits, and a flush at tick 110
        // or later sends it.
        syncPending = true;
        flushSync(interval);
    }

    protected void flushSync(int interval) {
        // A deferred change goes out only if syncThrottled or flushSync is called again after the
        // interval has passed.
        if (syncPending && level != null && level.getGameTime() - lastSync >= interval) syncNow();
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // A grid node leaving the world is removed from the grid.
        if (level instanceof ServerLevel sl && isCenter()
                && !Grid.of(sl).data().at(pos.asLong()).isEmpty())
            Grid.nodeRemoved(sl, pos);
    }

    /**
     * Returns null on the client or when no level is set.
     */
    protected ServerLevel serverLevel() {
        return level instanceof ServerLevel sl ? sl : null;
    }
}
