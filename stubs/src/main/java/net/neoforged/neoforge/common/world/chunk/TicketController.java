// Stand-in for the loader's chunk ticket controller (net.neoforged.neoforge.common.world.chunk.TicketController).
package net.neoforged.neoforge.common.world.chunk;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/**
 * Keeps chunks loaded on behalf of owners (a block position or an entity UUID), per level: each
 * ticket added or removed here is added to or removed from the level's chunk source.
 */
public final class TicketController {
    private final Identifier id;
    private final @Nullable LoadingValidationCallback callback;
    private final Map<ServerLevel, Map<BlockPos, TicketSet>> blockTickets = new WeakHashMap<>();
    private final Map<ServerLevel, Map<UUID, TicketSet>> entityTickets = new WeakHashMap<>();

    public TicketController(Identifier id, @Nullable LoadingValidationCallback callback) {
        this.id = id;
        this.callback = callback;
    }

    public Identifier id() {
        return id;
    }

    /** Adds or removes owner's ticket on chunk (chunkX, chunkZ); true when that changed anything. */
    public synchronized boolean forceChunk(ServerLevel level, BlockPos owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return force(level, blockTickets.computeIfAbsent(level, l -> new HashMap<>()), owner.immutable(), chunkX, chunkZ, add, ticking);
    }

    public synchronized boolean forceChunk(ServerLevel level, UUID owner, int chunkX, int chunkZ, boolean add, boolean ticking) {
        return force(level, entityTickets.computeIfAbsent(level, l -> new HashMap<>()), owner, chunkX, chunkZ, add, ticking);
    }

    private static <O> boolean force(ServerLevel level, Map<O, TicketSet> tickets, O owner, int chunkX, int chunkZ, boolean add,
                                     boolean ticking) {
        long chunk = (chunkX & 0xFFFFFFFFL) | (chunkZ & 0xFFFFFFFFL) << 32; // packed as ChunkPos packs
        boolean changed;
        if (add) {
            TicketSet set = tickets.computeIfAbsent(owner, o -> new TicketSet(new LongOpenHashSet(), new LongOpenHashSet()));
            changed = (ticking ? set.ticking() : set.nonTicking()).add(chunk);
        } else {
            TicketSet set = tickets.get(owner);
            if (set == null) return false;
            changed = (ticking ? set.ticking() : set.nonTicking()).remove(chunk);
            if (set.isEmpty()) tickets.remove(owner);
        }
        if (changed) level.getChunkSource().updateTicket(chunk, add, ticking);
        return changed;
    }

    /** Runs the validation callback over the tickets held in level (the host calls it when a level loads). */
    public synchronized void validate(ServerLevel level) {
        if (callback == null) return;
        callback.validateTickets(level, new TicketHelper(blockTickets.computeIfAbsent(level, l -> new HashMap<>()),
                entityTickets.computeIfAbsent(level, l -> new HashMap<>())));
    }
}
