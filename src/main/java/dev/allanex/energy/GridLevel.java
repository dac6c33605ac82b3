/*
 * Keeps one level's live electrical networks on top of the saved span, node and fuse data, and
 * advances them once per server tick. tick() first spends a per-tick count budget on dirty nodes.
 * For each, rebuild() floods the touched component, drops every network in it, and rebuilds one
 * network per connected group of same-tier active spans. It then steps networks round-robin under
 * a wall-clock budget, running each network's own tick and the per-span rope, wire or
 * superconductor physics. Spans that fail are only snapped or quenched after fuses and phase links
 * are checked. Fuse changes mark nodes dirty, and the sync methods push span lists and quantized
 * states to players by chunk.
 */
package dev.allanex.energy;

import dev.allanex.Allanex;
import dev.allanex.colony.ColonyMemory;
import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.GridSavedData.FuseState;
import dev.allanex.network.AllanexNetwork;
import dev.allanex.network.SpanListPayload;
import dev.allanex.network.SpanStatePayload;
import dev.allanex.registry.AllanexSounds;

import it.unimi.dsi.fastutil.longs.Long2IntOpenHashMap;
import it.unimi.dsi.fastutil.longs.Long2ObjectOpenHashMap;
import it.unimi.dsi.fastutil.longs.LongArrayFIFOQueue;
import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.BlockCapabilityCache;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;

/**
 * Runtime state for one dimension's grid. Each server tick runs budgeted
 * rebuilds from dirty nodes, a time-budgeted physics pass round-robin across
 * networks, fuse upkeep, and client sync.
 */
public final class GridLevel {
    final ServerLevel level;

    public GridSavedData data() { return data; }
    /**
     * Persisted spans, fuses and node-to-span index for this level; the physics and fuse code
     * write into it and call setDirty so changes are saved.
     */
    final GridSavedData data;
    /**
     * Live networks in creation order; rr indexes into this list for the round-robin physics pass.
     */
    final List<GridNetwork> networks = new ArrayList<>();
    /** node → up to two networks (one, or one per tier at a connector). */
    final Long2ObjectOpenHashMap<GridNetwork> byNode = new Long2ObjectOpenHashMap<>();
    /**
     * Holds the network registered second at a node where two tiers meet, since byNode keeps the
     * first one. dropNetwork promotes this entry into byNode when the first network goes away.
     */
    final Long2ObjectOpenHashMap<GridNetwork> second = new Long2ObjectOpenHashMap<>();

    /**
     * Linked set, so repeated marks of one node collapse into one entry and rebuilds run
     * oldest-first through removeFirstLong.
     */
    final LongLinkedOpenHashSet dirty = new LongLinkedOpenHashSet();
    /** Overcurrent dwell per fuse. */
    private final Long2IntOpenHashMap fuseOver = new Long2IntOpenHashMap();
    /**
     * Network ids start at 1 and grow by one per build; they are not reused by this instance.
     */
    private int nextNetId = 1;
    /**
     * Kept across ticks so a pass cut short by the time budget resumes at the next unstepped
     * network.
     */
    private int rr;
    private boolean loaded;

    /**
     * rebuildsTotal grows by one on every rebuild() call.
     */
    public int rebuildsTotal, quenchesTotal;

    GridLevel(ServerLevel level) {
        this.level = level;
        this.data = GridSavedData.get(level);
    }

    public void markDirty(long node) { dirty.add(node); }

    public GridNetwork network(long node) { return byNode.get(node); }

    /**
     * Looks in byNode first, then second, and returns null when neither network there has the
     * requested tier.
     */
    public GridNetwork network(long node, CableTier tier) {
        GridNetwork n = byNode.get(node);
        if (n != null && n.tier == tier) return n;
        GridNetwork s = second.get(node);
        return s != null && s.tier == tier ? s : null;
    }

