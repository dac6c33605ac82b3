package dev.allanex.logistics;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.allanex.Allanex;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.storage.FallingCrateEntity;

import it.unimi.dsi.fastutil.ints.IntOpenHashSet;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Sled ride kinematics: each tick the sled's position is set from its route's polyline.
 *
 *  Distance is tracked in physics units (1000 pu = 1 block); per tick the sled accelerates,
 *  brakes near the destination and keeps spacing behind traffic ahead.
 *  {@link Route} stores its cells as one byte per step relative to the start cell. */
public final class MagRailSled {

    public static final int MAX_SPEED = 1000;   // pu/tick = one block per tick
    public static final int ACCEL = 50;         // pu/tick/tick
    public static final int BRAKE_PU = 20_000;  // braking distance before the destination = 20 blocks
    public static final int BRAKE_MIN = 100;    // minimum speed while braking, pu/tick
    public static final double FLOAT = 0.4;     // ride height above the track surface
    public static final int FLOAT_ON_RAILS = 256; // rails on one trip that award logistics/float_on
    public static final float HIT_DAMAGE = 6.0f; // 3 hearts
    public static final int BREAK_WINDOW = 24_000; // ticks a break is counted for (one day)
    /**
     * Game times of breaks per level; old entries are pruned only when breaks() is called.
     */
    private static final Map<Level, List<Long>> BREAKS = new WeakHashMap<>();

    private MagRailSled() {}

