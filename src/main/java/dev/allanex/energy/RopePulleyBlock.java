package dev.allanex.energy;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.MachineBlock;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.Shapes;
import net.minecraft.world.phys.shapes.VoxelShape;

/** A rope-tier cable connector with a sheave, facing any of the six directions.
 *
 * Its shape is built for all six facings at class load: UP is the literal box list,
 * every other facing is the same boxes rotated. */
public class RopePulleyBlock extends MachineBlock implements GridConnector {

    /** Radius of the sheave rim, in blocks: ropes leave from the rim rather than from
     * the centre. */
    private static final double RIM = 5.0 / 16.0;

    // Boxes for the UP facing; turn() rotates them for the others.
    private static final double[][] UP_BOXES = {
            {5, 0, 5, 11, 1, 11},       // the base plate
            {6, 1, 6, 10, 3, 10},       // the neck
            {7, 3, 7, 9, 11.5, 9},      // the shaft
            {3, 7, 3, 13, 9, 13}        // the sheave
    };

    private static final Map<Direction, VoxelShape> SHAPES = new EnumMap<>(Direction.class);
    static {
        for (Direction d : Direction.values()) {
            VoxelShape shape = Shapes.empty();
            for (double[] b : UP_BOXES) {
                // Both corners are rotated and then re-sorted with min/max, because a rotation can
                // flip which corner is lower. DOWN, for example, turns y 0..1 into 16..15.
                double[] p = turn(d, b[0], b[1], b[2]);
                double[] q = turn(d, b[3], b[4], b[5]);
                shape = Shapes.or(shape, Block.box(
                        Math.min(p[0], q[0]), Math.min(p[1], q[1]), Math.min(p[2], q[2]),
                        Math.max(p[0], q[0]), Math.max(p[1], q[1]), Math.max(p[2], q[2])));
            }
            SHAPES.put(d, shape);
        }
    }

    /**
     * This maps UP coordinates so the base plate lies against the face opposite the facing. NORTH,
     * for example, puts the plate at z 15..16 with the shaft pointing toward z 0.
     */
    private static double[] turn(Direction d, double x, double y, double z) {
        return switch (d) {
            case UP -> new double[]{x, y, z};
            case DOWN -> new double[]{x, 16 - y, 16 - z};
            case NORTH -> new double[]{x, z, 16 - y};
            case SOUTH -> new double[]{16 - x, z, y};
            case EAST -> new double[]{y, z, x};
            case WEST -> new double[]{16 - y, z, 16 - x};
        };
    }

    public RopePulleyBlock(BlockBehaviour.Properties props) {
        super(props, AllanexBlockEntities.ROPE_PULLEY, false);
    }

    @Override
    protected Facing facingMode() {
        return Facing.ALL;
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter getter, BlockPos pos, CollisionContext ctx) {
        return SHAPES.get(state.getValue(FACING));
    }

    @Override
    public boolean acceptsTier(CableTier tier) {
        return tier == CableTier.ROPE;
    }

    @Override
    public int maxSpans() {
        // At most four spans. The block entity's info lines pass the same 4.
        return 4;
    }

    @Override
    public Vec3 attachPoint(BlockPos pos, BlockState state) {
        // Grid nodes stay at the block centre; cableEnd places the drawn rope end.
        return Vec3.atCenterOf(pos);
    }

    @Override
    public Vec3 cableEnd(BlockPos pos, BlockState state, Vec3 toward) {
        Vec3 centre = Vec3.atCenterOf(pos);
        // The unit vector of the facing, which serves as the sheave's axis.
        Vec3 axis = Vec3.atLowerCornerOf(state.getValue(FACING).getUnitVec3i());

        // The rope leaves from the point of the rim nearest the target, in the plane
        // perpendicular to the facing axis.
        Vec3 inPlane = inPlane(toward.subtract(centre), axis);
        // A target straight along the axis has no nearest rim point; fall back to a
        // fixed side.
        if (inPlane.lengthSqr() < 1e-6) inPlane = inPlane(new Vec3(0, 1, 0), axis);
        // For UP and DOWN the vertical fallback also projects to nothing, so X is used instead.
        if (inPlane.lengthSqr() < 1e-6) inPlane = new Vec3(1, 0, 0);
        // The rim sits 5/16 = 0.3125 from the centre. Example: facing UP with a target to the east
        // gives centre + (0.3125, 0, 0).
        return centre.add(inPlane.normalize().scale(RIM));
    }

    /** The component of the direction lying in the plane perpendicular to the axis. */
    private static Vec3 inPlane(Vec3 d, Vec3 axis) {
        return d.subtract(axis.scale(d.dot(axis)));
    }

    /** Cycles to the next of the six facings. */
    public static Direction nextFacing(Direction d) {
        // Direction's 3D data order is DOWN, UP, NORTH, SOUTH, WEST, EAST, and EAST wraps back to
        // DOWN.
        return Direction.from3DDataValue((d.get3DDataValue() + 1) % 6);
    }
}