    /**
     * Returns zero, one or two networks, the byNode one first; rebuild uses this to find every
     * network touching a node.
     */
    public List<GridNetwork> networks(long node) {
        List<GridNetwork> out = new ArrayList<>(2);
        GridNetwork n = byNode.get(node);
        if (n != null) out.add(n);
        GridNetwork s = second.get(node);
        if (s != null) out.add(s);
        return out;
    }

    /** Is the fuse at this node tripped open? */
    public boolean fuseOpen(long node) {
        // A node with no fuse entry counts as closed.
        FuseState f = data.fuses.get(node);
        return f != null && f.open();
    }

    public List<GridNetwork> networks() { return networks; }

    // ---- tick ---------------------------------------------------------------

    void tick() {
        if (!loaded) {
            loaded = true;
            // First tick after load: every stored node is queued, so every network is built from
            // scratch by the budgeted loop below over the following ticks.
            for (long n : data.byNode.keySet()) dirty.add(n); // dimension load: build everything
        }
        // With a budget of 4 and 10 dirty nodes, the post-decrement test passes for 4, 3, 2 and 1,
        // so 4 nodes rebuild now and 6 wait; a budget of 0 or less rebuilds nothing.
        int budget = AllanexConfig.GRID_REBUILDS_PER_TICK.get();
        while (!dirty.isEmpty() && budget-- > 0) rebuild(dirty.removeFirstLong());

        long now = level.getGameTime();
        long start = System.nanoTime();
        // The configured microseconds become nanoseconds, so 2000 gives 2,000,000 ns of wall time
        // for this tick's physics.
        long limit = (long) AllanexConfig.GRID_TICK_BUDGET_MICROS.get() * 1000L;
        // With no networks the loop never runs, so the modulo below never divides by zero.
        int n = networks.size();
        List<Span> snapped = new ArrayList<>();
        List<Span> quenched = new ArrayList<>();
        // Snapshot the count and walk round-robin for fairness.
        int base = rr;
        for (int k = 0; k < n; k++) {
            var net = networks.get((base + k) % n);
            // A network already stepped at this game time is skipped and does not advance rr.
            if (net.lastTick == now) continue;
            // The budget is checked before each network, so a network already being stepped is
            // never cut off; the rest wait, and rr points at them.
            if (System.nanoTime() - start > limit) break; // degrade, don't freeze
            // A never-ticked network (lastTick below zero) steps by 1. Otherwise the gap is capped
            // at 20: last tick 100 and now 135 gives dt 20, while now 101 gives dt 1.
            int dt = net.lastTick < 0 ? 1 : (int) Math.min(20, now - net.lastTick);
            // Lagging means more than 20 ticks passed since the last step; it is never set on a
            // network's first step.
            net.lagging = now - net.lastTick > 20 && net.lastTick >= 0;
            net.lastTick = now;
            // tapsDirty is set by the capability cache listener installed in attachMembers, so
            // foreign taps are collected again before this step uses them.
            if (net.tapsDirty) {
                net.tapsDirty = false;
                attachMembers(net);
            }
            net.tick(level, dt);
            physics(net, dt, now, snapped, quenched);
            // Worked example: n = 5, base 3, and networks at k = 0 and 1 stepped before the budget
            // ran out. rr becomes (3 + 1 + 1) % 5 = 0, so the next tick starts there.
            rr = (base + k + 1) % n;
        }
        tickFuses(now);
        PhaseLinks.check(this, now);
        // Snapping and quenching run only after every network, fuse and phase link has been
        // processed for this tick.
        for (Span s : snapped) Grid.snap(this, s);
        for (Span s : quenched) Grid.quench(this, s);

        // State sync runs only on game times that are multiples of the configured interval.
        if (now % AllanexConfig.SPAN_SYNC_INTERVAL.get() == 0) syncStates();
    }

