package dev.allanex.energy;

import com.klikli_dev.magicparticleslib.premade.particle.electricarc.ElectricArcParticleOptions;

import dev.allanex.Allanex;
import dev.allanex.colony.ColonyMemory;
import dev.allanex.colony.ColonySensors;
import dev.allanex.config.AllanexConfig;
import dev.allanex.network.AllanexNetwork;
import dev.allanex.network.LightningPulsePayload;
import dev.allanex.registry.AllanexAdvancements;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexSounds;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.entity.LightningBolt;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.nikdo53.tinymultiblocklib.blockentities.IMultiBlockEntity;

import org.jspecify.annotations.Nullable;

/**
 * <h2>Lightning.</h2>
 * When a real bolt joins a server level it is redirected: onto the tip of the nearest valid
 * lightning mast in range, or else onto the highest conducting grid node nearby. A bolt that
 * lands on a node starts a pulse that walks the conducting spans; its effects (arcs, fuse
 * trips, capacitor charging, machine surges) are played out step by step over the following
 * server ticks.
 */
public final class Lightning {

    /** Registered lightning-mast sites per level. */
    private static final Map<ServerLevel, Set<BlockPos>> MASTS = new IdentityHashMap<>();
    /**
     * One list for all levels. tick() only advances the pulses of the level it is called for.
     */
    private static final List<Pulse> PULSES = new ArrayList<>();

    /** @param node the grid node (the node's own block) the wave reaches at this tick */
    private record Step(long tick, BlockPos node, String action, @Nullable BlockPos target) {}
    /**
     * next is a one-element array so the cursor can move forward inside the removeIf lambda; the
     * record itself cannot change.
     */
    private record Pulse(ServerLevel level, List<Step> steps, int[] next) {}
    /** Dijkstra state for one pulse: the first wave to reach a node travelled the fastest. */
    private record Arrival(double time, long node, int spanId, double startTime, boolean fromA) {}

