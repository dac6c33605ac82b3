// Stand-in for the game's chunk map (net.minecraft.server.level.ChunkMap): which players see which chunk.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.level.ChunkPos;

public class ChunkMap {
    private final ServerLevel level;

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /** The players tracking the chunk (onlyOnBoundary: only those at the edge of their view). */
    public List<ServerPlayer> getPlayers(ChunkPos pos, boolean onlyOnBoundary) {
        List<ServerPlayer> out = new ArrayList<>();
        for (ServerPlayer p : level.players()) {
            ChunkTrackingView view = p.getChunkTrackingView();
            if (!view.contains(pos.x(), pos.z())) continue;
            if (onlyOnBoundary && view.contains(pos.x() - 1, pos.z()) && view.contains(pos.x() + 1, pos.z())
                    && view.contains(pos.x(), pos.z() - 1) && view.contains(pos.x(), pos.z() + 1)) continue;
            out.add(p);
        }
        return out;
    }
}