    private void physics(GridNetwork net, int dt, long now, List<Span> snapped, List<Span> quenched) {
        double heatMul = AllanexConfig.CABLE_HEAT_MULTIPLIER.get();
        double coolMul = AllanexConfig.CABLE_COOLING_MULTIPLIER.get();
        double wearMul = AllanexConfig.ROPE_WEAR_MULTIPLIER.get();
        for (Span s : net.spans) {
            // Capacity over the whole step, so requestedFlow is compared with rated times dt.
            double rated = (double) s.tier.rated * dt;
            if (s.tier == CableTier.ROPE) {
                // Rope example: rated 100, dt 1 and requestedFlow 150 give u = 1.5. That slips,
                // and wear grows by 0.004 × 0.5 = 0.002 per tick at multiplier 1, so about 500
                // such ticks snap a fresh rope. The small tolerance keeps exactly-rated flow from
                // slipping.
                double u = Math.abs(s.requestedFlow) / rated;
                s.slip = u > 1.000001;
                if (s.slip) {
                    s.wear += (float) (0.004 * (u - 1) * wearMul * dt);
                    if (now % 10 == 0) sound(s, "rope.squeal", 0.8f + 0.4f * (float) Math.min(u, 2));
                } else {
                    // Below capacity, wear recovers by 0.0005 per tick and never drops below zero.
                    s.wear = (float) Math.max(0, s.wear - 0.0005 * dt);
                    if (u > 0.8 && now % 60 == 0) sound(s, "rope.creak", 1f);
                }
                // Rope load is rewritten only while slipping, clamped to 2.55 to match the sync
                // encoding; otherwise it keeps its earlier value.
                s.load = (float) (s.slip ? Math.min(u, 2.55) : s.load);
                if (s.wear >= 1f) snapped.add(s);
            } else if (s.tier.hasHeat()) {
                double u = s.load;
                double cool = 1.0 + (level.isRainingAt(BlockPos.containing(s.mid())) ? 0.25 : 0) // rain cools
                        + (s.tier == CableTier.HV ? 0.5 * Wind.strength(level, s.mid()) : 0);
                // Heat rises only when load is above 1, by heatGain × (u² − 1) per tick, so load
                // 1.2 adds 0.44 × heatGain. Cooling is proportional to current heat, and rain adds
                // 0.25 and HV wind up to 0.5 × strength to the cooling factor.
                s.heat += (float) (dt * (s.tier.heatGain * Math.max(0, u * u - 1.0) * heatMul
                        - s.tier.heatCool * s.heat * cool * coolMul));
                s.heat = Math.max(0, s.heat);
                if (s.heat >= 0.7f && now % 20 == 0) {
                    sound(s, "wire.sizzle", 1.2f);
                    Vec3 m = s.mid();
                    level.sendParticles(ParticleTypes.ELECTRIC_SPARK, m.x, m.y, m.z, 3, 0.2, 0.1, 0.2, 0.02);
                } else if (u > 0.8 && now % 80 == 0) sound(s, "wire.hum", 1.6f);
                // A wire reaching full heat is queued to snap after the pass.
                if (s.heat >= 1f) snapped.add(s);
            } else if (s.tier == CableTier.SUPERCONDUCTOR) {
                superconductor(s, dt, now, quenched);
            }
        }
        // Runs once per stepped network, so the span values changed above are saved.
        data.setDirty();
    }

    /**
     * Superconductor temperature: with both ends in the cold the span cools,
     * otherwise it warms slowly; overload heats it further, and reaching full
     * temperature quenches it.
     */
    private void superconductor(Span s, int dt, long now, List<Span> quenched) {
        // Only with both ends cold does the span cool, by 0.01 per tick down to zero. Otherwise it
        // warms by 0.002 per tick.
        boolean cold = Grid.cold(level, s.a) && Grid.cold(level, s.b);
        float t = cold ? Math.max(0, s.temp - 0.01f * dt) : s.temp + 0.002f * dt;
        // Overload adds on top: warm with load 1.5 at dt 1 gives 0.002 + 0.02 × 0.5 = 0.012 per
        // tick. Temperature is not capped, but a span at or above 0.9999 is queued to quench.
        if (s.load > 1f) t += 0.02f * (s.load - 1f) * dt;
        s.temp = t;
        if (t >= 0.9999f) quenched.add(s);
        else if (t >= 0.7f && now % 10 == 0) sound(s, "steam.hiss", 1.0f);
        else if (t < 0.3f && now % 100 == 0) sound(s, "coolant.frost", 1.0f);
    }