    private Lightning() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(Lightning::onJoin);
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            if (e.getLevel() instanceof ServerLevel sl) tick(sl);
        });
    }

    public static void addMast(ServerLevel level, BlockPos pos) {
        MASTS.computeIfAbsent(level, k -> new HashSet<>()).add(pos.immutable());
    }

    public static void removeMast(ServerLevel level, BlockPos pos) {
        Set<BlockPos> s = MASTS.get(level);
        if (s != null) s.remove(pos);
    }

    private static void onJoin(EntityJoinLevelEvent e) {
        if (!(e.getEntity() instanceof LightningBolt bolt)) return;
        // Only live, damaging bolts are redirected. A bolt read back from a save is skipped, so a
        // reload does not strike a second time.
        if (!(e.getLevel() instanceof ServerLevel level) || bolt.visualOnly || e.loadedFromDisk()) return;
        strike(level, bolt);
    }

    /** A bolt just came to life. */
    public static void strike(ServerLevel level, LightningBolt bolt) {
        Vec3 at = bolt.position();
        // A valid mast within its radius takes the bolt first: the bolt is moved onto the tip,
        // made visual-only, and the mast records the strike; no pulse travels.
        LightningMastBlockEntity mast = nearestMast(level, at);
        if (mast != null) {
            BlockPos top = mast.top();
            // The bolt lands on the block above the tip, at its horizontal centre.
            bolt.setPos(top.getX() + 0.5, top.getY() + 1, top.getZ() + 0.5);
            // A visual-only bolt still shows but no longer burns or hurts anything.
            bolt.setVisualOnly(true);
            ColonySensors.strike(level, top);
            mast.strike();
            return;
        }
        long node = attractNode(level, at);
        if (node == Long.MIN_VALUE) {
            ColonySensors.strike(level, BlockPos.containing(at));  // nothing attracted it: the strike is still sensed
            return;
        }
        ColonySensors.strike(level, BlockPos.of(node));
        // Move the bolt onto the attach point of the node it hit.
        Vec3 hit = attach(level, node);
        bolt.setPos(hit.x, hit.y, hit.z);
        Allanex.LOG.info("[lightning] bolt at {} moved to node {}",
                BlockPos.containing(at).toShortString(), BlockPos.of(node).toShortString());
        startPulse(level, node);
    }

    /** The nearest valid registered mast within the configured horizontal radius, if any. */
    private static @Nullable LightningMastBlockEntity nearestMast(ServerLevel level, Vec3 at) {
        double r = AllanexConfig.LIGHTNING_MAST_RADIUS.get();
        LightningMastBlockEntity best = null;
        double bestD = Double.MAX_VALUE;
        for (BlockPos p : MASTS.getOrDefault(level, Set.of())) {
            if (!(level.getBlockEntity(p) instanceof LightningMastBlockEntity m) || !m.valid()) continue;
            // Only horizontal distance counts, measured to the registered block's centre; height
            // plays no part.
            double d = Math.hypot(p.getX() + 0.5 - at.x, p.getZ() + 0.5 - at.z);
            // On an exact tie the first mast found is kept, and the set has no fixed order.
            if (d <= r && d < bestD) { best = m; bestD = d; }
        }
        return best;
    }

    /** Where a bolt claims a node: the attach point of the first span at it, the block centre otherwise. */
    private static Vec3 attach(ServerLevel level, long node) {
        GridSavedData data = Grid.of(level).data();
        IntArrayList ids = data.at(node);
        for (int i = 0; i < ids.size(); i++) {
            Span s = data.spans.get(ids.getInt(i));
            if (s != null) return s.a == node ? s.attachA : s.attachB;
        }
        return Vec3.atCenterOf(BlockPos.of(node));
    }

    /**
     * Attraction reads node HEIGHT: the highest conducting node within the attract radius,
     * no more than 8 blocks below the strike, wins; ties go to the lower node key.
     */
    private static long attractNode(ServerLevel level, Vec3 at) {
        int r = AllanexConfig.SPAN_ATTRACT_RADIUS.get();
        GridSavedData data = Grid.of(level).data();
        long best = Long.MIN_VALUE;
        double bestY = -Double.MAX_VALUE;
        // The loops cover every chunk that touches the square of ±r blocks. Shifting by 4 floors,
        // so for at.x = -3 and r = 8 the chunks run from -11>>4 = -1 to 5>>4 = 0.
        for (int cx = ((int) Math.floor(at.x) - r) >> 4, cx1 = ((int) Math.floor(at.x) + r) >> 4; cx <= cx1; cx++)
            for (int cz = ((int) Math.floor(at.z) - r) >> 4, cz1 = ((int) Math.floor(at.z) + r) >> 4; cz <= cz1; cz++) {
                for (long node : data.nodesIn(ChunkPos.pack(cx, cz))) {
                    if (!conducts(data, node)) continue;
                    Vec3 a = attach(level, node);
                    // The radius and the 8-block drop are checked against the attach point, not
                    // the node block.
                    if (Math.hypot(a.x - at.x, a.z - at.z) > r || a.y < at.y - 8) continue;
                    // Heights within 1e-9 count as equal, so rounding noise cannot override the
                    // lower-key tie rule.
                    if (a.y > bestY + 1.0e-9 || (Math.abs(a.y - bestY) <= 1.0e-9 && node < best)) {
                        best = node;
                        bestY = a.y;
                    }
                }
            }
        return best;
    }

    private static boolean conducts(GridSavedData data, long node) {
        IntArrayList ids = data.at(node);
        for (int i = 0; i < ids.size(); i++) {
            Span s = data.spans.get(ids.getInt(i));
            if (s != null && s.tier.conductsLightning) return true;
        }
        return false;
    }

    /**
     * Walk the conducting spans from the struck node and judge every node the pulse comes to:
     * it passes, trips a fuse, is stopped by an arrester, charges a capacitor bank or blows a
     * machine. Dijkstra by arrival time: because the queue pops in time order, the first
     * arrival to reach a node is the earliest one, and no node is visited twice.
     */
    static void startPulse(ServerLevel level, long start) {
        GridLevel g = Grid.of(level);
        long now = level.getGameTime();
        double speed = AllanexConfig.LIGHTNING_PULSE_SPEED.get();
        PriorityQueue<Arrival> queue = new PriorityQueue<>((x, y) ->
                x.time != y.time ? Double.compare(x.time, y.time)
                        : Long.compare(x.node, y.node));  // ties broken by node for a deterministic order
        // A node can be queued more than once as faster routes are found; the done check at the
        // poll drops the stale entries.
        Map<Long, Double> best = new HashMap<>();
        LongOpenHashSet done = new LongOpenHashSet();
        List<Step> steps = new ArrayList<>();
        List<LightningPulsePayload.Entry> visual = new ArrayList<>();
        // spanId -1 marks the origin, so it draws no span and heats nothing.
        queue.add(new Arrival(0, start, -1, 0, false));
        best.put(start, 0.0);
        boolean ended = false;
        while (!queue.isEmpty() && !ended) {
            Arrival a = queue.poll();
            if (!done.add(a.node)) continue;
            if (a.spanId >= 0) {
                Span via = g.data().spans.get(a.spanId);
                if (via != null) {
                    // The drawn segment starts at the whole tick the wave left the previous node;
                    // fromA gives its direction along the span.
                    visual.add(new LightningPulsePayload.Entry(a.spanId, now + (long) Math.floor(a.startTime), a.fromA));
                    heat(via, now);
                }
            }
            // Rounding up means no effect plays before the wave arrives. A span of length 10 at
            // speed 4 takes 2.5, so the step plays at now + 3.
            long tick = now + (long) Math.ceil(a.time);
            BlockPos pos = BlockPos.of(a.node);
            String action = "pass";
            BlockPos target = null;
            // A fuse box is judged first, so it trips even with an arrester above it. Otherwise
            // the first capacitor bank or unprotected machine, in Direction order, decides the
            // action.
            if (level.getBlockEntity(pos) instanceof FuseBoxBlockEntity) {
                action = "fuse";
            } else if (!arresterAbove(level, pos)) {
                for (BlockPos m : machines(level, pos)) {
                    if (level.getBlockEntity(m) instanceof CapacitorBankBlockEntity) { action = "capacitor"; target = m; break; }
                    // A protected machine is passed over and the next one is checked.
                    if (!protectedMachine(level, m)) { action = "surge"; target = m; break; }
                }
            } else {
                action = "arrester";
            }
            steps.add(new Step(tick, pos, action, target));
            if (!action.equals("pass")) {
                ended = !action.equals("arrester");  // an arrester stops the pulse at this node only; anything else ends the walk
                continue;
            }
            // Only conducting spans carry the pulse on.
            IntArrayList ids = g.data().at(a.node);
            for (int i = 0; i < ids.size(); i++) {
                Span s = g.data().spans.get(ids.getInt(i));
                if (s == null || !s.tier.conductsLightning) continue;
                long other = s.other(a.node);
                double t = a.time + s.length / speed;
                if (!done.contains(other) && t < best.getOrDefault(other, Double.MAX_VALUE)) {
                    best.put(other, t);
                    queue.add(new Arrival(t, other, s.id, a.time, s.a == a.node));
                }
            }
        }
        // A walk that ran out of nodes without ending fades at the last one.
        if (!ended && !steps.isEmpty()) {
            Step last = steps.get(steps.size() - 1);
            steps.add(new Step(last.tick, last.node, "fade", null));
        }
        // Nearby entities are hurt at once at the strike point; they do not wait for the steps.
        hurtNear(level, attach(level, start));
        // The whole visual path is sent once, up front. Clients within 160 blocks replay it using
        // the speed.
        AllanexNetwork.toNear(level, Vec3.atCenterOf(BlockPos.of(start)), 160, new LightningPulsePayload(visual, (float) speed));
        PULSES.add(new Pulse(level, steps, new int[1]));
        Allanex.LOG.info("[lightning] pulse from {}: {} node arrivals, end {}", BlockPos.of(start).toShortString(), steps.size(),
                steps.isEmpty() ? "none" : steps.get(steps.size() - 1).action);
    }

    /** Marks a span as struck and adds strike heat according to its tier. */
    private static void heat(Span s, long now) {
        s.struckAt = now;
        switch (s.tier) {
            case COPPER -> s.heat += 0.30f;
            case INSULATED -> s.heat += 0.20f;
            case HV -> s.heat += 0.10f;
            case SUPERCONDUCTOR -> s.temp += 0.25f;
            default -> { }
        }
    }

    private static void hurtNear(ServerLevel level, Vec3 at) {
        for (LivingEntity le : level.getEntitiesOfClass(LivingEntity.class, new AABB(at, at).inflate(1.5)))
            if (le.position().distanceTo(at) <= 1.5 + le.getBbWidth())
                le.hurtServer(level, level.damageSources().lightningBolt(), 5.0f);
    }

    /** A connector's attach point, otherwise the topmost cell of the multiblock stacked above the node. */
    public static BlockPos top(Level level, BlockPos node) {
        if (level.getBlockState(node).getBlock() instanceof GridConnector c)
            return BlockPos.containing(c.attachPoint(node, level.getBlockState(node)));
        BlockPos p = node;
        while (level.getBlockEntity(p.above()) instanceof IMultiBlockEntity m && m.getCenter().equals(node)) p = p.above();
        return p;
    }

    private static boolean arresterAbove(Level level, BlockPos node) {
        // The arrester has to sit directly above the topmost cell.
        return level.getBlockState(top(level, node).above()).is(AllanexBlocks.LIGHTNING_ARRESTER.get());
    }

    /** Machines a node feeds: for a plain node, the node itself if it is a grid member other than a
     * lightning mast; for a connector, each adjacent grid member or energy-capable block. */
    private static List<BlockPos> machines(ServerLevel level, BlockPos node) {
        List<BlockPos> out = new ArrayList<>();
        if (!(level.getBlockState(node).getBlock() instanceof GridConnector)) {
            if (Grid.memberAt(level, node) != null && !(level.getBlockEntity(node) instanceof LightningMastBlockEntity)) out.add(node);
            return out;
        }
        for (Direction d : Direction.values()) {
            BlockPos np = node.relative(d);
            // Neighbouring connectors are other nodes, not machines.
            if (level.getBlockState(np).getBlock() instanceof GridConnector) continue;
            BlockEntity be = level.getBlockEntity(np);
            if (be instanceof IMultiBlockEntity m && !m.isCenter()) np = m.getCenter();  // a multiblock part counts as its center
            if (Grid.memberAt(level, np) != null
                    || (be != null && level.getCapability(Capabilities.Energy.BLOCK, np, d.getOpposite()) != null))
                out.add(np.immutable());
        }
        return out;
    }

    private static boolean protectedMachine(ServerLevel level, BlockPos machine) {
        BlockPos topPos = top(level, machine);
        // An arrester on any side of any cell, from the machine up to its top, protects it.
        for (BlockPos p = machine; p.getY() <= topPos.getY(); p = p.above())
            for (Direction d : Direction.values())
                if (level.getBlockState(p.relative(d)).is(AllanexBlocks.LIGHTNING_ARRESTER.get())) return true;
        return false;
    }

    private static void tick(ServerLevel level) {
        long now = level.getGameTime();
        PULSES.removeIf(p -> {
            if (p.level != level) return false;
            while (p.next[0] < p.steps.size() && p.steps.get(p.next[0]).tick <= now) apply(level, p.steps.get(p.next[0]++));
            return p.next[0] >= p.steps.size();
        });
    }

    private static void apply(ServerLevel level, Step s) {
        // The attach point is read again at apply time, so the effects follow the span layout as
        // it stands then.
        Vec3 at = attach(level, s.node.asLong());
        RandomSource rnd = level.getRandom();
        // Arcs and a sound at every step the pulse reaches.
        for (int i = 0; i < 3; i++) {
            Vec3 tgt = at.add(rnd.nextDouble() * 2 - 1, rnd.nextDouble() - 0.5, rnd.nextDouble() * 2 - 1);
            level.sendParticles(new ElectricArcParticleOptions(tgt, 0xFFDDF4FF, 1.0f, rnd.nextInt(), 3),
                    at.x, at.y, at.z, 1, 0, 0, 0, 0);
        }
        level.playSound(null, at.x, at.y, at.z, AllanexSounds.of("lightning.pulse"), SoundSource.BLOCKS, 0.8f, 1.4f);
        switch (s.action) {
            case "fade" -> level.sendParticles(ParticleTypes.ELECTRIC_SPARK, at.x, at.y, at.z, 10, 0.3, 0.3, 0.3, 0.1);
            case "capacitor" -> {
                // If the bank is gone by this tick, nothing happens.
                if (level.getBlockEntity(s.target) instanceof CapacitorBankBlockEntity c) {
                    // The bank needs room for the full 120,000; with less room it is destroyed
                    // instead of charged.
                    int surge = 60_000 * 2;
                    if (c.buffer().room() < surge) level.destroyBlock(s.target, true);
                    else c.absorbLightning(surge);
                }
            }
            case "surge" -> surge(level, s.node, s.target);
            case "fuse" -> Grid.of(level).tripFuse(s.node.asLong(), "lightning");
            default -> { }
        }
    }

    private static void surge(ServerLevel level, BlockPos node, BlockPos machine) {
        // With surges disabled, only sparks show and the machine survives.
        if (!AllanexConfig.LIGHTNING_SURGE_ENABLED.get()) {
            level.sendParticles(ParticleTypes.ELECTRIC_SPARK, machine.getX() + 0.5, machine.getY() + 0.5, machine.getZ() + 0.5, 10, 0.3, 0.3, 0.3, 0.1);
            return;
        }
        Vec3 c = Vec3.atCenterOf(machine);
        // The network is read before the machine is destroyed. With no network, 0 is recorded.
        GridNetwork network = Grid.of(level).network(node.asLong());
        level.explode(null, c.x, c.y, c.z, 1.5f, false, Level.ExplosionInteraction.NONE); // no block damage from the blast
        level.destroyBlock(machine, true);
        level.sendParticles(ParticleTypes.LARGE_SMOKE, c.x, c.y, c.z, 12, 0.4, 0.4, 0.4, 0.02);
        level.playSound(null, machine, AllanexSounds.of("surge.blow"), SoundSource.BLOCKS, 1.0f, 1.3f);
        // The colony remembers the surge and which grid network it came through.
        ColonyMemory.at(level, machine, "lightning_surge", String.valueOf(network == null ? 0 : network.id));
        AllanexAdvancements.awardNear(level, c, "power/surge");
        Allanex.LOG.info("[lightning] surge destroyed the machine at {}", machine.toShortString());
    }
}
