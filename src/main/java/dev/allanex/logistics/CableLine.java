package dev.allanex.logistics;

import dev.allanex.Allanex;
import dev.allanex.config.AllanexConfig;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexSounds;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.WeakHashMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Server-side run state for one cable-car line: gondola spawning and retirement, travel along the loop, the dwell at
 * the two stations, wind hold with hysteresis, obstruction detection, unloading and loading, and save/load.
 */
public final class CableLine {
    /** Loop units advanced per tick at full speed. */
    public static final int SPEED_PU = 300;
    /** Energy drawn per tick while running or dwelling. */
    public static final int FE_PER_TICK = 64;
    /** Dwell at a stop: at least STOP_MIN ticks; gondolas that aren't full may leave after STOP_MAX ticks. */
    public static final int STOP_MIN = 60;
    public static final int STOP_MAX = 200;
    /** Hang swing (degrees) above which the gondola rolls SLOWED at 150 pu/t. */
    public static final double SLOW_DEGREES = 30;
    /** Hang swing (degrees) under which the wind hold lifts... */
    public static final double RESUME_DEGREES = 20;
    /** ...after staying under it for this many ticks. */
    public static final int RESUME_TICKS = 100;

    /**
     * Saved by ordinal, so new values belong at the end; reordering changes what existing saves
     * load as.
     */
    public enum State {
        RUNNING, SLOWED, WIND_HOLD, OBSTRUCTED, PARKED, NO_POWER, PAUSED, NO_GONDOLAS;

        public String key() {
            // Locale.ROOT keeps the translation key the same under any default locale.
            return "state.allanex.cable_car." + name().toLowerCase(Locale.ROOT);
        }
    }

    /** Registered lines per level, keyed by the owning station's position. */
    private static final Map<Level, Map<Long, CableLine>> LIVE = new WeakHashMap<>();

    private final CableCarStationBlockEntity owner;
    /**
     * Ids in loop order. Within a tick, index i here matches index i of the resolved list, because
     * resolve keeps the order and reconfigure adds to and removes from both lists together.
     */
    private final List<UUID> gondolas = new ArrayList<>();
    private CableGeometry geo;
    private List<ChunkPos> chunks;

    /** Loop position of the first gondola; increases as the line moves. */
    private long offset;
    /** Gondolas wanted; reconciled with the spawned ones while stopped. */
    private int target = 1;
    /**
     * Starts stopped so the first tick runs reconfigure and spawns gondolas.
     */
    private boolean stopped = true;
    private int stopTicks;
    /** Idle at a stop with nothing to carry. */
    private boolean parked;
    /**
     * Wind hold flag; calmTicks counts consecutive calm ticks only while it is set.
     */
    private boolean hold;
    private int calmTicks;
    private @Nullable BlockPos obstruction;
    private State state = State.NO_GONDOLAS;
    private double maxSwing;
    /** Loop units advanced on the last tick. */
    private int moved;

    CableLine(CableCarStationBlockEntity owner, CableGeometry geo) {
        this.owner = owner;
        this.geo = geo;
        this.chunks = List.copyOf(geo.chunks());
        this.offset = geo.stopA();
    }

    /** Number of lines in wind hold. */
    public static int windHoldLines(Level level) {
        return (int) LIVE.getOrDefault(level, Map.of()).values().stream()
                .filter(l -> l.state == State.WIND_HOLD).count();
    }

    /** The blocking positions of obstructed lines. */
    public static List<BlockPos> obstructed(Level level) {
        List<BlockPos> out = new ArrayList<>();
        for (CableLine l : LIVE.getOrDefault(level, Map.of()).values()) {
            if (l.state == State.OBSTRUCTED && l.obstruction != null) out.add(l.obstruction);
        }
        return out;
    }

    /** Number of lines running or slowed. */
    public static int runningLines(Level level) {
        return (int) LIVE.getOrDefault(level, Map.of()).values().stream()
                .filter(l -> l.state == State.RUNNING || l.state == State.SLOWED).count();
    }

    void register(Level level) {
        // put replaces this station's entry, so registering on every tick changes nothing after
        // the first time.
        LIVE.computeIfAbsent(level, k -> new HashMap<>()).put(owner.getBlockPos().asLong(), this);
    }