    private void tickFuses(long now) {
        // Iterates over a copy, so the puts made here and in tripFuse never change the collection
        // being walked.
        for (FuseState f : new ArrayList<>(data.fuses.values())) {
            long node = f.pos();
            // A fuse in an unloaded chunk neither cools its spans, closes itself nor counts
            // overload dwell.
            if (!nodeLoaded(node)) continue;
            var ids = data.at(node);
            if (f.open()) {
                // Open: its spans carry no load until the fuse closes again.
                for (int i = 0; i < ids.size(); i++) {
                    Span s = data.spans.get(ids.getInt(i));
                    if (s != null) {
                        s.load = 0;
                        s.flow = 0;
                        // Open-fuse spans lose heatCool times their heat each tick, without the
                        // config multiplier or the weather factor used in physics.
                        s.heat = Math.max(0, s.heat - (float) (s.tier.heatCool * s.heat));
                    }
                }
                // A locked fuse stays open until resetFuse. An unlocked one closes once resetAt
                // passes, keeping its trip count and window so trips that repeat soon still lead
                // to a lock.
                if (!f.locked() && now >= f.resetAt()) {
                    data.fuses.put(node, new FuseState(node, false, f.resetAt(), f.recentTrips(), false, f.windowStart()));
                    fuseChanged(node);
                }
            } else {
                float u = 0f;
                for (int i = 0; i < ids.size(); i++) {
                    Span s = data.spans.get(ids.getInt(i));
                    // Only active spans count; the fuse watches the highest load among them.
                    if (s != null && s.active) u = Math.max(u, s.load);
                }
                // Dwell counts consecutive ticks at or above rated load and drops to 0 on any
                // lighter tick. Load 1.2 held for 20 ticks trips on the 20th; load 1.5 trips at
                // once.
                int over = u >= 1f ? fuseOver.get(node) + 1 : 0;
                fuseOver.put(node, over);
                if (u >= 1.5f || over >= 20) tripFuse(node, "overload");
            }
        }
    }

    public void tripFuse(long node, String cause) {
        FuseState f = data.fuses.get(node);
        // Missing or already open fuses are left as they are.
        if (f == null || f.open()) return;
        long now = level.getGameTime();
        // Trips are counted inside a 1200-tick window. Trips at 0, 300 and 900 count 1, 2 and 3
        // and lock the fuse; a trip at 1300 after a window begun at 0 starts a new count of 1.
        boolean fresh = now - f.windowStart() > 1200 || f.recentTrips() == 0;
        int trips = fresh ? 1 : f.recentTrips() + 1;
        long window = fresh ? now : f.windowStart();
        boolean locked = trips >= 3;
        data.fuses.put(node, new FuseState(node, true,
                now + AllanexConfig.FUSE_RESET_TICKS.get(), trips, locked, window));
        // Cleared so the dwell count starts from zero once the fuse closes again.
        fuseOver.put(node, 0);
        BlockPos pos = BlockPos.of(node);
        level.playSound(null, pos, AllanexSounds.of("fuse.trip"), SoundSource.BLOCKS, 0.8f, 0.6f);
        level.sendParticles(ParticleTypes.ELECTRIC_SPARK, pos.getX() + 0.5, pos.getY() + 0.8, pos.getZ() + 0.5,
                8, 0.2, 0.2, 0.2, 0.05);
        ColonyMemory.at(level, pos, "fuse_trip", Long.toString(node));
        Allanex.LOG.info("[grid] fuse at {} tripped ({}), trip {} in window{}",
                pos.toShortString(), cause, trips, locked ? ", locked" : "");
        fuseChanged(node);
    }

