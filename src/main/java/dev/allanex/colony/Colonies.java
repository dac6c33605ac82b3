/*
 * Tracks the colonies of the running server and answers spatial questions about their claims.
 * register() hooks server start, stop, block-break and post-tick listeners onto the NeoForge event
 * bus. On start it stores the server, builds a chunk-keyed index of claims and rebuilds each
 * colony's jobs; on stop it clears the index and the runtime state. Claim geometry is derived from
 * each colony's core, beacons, outposts and tier sizes, and `at` uses the index to narrow the
 * candidates. changed() only sets a flag, which tick() flushes to the registry every 100 server
 * ticks, with a last flush when the server is stopping.
 */
package dev.allanex.colony;

import dev.allanex.command.ColonyProfiler;
import dev.allanex.command.SystemProfiler;
import dev.allanex.config.AllanexConfig;

import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStartedEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

public final class Colonies {
    @Nullable
    private static MinecraftServer server;
    /**
     * Maps packed chunk coordinates to the colonies whose claim squares reach that chunk. It is
     * filled only by rebuildIndex, so any change to a colony's squares (tier, beacons, outposts,
     * removal) needs a rebuild, or `at` will miss or misreport colonies.
     */
    private static final Long2ObjectOpenHashMap<List<Colony>> INDEX = new Long2ObjectOpenHashMap<>();
    /**
     * Set by changed() and cleared once registry().setDirty() has been called, either in tick() or
     * while the server is stopping.
     */
    private static boolean dirty;

