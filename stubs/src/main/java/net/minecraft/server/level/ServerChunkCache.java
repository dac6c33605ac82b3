// Stand-in for the game's server chunk source (net.minecraft.server.level.ServerChunkCache): which chunks tickets hold, loading and unloading.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectLinkedOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.ChunkEvent;
import org.jspecify.annotations.Nullable;

/**
 * Ticket levels: a player's view (the server's view distance around it), a forced chunk and a
 * ticking controller ticket hold their chunks at 31 (entities tick), a non-ticking ticket at 33.
 * Each chunk further out is one level higher: 32 blocks tick, 33 loaded, past that unheld. Held
 * chunks load; a loaded chunk nothing holds (dropped, or loaded for one access) unloads
 * UNLOAD_DELAY ticks later, unless something holds it by then.
 */
public class ServerChunkCache {
    private static final int UNHELD = 34;
    private static final int UNLOAD_DELAY = 20;
    public final ChunkMap chunkMap;
    private final ServerLevel level;
    /** The controllers' tickets per chunk: how many tick and how many only load. */
    private final Long2IntOpenHashMap tickingTickets = new Long2IntOpenHashMap();
    private final Long2IntOpenHashMap loadingTickets = new Long2IntOpenHashMap();
    /** The ticket level of each held chunk. */
    private final Long2IntOpenHashMap levels = new Long2IntOpenHashMap();
    /** The held chunks where blocks tick (ticket level 32 or better). */
    private final Long2ObjectLinkedOpenHashMap<LevelChunk> blockTicking = new Long2ObjectLinkedOpenHashMap<>();
    /** Chunks whose level may have changed since the last tick. */
    private final LongSet changed = new LongOpenHashSet();
    /** Loaded chunks that nothing holds, with the game time they were left. */
    private final Long2LongOpenHashMap unheld = new Long2LongOpenHashMap();
    private List<Long> playerChunks = List.of();
    private int viewDistance;
    private boolean started;

    public ServerChunkCache(ServerLevel level) {
        this.level = level;
        this.chunkMap = new ChunkMap(level);
    }

    public ServerLevel getLevel() {
        return level;
    }

    /** The chunk at chunk coordinates if it is loaded, else null (this loads nothing). */
    public @Nullable LevelChunk getChunkNow(int chunkX, int chunkZ) {
        return level.loadedChunk(ChunkPos.pack(chunkX, chunkZ));
    }

    public boolean hasChunk(int chunkX, int chunkZ) {
        return level.hasChunk(chunkX, chunkZ);
    }

    /** Blocks tick in the chunk (ticket level 32 or better). */
    public boolean isPositionTicking(long chunkPos) {
        return level.isTicking(chunkPos, 32);
    }

    /** A controller's ticket on a chunk was added or removed. */
    public void updateTicket(long chunkPos, boolean add, boolean ticking) {
        Long2IntOpenHashMap tickets = ticking ? tickingTickets : loadingTickets;
        if (add) tickets.addTo(chunkPos, 1);
        else if (tickets.addTo(chunkPos, -1) <= 1) tickets.remove(chunkPos);
        around(chunkPos, 0);
    }

    /** The chunk was forced or unforced. */
    public void forcedChanged(long chunkPos) {
        around(chunkPos, 0);
    }

    /** A chunk loaded (held or for one access); one that nothing holds unloads after the delay. */
    void onLoaded(LevelChunk chunk) {
        long pos = chunk.getPos().pack();
        if (!levels.containsKey(pos) && !unheld.containsKey(pos)) unheld.put(pos, level.getGameTime());
    }

    /** Once a tick, before anything in the level ticks: the levels follow the tickets and players, then chunks load and unload. */
    void tick() {
        int view = level.getServer().getPlayerList().getViewDistance();
        List<Long> players = new ArrayList<>();
        for (ServerPlayer p : level.players()) players.add(p.chunkPosition().pack());
        if (!players.equals(playerChunks) || view != viewDistance) {
            for (long pos : playerChunks) around(pos, viewDistance);
            playerChunks = players;
            viewDistance = view;
            for (long pos : playerChunks) around(pos, viewDistance);
        }
        LongSet forced = level.getForceLoadedChunks();
        if (!started) {
            // forced chunks from the saved data
            started = true;
            for (long pos : forced) around(pos, 0);
        }
        long now = level.getGameTime();
        long[] todo = changed.toLongArray();
        changed.clear();
        for (long pos : todo) {
            int l = levelOf(pos, forced);
            if (l < UNHELD) {
                levels.put(pos, l);
                unheld.remove(pos);
                LevelChunk chunk = level.getChunk(ChunkPos.getX(pos), ChunkPos.getZ(pos));
                chunk.setTicketLevel(l);
                if (l <= 32) blockTicking.put(pos, chunk);
                else blockTicking.remove(pos);
            } else if (levels.containsKey(pos)) {
                levels.remove(pos);
                blockTicking.remove(pos);
                LevelChunk chunk = level.loadedChunk(pos);
                if (chunk == null) continue;
                chunk.setTicketLevel(UNHELD);
                unheld.put(pos, now);
            }
        }
        for (long pos : unheld.keySet().toLongArray()) {
            if (now - unheld.get(pos) < UNLOAD_DELAY) continue;
            unheld.remove(pos);
            LevelChunk chunk = level.loadedChunk(pos);
            if (chunk == null) continue;
            NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk, level));
            chunk.setLoaded(false);
        }
    }

    /** The chunks whose level a holder of the square of the given radius around pos sets: that square and two rings around it. */
    private void around(long pos, int radius) {
        int cx = ChunkPos.getX(pos), cz = ChunkPos.getZ(pos), r = radius + 2;
        for (int x = cx - r; x <= cx + r; x++) {
            for (int z = cz - r; z <= cz + r; z++) changed.add(ChunkPos.pack(x, z));
        }
    }

    /** The best level any holder gives the chunk: its own level, plus one per chunk between (player views hold a square). */
    private int levelOf(long pos, LongSet forced) {
        int cx = ChunkPos.getX(pos), cz = ChunkPos.getZ(pos), best = UNHELD;
        for (long p : playerChunks) {
            int d = Math.max(Math.abs(cx - ChunkPos.getX(p)), Math.abs(cz - ChunkPos.getZ(p)));
            best = Math.min(best, 31 + Math.max(0, d - viewDistance));
        }
        for (int dx = -2; dx <= 2; dx++) {
            for (int dz = -2; dz <= 2; dz++) {
                long s = ChunkPos.pack(cx + dx, cz + dz);
                int own = forced.contains(s) || tickingTickets.containsKey(s) ? 31 : loadingTickets.containsKey(s) ? 33 : UNHELD;
                best = Math.min(best, own + Math.max(Math.abs(dx), Math.abs(dz)));
            }
        }
        return best;
    }

    /** The loaded chunks where blocks tick (ticket level 32 or better). */
    Collection<LevelChunk> blockTickingChunks() {
        return blockTicking.values();
    }
}