    public void resetFuse(long node) {
        if (data.fuses.containsKey(node)) {
            // Replaces the whole state, lock included, with FuseState.closed.
            data.fuses.put(node, FuseState.closed(node));
            fuseOver.put(node, 0);
            fuseChanged(node);
        }
    }

    private void fuseChanged(long node) {
        data.setDirty();
        // Marks the fuse node and each span's far end dirty, so the next rebuild skips an open
        // fuse as a seed and build marks its spans inactive, or takes them back in once it is
        // closed.
        markDirty(node);
        var ids = data.at(node);
        for (int i = 0; i < ids.size(); i++) {
            Span s = data.spans.get(ids.getInt(i));
            if (s != null) markDirty(s.other(node));
        }
        // The block entity, if still present, is told last, after the data change.
        if (level.getBlockEntity(BlockPos.of(node)) instanceof FuseBoxBlockEntity fb)
            fb.stateChanged();
    }

    private void sound(Span s, String id, float pitch) {
        Vec3 m = s.mid();
        // Played at the span midpoint at full volume; only the pitch varies per sound.
        level.playSound(null, m.x, m.y, m.z, AllanexSounds.of(id), SoundSource.BLOCKS, 1f, pitch);
    }

    // ---- topology maintenance ------------------------------------------------

    /**
     * Walks every node reachable by spans from {@code start}. If none of them
     * holds a supplying generator or storage, each lamp found goes dark after
     * 3 ticks per hop from the start.
     */
    void ripple(long start) {
        // Breadth-first order stores each node's smallest hop count from start.
        Map<Long, Integer> hops = new HashMap<>();
        var q = new LongArrayFIFOQueue();
        hops.put(start, 0);
        q.enqueue(start);
        List<IndustrialLampBlockEntity> lamps = new ArrayList<>();
        List<Integer> lampHops = new ArrayList<>();
        boolean supply = false;
        while (!q.isEmpty()) {
            long cur = q.dequeueLong();
            int h = hops.get(cur);
            BlockPos pos = BlockPos.of(cur);
            List<GridMember> here = new ArrayList<>();
            GridMember own = Grid.memberAt(level, pos);
            if (own != null) here.add(own);
            // A tapping connector also counts the members on its six neighbouring blocks as
            // present at this node.
            if (level.getBlockState(pos).getBlock() instanceof GridConnector c && c.tapsNeighbours())
                for (Direction d : Direction.values()) {
                    GridMember tap = Grid.memberAt(level, pos.relative(d));
                    if (tap != null) here.add(tap);
                }
            for (GridMember m : here) {
                if (m instanceof IndustrialLampBlockEntity lamp) {
                    lamps.add(lamp);
                    lampHops.add(h);
                } else if ((m.gridRole() == GridMember.Role.GENERATOR && m.gridMaxOut() > 0
                        && m.gridBuffer().stored() > 0)
                        || (m.gridRole() == GridMember.Role.STORAGE && m.gridBuffer().stored() > 0)) {
                    supply = true;
                }
            }
            // Follows every stored span, whatever its tier, activity, fuse state or load state.
            var ids = data.at(cur);
            for (int i = 0; i < ids.size(); i++) {
                Span s = data.spans.get(ids.getInt(i));
                if (s != null && !hops.containsKey(s.other(cur))) {
                    hops.put(s.other(cur), h + 1);
                    q.enqueue(s.other(cur));
                }
            }
        }
        if (supply) return; // a source carries the component: no ripple
        long now = level.getGameTime();
        // A lamp 4 hops away goes dark at now + 12.
        for (int i = 0; i < lamps.size(); i++) lamps.get(i).scheduleDark(now + 3L * lampHops.get(i));
    }

