// Stand-in for SmartBrainLib's door opener (net.tslat.smartbrainlib.api.core.behaviour.custom.move.InteractWithDoor).
package net.tslat.smartbrainlib.api.core.behaviour.custom.move;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Set;

import org.jspecify.annotations.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.behavior.declarative.MemoryCondition;
import net.minecraft.world.entity.ai.navigation.GroundPathNavigation;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.Property;
import net.tslat.smartbrainlib.api.core.behaviour.base.ExtendedBehaviour;

/**
 * For a mob whose navigation may open doors: opens a closed door (a two-high block with an
 * "open" state) in the cell it stands in or walks into, and closes the doors it opened once it
 * is more than two blocks past them.
 */
public class InteractWithDoor<E extends Mob> extends ExtendedBehaviour<E> {
    private final Set<BlockPos> opened = new HashSet<>();

    @Override
    public Set<MemoryCondition<?, ?>> getMemoryRequirements() {
        return Set.of();
    }

    @Override
    protected boolean checkExtraStartConditions(ServerLevel level, E entity) {
        return entity.getNavigation() instanceof GroundPathNavigation nav && nav.canOpenDoors()
                && (nav.isInProgress() || !opened.isEmpty());
    }

    @Override
    protected boolean shouldKeepRunning(E entity) {
        return false;
    }

    @Override
    protected void start(E entity) {
        if (!(entity.level() instanceof ServerLevel level)) return;
        if (entity.getNavigation().isInProgress() && entity.getNavigation().getPath() != null) {
            BlockPos next = entity.getNavigation().getPath().getNextNodePos();
            BlockPos feet = entity.blockPosition();
            Direction heading = Direction.getApproximateNearest(next.getX() + 0.5 - entity.getX(), 0.0, next.getZ() + 0.5 - entity.getZ());
            for (BlockPos p : List.of(feet, feet.relative(heading))) {
                for (BlockPos cell : List.of(p, p.above())) {
                    if (setOpen(level, cell, true)) opened.add(cell.immutable());
                }
            }
        }
        for (Iterator<BlockPos> it = opened.iterator(); it.hasNext(); ) {
            BlockPos p = it.next();
            if (p.distToCenterSqr(entity.position()) > 2.5 * 2.5) {
                setOpen(level, p, false);
                it.remove();
            }
        }
    }

    /** Sets a door's open state (both halves); true when it changed. */
    private static boolean setOpen(ServerLevel level, BlockPos pos, boolean open) {
        BlockState state = level.getBlockState(pos);
        BooleanProperty openProperty = openProperty(state);
        if (openProperty == null || state.getValue(openProperty) == open) return false;
        level.setBlock(pos, state.setValue(openProperty, open), Block.UPDATE_ALL);
        for (BlockPos half : List.of(pos.above(), pos.below())) {
            BlockState other = level.getBlockState(half);
            if (other.is(state.getBlock()) && openProperty(other) == openProperty) {
                level.setBlock(half, other.setValue(openProperty, open), Block.UPDATE_ALL);
            }
        }
        return true;
    }

    /**
     * Any two-high block with a boolean "open" state counts as a door here, iron doors included,
     * whereas the library, like vanilla, opens only the doors mobs may interact with.
     */
    private static @Nullable BooleanProperty openProperty(BlockState state) {
        if (!state.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) return null;
        for (Property<?> p : state.getValues().keySet()) {
            if (p instanceof BooleanProperty b && "open".equals(p.getName())) return b;
        }
        return null;
    }
}
