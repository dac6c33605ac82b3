package dev.allanex.logistics;

import dev.allanex.config.AllanexConfig;
import dev.allanex.network.AllanexNetwork;
import dev.allanex.registry.AllanexAdvancements;
import dev.allanex.registry.AllanexSounds;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The capsules travelling through pneumatic tubes, held by one owner
 * station. While the owner is the anchor of its topology it ticks the
 * network; capsules adopted from other networks are buffered until the
 * next anchor tick merges them in.
 */
public final class CapsuleNetwork {
    /** FE drained per launch. */
    public static final int LAUNCH_FE = 40;

    /** Launch check every 10 ticks. */
    public static final int LAUNCH_INTERVAL = 10;

    /** Ticks a capsule waits before it tries a new route. */
    public static final int CLOG_TICKS = 600;

    /** Ticks between retarget attempts after a failed one. */
    public static final int RETRY_TICKS = 100;

    /** Path PU a capsule must travel to award the pneumatic advancement on arrival. */
    public static final int ADVANCEMENT_PU = 100_000;

    public enum State {
        RUNNING, CLOGGED, TOO_LARGE, PAUSED, NO_TUBE, NO_POWER, NO_STATION;

        public String key() {
            return "state.allanex.capsule." + name().toLowerCase(Locale.ROOT);
        }

        /** Do capsules physically move in this state? */
        public boolean moves() {
            return this == RUNNING || this == CLOGGED;
        }
    }

    /** A route pick: target station + precomputed path. */
    public record Choice(long station, byte[] path) {}

    public final List<Capsule> capsules = new ArrayList<>();

    private final CapsuleStationBlockEntity owner;

    /** Capsules adopted from other networks; merged in on the owner's
     *  next anchor tick. */
    private final List<Capsule> incoming = new ArrayList<>();

    /** Ops accumulated since the last flush. */
    private final List<CapsuleDeltaPayload.Op> ops = new ArrayList<>();

    private CapsuleTopology topology = CapsuleTopology.EMPTY;
    private State state = State.RUNNING;
    private int nextId = 1;

    /** Re-check ownership and routes on the next tick, or once
     *  revalidateAt is reached. */
    private boolean revalidate = true;
    private long revalidateAt = Long.MAX_VALUE;

    private boolean changed;
    private long lastSnapshot;

    public CapsuleNetwork(CapsuleStationBlockEntity owner) {
        this.owner = owner;
    }

    // ---- server: anchor tick --------------------------------------------

    public boolean isAnchor() {
        return Long.valueOf(owner.getBlockPos().asLong()).equals(topology.anchor());
    }

    public CapsuleTopology topology() {
        return topology;
    }

    public void setTopology(CapsuleTopology t) {
        topology = t;
        revalidate = true;
    }

    public State state() {
        return state;
    }

    public boolean holds() {
        return !capsules.isEmpty() || !incoming.isEmpty();
    }

    public int size() {
        return capsules.size() + incoming.size();
    }

    /** Capsules that have reached the end of their path. */
    public int waiting() {
        int n = 0;
        for (Capsule c : capsules) if (c.atEnd()) n++;
        return n;
    }

    public void adopt(Capsule c) {
        incoming.add(c);
    }

    /**
     * Order matters: adopted capsules get local ids before revalidation, so redistribute and
     * validate also see them, and all of that happens before launches and movement.
     */
    public void tickAnchor(ServerLevel sl) {
        register(sl);
        long now = sl.getGameTime();

        if (!incoming.isEmpty()) {
            for (Capsule c : incoming) {
                // Ids from the sending network can collide with ours, so every adopted capsule
                // gets a fresh one and is announced to clients as an add.
                Capsule n = c.withId(nextId++);
                capsules.add(n);
                ops.add(CapsuleDeltaPayload.Op.add(n));
            }
            incoming.clear();
            revalidate = true;
            changed = true;
        }
        // revalidateAt is only set by redistribute when some pieces were unresolved; it is reset
        // here so it fires once.
        if (revalidate || now >= revalidateAt) {
            revalidate = false;
            revalidateAt = Long.MAX_VALUE;
            redistribute(sl, true);
            validate(sl);
        }
        if (now % LAUNCH_INTERVAL == 0) launches(sl);
        move(AllanexConfig.TUBE_SPEED_PU.get());
        arrivals(sl);

        boolean clog = false;
        for (Capsule c : capsules) clog |= c.clogged;
        setState(clog ? State.CLOGGED : State.RUNNING);
        // Clog effects run at most every 40 ticks, and only on ticks the state is CLOGGED.
        if (clog && now % 40 == 0) clogEffects(sl);

        flush(sl);
    }

