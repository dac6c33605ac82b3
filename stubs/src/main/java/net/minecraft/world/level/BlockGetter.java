// Stand-in for the game's read access to blocks (net.minecraft.world.level.BlockGetter).
package net.minecraft.world.level;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.minecraft.world.phys.shapes.VoxelShape;
import org.jspecify.annotations.Nullable;

public interface BlockGetter {
    @Nullable BlockEntity getBlockEntity(BlockPos pos);

    BlockState getBlockState(BlockPos pos);

    FluidState getFluidState(BlockPos pos);

    /** Lowest block y (inclusive). */
    int getMinY();

    /** Number of block layers. */
    int getHeight();

    /** Highest block y (inclusive). */
    default int getMaxY() {
        return getMinY() + getHeight() - 1;
    }

    default boolean isOutsideBuildHeight(int y) {
        return y < getMinY() || y > getMaxY();
    }

    default boolean isOutsideBuildHeight(BlockPos pos) {
        return isOutsideBuildHeight(pos.getY());
    }

    /** Ray cast from the context's start to its end against the block shapes it asks for. */
    default BlockHitResult clip(ClipContext ctx) {
        // Fluids are never tested here, whatever ctx.fluid() asks; the game also clips against
        // fluid shapes and returns the nearer of the block and fluid hits.
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        Vec3 d = to.subtract(from);
        if (d.lengthSqr() < 1.0E-14) {
            return BlockHitResult.miss(to, Direction.UP, BlockPos.containing(to));
        }
        // Voxel walk (Amanatides-Woo) through the cells the segment crosses.
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int sx = d.x > 0 ? 1 : d.x < 0 ? -1 : 0, sy = d.y > 0 ? 1 : d.y < 0 ? -1 : 0, sz = d.z > 0 ? 1 : d.z < 0 ? -1 : 0;
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / d.x);
        double tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / d.y);
        double tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / d.z);
        double tmx = sx == 0 ? Double.MAX_VALUE : (sx > 0 ? Math.floor(from.x) + 1 - from.x : from.x - Math.floor(from.x)) * tdx;
        double tmy = sy == 0 ? Double.MAX_VALUE : (sy > 0 ? Math.floor(from.y) + 1 - from.y : from.y - Math.floor(from.y)) * tdy;
        double tmz = sz == 0 ? Double.MAX_VALUE : (sz > 0 ? Math.floor(from.z) + 1 - from.z : from.z - Math.floor(from.z)) * tdz;
        for (int guard = 0; guard < 4096; guard++) {
            if (!isOutsideBuildHeight(y)) {
                BlockPos at = new BlockPos(x, y, z);
                VoxelShape shape = ctx.getBlockShape(getBlockState(at), this, at);
                BlockHitResult hit = shape.clip(from, to, at);
                if (hit != null) return hit;
            }
            if (tmx > 1 && tmy > 1 && tmz > 1) break;
            if (tmx <= tmy && tmx <= tmz) {
                x += sx;
                tmx += tdx;
            } else if (tmy <= tmz) {
                y += sy;
                tmy += tdy;
            } else {
                z += sz;
                tmz += tdz;
            }
        }
        Direction dir = nearest(d.x, d.y, d.z);
        return BlockHitResult.miss(to, dir.getOpposite(), BlockPos.containing(to));
    }

    private static Direction nearest(double x, double y, double z) {
        double ax = Math.abs(x), ay = Math.abs(y), az = Math.abs(z);
        if (ax >= ay && ax >= az) return x >= 0 ? Direction.EAST : Direction.WEST;
        if (ay >= az) return y >= 0 ? Direction.UP : Direction.DOWN;
        return z >= 0 ? Direction.SOUTH : Direction.NORTH;
    }
}
