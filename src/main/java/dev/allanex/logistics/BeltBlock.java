package dev.allanex.logistics;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.MachineBlock;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The conveyor belt: runs toward its facing. The slope follows the neighbours: a belt climbs (UP)
 * when a belt of the same facing sits ahead and one above, and descends (DOWN) when one sits behind
 * and one above, so stepped lines join without extra blocks. Every placement, removal or turn
 * bumps the level's belt epoch, so the line caches of {@link BeltBlockEntity} are rebuilt.
 */
public class BeltBlock extends MachineBlock {

    public enum Slope implements StringRepresentable {
        FLAT, UP, DOWN;

        @Override
        public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    public static final EnumProperty<Slope> SLOPE = EnumProperty.create("slope", Slope.class);

    // The flat surface sits at 5/16; a ramp fills the lower half so its middle can be walked on.
    private static final VoxelShape FLAT_SHAPE = box(0, 0, 0, 16, 5, 16);
    private static final VoxelShape RAMP_SHAPE = box(0, 0, 0, 16, 8, 16);

    public BeltBlock(BlockBehaviour.Properties props) {
        super(props, AllanexBlockEntities.BELT, false, FLAT_SHAPE);
    }

    @Override
    protected Facing facingMode() {
        return Facing.HORIZONTAL;
    }

    @Override
    protected BlockState defaultState(BlockState state) {
        return state.setValue(SLOPE, Slope.FLAT);
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        builder.add(SLOPE);
    }

    /** Is {@code s} a belt running toward {@code d}? */
    public static boolean beltFacing(BlockState s, Direction d) {
        return s.getBlock() instanceof BeltBlock && s.getValue(HORIZONTAL_FACING) == d;
    }

    /** The slope a belt facing {@code f} at {@code pos} takes from its neighbours. */
    private static Slope slopeAt(BlockGetter level, BlockPos pos, Direction f) {
        if (beltFacing(level.getBlockState(pos.relative(f).above()), f)) return Slope.UP;
        return beltFacing(level.getBlockState(pos.relative(f.getOpposite()).above()), f) ? Slope.DOWN : Slope.FLAT;
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // The belt runs the way the placer looks, away from them.
        Direction f = ctx.getHorizontalDirection();
        return defaultBlockState().setValue(HORIZONTAL_FACING, f)
                .setValue(SLOPE, slopeAt(ctx.getLevel(), ctx.getClickedPos(), f));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return state.getValue(SLOPE) == Slope.FLAT ? FLAT_SHAPE : RAMP_SHAPE;
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        super.onPlace(state, level, pos, old, moved);
        boolean turned = !old.is(this) || old.getValue(HORIZONTAL_FACING) != state.getValue(HORIZONTAL_FACING);
        if (turned || old.getValue(SLOPE) != state.getValue(SLOPE)) BeltBlockEntity.bumpEpoch(level);
        if (!turned || !(level instanceof ServerLevel)) return;
        // A belt set by code arrives flat; its own slope is fixed a tick later, outside this
        // placement, so the block entity is made for the final state.
        if (slopeAt(level, pos, state.getValue(HORIZONTAL_FACING)) != state.getValue(SLOPE))
            level.scheduleTick(pos, this, 1);
        reslopeBelow(level, pos);
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean moved) {
        super.affectNeighborsAfterRemoval(state, level, pos, moved);
        BeltBlockEntity.bumpEpoch(level);
        reslopeBelow(level, pos);
    }

    @Override
    protected void tick(BlockState state, ServerLevel level, BlockPos pos, RandomSource random) {
        reslope(level, pos);
    }

    /**
     * The belts one level down beside {@code pos} are the only ones whose slope reads this cell
     * (it is ahead-and-above or behind-and-above of them).
     */
    private static void reslopeBelow(Level level, BlockPos pos) {
        for (Direction d : Direction.Plane.HORIZONTAL) reslope(level, pos.below().relative(d));
    }

    private static void reslope(Level level, BlockPos p) {
        BlockState st = level.getBlockState(p);
        if (!(st.getBlock() instanceof BeltBlock)) return;
        Slope s = slopeAt(level, p, st.getValue(HORIZONTAL_FACING));
        // Only the slope changes, so the rewritten belt bumps the epoch but reslopes nothing else.
        if (s != st.getValue(SLOPE)) level.setBlock(p, st.setValue(SLOPE, s), Block.UPDATE_ALL);
    }
}