    /** The network doesn't tick: just publish the given state. */
    public void pause(ServerLevel sl, State s) {
        // Register only while holding capsules, so empty paused networks stay out of the holder
        // index.
        if (holds()) register(sl);
        setState(s);
        flush(sl);
    }

    /** The owner is no longer anchor: pass capsules on to whoever owns
     *  their tubes now. */
    public void handOff(ServerLevel sl) {
        // Buffered capsules need local ids before redistribute can remove them by id; no add op is
        // sent for them.
        for (Capsule c : incoming) capsules.add(c.withId(nextId++));
        incoming.clear();
        // With mine false, no capsule stays just for lying in our old topology; only those whose
        // piece is still anchored at this owner stay.
        redistribute(sl, false);
        flush(sl);
        if (holds()) register(sl);
        else unregister(sl);
    }

    /**
     * The owner station was removed: its capsules go to the anchor of the
     * network beyond its mouth, or are dropped as items.
     */
    public void ownerRemoved(ServerLevel sl) {
        List<Capsule> all = new ArrayList<>(capsules);
        all.addAll(incoming);
        capsules.clear();
        incoming.clear();
        unregister(sl);
        if (all.isEmpty()) return;
        // Clients drop every capsule of this owner at once instead of one remove per id.
        ops.add(CapsuleDeltaPayload.Op.clear());
        flush(sl);
        // Hand them to the remaining network's anchor instead of dropping.
        CapsuleTopology t = CapsuleTopology.flood(
                sl, owner.getBlockPos().relative(owner.mouth()),
                AllanexConfig.TUBE_MAX_NETWORK_TUBES.get());
        Long a = t.anchor();
        var next = a == null ? null : CapsuleNetworks.station(sl, a);
        for (Capsule c : all) {
            // The owner is excluded even if the flood finds it again, so capsules are never handed
            // back to a removed station.
            if (next != null && next != owner) next.network().adopt(c);
            else drop(sl, c);
        }
    }

    /** Removes this network from the server holder index. */
    public void unregister(Level level) {
        // Removes the entry only while it still maps to this instance, so a newer network
        // registered at the same position survives.
        CapsuleNetworks.unregister(level, owner.getBlockPos().asLong(), this);
    }

    private void register(Level level) {
        CapsuleNetworks.register(level, owner.getBlockPos().asLong(), this);
    }

    private void setState(State s) {
        if (state != s) {
            state = s;
            ops.add(CapsuleDeltaPayload.Op.state(s.ordinal()));
            changed = true;
        }
    }

    /** Capsules outside our topology leave this network: to the anchor
     *  of their piece when that station is loaded, otherwise dropped as
     *  items. Capsules in incomplete or oversized pieces stop and are
     *  retried later. */
    private void redistribute(ServerLevel sl, boolean mine) {
        List<CapsuleTopology> parts = new ArrayList<>();
        boolean later = false;
        for (var it = capsules.iterator(); it.hasNext();) {
            Capsule c = it.next();
            long cb = c.currentBlock();
            // Capsules inside our own tubes stay.
            if (mine && topology.tubes.contains(cb)) continue;
            // Capsules in the same tube piece share one flood per call instead of one flood each.
            CapsuleTopology part = partOf(sl, parts, cb);
            if (part.incomplete || part.tooLarge) {
                later = true;
                // Clearing the path stops the capsule where it is; an unrouted capsule is
                // retargeted later from arrivals.
                if (c.path.length > 0) {
                    c.route(cb, new byte[0], 0);
                    ops.add(CapsuleDeltaPayload.Op.route(c));
                }
                continue;
            }
            Long a = part.anchor();
            var st = a == null ? null : CapsuleNetworks.station(sl, a);
            // Our own piece, found by a fresh flood with mine false: the capsule stays.
            if (st == owner) continue;
            if (st != null) st.network().adopt(c);
            else drop(sl, c);
            it.remove();
            ops.add(CapsuleDeltaPayload.Op.remove(c.id));
            changed = true;
        }
        if (later) {
            // Retry the unresolved pieces in 20 ticks.
            revalidateAt = sl.getGameTime() + 20;
        }
    }

