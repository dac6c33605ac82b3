// Stand-in for the game's chunk map (net.minecraft.server.level.ChunkMap): which players see which chunk.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import net.minecraft.world.level.ChunkPos;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkWatchEvent;

public class ChunkMap {
    private final ServerLevel level;
    /** The view each player was last sent (the chunks it watches). */
    private final Map<ServerPlayer, ChunkTrackingView.Positioned> watched = new HashMap<>();

    public ChunkMap(ServerLevel level) {
        this.level = level;
    }

    /**
     * A player's view follows it: UnWatch for the chunks it no longer sees, then Watch for those it
     * now sees (a player that left the level sees none).
     */
    public void move(ServerPlayer player) {
        ChunkTrackingView.Positioned old = watched.get(player);
        ChunkTrackingView.Positioned now = player.isRemoved() || player.level() != level ? null
                : (ChunkTrackingView.Positioned) player.getChunkTrackingView();
        if (Objects.equals(old, now)) return;
        if (now == null) watched.remove(player);
        else watched.put(player, now);
        if (old != null) forEach(old, now, c -> NeoForge.EVENT_BUS.post(new ChunkWatchEvent.UnWatch(player, c, level)));
        if (now != null) forEach(now, old, c -> NeoForge.EVENT_BUS.post(new ChunkWatchEvent.Watch(player, c, level)));
    }

    /** The chunks of view that other (if any) does not contain. */
    private static void forEach(ChunkTrackingView.Positioned view, ChunkTrackingView.Positioned other,
                                java.util.function.Consumer<ChunkPos> action) {
        int r = view.viewDistance();
        for (int x = view.center().x() - r; x <= view.center().x() + r; x++) {
            for (int z = view.center().z() - r; z <= view.center().z() + r; z++) {
                if (other == null || !other.contains(x, z)) action.accept(new ChunkPos(x, z));
            }
        }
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
