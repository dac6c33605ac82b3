package dev.allanex.colony;

import com.klikli_dev.magicparticleslib.premade.particle.electricarc.ElectricArcParticleOptions;
import com.mojang.authlib.GameProfile;

import dev.allanex.Allanex;
import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.EnergyBuffer;
import dev.allanex.energy.Grid;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.storage.MatterBank;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.util.FakePlayer;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

import org.jspecify.annotations.Nullable;

/**
 * One seed's unpack, tick by tick: wait after landing, {@link #LEVEL_START level} the site,
 * then {@link RisingBlockEntity rise} each footprint cell (the per-tick spawn budget spread
 * over the configured rise time), connect the spans over the finished hull, and unfold the crew.
 *
 * <p>Resources: the blocks the leveling cuts are the material for the fills, and the dirt the
 * fills place is drawn against that material and topped up from the colony's Matter; with
 * neither, the leveling waits. A span that does not connect is skipped and logged.
 *
 * <p>This timeline advances on the server tick only, so a frozen server freezes the unpack
 * with it.
 */
public final class SeedUnpack {

    /** ticks after landing before the leveling starts */
    public static final int LEVEL_START = 40;

    /** the earliest tick the rise may start */
    public static final int RISE_START = 140;

    /** the leveling work budget: cut blocks are destroyed without drops, fills set down */
    public static final int LEVEL_EDITS_PER_TICK = 64;

    /** ticks between connecting the spans and finishing */
    public static final int FINISH_DELAY = 40;

    /** a rise sound every this many spawned cells, not on every one */
    public static final int SOUND_EVERY = 8;

    private final SeedContents contents;
    /**
     * Quarter turns, saved in place of the rotation; ensure turns them back into a rotation with
     * SeedLayout.rotation.
     */
    private final int turns;
    private final BlockPos min;
    private final long landedAt;

    // timeline clock: counts ticks past `landedAt`
    private int t;

    // leveling
    private boolean leveled;
    private int levelEdits;
    private int maxEditsPerTick;
    /**
     * Fill stock in blocks: +1 per cut, plus the Matter drawn, -1 per dirt laid. Whatever is left
     * when the leveling ends is discarded.
     */
    private long material;
    /**
     * Running total of Matter drawn for fills; it only grows.
     */
    private long fillMu;

    // rising
    private int riseStartAt = -1;
    /**
     * Index of the next cell to spawn. It indexes the re-derived cell list, so resuming after a
     * load relies on that list coming back in the same order.
     */
    private int cursor;
    /** fractional spawn budget carried across ticks, so a fast wave keeps its exact per-second rate */
    private long acc;
    private int lastSpawnAt = -1;
    /**
     * -1 until the spans run; once set it also times the finish, and the spans never run twice.
     */
    private int spansAt = -1;
    private int maxAlive;

    /**
     * Read only by jadeLine and not saved; after a load it is false until the next leveling tick.
     */
    private boolean waitingMatter;

    // re-derived rather than saved: the layout follows from the manifest and the patterns
    private SeedLayout.@Nullable Result layout;
    private SeedLayout.@Nullable World world;
    private @Nullable List<Project.Cell> cells;
    private @Nullable LongArrayList cuts;
    private @Nullable LongArrayList fills;
    /**
     * Not saved: after a load the queues are read afresh off the partly leveled ground, and both
     * indexes start at 0.
     */
    private int cutIndex;
    private int fillIndex;

    /**
     * The last pause reason, kept so each distinct reason is logged once.
     */
    private @Nullable String paused;

    public SeedUnpack(SeedContents contents, SeedLayout.World world, long landedAt, long material) {
        this(contents, SeedLayout.quarterTurns(world.rotation()), world.min(), landedAt);
        this.material = material;
    }

    private SeedUnpack(SeedContents contents, int turns, BlockPos min, long landedAt) {
        this.contents = contents;
        this.turns = turns;
        this.min = min;
        this.landedAt = landedAt;
    }

    // -- observed --

    /** ticks since landing */
    public int ticks() {
        return t;
    }

    public int maxAlive() {
        return maxAlive;
    }

    public int maxEditsPerTick() {
        return maxEditsPerTick;
    }

    public int levelEdits() {
        return levelEdits;
    }

    /** Matter drawn to mint fill dirt beyond what the cut blocks gave */
    public long fillMatter() {
        return fillMu;
    }

    public int riseStart() {
        return riseStartAt;
    }

    public int spawned() {
        return cursor;
    }

    public SeedContents contents() {
        return contents;
    }

