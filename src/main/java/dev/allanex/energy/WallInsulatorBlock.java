/*
 * Makes a small insulator block that sits on any face of a sturdy neighbour and carries only
 * INSULATED cable. FACING points out of the wall, so the shape, the cable points and the survival
 * check all read it. canSurvive tests the mount block, and updateShape reruns that test when the
 * mount changes, turning the insulator into air once the face is no longer sturdy.
 */
package dev.allanex.energy;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.MachineBlock;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.ScheduledTickAccess;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

/** Insulated cable insulator mounted on a sturdy face; it breaks when its wall goes. */
public class WallInsulatorBlock extends MachineBlock implements GridConnector {
    /**
     * One shape per facing, each 6 wide and 7 deep, touching the mount face: UP sits on the floor
     * (y 0 to 7), DOWN hangs from the ceiling (y 9 to 16).
     */
    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);

    static {
        SHAPES.put(Direction.UP, box(5, 0, 5, 11, 7, 11));
        SHAPES.put(Direction.DOWN, box(5, 9, 5, 11, 16, 11));
        SHAPES.put(Direction.NORTH, box(5, 5, 9, 11, 11, 16));
        SHAPES.put(Direction.SOUTH, box(5, 5, 0, 11, 11, 7));
        SHAPES.put(Direction.WEST, box(9, 5, 5, 16, 11, 11));
        SHAPES.put(Direction.EAST, box(0, 5, 5, 7, 11, 11));
    }

    public WallInsulatorBlock(BlockBehaviour.Properties props) {
        super(props, AllanexBlockEntities.WALL_INSULATOR, false);
    }

    @Override
    protected Facing facingMode() {
        return Facing.ALL;
    }

    @Override
    public boolean acceptsTier(CableTier tier) {
        return tier == CableTier.INSULATED;
    }

    @Override
    public int maxSpans() {
        return 2;
    }

    @Override
    public double spanLimit(CableTier tier) {
        // The same 12 for any tier, though acceptsTier only lets INSULATED through.
        return 12;
    }

    @Override
    public Vec3 attachPoint(BlockPos pos, BlockState state) {
        Direction out = state.getValue(FACING);
        // Shifts 0.2 from the centre back toward the mount: for FACING UP the point is at y + 0.3.
        return Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(out.getUnitVec3i()).scale(-0.2));
    }

    /** Every carried cable ends at the same point, slightly toward the mount from the block center. */
    @Override
    public Vec3 cableEnd(BlockPos pos, BlockState state, Vec3 toward) {
        // 0.09375 is 1.5/16 of a block, so cable ends sit nearer the centre than the attach point
        // does.
        return Vec3.atCenterOf(pos).add(Vec3.atLowerCornerOf(state.getValue(FACING).getUnitVec3i()).scale(-0.09375));
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        Direction out = state.getValue(FACING);
        // The mount is the block behind the insulator, opposite FACING.
        BlockPos wall = pos.relative(out.getOpposite());
        return level.getBlockState(wall).isFaceSturdy(level, wall, out);
    }

    @Override
    protected BlockState updateShape(BlockState state, LevelReader level, ScheduledTickAccess ticks, BlockPos pos,
                                     Direction dir, BlockPos neighbor, BlockState neighborState, RandomSource random) {
        // Only a change on the mount side can break it; other neighbours fall through to the
        // parent.
        if (dir == state.getValue(FACING).getOpposite() && !canSurvive(state, level, pos)) {
            return Blocks.AIR.defaultBlockState();
        }
        return super.updateShape(state, level, ticks, pos, dir, neighbor, neighborState, random);
    }
}
