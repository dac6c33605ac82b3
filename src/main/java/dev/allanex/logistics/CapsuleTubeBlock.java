package dev.allanex.logistics;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.MachineBlock;

import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.RandomSource;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BooleanProperty;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * A pneumatic capsule tube. It joins other tubes and the mouth of a {@link CapsuleStationBlock}
 * pointing at it; one boolean per face records the joins and shapes the tube. The network itself
 * is flooded from tube to tube (CapsuleTopology), so a new tube bumps the capsule epoch.
 */
public class CapsuleTubeBlock extends MachineBlock {

    /** One join flag per face, indexed by Direction ordinal (a fixed order keeps the state ids stable). */
    private static final BooleanProperty[] JOINS = new BooleanProperty[6];

    static {
        for (Direction d : Direction.values()) JOINS[d.ordinal()] = BooleanProperty.create(d.getSerializedName());
    }

    // A 6-pixel core with an arm out to each joined face.
    private static final VoxelShape CORE = box(5, 5, 5, 11, 11, 11);
    private static final Map<Direction, VoxelShape> ARMS = Map.of(
            Direction.NORTH, box(5, 5, 0, 11, 11, 5),
            Direction.SOUTH, box(5, 5, 11, 11, 11, 16),
            Direction.WEST, box(0, 5, 5, 5, 11, 11),
            Direction.EAST, box(11, 5, 5, 16, 11, 11),
            Direction.DOWN, box(5, 0, 5, 11, 5, 11),
            Direction.UP, box(5, 11, 5, 11, 16, 11));
    /** Shapes by join mask (bit = Direction ordinal), built once. */
    private static final VoxelShape[] SHAPES = new VoxelShape[64];

    static {
        for (int m = 0; m < SHAPES.length; m++) {
            VoxelShape shape = CORE;
            for (Direction d : Direction.values())
                if ((m & 1 << d.ordinal()) != 0) shape = Shapes.or(shape, ARMS.get(d));
            SHAPES[m] = shape;
        }
    }

    public CapsuleTubeBlock(BlockBehaviour.Properties props) {
        super(props, AllanexBlockEntities.CAPSULE_TUBE, false, CORE);
    }

    /** Is {@code state} a capsule tube? */
    public static boolean isTube(BlockState state) {
        return state.getBlock() instanceof CapsuleTubeBlock;
    }

    /** Does the tube join the block {@code s} lying toward {@code d}: a tube, or a station whose mouth faces back? */
    private static boolean joins(BlockState s, Direction d) {
        return isTube(s) || CapsuleStationBlock.mouthOf(s) == d.getOpposite();
    }

    @Override
    protected BlockState defaultState(BlockState state) {
        for (BooleanProperty p : JOINS) state = state.setValue(p, false);
        return state;
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        super.createBlockStateDefinition(builder);
        for (BooleanProperty p : JOINS) builder.add(p);
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        BlockState state = defaultBlockState();
        Level level = ctx.getLevel();
        BlockPos pos = ctx.getClickedPos();
        for (Direction d : Direction.values())
            state = state.setValue(JOINS[d.ordinal()], joins(level.getBlockState(pos.relative(d)), d));
        return state;
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction dir, BlockPos neighbor, BlockState neighborState, RandomSource random) {
        // A neighbour that appeared, left or turned its mouth only changes the join on that face.
        return state.setValue(JOINS[dir.ordinal()], joins(neighborState, dir));
    }

    // The joins turn with the tube (structures, pasted patterns); up and down stay where they are.
    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        BlockState out = state;
        for (Direction d : Direction.Plane.HORIZONTAL)
            out = out.setValue(JOINS[rotation.rotate(d).ordinal()], state.getValue(JOINS[d.ordinal()]));
        return out;
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        BlockState out = state;
        for (Direction d : Direction.Plane.HORIZONTAL)
            out = out.setValue(JOINS[mirror.mirror(d).ordinal()], state.getValue(JOINS[d.ordinal()]));
        return out;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        int m = 0;
        for (Direction d : Direction.values())
            if (state.getValue(JOINS[d.ordinal()])) m |= 1 << d.ordinal();
        return SHAPES[m];
    }

    /** A new tube joins or merges networks; removal is handled by the block entity. */
    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState old, boolean moved) {
        super.onPlace(state, level, pos, old, moved);
        // Join changes alone leave the flood unchanged, so only a fresh tube bumps.
        if (level instanceof ServerLevel && !old.is(this)) CapsuleNetworks.bump(level);
    }
}