    void rebuild(long start) {
        rebuildsTotal++;
        // Collects every node reachable either through stored spans or through the old networks
        // met on the way. Nodes that only the old networks still reached are also rebuilt.
        LongOpenHashSet component = new LongOpenHashSet();
        var q = new LongArrayFIFOQueue();
        q.enqueue(start);
        component.add(start);
        // Flood the whole touched component across every network it crosses.
        while (!q.isEmpty()) {
            long cur = q.dequeueLong();
            for (var old : networks(cur)) {
                // Each network met is dropped before its nodes join the flood, so none of the old
                // networks survive inside the component.
                dropNetwork(old);
                for (long on : old.nodes) if (component.add(on)) q.enqueue(on);
            }
            var ids = data.at(cur);
            for (int i = 0; i < ids.size(); i++) {
                Span s = data.spans.get(ids.getInt(i));
                if (s != null && component.add(s.other(cur))) q.enqueue(s.other(cur));
            }
        }
        // Segment by (node, tier): spans of different tiers meeting at a node
        // form separate networks.
        Map<Long, EnumSet<CableTier>> done = new HashMap<>();
        for (long node : component) {
            // Unloaded nodes and open fuses are never used as seeds.
            if (!nodeLoaded(node) || fuseOpen(node)) continue;
            var ids = data.at(node);
            for (int i = 0; i < ids.size(); i++) {
                Span s = data.spans.get(ids.getInt(i));
                if (s != null && !done.computeIfAbsent(node, k -> EnumSet.noneOf(CableTier.class)).contains(s.tier))
                    build(node, s.tier, done);
            }
        }
        Allanex.LOG.debug("[grid] rebuild from {} touched {} nodes", BlockPos.of(start), component.size());
    }

    private void build(long seed, CableTier tier, Map<Long, EnumSet<CableTier>> done) {
        LongArrayList nodes = new LongArrayList();
        List<Span> spans = new ArrayList<>();
        var q = new LongArrayFIFOQueue();
        q.enqueue(seed);
        // The seed is marked done even when it yields no network, so it is not tried again in this
        // rebuild.
        done.computeIfAbsent(seed, k -> EnumSet.noneOf(CableTier.class)).add(tier);
        while (!q.isEmpty()) {
            long cur = q.dequeueLong();
            nodes.add(cur);
            var ids = data.at(cur);
            for (int i = 0; i < ids.size(); i++) {
                Span s = data.spans.get(ids.getInt(i));
                if (s == null || s.tier != tier) continue;
                long o = s.other(cur);
                // A span is active only if its far end is loaded, neither end has an open fuse,
                // and it is not blocked. Inactive spans are flagged but do not carry the flood
                // further.
                boolean active = nodeLoaded(o) && !fuseOpen(cur) && !fuseOpen(o) && !s.blocked;
                s.active = active;
                if (active) {
                    // Each span is added only from its a end, so it lands in the list once even
                    // though the walk reaches both of its ends.
                    if (s.a == cur) spans.add(s);
                    if (done.computeIfAbsent(o, k -> EnumSet.noneOf(CableTier.class)).add(tier)) q.enqueue(o);
                }
            }
        }
        // A group with no active span becomes no network.
        if (spans.isEmpty()) return;

        GridNetwork net = new GridNetwork(nextNetId++, tier);
        net.nodes.addAll(nodes);
        net.spans.addAll(spans);
        attachMembers(net);
        net.buildTree();
        networks.add(net);
        // The first network at a node goes into byNode and a later one into second.
        for (long n : nodes) if (byNode.containsKey(n)) second.put(n, net); else byNode.put(n, net);
    }

