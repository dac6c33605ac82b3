package dev.allanex.worker;

import dev.allanex.Allanex;
import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.colony.ColonyJob;
import dev.allanex.config.AllanexConfig;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongSet;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.GlobalPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.common.world.chunk.TicketHelper;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/**
 * Force-loads the chunk a travelling worker stands in and the chunk it is heading into, so it
 * keeps working away from the colony.
 *
 * <p>One controller, one ticket owner per worker under its UUID.
 */
public final class WorkerTravel {

    /**
     * One controller serves the whole mod. Each worker is its own ticket owner keyed by its UUID,
     * so one worker's tickets can be dropped without touching another's.
     */
    public static final TicketController TICKETS = new TicketController(
            Allanex.id("worker_travel"), (level, helper) -> {
                // Tickets are only tracked for the running session; drop any restored on load.
                for (UUID owner : List.copyOf(helper.getEntityTickets().keySet())) helper.removeAllTickets(owner);
            });

    /**
     * Blocks ahead of the worker, measured horizontally toward its target. Example: at x = 14.5
     * heading east, the point ahead is x = 17.5, which is chunk 1 while the worker still stands in
     * chunk 0.
     */
    private static final int LOOK_AHEAD = 3;

    /**
     * chunks holds exactly the packed chunk positions this worker has tickets for. colony is kept
     * as an id so count can group holders by it.
     */
    private record Held(WorkerEntity worker, UUID colony, ServerLevel level, LongSet chunks) {}

    /**
     * Keyed by worker UUID, so each worker has at most one entry and at most four ticketed chunks.
     */
    private static final Map<UUID, Held> HELD = new LinkedHashMap<>();