    void unregister(Level level) {
        Map<Long, CableLine> m = LIVE.get(level);
        if (m == null) return;
        // Two-argument remove drops the entry only if it still maps to this line, so a newer line
        // at the same position stays.
        m.remove(owner.getBlockPos().asLong(), this);
    }

    // ==================== read side ====================

    public CableGeometry geometry() { return geo; }

    public State state() { return state; }

    public @Nullable BlockPos obstruction() { return obstruction; }

    public double maxSwing() { return maxSwing; }

    public boolean stopped() { return stopped; }

    /** Loop units advanced on the last tick. */
    public int movedLastTick() { return moved; }

    public int target() { return target; }

    public int maxCount() {
        // Two gondolas per 16 blocks of chord, floored and kept within 1 to 8. For example, chord
        // 40 gives floor(80/16) = 5, and chord 5 gives 1.
        return Math.max(1, Math.min(8, (int) Math.floor(2d * geo.chord / 16d)));
    }

    /** Set the wanted number of gondolas; reconciled with the spawned gondolas while stopped. */
    public void setTarget(int n) {
        // Kept within 1..maxCount(); the roster follows only at the next reconfigure.
        target = Math.clamp(n, 1, maxCount());
        owner.setChanged();
    }

    public int count() { return gondolas.size(); }

    public boolean holds(UUID id) { return gondolas.contains(id); }

    /** The live gondola entities that can be resolved in this level. */
    public List<GondolaEntity> gondolas(ServerLevel sl) {
        List<GondolaEntity> out = new ArrayList<>();
        for (UUID id : gondolas) {
            if (sl.getEntity(id) instanceof GondolaEntity g && g.isAlive()) out.add(g);
        }
        return out;
    }

    public long position(int i) {
        // Spreads gondolas evenly by count: with loopPu 12000 and 3 gondolas they sit at offset,
        // offset + 4000 and offset + 8000. The product is a long so it cannot overflow int. The
        // result is not wrapped, so callers reduce it modulo the loop.
        return offset + (long) i * geo.loopPu() / Math.max(1, gondolas.size());
    }

    /** Whether every chunk the line spans, and its entities, is loaded. */
    private boolean loaded(ServerLevel sl) {
        for (ChunkPos c : chunks) {
            // An entity in an unloaded chunk would not resolve and would be dropped from the
            // roster, so the whole line waits until everything is loaded.
            if (!sl.isLoaded(c.getWorldPosition()) || !sl.areEntitiesLoaded(c.pack())) return false;
        }
        return true;
    }

    private static Predicate<BlockState> stations() {
        return st -> st.is(AllanexBlocks.CABLE_CAR_STATION.get());
    }

    void pause(Level level) {
        register(level);
        moved = 0;
        state = State.PAUSED;
    }

    // ==================== the ticker ====================