    private void dropNetwork(GridNetwork net) {
        networks.remove(net);
        for (long n : net.nodes) {
            if (byNode.get(n) == net) {
                byNode.remove(n);
                var other = second.remove(n);
                // When the byNode network goes, the second one moves up, so byNode stays filled
                // wherever any network remains.
                if (other != null) byNode.put(n, other);
            } else if (second.get(n) == net) {
                second.remove(n);
            }
        }
        // dead is read by the capability caches' validity check, so caches built for this network
        // stop counting as valid.
        net.dead = true;
    }

    /** (Re)collect members, injectors and foreign taps for the nodes in a network. */
    void attachMembers(GridNetwork net) {
        net.members.clear();
        net.foreign.clear();
        net.injectors.clear();
        // Deduplicates by identity: a member is keyed by its buffer, or by itself when it has
        // none, so one buffer reached from several nodes is attached only once.
        Set<Object> seen = Collections.newSetFromMap(new IdentityHashMap<>());
        for (long node : net.nodes) {
            BlockPos pos = BlockPos.of(node);
            BlockEntity be = level.getBlockEntity(pos);
            // A multi-port member joins the network with its interface for this tier.
            GridMember own = be instanceof GridMultiMember mm ? mm.gridSide(net.tier)
                    : be instanceof GridMember gm ? gm : null;
            if (own != null && seen.add(own.gridBuffer() == null ? own : own.gridBuffer()))
                net.members.add(new GridNetwork.Attached(own, node));
            if (be instanceof GridInjector inj && seen.add(inj)) net.injectors.add(inj);
            // At a tapping connector, each neighbouring non-connector block joins
            // as a member, or as a cached foreign tap if it only offers energy.
            if (level.getBlockState(pos).getBlock() instanceof GridConnector c && c.tapsNeighbours()) {
                for (Direction d : Direction.values()) {
                    BlockPos np = pos.relative(d);
                    // Neighbouring connectors are never taps; they join through spans instead.
                    if (level.getBlockState(np).getBlock() instanceof GridConnector) continue;
                    BlockEntity nbe = level.getBlockEntity(np);
                    GridMember tap = Grid.memberAt(level, np);
                    if (tap != null) {
                        if (seen.add(tap.gridBuffer()))
                            net.members.add(new GridNetwork.Attached(tap, node));
                        continue;
                    }
                    if (nbe == null) continue;
                    if (level.getCapability(Capabilities.Energy.BLOCK, np, d.getOpposite()) != null) {
                        BlockCapabilityCache<EnergyHandler, Direction> cache = BlockCapabilityCache.create(
                                Capabilities.Energy.BLOCK, level, np, d.getOpposite(),
                                () -> !net.dead, () -> net.tapsDirty = true);
                        net.foreign.add(new GridNetwork.Foreign(cache, node));
                    }
                }
            }
        }
    }

    /**
     * Tests loading at the node's block position in this level.
     */
    boolean nodeLoaded(long node) { return level.isLoaded(BlockPos.of(node)); }

    // ---- sync -------------------------------------------------------------------

    void sendChunk(ServerPlayer player, ChunkPos chunk) {
        List<SpanListPayload.Entry> list = new ArrayList<>();
        // Sends full entries for every span with either end in the chunk, in one payload, or none
        // if the list is empty.
        for (Span s : data.spans.values())
            if (inChunk(s.a, chunk) || inChunk(s.b, chunk)) list.add(entry(s));
        if (!list.isEmpty()) AllanexNetwork.toPlayer(player, new SpanListPayload(list));
    }

