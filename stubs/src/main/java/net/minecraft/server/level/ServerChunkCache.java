// Stand-in for the game's server chunk source (net.minecraft.server.level.ServerChunkCache): every chunk is loaded and ticking.
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;

public class ServerChunkCache {
    public final ChunkMap chunkMap;
    private final ServerLevel level;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
    }

    public ServerLevel getLevel() {
        return level;
    }

    /** The chunk at chunk coordinates (made, flat, on first access). */
    public LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.getChunk(chunkX, chunkZ);
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return level.hasChunk(chunkX, chunkZ);
    }

    public boolean isPositionTicking(long chunkPos) {
        return level.hasChunk(ChunkPos.getX(chunkPos), ChunkPos.getZ(chunkPos));
    }
}