    void tick(ServerLevel sl, CableCarStationBlockEntity other) {
        register(sl);
        moved = 0;
        if (!loaded(sl)) { state = State.PAUSED; return; }

        List<GondolaEntity> gs = resolve(sl);
        // Reconfigure only while stopped, or when no gondola is left.
        if (stopped || gs.isEmpty()) gs = reconfigure(sl, gs);
        if (gs.isEmpty()) { state = State.NO_GONDOLAS; return; }

        // 1. swing every gondola; keep the first blocking position found
        BlockPos hit = null;
        maxSwing = 0;
        for (int i = 0; i < gs.size(); i++) {
            // swing runs for every gondola even after a hit, so maxSwing covers all of them.
            BlockPos h = gs.get(i).swing(sl, geo, geo.hang(position(i)), stations());
            if (hit == null) hit = h;
            maxSwing = Math.max(maxSwing, gs.get(i).swingDegrees());
        }

        // 2. wind hold with hysteresis
        updateHold();

        // 3. look-ahead: what any gondola would hit after the next step
        if (hit == null && !stopped && !hold) {
            // Same speed rule as move(): half speed above SLOW_DEGREES, so the check looks at the
            // step that would actually be taken.
            hit = aheadBlocked(sl, gs, maxSwing > SLOW_DEGREES ? (int) (SPEED_PU * 0.5) : SPEED_PU);
        }

        // obstruction still holds last tick's value here. Once a block clears it becomes null, so
        // a later obstruction sounds and logs again.
        if (hit != null && obstruction == null) {
            // Sound and log once per new obstruction.
            Vec3 g = gs.get(0).position();
            sl.playSound(null, BlockPos.containing(g), AllanexSounds.of("gondola_strike"), SoundSource.BLOCKS, 0.8f, 0.8f);
            Allanex.LOG.info("[cable car] line {} obstructed at {}", owner.getBlockPos().toShortString(), hit.toShortString());
        }
        obstruction = hit;

        // 4. state machine + movement
        if (obstruction != null) {
            state = State.OBSTRUCTED;
        } else if (hold) {
            state = State.WIND_HOLD;
            // gust particles around each gondola every 10 ticks
            if (sl.getGameTime() % 10 == 0) {
                for (GondolaEntity g : gs) {
                    sl.sendParticles(ParticleTypes.SMALL_GUST, g.getX(), g.getY() + 1, g.getZ(), 2, 0.8, 0.4, 0.8, 0);
                }
            }
        } else if (stopped) {
            serveStop(sl, other, gs);
        } else {
            move(sl, other, gs);
        }

        // 5. place every gondola on the rope; sync the swing every other tick
        for (int i = 0; i < gs.size(); i++) {
            gs.get(i).place(geo.hang(position(i)), geo.yaw());
            if (sl.getGameTime() % 2 == 0) gs.get(i).syncSwing();
        }

        // Dwelling at a stop also reports RUNNING, so both stations show as running then too.
        boolean running = state == State.RUNNING || state == State.SLOWED;
        owner.setRunning(running);
        other.setRunning(running);
        // running sound every 20 t, while moving
        if (moved > 0 && sl.getGameTime() % 20 == 0) {
            sl.playSound(null, owner.getBlockPos(), AllanexSounds.of("cable_car_run"), SoundSource.BLOCKS, 0.3f, 0.5f);
        }
    }

    /** Resolves the gondola entities, dropping those that are dead, falling or not found. */
    private List<GondolaEntity> resolve(ServerLevel sl) {
        List<GondolaEntity> out = new ArrayList<>();
        // Iterates a copy because dead ids are removed from the list inside the loop.
        for (UUID id : List.copyOf(gondolas)) {
            if (sl.getEntity(id) instanceof GondolaEntity g && g.isAlive() && !g.falling()) {
                out.add(g);
            } else {
                Allanex.LOG.info("[cable car] gondola {} of line {} is gone", id, owner.getBlockPos().toShortString());
                gondolas.remove(id);
                owner.setChanged();
            }
        }
        return out;
    }

    private void updateHold() {
        double holdDeg = AllanexConfig.GONDOLA_HOLD_DEGREES.get();
        if (hold) {
            // Any tick at or above RESUME_DEGREES restarts the count, and the hold lifts after 100
            // consecutive calmer ticks. The hold begins only above the configured angle.
            calmTicks = maxSwing < RESUME_DEGREES ? calmTicks + 1 : 0;
            if (calmTicks >= RESUME_TICKS) { hold = false; calmTicks = 0; }
        } else if (maxSwing > holdDeg) {
            hold = true;
            calmTicks = 0;
        }
    }

    private @Nullable BlockPos aheadBlocked(ServerLevel sl, List<GondolaEntity> gs, int speed) {
        for (int i = 0; i < gs.size(); i++) {
            GondolaEntity g = gs.get(i);
            // Tests each cabin at its next position with its current swing angles and returns the
            // first block found.
            BlockPos h = GondolaEntity.blocked(sl, geo.cabin(geo.hang(position(i) + nextStep(speed)),
                    g.thetaAlong(), g.thetaAcross()), stations());
            if (h != null) return h;
        }
        return null;
    }