    /**
     * A player left a chunk's view. Every span that touched it is revoked,
     * unless its far end lies in another chunk the player still tracks.
     */
    void unsendChunk(ServerPlayer player, ChunkPos chunk) {
        List<SpanListPayload.Entry> list = new ArrayList<>();
        for (Span s : data.spans.values()) {
            boolean ina = inChunk(s.a, chunk), inb = inChunk(s.b, chunk);
            if (!ina && !inb) continue;
            long other = ina ? s.b : s.a;
            ChunkPos oc = ChunkPos.containing(BlockPos.of(other));
            // A span with both ends in the chunk is always revoked. A span with one end there is
            // kept while the player still tracks the chunk holding its far end.
            if (!ina || !inb)
                if (player.getChunkTrackingView().contains(oc.x(), oc.z()))
                    continue; // still drawn from the other end
            // Revocation entries carry the removal flag with zeroed geometry and state.
            list.add(new SpanListPayload.Entry(s.id, true, Vec3.ZERO, Vec3.ZERO, s.tier, 0, 0, 0, false));
        }
        if (!list.isEmpty()) AllanexNetwork.toPlayer(player, new SpanListPayload(list));
    }

    void broadcast(Span s, boolean remove) {
        SpanListPayload p = new SpanListPayload(List.of(remove
                ? new SpanListPayload.Entry(s.id, true, Vec3.ZERO, Vec3.ZERO, s.tier, 0, 0, 0, false)
                : entry(s)));
        ChunkPos ca = ChunkPos.containing(BlockPos.of(s.a)), cb = ChunkPos.containing(BlockPos.of(s.b));
        AllanexNetwork.toTracking(level, ca, p);
        // Sent to players tracking either end's chunk, and only once when both ends share a chunk.
        if (!ca.equals(cb)) AllanexNetwork.toTracking(level, cb, p);
    }

    private void syncStates() {
        Map<ChunkPos, List<SpanStatePayload.Entry>> byChunk = new HashMap<>();
        for (Span s : data.spans.values()) {
            // Sag and temperature map to 0–255, and load maps to hundredths up to 2.55, so load
            // 1.234 becomes 123.
            byte h = (byte) Math.round(Math.min(1f, s.sagH()) * 255);
            byte l = (byte) (int) Math.round(Math.min(2.55, s.load) * 100.0);
            byte t = (byte) Math.round(Math.min(1f, s.temp) * 255);
            // Quantized-change gate: activity is the fourth dirty bit — a
            // span turning live or dark must reach clients even when quiet.
            if (Math.abs((h & 0xFF) - (s.sentHeat & 0xFF)) <= 2
                    && Math.abs((l & 0xFF) - (s.sentLoad & 0xFF)) <= 2
                    && Math.abs((t & 0xFF) - (s.sentTemp & 0xFF)) <= 2
                    && s.slip == s.sentSlip && s.active == s.sentActive) continue;
            // The sent values change only when an update goes out, so slow drift builds up until
            // it exceeds 2 steps and is then sent.
            s.sentHeat = h;
            s.sentLoad = l;
            s.sentTemp = t;
            s.sentSlip = s.slip;
            s.sentActive = s.active;
            var e = new SpanStatePayload.Entry(s.id, h, l, t, s.slip, s.active);
            byChunk.computeIfAbsent(ChunkPos.containing(BlockPos.of(s.a)), k -> new ArrayList<>()).add(e);
            ChunkPos cb = ChunkPos.containing(BlockPos.of(s.b));
            // A span across two chunks is queued for both, so players tracking either end get it.
            if (!cb.equals(ChunkPos.containing(BlockPos.of(s.a))))
                byChunk.computeIfAbsent(cb, k -> new ArrayList<>()).add(e);
        }
        byChunk.forEach((c, list) -> AllanexNetwork.toTracking(level, c, new SpanStatePayload(list)));
    }

    static SpanListPayload.Entry entry(Span s) {
        // Full entry with both attachment points, tier, sag, load, temperature and activity.
        return new SpanListPayload.Entry(s.id, false, s.attachA, s.attachB, s.tier, s.sagH(), s.load, s.temp, s.active);
    }

    private static boolean inChunk(long node, ChunkPos c) {
        // Arithmetic shift by 4 gives the chunk coordinate, negatives included: block x = -1 lies
        // in chunk -1.
        return (BlockPos.getX(node) >> 4) == c.x() && (BlockPos.getZ(node) >> 4) == c.z();
    }
}
