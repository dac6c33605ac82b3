// Stand-in for the loader's event firing hooks (net.neoforged.neoforge.event.EventHooks).
package net.neoforged.neoforge.event;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.BlockSnapshot;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.event.level.BlockEvent;

import org.jspecify.annotations.Nullable;

public final class EventHooks {
    private EventHooks() {}

    /**
     * Posts an EntityPlaceEvent for a block just placed (snapshot taken before the placement),
     * placed against the block on the opposite side of direction; true when canceled.
     */
    public static boolean onBlockPlace(@Nullable Entity entity, BlockSnapshot blockSnapshot, Direction direction) {
        BlockState against = blockSnapshot.getLevel().getBlockState(blockSnapshot.getPos().relative(direction.getOpposite()));
        return NeoForge.EVENT_BUS.post(new BlockEvent.EntityPlaceEvent(blockSnapshot, against, entity)).isCanceled();
    }

    /** Posts an EntityPlaceEvent for each block of a multi-block placement; true when any is canceled. */
    public static boolean onMultiBlockPlace(@Nullable Entity entity, List<BlockSnapshot> blockSnapshots, Direction direction) {
        boolean canceled = false;
        for (BlockSnapshot s : blockSnapshots) canceled |= onBlockPlace(entity, s, direction);
        return canceled;
    }

    /** Posts LivingDestroyBlockEvent; true when the entity may destroy the block (not canceled). */
    public static boolean onEntityDestroyBlock(LivingEntity entity, BlockPos pos, BlockState state) {
        return !NeoForge.EVENT_BUS.post(new LivingDestroyBlockEvent(entity, pos, state)).isCanceled();
    }
}