    public long landedAt() {
        return landedAt;
    }

    // -- the phases --

    /**
     * Re-derive the layout from the manifest and the pattern registry. False when a pattern is
     * missing or invalid and the unpack has to stop.
     */
    private boolean ensure(ServerLevel level) {
        if (layout != null) {
            return true;
        }
        SeedLayout.Result r = SeedLayout.check(level.getServer(), contents.entries(), Integer.MAX_VALUE);
        // Only these two problems stop the unpack; any other problem the check reports leaves the
        // layout in use.
        if (r.problem() == SeedLayout.Problem.NO_PATTERN || r.problem() == SeedLayout.Problem.NOT_OUTPOST) {
            Allanex.LOG.error("[colony] seed unpack at {}: a Pattern of the seed is missing or invalid ({});"
                            + " the unpack stops",
                    min.toShortString(), r.problem());
            return false;
        }
        layout = r;
        world = new SeedLayout.World(SeedLayout.rotation(turns), min,
                ColonyPlans.rotatedSize(r.size(), SeedLayout.rotation(turns)));
        cells = SeedLayout.cells(r, world);
        return true;
    }

    private boolean loaded(ServerLevel level) {
        BlockPos max = world.max();
        // Every chunk that the footprint's x and z range touch; for x 30 to 70 that is chunk
        // columns 1 to 4.
        for (int cx = min.getX() >> 4; cx <= max.getX() >> 4; cx++) {
            for (int cz = min.getZ() >> 4; cz <= max.getZ() >> 4; cz++) {
                if (!level.hasChunk(cx, cz)) {
                    return false;
                }
            }
        }
        return true;
    }

    private void pause(String why) {
        // A pause held across many ticks logs once; a null `paused` always logs.
        if (!why.equals(paused)) {
            paused = why;
            Allanex.LOG.info("[colony] seed unpack at {} paused at tick {}: {}", min.toShortString(), t, why);
        }
    }

    /**
     * One tick of the unpack. Returns true when the unpack is finished or stopped and the caller may drop it.
     */
    public boolean tick(ServerLevel level, Colony c, Colony.Outpost o, OutpostCoreBlockEntity core) {
        // Disabling pauses without dropping: the clock stands still and the state is kept.
        if (!AllanexConfig.SEED_ENABLED.get()) {
            pause("seed.enabled is false");
            return false;
        }
        if (!ensure(level)) {
            // True tells the caller to drop the unpack; anything already cut or risen stays in the
            // world.
            return true;
        }
        // Checked before the clock moves, so ticks with an unloaded footprint never count.
        if (!loaded(level)) {
            pause("a footprint chunk is not loaded");
            return false;
        }
        // Cleared only past both checks, so Jade shows the pause only while one still holds.
        paused = null;
        if (level.getGameTime() <= landedAt) {
            return false;
        }
        // The clock counts ticks that run, not game time, so each pause pushes every later phase
        // back.
        t++;
        if (t >= LEVEL_START && !leveled) {
            level(level, c);
        }
        // The rise waits for the leveling, even past RISE_START.
        if (leveled && t >= RISE_START && cursor < cells.size()) {
            rise(level);
        }
        // the spans wait until the last spawned cells have had time to finish rising
        if (leveled && cursor >= cells.size() && spansAt < 0
                && t >= Math.max(RISE_START, lastSpawnAt + RisingBlockEntity.RISE_TICKS + 1)) {
            spans(level);
        }
        maxAlive = Math.max(maxAlive, RisingBlockEntity.alive(level));
        core.setChanged();
        // Spans at tick 321 put the finish at tick 361.
        if (spansAt >= 0 && t >= spansAt + FINISH_DELAY) {
            finish(level, c, o, core);
            return true;
        }
        return false;
    }

