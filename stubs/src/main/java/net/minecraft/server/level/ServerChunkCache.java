// Stand-in for the game's server chunk source (net.minecraft.server.level.ServerChunkCache): which chunks tickets hold, loading and unloading.
package net.minecraft.server.level;

import it.unimi.dsi.fastutil.longs.Long2IntMap;
import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;
import java.util.ArrayList;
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
    private Long2IntOpenHashMap levels = new Long2IntOpenHashMap();
    /** Loaded chunks that nothing holds, with the game time they were left. */
    private final Long2LongOpenHashMap unheld = new Long2LongOpenHashMap();
    private List<Long> playerChunks = List.of();
    private boolean dirty = true;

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
        dirty = true;
    }

    /** The forced chunks changed. */
    public void ticketsChanged() {
        dirty = true;
    }

    /** A chunk loaded (held or for one access); one that nothing holds unloads after the delay. */
    void onLoaded(LevelChunk chunk) {
        long pos = chunk.getPos().pack();
        if (!levels.containsKey(pos) && !unheld.containsKey(pos)) unheld.put(pos, level.getGameTime());
    }

    /** Once a tick, before anything in the level ticks: the levels follow the tickets and players, then chunks load and unload. */
    void tick() {
        List<Long> players = new ArrayList<>();
        for (ServerPlayer p : level.players()) players.add(p.chunkPosition().pack());
        if (dirty || !players.equals(playerChunks)) {
            playerChunks = players;
            dirty = false;
            updateLevels();
        }
        long now = level.getGameTime();
        for (long pos : unheld.keySet().toLongArray()) {
            if (now - unheld.get(pos) < UNLOAD_DELAY) continue;
            unheld.remove(pos);
            LevelChunk chunk = level.loadedChunk(pos);
            if (chunk == null) continue;
            NeoForge.EVENT_BUS.post(new ChunkEvent.Unload(chunk, level));
            chunk.setLoaded(false);
        }
    }

    /** The loaded chunks where blocks tick (ticket level 32 or better). */
    List<LevelChunk> blockTickingChunks() {
        List<LevelChunk> out = new ArrayList<>();
        for (Long2IntMap.Entry e : levels.long2IntEntrySet()) {
            LevelChunk chunk = e.getIntValue() <= 32 ? level.loadedChunk(e.getLongKey()) : null;
            if (chunk != null) out.add(chunk);
        }
        return out;
    }

    private void updateLevels() {
        Long2IntOpenHashMap now = new Long2IntOpenHashMap();
        now.defaultReturnValue(UNHELD);
        int view = level.getServer().getPlayerList().getViewDistance();
        for (long pos : playerChunks) hold(now, pos, view, 31);
        for (long pos : level.getForceLoadedChunks()) hold(now, pos, 0, 31);
        for (long pos : tickingTickets.keySet()) hold(now, pos, 0, 31);
        for (long pos : loadingTickets.keySet()) hold(now, pos, 0, 33);
        long time = level.getGameTime();
        for (long pos : levels.keySet()) {
            if (now.containsKey(pos)) continue;
            LevelChunk chunk = level.loadedChunk(pos);
            if (chunk == null) continue;
            chunk.setTicketLevel(UNHELD);
            unheld.put(pos, time);
        }
        levels = now;
        for (Long2IntMap.Entry e : now.long2IntEntrySet()) {
            long pos = e.getLongKey();
            unheld.remove(pos);
            level.getChunk(ChunkPos.getX(pos), ChunkPos.getZ(pos)).setTicketLevel(e.getIntValue());
        }
    }

    /** The square of the given radius around pos at the given level, and the rings around it one level higher each. */
    private static void hold(Long2IntOpenHashMap levels, long pos, int radius, int ticketLevel) {
        int cx = ChunkPos.getX(pos), cz = ChunkPos.getZ(pos), r = radius + UNHELD - 1 - ticketLevel;
        for (int x = cx - r; x <= cx + r; x++) {
            for (int z = cz - r; z <= cz + r; z++) {
                int l = ticketLevel + Math.max(0, Math.max(Math.abs(x - cx), Math.abs(z - cz)) - radius);
                long key = ChunkPos.pack(x, z);
                if (l < levels.get(key)) levels.put(key, l);
            }
        }
    }
}