    private WorkerTravel() {}

    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterTicketControllersEvent e) -> e.register(TICKETS));
        // Every tick, release the chunks of workers that no longer travel.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> sweep());
        // Tickets belong to the server that declared them.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> HELD.clear());
    }

    /**
     * Whether the job takes the worker away from the colony: surveyors and cable layers always,
     * otherwise escorts and outpost founding.
     */
    public static boolean travels(WorkerEntity w, ColonyJob job) {
        return w.workerType == WorkerType.SURVEYOR || w.workerType == WorkerType.CABLE_LAYER
                || job.type == ColonyJob.Type.ESCORT || job.type == ColonyJob.Type.FOUND_OUTPOST;
    }

    /**
     * Where an idle surveyor, cable layer or sentinel walks back to: its charger when it needs
     * recharging, otherwise its home. Null for other workers or when it is within 8 blocks.
     */
    @Nullable
    private static BlockPos returnTarget(WorkerEntity w) {
        if (w.workerType != WorkerType.SURVEYOR && w.workerType != WorkerType.CABLE_LAYER
                && w.workerType != WorkerType.SENTINEL) return null;
        BlockPos to = w.getBrain().hasMemoryValue(WorkerMemories.NEEDS_RECHARGE.get())
                ? w.getBrain().getMemory(WorkerMemories.CHARGER_POS.get()).map(GlobalPos::pos).orElse(w.home())
                : w.home();
        // Squared distance, so 64 stands for 8 blocks.
        return w.blockPosition().distSqr(to) <= 8 * 8 ? null : to;
    }

    /**
     * With a job, only travelling jobs get tickets. An idle worker gets them only while it is more
     * than 8 blocks from its return point.
     */
    private static boolean ticketed(WorkerEntity w, @Nullable ColonyJob job) {
        return job != null ? travels(w, job) : returnTarget(w) != null;
    }

    /**
     * Keeps the travelling worker's chunks loaded. Returns false when the colony has used up its
     * travel tickets; the worker is then parked in the waiting state.
     */
    public static boolean hold(WorkerEntity w, BlockPos toward, WorkerEntity.State resume) {
        ColonyJob job = w.currentJob();
        Colony c = w.colony();
        // True means nothing blocks the move. Client-side, colonyless and non-travelling workers
        // never hold tickets.
        if (!(w.level() instanceof ServerLevel level) || c == null || !ticketed(w, job)) return true;
        LongSet want = wanted(level, w, toward);
        Held h = HELD.get(w.getUUID());
        // Empty when both chunks are already loaded by other means, so our own tickets are
        // dropped.
        if (want.isEmpty()) {
            release(w);
        } else if (h == null) {
            // The limit applies only to taking a first ticket. A worker that already holds one
            // keeps moving its chunks even over the limit.
            if (count(c) >= AllanexConfig.MAX_TRAVEL_TICKETS.get()) {
                // Colony is at its travel-ticket limit: stop and wait until one frees up.
                w.setState(WorkerEntity.State.WAITING);
                w.getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
                w.getNavigation().stop();
                return false;
            }
            // Added before the tickets are placed, so count includes this worker from here on.
            HELD.put(w.getUUID(), h = new Held(w, c.id, level, new LongOpenHashSet()));
            move(h, want);
        } else {
            move(h, want);
        }
        // A worker parked at the limit carries on once it may travel again.
        if (w.state() == WorkerEntity.State.WAITING) w.setState(resume);
        return true;
    }

    private static LongSet wanted(ServerLevel level, WorkerEntity w, BlockPos toward) {
        LongSet out = new LongOpenHashSet();
        long here = ChunkPos.pack(w.blockPosition());
        if (!forcedElsewhere(level, here)) out.add(here);
        // Also the chunk a few blocks ahead toward the target, so it is loaded before the worker crosses.
        Vec3 dir = new Vec3(toward.getX() + 0.5 - w.getX(), 0, toward.getZ() + 0.5 - w.getZ());
        // Within 0.01 blocks of the target centre there is no direction to look along, so only the
        // current chunk is wanted.
        if (dir.lengthSqr() > 1.0E-4) {
            Vec3 ahead = w.position().add(dir.normalize().scale(LOOK_AHEAD));
            long next = ChunkPos.pack(BlockPos.containing(ahead));
            // A worker crossing near a chunk corner passes a side chunk on its way to the one ahead.
            for (long c : new long[] {next, ChunkPos.pack(ChunkPos.getX(next), ChunkPos.getZ(here)),
                    ChunkPos.pack(ChunkPos.getX(here), ChunkPos.getZ(next))}) {
                if (c != here && !forcedElsewhere(level, c)) out.add(c);
            }
        }
        return out;
    }

    /** Chunks already force-loaded, or holding an outpost core in this dimension, need no ticket of ours. */
    private static boolean forcedElsewhere(ServerLevel level, long chunk) {
        if (level.getForceLoadedChunks().contains(chunk)) return true;
        if (Colonies.server() == null) return false;
        for (Colony c : Colonies.registry().all()) {
            if (c.dimension.equals(level.dimension()) && c.outposts.stream().anyMatch(o -> ChunkPos.pack(o.corePos) == chunk)) return true;
        }
        return false;
    }

    /**
     * New tickets are added before stale ones are removed, so a chunk wanted on both sides is
     * never unforced in between.
     */
    private static void move(Held h, LongSet want) {
        UUID id = h.worker().getUUID();
        for (long ch : want) if (h.chunks().add(ch)) TICKETS.forceChunk(h.level(), id, ChunkPos.getX(ch), ChunkPos.getZ(ch), true, true);
        // Iterates a copy because chunks are removed from the set inside the loop.
        for (long ch : new ArrayList<>(h.chunks())) if (!want.contains(ch)) {
            h.chunks().remove(ch);
            TICKETS.forceChunk(h.level(), id, ChunkPos.getX(ch), ChunkPos.getZ(ch), false, true);
        }
    }

    public static void release(WorkerEntity w) {
        Held h = HELD.remove(w.getUUID());
        // An empty wanted set removes every ticket the worker held.
        if (h != null) move(h, new LongOpenHashSet());
    }

    public static int count(Colony c) {
        return (int) HELD.values().stream().filter(h -> h.colony().equals(c.id)).count();
    }

    public static boolean holds(WorkerEntity w) { return HELD.containsKey(w.getUUID()); }

    /**
     * Runs once per server tick. Removed workers and workers whose job does not travel lose their
     * tickets. An idle worker still far from home keeps tickets toward it, and its entry stays
     * until nothing is wanted.
     */
    private static void sweep() {
        HELD.values().removeIf(h -> {
            WorkerEntity w = h.worker();
            ColonyJob job = w.currentJob();
            if (w.isRemoved() || job == null || !travels(w, job)) {
                BlockPos to = w.isRemoved() || job != null ? null : returnTarget(w);
                LongSet want = to == null ? new LongOpenHashSet() : wanted(h.level(), w, to);
                move(h, want);
                return want.isEmpty();
            }
            return false;
        });
    }
}