    private static CapsuleTopology partOf(ServerLevel sl, List<CapsuleTopology> parts, long block) {
        for (CapsuleTopology p : parts) if (p.tubes.contains(block)) return p;
        CapsuleTopology t = CapsuleTopology.flood(
                sl, BlockPos.of(block), AllanexConfig.TUBE_MAX_NETWORK_TUBES.get());
        // Empty floods are not cached, so each capsule on a non-tube block floods again.
        if (!t.tubes.isEmpty()) parts.add(t);
        return t;
    }

    /** A tube broke under routed capsules: pick a replacement route,
     *  fall back home, or park in place until something comes back. */
    private void validate(ServerLevel sl) {
        for (Capsule c : capsules) {
            // Capsules outside our tubes were left in unresolved pieces by redistribute and are
            // skipped here.
            if (!topology.tubes.contains(c.currentBlock())) continue;
            if (topology.intact(c)) continue;
            retarget(sl, c);
        }
    }

    // ---- routing ---------------------------------------------------------

    /**
     * Best destination for this item from `from`: stations whose filter
     * matches come before stations with an empty filter; within a group
     * higher priority, then shorter path, then position wins. The first
     * one with room, counting capsules already headed there, is chosen.
     */
    public @Nullable Choice choose(Level level, ItemStack stack, long from, int ignoreId) {
        List<Candidate> matched = new ArrayList<>(), sinks = new ArrayList<>();
        for (long s : topology.stations.keySet()) {
            // The sending station is never its own destination.
            if (s == from) continue;
            var st = CapsuleNetworks.station(level, s);
            if (st == null || !st.mode().receives()) continue;
            boolean empty = st.filterEmpty();
            if (!empty && !st.matches(stack)) continue;
            byte[] p = topology.path(from, s);
            if (p == null) continue;
            (empty ? sinks : matched).add(new Candidate(st, s, p));
        }
        for (List<Candidate> group : List.of(matched, sinks)) {
            group.sort(ORDER);
            for (Candidate c : group) {
                // ignoreId keeps a retargeted capsule from counting its own stack as already
                // headed there; launches pass -1, which no id matches because ids start at 1.
                if (c.station.fitsOutput(reserved(c.pos, ignoreId, false), stack)) {
                    return new Choice(c.pos, c.path);
                }
            }
        }
        return null;
    }

    /**
     * Priority is negated so higher priority sorts first; path length and then position break
     * ties, so the pick is deterministic.
     */
    private static final Comparator<Candidate> ORDER =
            Comparator.<Candidate>comparingInt(c -> -c.station.priority())
                    .thenComparingInt(c -> c.path.length).thenComparingLong(Candidate::pos);

    private record Candidate(CapsuleStationBlockEntity station, long pos, byte[] path) {}

    private List<ItemStack> reserved(long station, int ignoreId, boolean returning) {
        List<ItemStack> out = new ArrayList<>();
        for (Capsule c : capsules) {
            // Deliveries and returns are reserved separately, matching fitsOutput versus
            // fitsReturn.
            if (c.target == station && c.returning == returning && c.id != ignoreId) {
                out.add(c.stack);
            }
        }
        return out;
    }

    private void retarget(ServerLevel sl, Capsule c) {
        long from = c.currentBlock();
        Choice ch = choose(sl, c.stack, from, c.id);
        if (ch != null) { reroute(c, from, ch.path(), ch.station(), false); return; }

        byte[] home = topology.path(from, c.origin);
        var o = CapsuleNetworks.station(sl, c.origin);
        if (home != null && o != null && o.fitsReturn(reserved(c.origin, c.id, true), c.stack)) {
            reroute(c, from, home, c.origin, true);
            return;
        }
        c.clogged = true;
        // Arrivals retries once wait reaches CLOG_TICKS, so starting at 500 the next attempt comes
        // after 100 ticks, i.e. RETRY_TICKS.
        c.wait = RETRY_TICKS * 5;
        // An intact route is kept so the capsule can still advance; only a broken one is cleared.
        if (c.path.length > 0 && !topology.intact(c)) {
            c.route(from, new byte[0], 0);
            ops.add(CapsuleDeltaPayload.Op.route(c));
            changed = true;
        }
    }

    private void reroute(Capsule c, long from, byte[] path, long target, boolean returning) {
        c.route(from, path, 0);
        c.target = target;
        c.returning = returning;
        c.clogged = false;
        c.wait = 0;
        ops.add(CapsuleDeltaPayload.Op.route(c));
        changed = true;
    }

    // ---- launches ---------------------------------------------------------