    /** The step length, capped at the distance to the nearest stop ahead of any gondola so none passes a stop. */
    private int nextStep(int speed) {
        int step = speed;
        for (int i = 0; i < gondolas.size(); i++) {
            for (int stop : new int[]{geo.stopA(), geo.stopB()}) {
                // Forward distance to the stop, wrapped into 0..loopPu-1; d > 0 skips a gondola
                // already on the stop so it can leave. For example, with loop 10000, stop 5000,
                // gondola at 4800 and speed 300, the step becomes 200.
                long d = Math.floorMod(stop - position(i), geo.loopPu());
                if (d > 0 && d < step) step = (int) d;
            }
        }
        return step;
    }

    private boolean atStop(int i) {
        long p = Math.floorMod(position(i), geo.loopPu());
        // stopA is reduced modulo the loop so a stop A equal to loopPu matches position 0; stopB
        // is compared as is.
        return p == geo.stopA() % geo.loopPu() || p == geo.stopB();
    }

    /** The station at a gondola's position: the other station at stop B, the owner otherwise. */
    private CableCarStationBlockEntity stationAt(int i, CableCarStationBlockEntity other) {
        // Every position other than stop B, stop A included, maps to the owner.
        return Math.floorMod(position(i), geo.loopPu()) == geo.stopB() ? other : owner;
    }

    private boolean power(CableCarStationBlockEntity other) {
        // The two stations together must cover a full tick; the owner pays what it can and the
        // other station the rest. For example, owner 40 and other 100 gives 40 from the owner and
        // 24 from the other.
        if (owner.energy().stored() + other.energy().stored() < FE_PER_TICK) return false;
        int took = owner.energy().drain(FE_PER_TICK);
        other.energy().drain(FE_PER_TICK - took);
        return true;
    }

    private void move(ServerLevel sl, CableCarStationBlockEntity other, List<GondolaEntity> gs) {
        if (!power(other)) {
            state = State.NO_POWER;
            return;
        }
        boolean slow = maxSwing > SLOW_DEGREES;
        state = slow ? State.SLOWED : State.RUNNING;
        int step = nextStep(slow ? (int) (SPEED_PU * 0.5) : SPEED_PU);
        // Keeps offset within 0..loopPu-1.
        offset = Math.floorMod(offset + step, geo.loopPu());
        moved = step;
        // any gondola reaching a stop stops the whole line
        for (int i = 0; i < gs.size(); i++) if (atStop(i)) { stopped = true; stopTicks = 0; }
        // unload each docked gondola into the station it is at
        if (stopped) {
            for (int i = 0; i < gs.size(); i++) if (atStop(i)) arrive(sl, gs.get(i), stationAt(i, other));
        }
        owner.setChanged();
    }

    private void arrive(ServerLevel sl, GondolaEntity g, CableCarStationBlockEntity station) {
        // The award needs cargo, a line at least 64 horizontal and more than 15 degrees of swing
        // on this trip.
        if (!g.emptyCargo() && geo.horizontal >= 64 && g.tripSwing() > 15) {
            owner.award(sl, g.position(), "logistics/sky_freight");
        }
        if (!g.emptyCargo()) g.openDoors();
        // Unloading runs even with empty cargo.
        station.unload(g);
    }

    private void serveStop(ServerLevel sl, CableCarStationBlockEntity other, List<GondolaEntity> gs) {
        // idle: both station inputs and all gondolas are empty
        boolean idle = owner.inputEmpty() && other.inputEmpty() && gs.stream().allMatch(GondolaEntity::emptyCargo);
        // A parked line stays parked and draws no energy until work appears; then the dwell starts
        // over.
        if (parked) {
            if (idle) { state = State.PARKED; return; }
            parked = false;
            stopTicks = 0;
        }

        // The dwell counts only while powered.
        if (!power(other)) { state = State.NO_POWER; return; }

        state = State.RUNNING;
        stopTicks++;
        boolean ready = true;
        for (int i = 0; i < gs.size(); i++) {
            if (!atStop(i)) continue;
            GondolaEntity g = gs.get(i);
            // Loading repeats on every dwell tick for each docked gondola.
            stationAt(i, other).load(g);
            // A docked gondola may leave when full or once STOP_MAX is reached; ready stays true
            // when none is docked.
            ready &= g.full() || stopTicks >= STOP_MAX;
        }
        // Before STOP_MIN nothing departs or parks, whatever the load.
        if (stopTicks < STOP_MIN) return;

        if (idle) {
            parked = true;
            state = State.PARKED;
            return;
        }
        if (ready) {
            stopped = false;
            // Each trip's award check sees only that trip's swing.
            for (GondolaEntity g : gs) g.resetTrip();
        }
        owner.setChanged();
    }

