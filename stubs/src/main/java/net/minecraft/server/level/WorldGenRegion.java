// Stand-in for the game's view of the chunks a new chunk's features may touch (net.minecraft.server.level.WorldGenRegion).
package net.minecraft.server.level;

import net.minecraft.core.BlockPos;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.WorldGenLevel;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.Fluid;
import net.minecraft.world.level.material.FluidState;
import org.jspecify.annotations.Nullable;

/**
 * The chunk being generated and its eight neighbours. Only chunks made already are written (as states, with no
 * neighbour updates and no onPlace); a neighbour not made yet reads as the flat layers and keeps nothing, so
 * generating a chunk never makes another.
 */
public class WorldGenRegion implements WorldGenLevel {
    private final ServerLevel level;
    private final ChunkPos centre;
    /** The 3 x 3 chunks around the centre, by (dz + 1) * 3 + dx + 1; null where not made yet. */
    private final @Nullable LevelChunk[] chunks;

    public WorldGenRegion(ServerLevel level, ChunkPos centre, @Nullable LevelChunk[] chunks) {
        this.level = level;
        this.centre = centre;
        this.chunks = chunks;
    }

    private @Nullable LevelChunk chunkAt(int x, int z) {
        int dx = (x >> 4) - centre.x(), dz = (z >> 4) - centre.z();
        return dx < -1 || dx > 1 || dz < -1 || dz > 1 ? null : chunks[(dz + 1) * 3 + dx + 1];
    }

    @Override
    public ServerLevel getLevel() {
        return level;
    }

    @Override
    public BlockState getBlockState(BlockPos pos) {
        if (isOutsideBuildHeight(pos)) return Blocks.AIR.defaultBlockState();
        LevelChunk chunk = chunkAt(pos.getX(), pos.getZ());
        return chunk == null ? level.generatedState(pos.getY()) : chunk.getBlockState(pos);
    }

    @Override
    public FluidState getFluidState(BlockPos pos) {
        return getBlockState(pos).getFluidState();
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        LevelChunk chunk = chunkAt(pos.getX(), pos.getZ());
        return chunk == null ? null : chunk.getBlockEntity(pos);
    }

    @Override
    public boolean setBlock(BlockPos pos, BlockState state, int flags, int recursionLeft) {
        LevelChunk chunk = chunkAt(pos.getX(), pos.getZ());
        if (chunk == null || isOutsideBuildHeight(pos)) return false;
        return chunk.setBlockState(pos.immutable(), state, flags | Block.UPDATE_SKIP_ON_PLACE) != null;
    }

    @Override
    public boolean removeBlock(BlockPos pos, boolean movedByPiston) {
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), Block.UPDATE_ALL);
    }

    @Override
    public boolean destroyBlock(BlockPos pos, boolean drop, @Nullable Entity breaker, int recursionLeft) {
        return !getBlockState(pos).isAir() && removeBlock(pos, false);
    }

    @Override
    public boolean addFreshEntity(Entity entity) {
        return level.addFreshEntity(entity);
    }

    @Override
    public boolean hasChunk(int chunkX, int chunkZ) {
        return chunkAt(chunkX << 4, chunkZ << 4) != null;
    }

    /** A chunk not made yet is the flat layers: its surface is at SURFACE_Y. */
    @Override
    public int getHeight(Heightmap.Types type, int x, int z) {
        LevelChunk chunk = chunkAt(x, z);
        return chunk == null ? Level.SURFACE_Y : chunk.getHeight(type, x, z);
    }

    @Override
    public int getMinY() {
        return level.getMinY();
    }

    /** The level's fixed build height, read straight (features ask it of every block they look at). */
    @Override
    public boolean isOutsideBuildHeight(int y) {
        return y < Level.MIN_Y || y >= Level.MIN_Y + Level.HEIGHT;
    }

    @Override
    public int getHeight() {
        return level.getHeight();
    }

    @Override
    public boolean isClientSide() {
        return false;
    }

    @Override
    public RandomSource getRandom() {
        return level.getRandom();
    }

    @Override
    public @Nullable MinecraftServer getServer() {
        return level.getServer();
    }

    @Override
    public long getGameTime() {
        return level.getGameTime();
    }

    @Override
    public void scheduleTick(BlockPos pos, Block block, int delay) {
        level.scheduleTick(pos, block, delay);
    }

    @Override
    public void scheduleTick(BlockPos pos, Fluid fluid, int delay) {
        level.scheduleTick(pos, fluid, delay);
    }
}
