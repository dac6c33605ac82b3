// Stand-in for the game's flowing fluid base (net.minecraft.world.level.material.FlowingFluid); fluids keep their level, no spreading.
package net.minecraft.world.level.material;

import java.util.function.Supplier;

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

    private FlowingFluid source;
    private FlowingFluid flowing;
    private Supplier<? extends Block> block;
    private int tickDelay;

    /** Makes the {source, flowing} pair of one fluid kind whose liquid block and spread delay are given. */
    static FlowingFluid[] pair(Supplier<? extends Block> block, int tickDelay) {
        FlowingFluid s = new Source(), f = new Flowing();
        for (FlowingFluid x : new FlowingFluid[]{s, f}) {
            x.source = s;
            x.flowing = f;
            x.block = block;
            x.tickDelay = tickDelay;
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