    // ==================== roster and lifecycle ====================

    private List<GondolaEntity> reconfigure(ServerLevel sl, List<GondolaEntity> gs) {
        List<GondolaEntity> live = new ArrayList<>(gs);
        boolean changed = false;
        // Retires from the end of the list; if one cannot be retired the surplus stays for now.
        while (live.size() > target) {
            GondolaEntity g = live.get(live.size() - 1);
            if (!owner.retire(sl, g)) break;   // could not retire: that gondola stays
            live.remove(g);
            gondolas.remove(g.getUUID());
            changed = true;
        }
        // Spawns only while parts are available, so a short supply leaves the line under target.
        while (live.size() < target && owner.takeParts()) {
            GondolaEntity g = GondolaEntity.spawn(sl, owner.getBlockPos(), geo.hang(geo.stopA()), geo.yaw());
            live.add(g);
            gondolas.add(g.getUUID());
            changed = true;
        }
        // position() spaces gondolas by count, so any change would move every gondola; the line
        // restarts stopped from stop A with a fresh dwell.
        if (changed) {
            // restart the loop at stop A
            offset = geo.stopA();
            stopped = true;
            stopTicks = 0;
            parked = false;
            owner.setChanged();
            Allanex.LOG.info("[cable car] line {} now runs {} gondolas", owner.getBlockPos().toShortString(), live.size());
        }
        return live;
    }

    /** Detaches all gondolas and forgets them. */
    void detachAll(ServerLevel sl) {
        // Only resolvable gondolas are detached, but every id is forgotten.
        for (GondolaEntity g : gondolas(sl)) g.detach();
        gondolas.clear();
        unregister(sl);
        owner.setChanged();
    }

    /** Replaces the geometry, keeping the offset if it still fits the loop. */
    void setGeometry(CableGeometry geo) {
        this.geo = geo;
        this.chunks = List.copyOf(geo.chunks());
        // An offset past the new loop restarts at stop A.
        if (offset >= geo.loopPu()) offset = geo.stopA();
    }

    // ==================== persistence ====================

    void save(ValueOutput out) {
        out.store("gondolas", UUIDUtil.CODEC.listOf(), List.copyOf(gondolas));
        out.putLong("offset", offset);
        out.putInt("target", target);
        out.putBoolean("stopped", stopped);
        out.putInt("stopTicks", stopTicks);
        out.putBoolean("parked", parked);
        out.putBoolean("hold", hold);
        out.putInt("calmTicks", calmTicks);
        out.putInt("state", state.ordinal());
        // Written only when set; load reads a missing key as null.
        if (obstruction != null) out.store("obstruction", BlockPos.CODEC, obstruction);
    }

    /**
     * maxSwing and moved are not saved; tick recomputes both.
     */
    void load(ValueInput in) {
        gondolas.clear();
        gondolas.addAll(in.read("gondolas", UUIDUtil.CODEC.listOf()).orElse(List.of()));
        // Reduced into 0..loopPu-1 of the current geometry.
        offset = Math.floorMod(in.getLongOr("offset", geo.stopA()), geo.loopPu());
        target = Math.max(1, in.getIntOr("target", 1));
        stopped = in.getBooleanOr("stopped", true);
        stopTicks = in.getIntOr("stopTicks", 0);
        parked = in.getBooleanOr("parked", false);
        hold = in.getBooleanOr("hold", false);
        calmTicks = in.getIntOr("calmTicks", 0);
        state = State.values()[Math.clamp(in.getIntOr("state", State.NO_GONDOLAS.ordinal()),
                0, State.values().length - 1)];
        obstruction = in.read("obstruction", BlockPos.CODEC).orElse(null);
    }
}