    /**
     * The leveling queues, read once off the untouched ground: every footprint cell above the
     * floor to cut, top down, and every replaceable cell from the surface to the floor to fill,
     * sorted bottom up.
     */
    private void queues(ServerLevel level) {
        cuts = new LongArrayList();
        fills = new LongArrayList();
        // The floor is the layer under the footprint: min y 64 and height 10 give floor 63 and
        // cuts from y 73 down to 64.
        int floor = min.getY() - 1;
        int top = floor + world.size().getY();
        BlockPos max = world.max();
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        // Top down, so nothing higher is left hanging when the layer under it goes. Block entities
        // are never cut.
        for (int y = top; y > floor; y--) {
            for (int x = min.getX(); x <= max.getX(); x++) {
                for (int z = min.getZ(); z <= max.getZ(); z++) {
                    BlockState st = level.getBlockState(p.set(x, y, z));
                    if (!st.isAir() && !st.canBeReplaced() && !st.hasBlockEntity()) {
                        cuts.add(p.asLong());
                    }
                }
            }
        }
        for (int x = min.getX(); x <= max.getX(); x++) {
            for (int z = min.getZ(); z <= max.getZ(); z++) {
                // From each column's heightmap surface up to the floor inclusive; a column whose
                // surface is above the floor gets no fills.
                for (int y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z); y <= floor; y++) {
                    if (level.getBlockState(p.set(x, y, z)).canBeReplaced()) {
                        fills.add(p.asLong());
                    }
                }
            }
        }
        // Bottom up, so each fill rests on one laid before it. Ties within a layer go by packed
        // position, which keeps the order fixed.
        fills.sort((a, b) -> a == b ? 0
                : BlockPos.getY(a) != BlockPos.getY(b)
                        ? Integer.compare(BlockPos.getY(a), BlockPos.getY(b))
                        : Long.compare(a, b));
    }

    /** cut what stands above the floor, fill what is sunk below it, within the per-tick budget */
    private void level(ServerLevel level, Colony c) {
        if (cuts == null) {
            // Also reached after a load, since the queues are not saved.
            queues(level);
        }
        // The breaks are posted as the colony owner, so a BreakBlockEvent handler can refuse them.
        FakePlayer owner = FakePlayerFactory.get(level, new GameProfile(c.owner, "[allanex]"));
        int edits = 0;
        while (edits < LEVEL_EDITS_PER_TICK && cutIndex < cuts.size()) {
            BlockPos p = BlockPos.of(cuts.getLong(cutIndex++));
            BlockState st = level.getBlockState(p);
            // The ground may have changed since the queue was read; entries that no longer qualify
            // are skipped without using budget.
            if (st.isAir() || st.canBeReplaced() || st.hasBlockEntity()) {
                continue;
            }
            // A refused break still costs budget but yields no material.
            edits++;
            if (NeoForge.EVENT_BUS.post(new BreakBlockEvent(level, p, st, owner)).isCanceled()) {
                continue;
            }
            // Set straight to air, so the cut drops nothing.
            level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
            material += 1L;
        }
        // the fill: drawn against the material the cuts yielded, topped up by the colony's
        // Matter; the batch is as large as what is left of this tick's budget
        LongArrayList batch = new LongArrayList();
        IntArrayList at = new IntArrayList();
        int scan = fillIndex;
        // The batch takes only what the cuts left of the budget, and skips cells that are no
        // longer replaceable.
        while (edits + batch.size() < LEVEL_EDITS_PER_TICK && scan < fills.size()) {
            long q = fills.getLong(scan++);
            if (level.getBlockState(BlockPos.of(q)).canBeReplaced()) {
                batch.add(q);
                // The queue index of each batch entry, so a partly laid batch can resume at its
                // first unlaid cell.
                at.add(scan - 1);
            }
        }
        // how much of the batch the cut material does not cover and the Matter has to top up
        int allowed = batch.size();
        // A batch of 20 with 5 material in hand needs 15 Matter.
        long need = Math.max(0L, batch.size() - material);
        if (need > 0L) {
            // when the full shortfall is unaffordable, draw whatever the Matter covers and lay
            // the head of the batch with it; the rest waits for a later tick
            long pay = MatterBank.withdraw(level, c, need, "Seed") ? need : 0L;
            if (pay == 0L) {
                // With 15 needed and only 8 available, 8 are drawn and 13 cells are laid.
                long avail = Math.min(need, MatterBank.available(level, c));
                pay = avail > 0L && MatterBank.withdraw(level, c, avail, "Seed") ? avail : 0L;
            }
            fillMu += pay;
            allowed = (int) Math.min(batch.size(), material + pay);
            waitingMatter = allowed < batch.size();
            material += pay;
        } else {
            waitingMatter = false;
        }
        for (int i = 0; i < allowed; i++) {
            level.setBlock(BlockPos.of(batch.getLong(i)), Blocks.DIRT.defaultBlockState(), 3);
            material -= 1L;
            edits++;
        }
        // Resume at the first unlaid cell (at[13] in the example above), or past everything
        // scanned when the whole batch went down.
        fillIndex = allowed < batch.size() ? at.getInt(allowed) : scan;
        levelEdits += edits;
        maxEditsPerTick = Math.max(maxEditsPerTick, edits);
        // Done only when both queues are drained; with both empty, this is the first leveling
        // tick.
        if (cutIndex >= cuts.size() && fillIndex >= fills.size()) {
            leveled = true;
            Allanex.LOG.info("[colony] seed unpack at {}: leveling done at tick {} with {} edits,"
                            + " {} MU for fills, {} cut blocks left over and spent",
                    min.toShortString(), t, levelEdits, fillMu, material);
            material = 0L;
        }
    }

    private void rise(ServerLevel level) {
        if (riseStartAt < 0) {
            riseStartAt = t;
        }
        int b = cells.size();
        int target = AllanexConfig.SEED_TARGET_RISE_TICKS.get();
        // the even rate, carried as a remainder so rounding never leaves the rise short
        acc += b;
        // For 500 cells over 200 ticks, acc 500 gives 2 and keeps 100, then 600 gives 3 and keeps
        // 0. That averages 2.5 a tick. The minimum is one a tick, so a footprint smaller than the
        // target rises faster and drives acc below zero.
        int n = (int) Math.max(1L, acc / target);
        n = Math.min(n, AllanexConfig.SEED_MAX_RISING_PER_TICK.get());
        // a footprint bigger than the rising allotment does not stack past the cap, it waits
        n = Math.min(n, b - cursor);
        n = Math.min(n, AllanexConfig.SEED_MAX_RISING_ENTITIES.get() - RisingBlockEntity.alive(level));
        // Nothing is subtracted when the caps leave no room, so the budget builds up and is spent,
        // within the caps, once room frees.
        if (n <= 0) {
            return;
        }
        acc -= (long) n * target;
        for (int i = 0; i < n; i++) {
            Project.Cell cell = cells.get(cursor++);
            BlockPos p = BlockPos.of(cell.pos());
            RisingBlockEntity.rise(level, p, cell.state());
            // Counted on the running total, so every eighth cell sounds however the cells split
            // across ticks.
            if (cursor % SOUND_EVERY == 0) {
                level.playSound(null, p, AllanexSounds.of("rising_block"), SoundSource.BLOCKS, 1f, 1f);
            }
        }
        lastSpawnAt = t;
    }

    /** every span across the finished hull, each at its recorded tier */
    private void spans(ServerLevel level) {
        // Set before the loop, so a seed whose spans all fail still finishes.
        spansAt = t;
        int ok = 0;
        List<Project.SpanRec> list = SeedLayout.spans(layout, world);
        for (Project.SpanRec s : list) {
            BlockPos a = BlockPos.of(s.a());
            BlockPos b = BlockPos.of(s.b());
            // When Builds.strung reports the pair, it counts as connected and no span is added.
            if (Builds.strung(level, s.a(), s.b())) {
                ok++;
                continue;
            }
            Grid.SpanResult r = Grid.addSpan(level, a, b, s.tier());
            if (r == Grid.SpanResult.OK) {
                ok++;
                // a short arc over the new span
                Vec3 from = Vec3.atCenterOf(a);
                level.sendParticles(new ElectricArcParticleOptions(Vec3.atCenterOf(b), 0xFF9FE8FF, 1f,
                                level.getRandom().nextInt(), 3),
                        from.x, from.y, from.z, 1, 0, 0, 0, 0);
            } else {
                // A failed span is logged and not retried.
                Allanex.LOG.info("[colony] seed span {} to {} not connected: {}",
                        a.toShortString(), b.toShortString(), r);
            }
        }
        Allanex.LOG.info("[colony] seed unpack at {}: {} cells placed by tick {}, {} of {} spans"
                        + " connected", min.toShortString(), cells.size(), t, ok, list.size());
    }

    /** the arrival: load the pattern data, record the instances, charge the core, unfold the workers */
    private void finish(ServerLevel level, Colony c, Colony.Outpost o, OutpostCoreBlockEntity core) {
        for (int k = 0; k < layout.placed().size(); k++) {
            Pattern pt = layout.placed().get(k).pattern();
            BlockPos origin = SeedLayout.entryMin(layout, world, k);
            Rotation rot = SeedLayout.entryRotation(layout, world, k);
            Function<BlockPos, BlockPos> map = ColonyPlans.mapper(pt.size(), origin, rot);
            // block entity data first, then the instance
            for (Map.Entry<String, CompoundTag> e : pt.data().entrySet()) {
                // Keys must parse as decimal ints; any other key throws NumberFormatException out
                // of the tick.
                BlockPos pos = map.apply(SeedLayout.rel(pt, Integer.parseInt(e.getKey())));
                // Only block entities that hold pattern data receive it; other positions are
                // passed over.
                if (level.getBlockEntity(pos) instanceof PatternDataHolder h) {
                    h.readPatternData(TagValueInput.create(ProblemReporter.DISCARDING,
                            level.registryAccess(), e.getValue()));
                }
            }
            c.instances.add(new Colony.Instance(UUID.randomUUID(), pt.id(), origin, rot,
                    ColonyPlans.rotatedSize(pt.size(), rot), true, new long[(pt.volume() + 63) / 64]));
        }
        // the starting charge, clamped to int range, with the capacity raised to hold it
        EnergyBuffer store = core.charge();
        // With 2,000,000,000 stored and a charge of 500,000,000, this adds 147,483,647 and lands
        // on Integer.MAX_VALUE.
        int add = (int) Math.min((long) Integer.MAX_VALUE - store.stored(), contents.charge());
        store.setCapacity(Math.max(store.capacity(), store.stored() + add));
        store.fill(add);
        int crew = SeedWorkers.unfold(level, c, o, contents.workers());
        ColonyEvents.fire(c, "seed_unpacked");
        ColonyRuntime.of(c).log("Autarky Seed unpacked at " + o.corePos.toShortString() + ": "
                + cells.size() + " blocks, " + crew + " workers");
        Colonies.changed();
        Allanex.LOG.info("[colony] {} seed unpacked at {} in {} ticks: {} blocks, charge {} FE,"
                        + " {} of {} workers, max {} rising alive",
                c.name, o.corePos.toShortString(), t, cells.size(), add, crew,
                contents.workers().size(), maxAlive);
    }

    // -- Jade --

    public Component jadeLine() {
        if (paused != null) {
            return Component.translatable("jade.allanex.seed.paused");
        }
        if (t < LEVEL_START) {
            return Component.translatable("jade.allanex.seed.ring");
        }
        if (!leveled) {
            return Component.translatable(waitingMatter ? "jade.allanex.seed.matter" : "jade.allanex.seed.leveling",
                    levelEdits);
        }
        // cells is null after a load until the first tick runs ensure.
        if (cells != null && cursor < cells.size()) {
            return Component.translatable("jade.allanex.seed.rising", cursor, cells.size());
        }
        return Component.translatable("jade.allanex.seed.linking");
    }

    // -- persistence --

    public void save(ValueOutput out) {
        // Layout, cells, queues, their indexes, the pause reason and waitingMatter are not
        // written; they are rebuilt or recomputed on the next tick.
        out.store("contents", SeedContents.CODEC, contents);
        out.putInt("turns", turns);
        out.store("min", BlockPos.CODEC, min);
        out.putLong("landed", landedAt);
        out.putInt("t", t);
        out.putBoolean("leveled", leveled);
        out.putInt("edits", levelEdits);
        out.putInt("max_edits", maxEditsPerTick);
        out.putLong("material", material);
        out.putLong("fill_mu", fillMu);
        out.putInt("rise_start", riseStartAt);
        out.putInt("cursor", cursor);
        out.putLong("acc", acc);
        out.putInt("last_spawn", lastSpawnAt);
        out.putInt("spans_at", spansAt);
        out.putInt("max_alive", maxAlive);
    }

    public static @Nullable SeedUnpack load(ValueInput in) {
        SeedContents contents = in.read("contents", SeedContents.CODEC).orElse(null);
        BlockPos min = in.read("min", BlockPos.CODEC).orElse(null);
        // Only an undecodable contents or corner drops the unpack; every other key falls back to
        // its starting value.
        if (contents == null || min == null) {
            Allanex.LOG.warn("[colony] a saved seed unpack does not decode; it is dropped");
            return null;
        }
        SeedUnpack s = new SeedUnpack(contents, in.getIntOr("turns", 0), min,
                in.getLongOr("landed", 0L));
        s.t = in.getIntOr("t", 0);
        s.leveled = in.getBooleanOr("leveled", false);
        s.levelEdits = in.getIntOr("edits", 0);
        s.maxEditsPerTick = in.getIntOr("max_edits", 0);
        s.material = in.getLongOr("material", 0L);
        s.fillMu = in.getLongOr("fill_mu", 0L);
        s.riseStartAt = in.getIntOr("rise_start", -1);
        s.cursor = in.getIntOr("cursor", 0);
        s.acc = in.getLongOr("acc", 0L);
        s.lastSpawnAt = in.getIntOr("last_spawn", -1);
        s.spansAt = in.getIntOr("spans_at", -1);
        s.maxAlive = in.getIntOr("max_alive", 0);
        return s;
    }
}