    /** Every sending station with an input item and enough energy
     *  launches one capsule toward its chosen destination, up to the
     *  configured capsule limit. */
    private void launches(ServerLevel sl) {
        int max = AllanexConfig.TUBE_MAX_CAPSULES.get();
        for (long s : topology.stations.keySet()) {
            var st = CapsuleNetworks.station(sl, s);
            if (st == null) continue;

            int slot = st.mode().sends() ? st.firstInput() : -1;
            // The no-power flag is set only when there is something to send but less than
            // LAUNCH_FE stored.
            st.setNoPower(slot >= 0 && st.energy().stored() < LAUNCH_FE);
            // capsules.size() includes launches made earlier in this loop, so the limit holds
            // within one check.
            if (slot < 0 || st.energy().stored() < LAUNCH_FE || capsules.size() >= max) continue;

            ItemStack stack = st.inventory().get(slot).copy();
            Choice ch = choose(sl, stack, s, -1);
            if (ch == null) continue;
            // nextId is read but not consumed yet; a launch skipped by occupied() does not burn an
            // id.
            Capsule c = new Capsule(nextId, stack, s, ch.path(),
                    500, s, ch.station());
            // Don't launch into a slot another capsule still occupies.
            if (occupied(c)) continue;
            nextId++;
            st.energy().drain(LAUNCH_FE);
            // The whole stack in the slot travels in one capsule.
            st.inventory().put(slot, ItemStack.EMPTY);
            capsules.add(c);
            ops.add(CapsuleDeltaPayload.Op.add(c));
            changed = true;

            effects(sl, st, "capsule_launch");
        }
    }

    /** Would this fresh launch share an occupancy slot with an existing
     *  capsule? */
    private boolean occupied(Capsule n) {
        Slot s = slot(n);
        // A capsule without a path has no slot and never blocks a launch.
        for (Capsule c : capsules) if (s != null && s.equals(slot(c))) return true;
        return false;
    }

    // ---- movement ----------------------------------------------------------

    /**
     * Occupancy slot of a capsule: the block and direction at its current
     * position; null when it has no path.
     */
    private static @Nullable Slot slot(Capsule c) {
        if (c.path.length == 0) return null;
        int i = c.occIndex(c.pos);
        return new Slot(c.blocks()[i], c.path[i]);
    }

    private record Slot(long block, int dir) {}

    /**
     * Advance all capsules by one tick of budget. Up to four passes give
     * capsules blocked earlier in the pass another chance once the ones
     * ahead have moved; a pass without progress ends the tick.
     */
    public void move(int speed) {
        // prevPos is snapshotted before any pass; clog effects and client glow treat pos ==
        // prevPos as not moved this tick.
        Map<Slot, Integer> occ = new HashMap<>();
        for (Capsule c : capsules) {
            c.prevPos = c.pos;
            var s = slot(c);
            if (s != null) occ.put(s, c.id);
        }
        // Budgets are indexed by list position, so capsules must not be added or removed during
        // move.
        int[] budget = new int[capsules.size()];
        java.util.Arrays.fill(budget, speed);
        boolean progress = true;
        for (int pass = 0; progress && pass < 4; pass++) {
            progress = false;
            for (int i = 0; i < capsules.size(); i++) {
                if (budget[i] <= 0) continue;
                int moved = step(capsules.get(i), budget[i], occ);
                budget[i] -= moved;
                progress |= moved > 0;
            }
        }
    }

    /**
     * One advance attempt: spend at most `budget` PU, capped at the end of
     * the path, and stopping short of the next slot when another capsule
     * holds it. Returns PU actually spent.
     */
    private static int step(Capsule c, int budget, Map<Slot, Integer> occ) {
        // A capsule at or past its end, or with no path, spends nothing.
        int from = c.pos, to = Math.min(from + budget, c.end());
        if (c.path.length == 0 || to <= from) return 0;
        int oi = c.occIndex(from), ni = c.occIndex(to);
        if (ni != oi) {
            var next = new Slot(c.blocks()[ni], c.path[ni]);
            Integer other = occ.get(next);
            if (other != null && other != c.id) {
                // Stops one PU short of ni * 1000 - 500: next slot index 3 gives 2499, never
                // behind from.
                to = Math.max(from, ni * Capsule.BLOCK - Capsule.HALF - 1);
                if (to <= from) return 0;
            } else {
                // Two-argument remove clears the old slot only if this capsule still holds it.
                occ.remove(new Slot(c.blocks()[oi], c.path[oi]), c.id);
                occ.put(next, c.id);
            }
        }
        c.pos = to;
        c.dist += to - from;
        return to - from;
    }