    /** The trip, captured at dispatch.
     *  steps[i] = cell(i+1) - cell(i): dir*3 + (dy+1), dir = horizontal direction. */
    public static final class Route {
        /**
         * hit, moved and linker are not encoded, so a loaded route starts with them fresh.
         */
        public static final Codec<Route> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("start").forGetter(r -> r.start),
                Codec.BYTE.listOf().fieldOf("steps").forGetter(Route::stepList),
                Codec.LONG.fieldOf("pos").forGetter(r -> r.pos),
                Codec.INT.fieldOf("speed").forGetter(r -> r.speed),
                Codec.INT.fieldOf("rails").forGetter(r -> r.rails),
                Codec.BOOL.optionalFieldOf("arrived", false).forGetter(r -> r.arrived)
        ).apply(i, Route::new));

        private final BlockPos start;
        private final byte[] steps;
        private final List<BlockPos> cells = new ArrayList<>();
        private final int rails; // rails on the trip, fixed at dispatch
        private final IntOpenHashSet hit = new IntOpenHashSet();
        public final LinkerRef linker = new LinkerRef();
        private long pos; // physics units from cell(0)
        private int speed, moved; // moved = pu advanced this tick
        private boolean arrived;

        /**
         * The cell list is never stored; decode() rebuilds it from start and steps.
         */
        private Route(BlockPos start, List<Byte> steps, long pos, int speed, int rails, boolean arrived) {
            this.start = start.immutable();
            this.steps = new byte[steps.size()];
            for (int k = 0; k < steps.size(); k++) this.steps[k] = steps.get(k);
            this.pos = pos;
            this.speed = speed;
            this.rails = rails;
            this.arrived = arrived;
            decode();
        }

        public static Route of(List<BlockPos> path, int rails) {
            List<Byte> steps = new ArrayList<>();
            for (int k = 1; k < path.size(); k++) {
                BlockPos a = path.get(k - 1), b = path.get(k);
                // Assumes consecutive path cells are horizontal neighbours, possibly one block up
                // or down.
                Direction h = Direction.getApproximateNearest(b.getX() - a.getX(), 0, b.getZ() - a.getZ());
                // Example: 2D value 2 with one block up encodes as 2*3 + 2 = 8; values run 0 to
                // 11.
                steps.add((byte) (h.get2DDataValue() * 3 + (b.getY() - a.getY()) + 1));
            }
            return new Route(path.get(0), steps, 0, 0, rails, false);
        }

        private void decode() {
            cells.clear();
            BlockPos p = start;
            cells.add(p);
            for (byte s : steps) {
                // Decodes 8 as direction 8/3 = 2 and height 8%3 - 1 = +1.
                p = p.relative(Direction.from2DDataValue(s / 3)).above(s % 3 - 1);
                cells.add(p);
            }
        }

        private List<Byte> stepList() {
            List<Byte> out = new ArrayList<>(steps.length);
            for (byte s : steps) out.add(s);
            return out;
        }

        public BlockPos cell(int i) { return cells.get(i); }
        public int last() { return cells.size() - 1; }
        public long lengthPu() { return last() * 1000L; }
        public long pos() { return pos; }
        public int speed() { return speed; }
        public int moved() { return moved; }
        public int rails() { return rails; }
        public boolean arrived() { return arrived; }
        /**
         * Clamped to the last cell: pos 2500 on a 2-step route gives cell 2, not 2.5.
         */
        public int cellIndex() { return (int) Math.min(last(), pos / 1000); }
        /**
         * Always 0 at the last cell, so a sled there never interpolates past the end.
         */
        public double fraction() { return cellIndex() >= last() ? 0 : (pos % 1000) / 1000.0; }
    }

    /** World position at route distance p, interpolating between the cells' track heights,
     *  plus the ride float. */
    public static Vec3 point(ServerLevel level, Route r, long p) {
        int i = (int) Math.min(r.last(), p / 1000);
        double t = i >= r.last() ? 0 : (p % 1000) / 1000.0;
        // At the last cell a and b are the same cell, so the point stays on it.
        BlockPos a = r.cell(i), b = r.cell(Math.min(r.last(), i + 1));
        double ya = a.getY() + MagRailLine.trackHeight(level.getBlockState(a));
        double yb = b.getY() + MagRailLine.trackHeight(level.getBlockState(b));
        // Example: rail at y=64 to slope at y=65, t=0.5 gives 64.0625 + 0.75 + 0.4 = 65.2125.
        return new Vec3(a.getX() + 0.5 + (b.getX() - a.getX()) * t,
                ya + (yb - ya) * t + FLOAT,
                a.getZ() + 0.5 + (b.getZ() - a.getZ()) * t);
    }

    // -------- breaks within the last BREAK_WINDOW ticks -----------------------------------------

    public static int breaks(ServerLevel level) {
        List<Long> list = BREAKS.computeIfAbsent(level, l -> new ArrayList<>());
        long now = level.getGameTime();
        // Drops breaks older than BREAK_WINDOW before counting.
        list.removeIf(t -> now - t > BREAK_WINDOW);
        return list.size();
    }

    // -------- the per-tick ride -----------------------------------------------------------------

    private static boolean ready(ServerLevel level, BlockPos p) {
        // Needs both the block and the chunk's entities loaded.
        return level.isLoaded(p) && level.areEntitiesLoaded(ChunkPos.pack(p));
    }

    public static void tick(FallingCrateEntity sled, ServerLevel level, Route r) {
        // An arrived sled retries delivery every tick until it succeeds.
        if (r.arrived) { deliver(sled, level, r); return; }
        // hold while the next cells or their entities are not loaded
        int ci = r.cellIndex();
        // Checks the current cell and up to two ahead; zeroing speed makes the sled accelerate
        // again from 0.
        for (int k = ci; k <= Math.min(r.last(), ci + 2); k++) if (!ready(level, r.cell(k))) {
            r.speed = r.moved = 0;
            sled.setDeltaMovement(Vec3.ZERO);
            return;
        }
        long total = r.lengthPu();
        // From rest, 20 ticks of ACCEL reach MAX_SPEED.
        int spd = Math.min(MAX_SPEED, r.speed + ACCEL); // accelerate, then brake over the
        long remaining = total - r.pos;                 // last BRAKE_PU
        // Example: 10,000 pu left caps speed at 100 + 900*10000/20000 = 550; at 0 pu left the cap
        // is 100.
        if (remaining < BRAKE_PU) spd = (int) Math.min(spd, BRAKE_MIN + (long) (MAX_SPEED - BRAKE_MIN) * remaining / BRAKE_PU);
        spd = Math.min(spd, spacingLimit(sled, level, r)); // keep SPACING behind traffic ahead
        long np = Math.min(total, r.pos + spd);

        // the track is re-checked every tick: a missing or disconnected cell drops the sled
        int from = (int) Math.min(r.last(), (r.pos + 500) / 1000);
        int to = (int) Math.min(r.last(), (np + 500) / 1000);
        if (!MagRailBlock.isTrack(level.getBlockState(r.cell(from)))) { collapse(sled, level, r, r.pos, r.speed); return; }
        for (int k = from + 1; k <= to; k++) if (!MagRailBlock.connected(level, r.cell(k - 1), r.cell(k))) {
            // Falls at the boundary half-way into cell k, but never behind the current position.
            collapse(sled, level, r, Math.max(r.pos, k * 1000L - 500), spd);
            return;
        }

        Vec3 old = sled.position();
        Vec3 at = point(level, r, np);
        // Runs before setPos so the swept box starts from the old bounding box.
        hit(sled, level, r, old, at);
        sled.setPos(at);
        sled.setDeltaMovement(at.subtract(old));
        r.moved = (int) (np - r.pos);
        // A brake or spacing clamp thereby becomes the base for the next tick's acceleration.
        r.speed = r.moved; // speed is what was actually moved this tick
        r.pos = np;
        if (r.moved > 0) { // sparks and hum while moving
            if (sled.tickCount % 4 == 0)
                level.sendParticles(ParticleTypes.ELECTRIC_SPARK,
                        at.x, at.y - 0.25, at.z, 3, 0.25, 0.02, 0.25, 0.02);
            if (sled.tickCount % 40 == 0)
                level.playSound(null, at.x, at.y, at.z, AllanexSounds.of("rail_hum"),
                        SoundSource.BLOCKS, 1.0f, 1.0f);
        }
        // Delivery is attempted in the same tick the end is reached.
        if (np >= total) { r.arrived = true; deliver(sled, level, r); }
    }

    /** Largest step this tick that keeps SPACING behind the nearest traffic ahead on the line
     *  (canonical frame, direction-aware); MAX_SPEED if there is none. */
    private static int spacingLimit(FallingCrateEntity sled, ServerLevel level, Route r) {
        MagRailLine line = MagRailLine.of(level, r.cell(r.cellIndex()));
        // A sled on its last cell, or off any line, is not limited.
        if (line == null || r.cellIndex() >= r.last()) return MAX_SPEED;
        int ci = r.cellIndex(), li = line.indexOf(r.cell(ci));
        if (li < 0) return MAX_SPEED;
        int ln = line.indexOf(r.cell(ci + 1));
        if (ln < 0) return MAX_SPEED;
        int dir = ln > li ? 1 : -1;
        double gap = line.gapAhead(level, sled, li + dir * r.fraction(), dir);
        if (gap == Double.MAX_VALUE) return MAX_SPEED;
        // floor, not ceil, so the step never crosses the stop line
        return (int) Math.max(0, Math.min(MAX_SPEED, Math.floor((gap - MagRailLine.SPACING) * 1000.0 + 1e-6)));
    }

    /** Hurts and pushes forward each living entity in the swept box, once per route. */
    private static void hit(FallingCrateEntity sled, ServerLevel level, Route r, Vec3 old, Vec3 at) {
        Vec3 step = at.subtract(old);
        // No movement, no hits.
        if (step.lengthSqr() < 1e-8) return;
        AABB swept = sled.getBoundingBox().expandTowards(step).inflate(0.1);
        Vec3 fwd = new Vec3(step.x, 0, step.z).normalize();
        for (LivingEntity e : level.getEntitiesOfClass(LivingEntity.class, swept,
                e -> e.isAlive() && !e.isSpectator())) {
            // add() returns false for an id already hit on this route.
            if (!r.hit.add(e.getId())) continue; // once per route
            e.hurtServer(level, level.damageSources().fallingBlock(sled), HIT_DAMAGE);
            e.push(fwd.x * 0.8, 0.35, fwd.z * 0.8);
            // Marks the entity so its new motion is sent to clients.
            e.needsSync = true;
        }
    }

    /** Drops the sled off the track at route distance atPu, keeping its speed along the track,
     *  and records a break. */
    private static void collapse(FallingCrateEntity sled, ServerLevel level, Route r, long atPu, int speed) {
        Vec3 at = point(level, r, Math.min(atPu, r.lengthPu()));
        // Segment index is kept in 0..last-1 so cell i+1 exists.
        int i = (int) Math.min(r.last() - 1, Math.max(0, atPu / 1000));
        Vec3 dir = new Vec3(r.cell(i + 1).getX() - r.cell(i).getX(), 0,
                r.cell(i + 1).getZ() - r.cell(i).getZ());
        // Converts pu per tick into blocks per tick along the segment's horizontal direction.
        Vec3 v = dir.lengthSqr() < 1e-8 ? Vec3.ZERO : dir.normalize().scale(speed / 1000.0);
        sled.setPos(at);
        BREAKS.computeIfAbsent(level, l -> new ArrayList<>()).add(level.getGameTime());
        Allanex.LOG.info("[mag_rail] sled fell at {} (missing track at cell {} of {}), {} pu/tick",
                BlockPos.containing(at).toShortString(), Math.min(r.last(), (atPu + 500) / 1000),
                r.last(), speed);
        sled.toCollapse(v);
        // Forces the per-tick sled list to be re-read without this sled's route.
        MagRailLine.invalidateSleds(level);
    }

    private static void deliver(FallingCrateEntity sled, ServerLevel level, Route r) {
        BlockPos dest = r.cell(r.last());
        if (!level.isLoaded(dest)) return; // wait until the destination is loaded
        if (level.getBlockEntity(dest) instanceof MagRailStationBlockEntity station) {
            // The sled stays arrived and retries next tick.
            if (!station.receive(sled.crate())) return; // station refused the crate: wait
            Allanex.LOG.info("[mag_rail] sled from {} delivered at {} over {} rails",
                    r.cell(0).toShortString(), dest.toShortString(), r.rails);
            if (r.rails >= MagRailSled.FLOAT_ON_RAILS)
                r.linker.award(level, Vec3.atCenterOf(dest), "logistics/float_on");
            sled.discard();
            // Re-read so the delivered sled no longer counts as traffic.
            MagRailLine.invalidateSleds(level);
        } else {
            // no station at the destination any more: the sled falls there
            collapse(sled, level, r, r.lengthPu(), 0);
        }
    }
}
