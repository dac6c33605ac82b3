// Stand-in for the game's flowing fluid base (net.minecraft.world.level.material.FlowingFluid); water spreads on fluid ticks.
package net.minecraft.world.level.material;

import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.level.block.state.properties.IntegerProperty;

/** A fluid kind as a source/flowing pair; states carry FALLING, flowing ones also LEVEL (1..8). */
public abstract class FlowingFluid extends Fluid {
    public static final BooleanProperty FALLING = BlockStateProperties.FALLING;
    public static final IntegerProperty LEVEL = BlockStateProperties.LEVEL_FLOWING;
    /** How far sideways spreading fluid looks for a way down. */
    private static final int SLOPE_FIND_DISTANCE = 4;

    private FlowingFluid source;
    private FlowingFluid flowing;
    private Supplier<? extends Block> block;
    private int tickDelay;
    private boolean spreads;

    /** Makes the {source, flowing} pair of one fluid kind whose liquid block, spread delay and spreading are given. */
    static FlowingFluid[] pair(Supplier<? extends Block> block, int tickDelay, boolean spreads) {
        FlowingFluid s = new Source(), f = new Flowing();
        for (FlowingFluid x : new FlowingFluid[]{s, f}) {
            x.source = s;
            x.flowing = f;
            x.block = block;
            x.tickDelay = tickDelay;
            x.spreads = spreads;
        }
        return new FlowingFluid[]{s, f};
    }

    @Override
    protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
        builder.add(FALLING);
    }

    public Fluid getFlowing() {
        return flowing;
    }

    public Fluid getSource() {
        return source;
    }

    public FluidState getSource(boolean falling) {
        return source.defaultFluidState().setValue(FALLING, falling);
    }

    public FluidState getFlowing(int amount, boolean falling) {
        return flowing.defaultFluidState().setValue(LEVEL, amount).setValue(FALLING, falling);
    }

    @Override
    public int getTickDelay(LevelReader level) {
        return tickDelay;
    }

    @Override
    public boolean isSame(Fluid other) {
        return other == source || other == flowing;
    }

    /**
     * A fluid tick at pos: a flowing cell first takes the amount its feeders give (falling 8 under
     * its own fluid, else the most of its four sides less one; none dries it up), then the fluid
     * runs down if it can, else sideways with one less, only towards the nearest way down within
     * four cells when there is one.
     */
    public void tick(ServerLevel level, BlockPos pos, FluidState state) {
        if (!spreads) return;
        if (!state.isSource()) {
            FluidState fed = fedState(level, pos);
            if (fed != state) {
                level.setBlock(pos, fed.createLegacyBlock(), Block.UPDATE_ALL);
                if (fed.isEmpty()) return;
                state = fed;
            }
        }
        if (passable(level, pos.below())) {
            flowInto(level, pos.below(), getFlowing(8, true));
            return;
        }
        int amount = state.getAmount() - 1;
        if (amount <= 0) return;
        List<Direction> ways = new ArrayList<>();
        int nearest = Integer.MAX_VALUE;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos n = pos.relative(d);
            if (!passable(level, n)) continue;
            int dist = distanceDown(level, n, d.getOpposite(), 1);
            if (dist < nearest) {
                nearest = dist;
                ways.clear();
            }
            if (dist == nearest) ways.add(d);
        }
        for (Direction d : ways) flowInto(level, pos.relative(d), getFlowing(amount, false));
    }

    private FluidState fedState(BlockGetter level, BlockPos pos) {
        if (isSame(level.getFluidState(pos.above()).getType())) return getFlowing(8, true);
        int most = 0;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            FluidState n = level.getFluidState(pos.relative(d));
            if (isSame(n.getType())) most = Math.max(most, n.getAmount());
        }
        return most > 1 ? getFlowing(most - 1, false) : Fluids.EMPTY.defaultFluidState();
    }

    /** Cells from pos (depth 1) to the nearest one with a way down, not turning back; MAX_VALUE if none within reach. */
    private int distanceDown(BlockGetter level, BlockPos pos, Direction back, int depth) {
        if (passable(level, pos.below())) return depth;
        int nearest = Integer.MAX_VALUE;
        if (depth >= SLOPE_FIND_DISTANCE) return nearest;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos n = pos.relative(d);
            if (d != back && passable(level, n)) nearest = Math.min(nearest, distanceDown(level, n, d.getOpposite(), depth + 1));
        }
        return nearest;
    }

    /** Open (no fluid, a replaceable block) or holding this fluid flowing: solid and non-replaceable blocks stop it. */
    private boolean passable(BlockGetter level, BlockPos pos) {
        BlockState s = level.getBlockState(pos);
        FluidState f = s.getFluidState();
        return isSame(f.getType()) ? !f.isSource() : f.isEmpty() && s.canBeReplaced();
    }

    private void flowInto(ServerLevel level, BlockPos pos, FluidState into) {
        if (passable(level, pos) && level.getFluidState(pos).getAmount() < into.getAmount()) {
            level.setBlock(pos, into.createLegacyBlock(), Block.UPDATE_ALL);
        }
    }

    /** Source is block level 0; flowing amount a is level 8 - a, falling adds 8. */
    @Override
    protected BlockState createLegacyBlock(FluidState state) {
        int level = state.isSource() ? 0 : 8 - state.getAmount() + (state.getValue(FALLING) ? 8 : 0);
        return block.get().defaultBlockState().setValue(LiquidBlock.LEVEL, Math.min(level, 15));
    }

    private static final class Source extends FlowingFluid {
        Source() {
            registerDefaultState(stateDefinition.any().setValue(FALLING, false));
        }

        @Override
        public boolean isSource(FluidState state) {
            return true;
        }

        @Override
        public int getAmount(FluidState state) {
            return 8;
        }
    }

    private static final class Flowing extends FlowingFluid {
        Flowing() {
            registerDefaultState(stateDefinition.any().setValue(FALLING, false).setValue(LEVEL, 8));
        }

        @Override
        protected void createFluidStateDefinition(StateDefinition.Builder<Fluid, FluidState> builder) {
            super.createFluidStateDefinition(builder);
            builder.add(LEVEL);
        }

        @Override
        public boolean isSource(FluidState state) {
            return false;
        }

        @Override
        public int getAmount(FluidState state) {
            return state.getValue(LEVEL);
        }
    }
}