    // ---- arrivals ----------------------------------------------------------

    private void arrivals(ServerLevel sl) {
        for (var it = capsules.iterator(); it.hasNext();) {
            Capsule c = it.next();
            if (c.path.length == 0) {
                // Unrouted capsule: look for a route once it has waited
                // long enough.
                if (topology.tubes.contains(c.currentBlock()) && ++c.wait >= CLOG_TICKS) {
                    retarget(sl, c);
                }
                continue;
            }
            if (!c.atEnd()) continue;

            var t = CapsuleNetworks.station(sl, c.target);
            if (t != null && (c.returning ? t.acceptReturn(c.stack) : t.acceptDelivery(c.stack))) {
                it.remove();
                ops.add(CapsuleDeltaPayload.Op.remove(c.id));
                changed = true;
                effects(sl, t, "capsule_arrive");
                if (c.dist >= ADVANCEMENT_PU) {
                    AllanexAdvancements.awardNear(sl, t.mouthPoint(), "logistics/pneumatic");
                }
                continue;
            }
            // A refused arrival keeps waiting at the end of its path and is rerouted after
            // CLOG_TICKS ticks.
            if (++c.wait >= CLOG_TICKS) retarget(sl, c);
        }
    }

    /** Stalled capsules hiss and smoke at the center of their block
     *  (capped: 8 blocks max). */
    private void clogEffects(ServerLevel sl) {
        var done = new java.util.HashSet<Long>();
        for (Capsule c : capsules) {
            // Only capsules that did not move this tick count, and each block at most once.
            if (c.pos != c.prevPos || !done.add(c.currentBlock())) continue;
            // The ninth distinct block is added to the set, then the loop stops, so at most 8
            // blocks get effects.
            if (done.size() > 8) break;
            var p = Vec3.atCenterOf(BlockPos.of(c.currentBlock()));
            sl.sendParticles(net.minecraft.core.particles.ParticleTypes.WHITE_SMOKE,
                    p.x, p.y, p.z, 2, 0.15, 0.15, 0.15, 0.01);
            sl.playSound(null, p.x, p.y, p.z, AllanexSounds.of("tube_hiss"),
                    net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 1f);
        }
    }

    private static void effects(ServerLevel sl, CapsuleStationBlockEntity st, String sound) {
        var mouth = st.mouthPoint();
        sl.playSound(null, mouth.x, mouth.y, mouth.z,
                AllanexSounds.of(sound), net.minecraft.sounds.SoundSource.BLOCKS, 1.0f, 1.0f);
        sl.sendParticles(net.minecraft.core.particles.ParticleTypes.POOF,
                mouth.x, mouth.y, mouth.z, 3, 0.08, 0.08, 0.08, 0.01);
        st.puff();
    }

    private static void drop(ServerLevel sl, Capsule c) {
        var p = c.point(c.pos);
        Containers.dropItemStack(sl, p.x, p.y, p.z, c.stack.copy());
    }

    /** A tube block was removed here: drop any capsules riding it as
     *  items. */
    void dropIn(ServerLevel sl, long block) {
        boolean any = false;
        for (var it = capsules.iterator(); it.hasNext();) {
            Capsule c = it.next();
            if (c.currentBlock() != block) continue;
            drop(sl, c);
            it.remove();
            ops.add(CapsuleDeltaPayload.Op.remove(c.id));
            any = true;
        }
        if (any) {
            changed = true;
            // Re-check the remaining capsules on the next tick.
            revalidate = true;
            // Flushed at once, as this can run outside the anchor tick.
            flush(sl);
        }
    }

    // ---- sync ---------------------------------------------------------------

    /**
     * Send the accumulated ops to players watching the owner's chunk or
     * any probe chunk of the topology, and sync a full snapshot at most
     * every 100 ticks while something changed.
     */
    public void flush(ServerLevel sl) {
        long now = sl.getGameTime();
        if (!ops.isEmpty()) {
            var p = new CapsuleDeltaPayload(owner.getBlockPos(), now, List.copyOf(ops));
            ops.clear();
            // A set, so a player watching several of these chunks gets the payload once.
            Set<ServerPlayer> to = new LinkedHashSet<>(sl.getChunkSource().chunkMap
                    .getPlayers(ChunkPos.containing(owner.getBlockPos()), false));
            for (BlockPos probe : topology.chunkProbes) {
                to.addAll(sl.getChunkSource().chunkMap
                        .getPlayers(ChunkPos.containing(probe), false));
            }
            for (ServerPlayer player : to) AllanexNetwork.toPlayer(player, p);
            owner.setChanged();
        }
        // If the 100-tick window blocks the snapshot, changed stays set and a later flush sends
        // it; with no capsules, changed is kept too.
        if (changed && !capsules.isEmpty() && now - lastSnapshot >= 100) {
            lastSnapshot = now;
            changed = false;
            owner.syncNow();
        }
    }

