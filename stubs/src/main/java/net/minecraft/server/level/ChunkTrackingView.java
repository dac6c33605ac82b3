// Stand-in for the game's set of chunks a player tracks (net.minecraft.server.level.ChunkTrackingView).
package net.minecraft.server.level;

import net.minecraft.world.level.ChunkPos;

public interface ChunkTrackingView {
    boolean contains(int chunkX, int chunkZ);

    /** The square of chunks within viewDistance of center. */
    static ChunkTrackingView of(ChunkPos center, int viewDistance) {
        return new Positioned(center, viewDistance);
    }

    record Positioned(ChunkPos center, int viewDistance) implements ChunkTrackingView {
        @Override
        public boolean contains(int chunkX, int chunkZ) {
            return Math.abs(chunkX - center.x()) <= viewDistance && Math.abs(chunkZ - center.z()) <= viewDistance;
        }
    }
}