    private Colonies() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerStartedEvent e) -> {
            server = e.getServer();
            // The server must be assigned first, because rebuildIndex returns early and registry()
            // throws while server is null.
            rebuildIndex();
            for (Colony c : registry().all()) ColonyRuntime.of(c).jobs.rebuild(c);
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppingEvent e) -> {
            // Marks pending changes before the final save, which the tick batching may not reach.
            if (dirty && server != null) {
                registry().setDirty();
                dirty = false;
            }
        });
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            server = null;
            INDEX.clear();
            ColonyRuntime.clearAll();
        });
        NeoForge.EVENT_BUS.addListener(Colonies::onBreak);
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            long t0 = System.nanoTime();
            tick(e.getServer());
            // Counts the whole colony tick, profiled or not, under the COLONY part of the system
            // profiler.
            SystemProfiler.add(SystemProfiler.Part.COLONY, t0);
        });
    }

    public static ColonyRegistry registry() {
        // Between stop and the next start this throws, so overlapsOther, distanceToDomains,
        // dissolve, ownedBy and byCore need a running server.
        if (server == null) throw new IllegalStateException("Colony registry used while no server is running");
        return ColonyRegistry.get(server);
    }

    @Nullable
    public static MinecraftServer server() {
        return server;
    }

    public static void changed() {
        dirty = true;
    }

    public static void rebuildIndex() {
        INDEX.clear();
        if (server == null) return;
        for (Colony c : registry().all()) {
            for (long chunk : chunks(c)) {
                List<Colony> list = INDEX.computeIfAbsent(chunk, k -> new ArrayList<>());
                if (!list.contains(c)) list.add(c);
            }
        }
    }

    /** [x, z, half] of each claim square; index 0 is the domain, then beacons, then outposts. */
    public static List<int[]> squares(Colony c) {
        List<int[]> out = new ArrayList<>();
        // With a domain half of 32 and a core at x=100, the square covers x 68 to 132 inclusive.
        out.add(new int[]{c.corePos.getX(), c.corePos.getZ(), ColonyTiers.domainHalf(c.tier)});
        int bh = ColonyTiers.beaconHalf(c.tier);
        for (Colony.Beacon b : c.beacons) out.add(new int[]{b.pos().getX(), b.pos().getZ(), bh});
        int oh = ColonyTiers.outpostHalf(c.tier);
        for (Colony.Outpost o : c.outposts) out.add(new int[]{o.corePos.getX(), o.corePos.getZ(), oh});
        return out;
    }

    /**
     * Inside a claim square, or within 3 blocks (horizontally) of a cell or span chord of a project
     * that is approved, building, blocked, commissioning or waiting for items.
     */
    public static boolean insideOrApproved(Colony c, BlockPos pos) {
        if (inside(c, pos)) return true;
        for (Project p : c.projects) {
            // Projects in any other state widen nothing; only the squares count for them.
            if (p.state != Project.State.APPROVED && p.state != Project.State.BUILDING
                && p.state != Project.State.BLOCKED && p.state != Project.State.COMMISSIONING
                && p.state != Project.State.WAITING_ITEMS) continue;
            for (Project.Cell cl : p.cells) {
                var q = net.minecraft.core.BlockPos.of(cl.pos());
                // The test is a box of 3 blocks on X and Z around each cell, and Y is ignored.
                if (Math.abs(q.getX() - pos.getX()) <= 3 && Math.abs(q.getZ() - pos.getZ()) <= 3) return true;
            }
            for (Project.SpanRec s : p.spans) {
                if (nearChord(net.minecraft.core.BlockPos.of(s.a()), net.minecraft.core.BlockPos.of(s.b()), pos)) return true;
            }
        }
        return false;
    }

    /**
     * Projects p onto segment a–b in the X/Z plane, clamps t to [0,1] so the ends act as caps, and
     * checks squared distance ≤ 9 (radius 3). If a equals b, t is 0 and this measures to a.
     * Example: a=(0,0), b=(10,0), p=(5,2) gives t=0.5, closest point (5,0), squared distance 4, so
     * true.
     */
    private static boolean nearChord(net.minecraft.core.BlockPos a, net.minecraft.core.BlockPos b, BlockPos p) {
        double dx = b.getX() - a.getX();
        double dz = b.getZ() - a.getZ();
        double len = dx * dx + dz * dz;
        double t = len == 0 ? 0 : Math.max(0, Math.min(1, ((p.getX() - a.getX()) * dx + (p.getZ() - a.getZ()) * dz) / len));
        double ex = a.getX() + t * dx - p.getX();
        double ez = a.getZ() + t * dz - p.getZ();
        return ex * ex + ez * ez <= 9;
    }

    public static LongLinkedOpenHashSet chunks(Colony c) {
        LongLinkedOpenHashSet out = new LongLinkedOpenHashSet();
        for (int[] s : squares(c)) {
            // The arithmetic shift floors negative coordinates: x=-5 with half 10 spans blocks
            // -15..5, giving chunks -1..0.
            for (int cx = (s[0] - s[2]) >> 4; cx <= (s[0] + s[2]) >> 4; cx++) {
                for (int cz = (s[1] - s[2]) >> 4; cz <= (s[1] + s[2]) >> 4; cz++) {
                    out.add(ChunkPos.pack(cx, cz));
                }
            }
        }
        return out;
    }

    private static boolean inSquare(int[] s, BlockPos pos) {
        // Bounds are inclusive, so a square is 2*half+1 blocks wide.
        return Math.abs(pos.getX() - s[0]) <= s[2] && Math.abs(pos.getZ() - s[1]) <= s[2];
    }

    public static boolean inside(Colony c, BlockPos pos) {
        for (int[] s : squares(c)) if (inSquare(s, pos)) return true;
        return false;
    }

    /** Domain plus the squares of active beacons; inactive beacons and outposts don't count. */
    public static boolean insideActive(Colony c, BlockPos pos) {
        // Relies on squares() putting the domain at index 0.
        if (inSquare(squares(c).get(0), pos)) return true;
        int bh = ColonyTiers.beaconHalf(c.tier);
        for (Colony.Beacon b : c.beacons) {
            if (b.active() && inSquare(new int[]{b.pos().getX(), b.pos().getZ(), bh}, pos)) return true;
        }
        return false;
    }

    /** Whether any OTHER colony's claim (domain, beacon, or outpost) would sit within `half` of (x, z). */
    public static boolean overlapsOther(Level level, Colony c, int x, int z, int half) {
        for (Colony o : registry().all()) {
            if (o == c || !o.dimension.equals(level.dimension())) continue;
            for (int[] s : squares(o)) {
                // Two squares touch when, on both axes, the distance between centres is at most
                // the sum of their halves. Example: centres 50 apart with halves 20 and 30 overlap
                // at the edge.
                if (Math.abs(s[0] - x) <= s[2] + half && Math.abs(s[1] - z) <= s[2] + half) return true;
            }
        }
        return false;
    }

    @Nullable
    public static Colony at(Level level, BlockPos pos) {
        // Only colonies indexed under the position's chunk are checked; the dimension is tested
        // per colony, since the index key carries none.
        List<Colony> list = INDEX.get(ChunkPos.pack(pos.getX() >> 4, pos.getZ() >> 4));
        if (list == null) return null;
        for (Colony c : list) {
            if (c.dimension.equals(level.dimension()) && inside(c, pos)) return c;
        }
        return null;
    }

    public static int distanceToDomains(Level level, BlockPos pos) {
        int best = Integer.MAX_VALUE;
        for (Colony c : registry().all()) {
            if (!c.dimension.equals(level.dimension())) continue;
            int h = ColonyTiers.domainHalf(c.tier);
            // Chebyshev distance from the core minus the domain half: negative inside the domain,
            // 0 on its edge. Core (0,0), half 32, pos (50,10) gives 18. Integer.MAX_VALUE is
            // returned when no colony is in this dimension.
            int d = Math.max(Math.abs(pos.getX() - c.corePos.getX()), Math.abs(pos.getZ() - c.corePos.getZ())) - h;
            best = Math.min(best, d);
        }
        return best;
    }

    public static void dissolve(Colony c) {
        // Outpost tickets and jobs are released while the colony still exists, then it is removed.
        // The index is rebuilt so `at` stops returning it.
        ServerLevel level = level(c);
        if (level != null) {
            c.outposts.forEach(o -> Outposts.ticket(level, o.corePos, false));
        }
        Planner.cancelAllJobs(c);
        registry().remove(c.id);
        ColonyRuntime.forget(c);
        rebuildIndex();
        changed();
    }

    public static List<Colony> ownedBy(UUID player) {
        return registry().all().stream().filter(c -> c.owner.equals(player)).toList();
    }

    @Nullable
    public static Colony byCore(Level level, BlockPos center) {
        for (Colony c : registry().all()) {
            if (c.dimension.equals(level.dimension()) && c.corePos.equals(center)) return c;
        }
        return null;
    }

    @Nullable
    public static ServerLevel level(Colony c) {
        return server == null ? null : server.getLevel(c.dimension);
    }

    private static void onBreak(BreakBlockEvent e) {
        if (!(e.getLevel() instanceof ServerLevel level) || server == null) return;
        Colony c = at(level, e.getPos());
        // Positions outside every colony, and players who can manage the colony, are left alone.
        if (c == null || c.canManage(e.getPlayer().getUUID())) return;
        // Only this mod's block entities are protected from non-managers.
        BlockEntity be = level.getBlockEntity(e.getPos());
        boolean member = be != null
            && BuiltInRegistries.BLOCK_ENTITY_TYPE
                .getKey(be.getType()).getNamespace().equals("allanex");
        if (member) {
            e.setCanceled(true);
            if (e.getPlayer() instanceof ServerPlayer sp) {
                sp.sendOverlayMessage(Component.translatable("message.allanex.colony.protected",
                    c.name));
            }
        }
    }

    /** Runs r, attributing its wall time to name when the colony profiler is active (else just runs). */
    private static void timed(String name, Runnable r) {
        if (!ColonyProfiler.active()) { r.run(); return; }
        long t0 = System.nanoTime();
        r.run();
        ColonyProfiler.add(name, System.nanoTime() - t0);
    }

    /** Drops worker slots whose entity stayed absent in a *loaded* chunk for 72000 ticks. */
    private static void expireWorkers(Colony c, ServerLevel level) {
        Map<UUID, Integer> missing = ColonyRuntime.of(c).missingWorkers;
        boolean removed = c.workers.values().removeIf(w -> {
            if (level.getEntity(w.id()) != null || !level.getChunkSource().hasChunk(
                ChunkPos.getX(w.chunk()), ChunkPos.getZ(w.chunk()))) {
                missing.remove(w.id());
                return false;
            }
            // expireWorkers runs when game time is a multiple of 100, so each absent check adds
            // 100, and 720 consecutive checks reach 72000. Being found, or sitting in an unloaded
            // chunk, resets the count.
            int t = missing.merge(w.id(), 100, Integer::sum);
            return t >= 72000;
        });
        // Only an actual removal marks the registry for saving.
        if (removed) changed();
    }

    private static void tick(MinecraftServer srv) {
        if (server == null) return;
        ColonyRegistry reg = registry();
        boolean on = AllanexConfig.COLONY_ENABLED.get();
        // A copy is iterated so a step that changes the registry's collection doesn't disturb the
        // loop.
        for (Colony c : new ArrayList<>(reg.all())) {
            ServerLevel level = srv.getLevel(c.dimension);
            if (level == null || c.state != Colony.State.ACTIVE) continue;
            // Colonies whose core chunk isn't ticking are skipped entirely. The clock still runs
            // when the colony feature is disabled in config.
            if (!level.getChunkSource().isPositionTicking(ChunkPos.containing(c.corePos).pack())) continue;
            ColonyClock.tick(c, level);
            if (!on) continue;
            long now = level.getGameTime();
            int period = AllanexConfig.COLONY_SENSOR_PERIOD_TICKS.get();
            // The id hash gives each colony its own phase. With period 20 and a hash phase of 7,
            // sampling happens at game times 7, 27, 47… floorMod keeps negative hashes in range.
            if (Math.floorMod(now, period) == Math.floorMod(c.id.hashCode(), period)) {
                timed("colony.sensors", () -> ColonySensors.sample(c, level));
            }
            int planPeriod = AllanexConfig.COLONY_PLANNER_PERIOD_TICKS.get();
            if (Math.floorMod(now, planPeriod) == Math.floorMod(c.id.hashCode(), planPeriod)) {
                timed("colony.planner", () -> Planner.pass(c, level));
            }
            // Search, repair and jobs run every tick; only sensors and the planner are staggered.
            timed("colony.search", () -> Planner.tick(c, level));
            timed("colony.repair", () -> PatternRepair.tick(c, level));
            timed("colony.jobs", () -> ColonyRuntime.of(c).jobs.tick(c, level));
            // Uses level game time, while the save flush below uses the server tick count.
            if (now % 100 == 0) expireWorkers(c, level);
        }
        // Saving is batched: many changed() calls within 100 ticks cause one setDirty.
        if (dirty && srv.getTickCount() % 100 == 0) {
            reg.setDirty();
            dirty = false;
        }
    }
}