    // ---- client ---------------------------------------------------------------

    /** Apply a list of delta ops received from the server. */
    public void apply(List<CapsuleDeltaPayload.Op> list) {
        for (var op : list) {
            switch (op.kind()) {
                case CapsuleDeltaPayload.ADD -> {
                    // Replaces any capsule with the same id, so a repeated add does not duplicate
                    // it.
                    capsules.removeIf(c -> c.id == op.id());
                    capsules.add(new Capsule(op.id(), op.stack(),
                            op.start(), op.path(), op.pos(), 0, 0));
                    // The server list is kept in id order, and move() resolves contested slots in
                    // list order, so the client sorts the same way.
                    capsules.sort(Comparator.comparingInt(c -> c.id));
                }
                case CapsuleDeltaPayload.REMOVE -> capsules.removeIf(c -> c.id == op.id());
                case CapsuleDeltaPayload.ROUTE -> {
                    for (Capsule c : capsules) if (c.id == op.id()) c.route(op.start(), op.path(), op.pos());
                }
                case CapsuleDeltaPayload.STATE -> state = State.values()[
                        Math.clamp(op.pos(), 0, State.values().length - 1)];
                default -> capsules.clear(); // CLEAR
            }
        }
    }

    /** Client prediction: move like the server and publish this network's
     *  capsules by block for rendering. */
    public void clientTick(Level level) {
        // Prediction runs only in states where the server moves capsules.
        if (state.moves() && !capsules.isEmpty()) move(AllanexConfig.TUBE_SPEED_PU.get());

        if (capsules.isEmpty()) { clientRemove(level); return; }

        Map<Long, List<Capsule>> byBlock = new HashMap<>();
        for (Capsule c : capsules) {
            c.glow = state == State.CLOGGED && c.pos == c.prevPos;
            // Publish at both the pre- and post-move block so a capsule
            // crossing a block boundary is found from either block.
            long a = c.blocks()[c.occIndex(c.prevPos)], b = c.blocks()[c.occIndex(c.pos)];
            byBlock.computeIfAbsent(a, k -> new ArrayList<>()).add(c);
            if (b != a) byBlock.computeIfAbsent(b, k -> new ArrayList<>()).add(c);
        }
        CapsuleNetworks.publish(level, owner.getBlockPos().asLong(), byBlock);
    }

    public void clientRemove(Level level) {
        CapsuleNetworks.unpublish(level, owner.getBlockPos().asLong());
    }

    // ---- persistence ------------------------------------------------------------

    public void save(ValueOutput out) {
        var list = out.childrenList("capsules");
        for (Capsule c : capsules) c.save(list.addChild());
        // Buffered capsules are saved with the rest; on load they become ordinary capsules and get
        // fresh ids if theirs collide.
        for (Capsule c : incoming) c.save(list.addChild());
        out.putInt("nextId", nextId);
        out.putInt("state", state.ordinal());
    }

    public void load(ValueInput in) {
        capsules.clear();
        incoming.clear();
        // nextId never decreases, and ends above every loaded id.
        nextId = Math.max(nextId, in.getIntOr("nextId", 1));
        // Duplicate ids would break op matching: the first capsule keeps
        // its id, the rest get fresh ones.
        Set<Integer> ids = new HashSet<>();
        List<Capsule> later = new ArrayList<>();
        for (ValueInput ci : in.childrenListOrEmpty("capsules")) {
            Capsule c = Capsule.load(ci);
            if (c == null) continue;
            (ids.add(c.id) ? capsules : later).add(c);
            nextId = Math.max(nextId, c.id + 1);
        }
        for (Capsule c : later) capsules.add(c.withId(nextId++));
        capsules.sort(Comparator.comparingInt(c -> c.id));
        // Clamped the same way as state ops, so a bad stored ordinal cannot throw.
        state = State.values()[Math.clamp(in.getIntOr("state", 0), 0, State.values().length - 1)];
        // Re-check ownership and routes on the first tick.
        revalidate = true;
    }
}
