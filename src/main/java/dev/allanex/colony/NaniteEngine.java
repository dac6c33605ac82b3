package dev.allanex.colony;

import com.klikli_dev.magicparticleslib.premade.particle.glow.GlowParticleOptions;
import com.mojang.authlib.GameProfile;

import dev.allanex.Allanex;
import dev.allanex.command.ColonyProfiler;
import dev.allanex.config.AllanexConfig;
import dev.allanex.network.AllanexNetwork;
import dev.allanex.network.NaniteBubblePayload;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.AllanexTags;
import dev.allanex.registry.EventTrigger;
import dev.allanex.storage.MatterBank;
import dev.allanex.storage.MatterBufferBlockEntity;
import dev.allanex.storage.MatterValues;
import dev.allanex.worker.NaniteSwarmEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.BlockTags;
import net.minecraft.tags.TagKey;
import net.minecraft.world.Container;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.LiquidBlock;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.common.Tags;
import net.neoforged.neoforge.common.util.FakePlayerFactory;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/**
 * Runs the swarm. Every colony's claims share one global edit limit per
 * tick, split across the active claims. A solid block or a fluid source
 * costs {@link #EDIT_UNITS} units; every other cell costs one.
 *
 * Every removal goes through {@link BreakBlockEvent} with a fake player
 * named {@code [allanex]}: anything protecting the land can cancel it, and
 * a cancelled cell is left in place for a single unit.
 */
public final class NaniteEngine {
    /** Edit units per solid block or fluid source. */
    public static final int EDIT_UNITS = 8;
    /** Flat FE for a fluid source. */
    public static final int SOURCE_FE = 100;

    /**
     * SOLID and FLUID_SOURCE cost EDIT_UNITS; the others cost one unit.
     */
    private enum Kind {SKIP, FLUID_FREE, FLUID_SOURCE, KEEP, SOLID}

    private enum Outcome {EDITED, CANCELLED, WAIT_FE, WAIT_BUFFER}

    private NaniteEngine() {
    }

    /**
     * Swarm colour per ore word. An ore is identified by the words of its
     * block id; an unknown one keeps the swarm white.
     */
    private static final List<Map.Entry<String, Integer>> ORE_COLORS = List.of(
            Map.entry("vantite", 0x6A4CFF),
            Map.entry("iron", 0xD8AF93),
            Map.entry("copper", 0xE07A3E),
            Map.entry("gold", 0xFCEE4B),
            Map.entry("tin", 0xC9D3DA),
            Map.entry("zinc", 0x9FB7B0),
            Map.entry("coal", 0x303030),
            Map.entry("redstone", 0xFF2020),
            Map.entry("lapis", 0x2A4BD7),
            Map.entry("diamond", 0x5CE1E6),
            Map.entry("emerald", 0x17DD62));

    /** The common {@code c:ores} tag, for items and blocks. */
    private static final TagKey<Item> C_ORE_ITEMS =
            TagKey.create(Registries.ITEM, Identifier.fromNamespaceAndPath("c", "ores"));
    private static final TagKey<Block> C_ORE_BLOCKS =
            TagKey.create(Registries.BLOCK, Identifier.fromNamespaceAndPath("c", "ores"));

    /** Drops kept as items rather than turned into matter: ores and raw materials. */
    public static boolean keepsItem(ItemStack s) {
        return s.is(C_ORE_ITEMS) || s.is(Tags.Items.RAW_MATERIALS);
    }

    /** Ore blocks, by the vanilla or the common tag. */
    private static boolean oreCell(BlockState s) {
        return s.is(BlockTags.ORES) || s.is(C_ORE_BLOCKS);
    }

    /** The swarm colour for a broken cell, opaque ARGB; white when unknown. */
    public static int oreColor(BlockState state) {
        // Only whole words match, so "deepslate_iron_ore" matches iron while "tinted_glass" does
        // not match tin. The first entry in list order wins.
        Set<String> words = Set.of(BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath().split("_"));
        for (Map.Entry<String, Integer> e : ORE_COLORS)
            if (words.contains(e.getKey())) return 0xFF000000 | e.getValue();
        return 0xFFFFFFFF;
    }

    /** FE to disassemble a block: base plus a per-hardness part, capped. */
    public static int feCost(float destroyTime) {
        // Math.round rounds halves up. With base 10 and 5 per hardness, stone at 1.5 costs 10 +
        // round(7.5) = 18 FE, then the cap applies.
        return (int) Math.min(AllanexConfig.NANITE_FE_CAP.get(),
                AllanexConfig.NANITE_FE_BASE.get()
                        + Math.round((double) AllanexConfig.NANITE_FE_PER_HARDNESS.get() * destroyTime));
    }

    private static long planTick = Long.MIN_VALUE;
    /**
     * SHARES, LINKS and LINKED_AT are keyed by claim id; MISSING is keyed by swarm id.
     */
    private static final Map<UUID, Integer> SHARES = new HashMap<>();
    private static final Map<UUID, BlockPos> LINKS = new HashMap<>();
    private static final Map<UUID, Long> LINKED_AT = new HashMap<>();
    private static final Map<UUID, Integer> MISSING = new HashMap<>();
    /** Consecutive checks a vanished swarm is tolerated before it is released. */
    private static final int MISSING_CHECKS = 3;
    /** Ticks between swarm checks, and how long a buffer link is trusted. */
    private static final int LINK_RECHECK = 100;

    /** Edit units spent this tick, all claims. */
    private static int unitsThisTick;
    /** Highest single-tick total since {@link #resetMax()}. */
    private static int maxUnits;

    /** Global stream cap: which tick we counted against, and how many streams. */
    private static long streamTick = Long.MIN_VALUE;
    private static int streamsThisTick;

    /** Nanite edits spent last tick and the observed peak, in blocks. */
    public static double editsLastTick() {
        // Units to blocks: 20 units read as 2.5 edits.
        return unitsThisTick / (double) EDIT_UNITS;
    }

    public static double maxEditsPerTick() {
        return maxUnits / (double) EDIT_UNITS;
    }

    public static void resetMax() {
        maxUnits = 0;
    }

    /**
     * The global per-tick stream budget: takes a slot and returns true while
     * one is free this tick, otherwise false.
     */
    public static boolean tryStream(MinecraftServer server) {
        // The counter resets lazily on the first call of a new server tick.
        if (server.getTickCount() != streamTick) {
            streamTick = server.getTickCount();
            streamsThisTick = 0;
        }
        // A cap of zero or less lets no stream through.
        if (streamsThisTick >= AllanexConfig.NANITE_MAX_STREAMS_PER_TICK.get()) return false;
        streamsThisTick++;
        return true;
    }

    /** Forget all per-server state. */
    static void clear() {
        // Resetting planTick makes the next tick plan again.
        planTick = Long.MIN_VALUE;
        SHARES.clear();
        LINKS.clear();
        LINKED_AT.clear();
        MISSING.clear();
        unitsThisTick = 0;
        maxUnits = 0;
        streamsThisTick = 0;
    }

    /** Called per ticking server level: plan once, then edit this dimension's claims. */
    static void tick(ServerLevel level) {
        // The claims live per colony: without an attached save there is
        // nothing to do, and the plan's once-per-tick check is left intact.
        if (Colonies.server() == null) return;
        // tick runs once per level, so only the first level to tick in a server tick re-plans;
        // that re-plan also resets unitsThisTick, so the total covers every dimension.
        if (level.getServer().getTickCount() != planTick) plan(level.getServer().getTickCount());
        // Gate before timing: with the profiler off, no clock reads.
        long t0 = ColonyProfiler.active() ? System.nanoTime() : 0;
        long gt = level.getGameTime();
        // Copies of both lists are iterated because claim() can remove a finished claim from
        // c.claims.
        for (Colony c : java.util.List.copyOf(Colonies.registry().all()))
            if (c.dimension.equals(level.dimension()))
                for (NaniteClaim cl : java.util.List.copyOf(c.claims)) claim(level, c, cl, gt);
        if (t0 != 0) ColonyProfiler.add("nanite.claims", System.nanoTime() - t0);
    }

    /** Re-split the global limit across every active claim on the server. */
    private static void plan(long tick) {
        // planTick is set before the running check, so a stopped engine does not re-plan for every
        // level in the same tick.
        planTick = tick;
        unitsThisTick = 0;
        SHARES.clear();
        if (!NaniteClaims.running()) return;
        List<NaniteClaim> active = new ArrayList<>();
        for (Colony c : Colonies.registry().all())
            for (NaniteClaim cl : c.claims)
                if (cl.state != NaniteClaim.State.DONE && cl.state != NaniteClaim.State.PAUSED) active.add(cl);
        // Oldest claim first, then by id, so the order is stable.
        active.sort(Comparator.comparingLong((NaniteClaim cl) -> cl.started)
                .thenComparing(cl -> cl.id));
        int[] s = NaniteClaims.shares(AllanexConfig.NANITE_GLOBAL_EDITS_PER_TICK.get(), active.size());
        for (int i = 0; i < s.length; i++) SHARES.put(active.get(i).id, s[i]);
    }

    private static void claim(ServerLevel level, Colony c, NaniteClaim cl, long gt) {
        NaniteClaims.Stats st = NaniteClaims.stats(cl.id);
        if (gt % LINK_RECHECK == 0) validateSwarms(level, c, cl);
        if (gt % RING_PERIOD == 0) bubbles(level, cl, st, gt);

        if (cl.state == NaniteClaim.State.DONE) {
            // The release timer counts only once the swarms are gone.
            if (cl.swarms.isEmpty() && gt - cl.ended > BUBBLE_TICKS) {
                // Release only after BUBBLE_TICKS past the end and with every swarm gone; its link
                // and stats go with it.
                c.claims.remove(cl);
                NaniteClaims.forget(cl.id);
                LINKS.remove(cl.id);
                LINKED_AT.remove(cl.id);
                Colonies.changed();
            }
            return;
        }
        // Paused claims and a stopped engine leave the state untouched.
        if (cl.state == NaniteClaim.State.PAUSED || !NaniteClaims.running()) return;

        // Only swarms in the disassemble phase work the claim.
        List<NaniteSwarmEntity> working = new ArrayList<>();
        for (UUID id : cl.swarms)
            if (level.getEntity(id) instanceof NaniteSwarmEntity s
                    && s.phase() == NaniteSwarmEntity.Phase.DISASSEMBLE) working.add(s);
        // With no swarm disassembling, the state is left as it was.
        if (working.isEmpty()) return;
        // Without a tethered swarm that still has energy, the claim waits for FE.
        List<NaniteSwarmEntity> crew = working.stream()
                .filter(s -> s.tethered() && s.energy() > 0).toList();
        if (crew.isEmpty()) {
            cl.state = NaniteClaim.State.WAIT_FE;
            return;
        }

        // normalize() runs before exhausted() so a cursor past the end of its layer is moved on
        // first.
        cl.normalize();
        if (cl.exhausted()) {
            finish(level, c, cl, gt);
            return;
        }
        // Chunks are checked before the buffer search, so an unloaded layer reports WAIT_CHUNK.
        if (!layerLoaded(level, cl)) {
            cl.state = NaniteClaim.State.WAIT_CHUNK;
            return;
        }
        MatterBufferBlockEntity buffer = link(level, c, cl, gt);
        if (buffer == null) {
            cl.state = NaniteClaim.State.WAIT_BUFFER;
            return;
        }

        // Shares are in blocks; times EDIT_UNITS gives units. A share of 3 is 24 units: three
        // solid cells, or 24 one-unit cells.
        int budget = SHARES.getOrDefault(cl.id, 0) * EDIT_UNITS;
        run(level, c, cl, st, crew, buffer, budget, gt);
    }

    /** Spend the budget cell by cell, each on the swarm with the most allowance left. */
    private static void run(ServerLevel level, Colony c, NaniteClaim cl, NaniteClaims.Stats st,
                            List<NaniteSwarmEntity> crew, MatterBufferBlockEntity buffer, int budget, long gt) {
        NaniteClaim.State result = NaniteClaim.State.RUN;
        boolean edited = false;
        while (budget > 0) {
            // The layer is read before normalize() so that a layer change made by normalize() is
            // noticed below.
            int layerBefore = cl.cursorY;
            cl.normalize();
            if (cl.exhausted()) {
                finish(level, c, cl, gt);
                return;
            }
            // Stepping to the next layer always re-checks the chunks first.
            if (cl.cursorY != layerBefore && !layerLoaded(level, cl)) {
                result = NaniteClaim.State.WAIT_CHUNK;
                break;
            }

            BlockPos p = cl.cell(cl.cursorY, cl.cursorI);
            BlockState s = level.getBlockState(p);
            Kind kind = classify(level, c, cl, p, s);
            int units = (kind == Kind.SOLID || kind == Kind.FLUID_SOURCE) ? EDIT_UNITS : 1;
            // A cell that costs more than is left ends the tick without advancing the cursor, so
            // the same cell is tried first next tick. Leftover units are not carried over: with 5
            // units left and a solid cell, those 5 are lost.
            if (units > budget) break;
            // Prefer a swarm whose FE covers the cell; otherwise fall back to the plain pick.
            final int fe = kind == Kind.FLUID_SOURCE ? SOURCE_FE
                    : kind == Kind.SOLID ? feCost(s.getDestroySpeed(level, p)) : 0;
            NaniteSwarmEntity sw = pick(crew.stream().filter(w -> w.energy() >= fe).toList(), units);
            if (sw == null) sw = pick(crew, units);
            // With no swarm able to pay, the loop stops and the claim stays in RUN.
            if (sw == null) break;

            switch (kind) {
                case FLUID_FREE -> level.setBlock(p, Blocks.AIR.defaultBlockState(), Block.UPDATE_ALL);
                case FLUID_SOURCE -> {
                    if (sw.energy() < SOURCE_FE) {
                        result = NaniteClaim.State.WAIT_FE;
                        budget = 0;
                        // Setting budget to zero ends the loop with the cursor unmoved and no
                        // allowance used, so the source is retried once FE arrives.
                        continue;
                    }
                    sw.spend(SOURCE_FE);
                    level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
                    cloud(level, p);
                }
                case KEEP -> {
                    // A block entity holding items survives and is remembered.
                    if (!cl.kept.contains(p)) cl.kept.add(p.immutable());
                }
                case SOLID -> {
                    Outcome o = solid(level, c, p, s, sw, buffer, st);
                    if (o == Outcome.WAIT_FE || o == Outcome.WAIT_BUFFER) {
                        result = o == Outcome.WAIT_FE ? NaniteClaim.State.WAIT_FE : NaniteClaim.State.WAIT_BUFFER;
                        budget = 0;
                        continue;
                    }
                    // A protected cell costs one unit, not eight.
                    if (o == Outcome.CANCELLED) units = 1;
                }
                default -> {
                    // Skipped: left in place for one unit.
                }
            }
            sw.useAllowance(units);
            budget -= units;
            st.units += units;
            unitsThisTick += units;
            maxUnits = Math.max(maxUnits, unitsThisTick);
            cl.cursorI++;
            edited = true;
        }
        cl.state = result;
        if (edited) Colonies.changed();
    }

    /** The swarm with the most allowance that still covers the cost. */
    @Nullable
    private static NaniteSwarmEntity pick(List<NaniteSwarmEntity> crew, int units) {
        NaniteSwarmEntity best = null;
        for (NaniteSwarmEntity s : crew)
            if (s.allowance() >= units && (best == null || s.allowance() > best.allowance())) best = s;
        return best;
    }

    /**
     * Order matters: liquids are classified before the destroy-speed check, and block entities
     * before the fluid-wall check.
     */
    private static Kind classify(ServerLevel level, Colony c, NaniteClaim cl, BlockPos p, BlockState s) {
        // Air and cells outside the claiming colony's region are skipped.
        if (s.isAir() || !Colonies.inside(c, p)) return Kind.SKIP;
        // Liquids: removed unless they touch fluid outside the claim.
        if (s.getBlock() instanceof LiquidBlock) {
            if (fluidWall(level, cl, p)) return Kind.SKIP;
            return s.getFluidState().isSource() ? Kind.FLUID_SOURCE : Kind.FLUID_FREE;
        }
        // A negative destroy speed marks an unbreakable block.
        if (s.getDestroySpeed(level, p) < 0 || s.is(AllanexTags.NANITE_IMMUNE)) return Kind.SKIP;
        // A block entity is never broken: kept when it holds items, skipped otherwise.
        if (s.hasBlockEntity()) {
            return holdsItems(level, p) ? Kind.KEEP : Kind.SKIP;
        }
        return fluidWall(level, cl, p) ? Kind.SKIP : Kind.SOLID;
    }

    /** Whether the cell touches fluid outside the claim's shape. */
    private static boolean fluidWall(ServerLevel level, NaniteClaim cl, BlockPos p) {
        for (Direction d : Direction.values()) {
            BlockPos n = p.relative(d);
            // Only fluid beyond the claim's shape counts; removing such a cell would open the
            // claim to it.
            if (!cl.inShape(n) && !level.getFluidState(n).isEmpty()) return true;
        }
        return false;
    }

    /** Whether the block here holds any items. */
    private static boolean holdsItems(ServerLevel level, BlockPos p) {
        ResourceHandler<ItemResource> h = level.getCapability(Capabilities.Item.BLOCK, p, null);
        // The item capability is asked first; a plain Container is the fallback.
        if (h != null) for (int i = 0; i < h.size(); i++) if (h.getAmountAsLong(i) > 0) return true;
        return level.getBlockEntity(p) instanceof Container ct && !ct.isEmpty();
    }

    /**
     * Disassemble one solid cell through the event gate. Returns EDITED,
     * CANCELLED, or WAIT_FE/WAIT_BUFFER for the two stop conditions that hold a claim.
     */
    private static Outcome solid(ServerLevel level, Colony c, BlockPos p, BlockState s,
                                 NaniteSwarmEntity sw, MatterBufferBlockEntity buffer, NaniteClaims.Stats st) {
        int fe = feCost(s.getDestroySpeed(level, p));
        if (sw.energy() < fe) return Outcome.WAIT_FE;

        // Predict the drops with a netherite tool matching the block.
        ItemStack tool = new ItemStack(s.is(BlockTags.MINEABLE_WITH_SHOVEL) ? Items.NETHERITE_SHOVEL
                : s.is(BlockTags.MINEABLE_WITH_AXE) ? Items.NETHERITE_AXE : Items.NETHERITE_PICKAXE);
        List<ItemStack> items = new ArrayList<>();
        List<ItemStack> loose = new ArrayList<>();
        long mu = 0;
        int count = 0;
        for (ItemStack d : Block.getDrops(s, level, p, null, sw, tool)) {
            if (d.isEmpty()) continue;
            if (keepsItem(d)) {
                items.add(d);
                count += d.getCount();
            } else {
                long v = MatterValues.of(d, c.tier);
                // MU is summed as a long, so value times count does not overflow int.
                if (v > 0) mu += v * d.getCount();
                else loose.add(d);
            }
        }
        // The buffer must have room for every MU these drops turn into, and
        // the swarm for the kept items, before the block is gone.
        if (mu > buffer.capacity() - buffer.used() - buffer.free()
                || (count > 0 && sw.heldCount() + count > NaniteSwarmEntity.MAX_ITEMS)) {
            return Outcome.WAIT_BUFFER;
        }

        // Break as a fake player with the colony owner's id, so protection can cancel it.
        BreakBlockEvent ev = new BreakBlockEvent(level, p, s,
                FakePlayerFactory.get(level, new GameProfile(c.owner, "[allanex]")));
        NeoForge.EVENT_BUS.post(ev);
        // A cancelled break returns before FE is spent or the block is touched.
        if (ev.isCanceled()) return Outcome.CANCELLED;

        sw.spend(fe);
        level.setBlock(p, Blocks.AIR.defaultBlockState(), 3);
        if (mu > 0) {
            // The block is already gone, so a short intake is only logged, never undone.
            long took = buffer.addFree(mu);
            if (took < mu)
                Allanex.LOG.warn("[nanite] buffer at {} took {} of {} MU after the room check",
                        buffer.getBlockPos().toShortString(), took, mu);
        }
        // Ore cells and kept items stream to the buffer in the ore's colour;
        // drops without matter value fall at the swarm.
        if (oreCell(s) || !items.isEmpty())
            sw.queueStream(Vec3.atCenterOf(p), oreColor(s), items, buffer.getBlockPos());
        loose.forEach(sw::dropAtSwarm);
        cloud(level, p);
        // Sound and motes come only after a break the event allowed.
        level.playSound(null, p, AllanexSounds.of("entity.nanite_swarm.consume"), SoundSource.NEUTRAL, 1f, 1f);
        // Integer.MIN_VALUE means no cell of this claim has been edited yet.
        if (st.firstEditY == Integer.MIN_VALUE) st.firstEditY = p.getY();
        return Outcome.EDITED;
    }

    /** The swarm shows what it edits: a few pale motes over the cell. */
    private static void cloud(ServerLevel level, BlockPos p) {
        level.sendParticles(GlowParticleOptions.of(0xFF9AA0A6).size(0.08f),
                p.getX() + 0.5, p.getY() + 0.5, p.getZ() + 0.5, 6, 0.3, 0.3, 0.3, 0.01);
    }

    /** Every chunk the current layer's bounding box touches must be loaded. */
    private static boolean layerLoaded(ServerLevel level, NaniteClaim cl) {
        int[] r = cl.rect(cl.cursorY);
        // Block to chunk by arithmetic shift, which floors negatives: x = -1 gives chunk -1, x =
        // 17 gives chunk 1. r[0]..r[1] span x and r[2]..r[3] span z.
        for (int cx = r[0] >> 4; cx <= r[1] >> 4; cx++)
            for (int cz = r[2] >> 4; cz <= r[3] >> 4; cz++)
                if (!level.getChunkSource().hasChunk(cx, cz)) return false;
        return true;
    }

    /**
     * Resolve the feeding buffer: the cached block entity while it still
     * exists and the link is younger than 100 ticks, otherwise a fresh search.
     */
    @Nullable
    private static MatterBufferBlockEntity link(ServerLevel level, Colony c, NaniteClaim cl, long gt) {
        BlockPos at = LINKS.get(cl.id);
        Long when = LINKED_AT.get(cl.id);
        // The cached link is used only while it is younger than LINK_RECHECK and the block entity
        // at it is still a buffer; otherwise a fresh search runs.
        if (at != null && when != null && gt - when < LINK_RECHECK
                && level.getBlockEntity(at) instanceof MatterBufferBlockEntity b) return b;
        MatterBufferBlockEntity b = linkedBuffer(level, c, cl.hivePos);
        if (b == null) {
            LINKS.remove(cl.id);
            return null;
        }
        LINKS.put(cl.id, b.getBlockPos());
        LINKED_AT.put(cl.id, gt);
        return b;
    }

    /** The nearest buffer within 64 blocks of the hive, if it belongs to the same colony. */
    @Nullable
    public static MatterBufferBlockEntity linkedBuffer(ServerLevel level, Colony c, BlockPos hivePos) {
        MatterBufferBlockEntity b = MatterBank.nearest(level, hivePos, 64);
        // The colony is compared by identity: a buffer inside another colony's region is not
        // linked.
        return b != null && Colonies.at(level, b.getBlockPos()) == c ? b : null;
    }

    /**
     * Swarms drop out of the claim when they are missing from the level for
     * several consecutive checks, while their recorded chunk is loaded or
     * they have no worker entry.
     */
    private static void validateSwarms(ServerLevel level, Colony c, NaniteClaim cl) {
        boolean changed = cl.swarms.removeIf(id -> {
            Colony.WorkerEntry e = c.workers.get(id);
            // A swarm counts as missing when its entity is not in the level and either it has no
            // worker entry or its recorded chunk is loaded; an unloaded chunk explains the
            // absence.
            if (!(level.getEntity(id) instanceof NaniteSwarmEntity) && (e == null
                    || level.getChunkSource().hasChunk(ChunkPos.getX(e.chunk()), ChunkPos.getZ(e.chunk())))) {
                // merge returns the new count: misses 1 and 2 keep the swarm, and the third
                // consecutive miss, about 200 ticks after the first, releases it.
                if (MISSING.merge(id, 1, Integer::sum) < MISSING_CHECKS) return false;
                MISSING.remove(id);
                c.workers.remove(id);
                Allanex.LOG.warn("[nanite] swarm {} of claim {} is gone from its loaded chunk; the claim releases it",
                        id.toString().substring(0, 8), cl.id.toString().substring(0, 8));
                return true;
            }
            // Present, or in an unloaded chunk: the count starts over.
            MISSING.remove(id);
            return false;
        });
        if (changed) Colonies.changed();
    }

    /** Ticks between bubble updates. */
    private static final int RING_PERIOD = 20;

    /**
     * Find every kept block whose neighbours inside the claim are all
     * processed, click it in once, and send the ring to the tracking players.
     */
    private static void bubbles(ServerLevel level, NaniteClaim cl, NaniteClaims.Stats st, long gt) {
        // A finished claim keeps showing its ring for BUBBLE_TICKS.
        if (cl.state == NaniteClaim.State.DONE && gt - cl.ended > BUBBLE_TICKS) return;
        List<BlockPos> ring = new ArrayList<>();
        for (BlockPos p : cl.kept) {
            // A kept cell whose block entity is gone is left out of the ring but stays in kept.
            if (level.getBlockEntity(p) == null) continue;
            boolean free = true;
            for (Direction d : Direction.values()) {
                BlockPos n = p.relative(d);
                if (cl.inShape(n) && !cl.processed(n)) {
                    free = false;
                    break;
                }
            }
            if (free) ring.add(p);
        }
        if (ring.isEmpty()) return;
        // Play the sound once, when a block first joins the ring.
        for (BlockPos p : ring)
            if (st.bubbled.add(p))
                level.playSound(null, p, AllanexSounds.of("nanite_bubble"), SoundSource.BLOCKS, 1f, 1f);
        // Send the ring every period, capped at 1024 positions.
        AllanexNetwork.toTracking(level, ChunkPos.containing(ring.get(0)),
                new NaniteBubblePayload(List.copyOf(ring.subList(0, Math.min(ring.size(), 1024)))));
    }

    public static final int BUBBLE_TICKS = 600;

    private static void finish(ServerLevel level, Colony c, NaniteClaim cl, long gt) {
        cl.state = NaniteClaim.State.DONE;
        cl.ended = gt;
        // The cursor is parked below the lowest layer.
        cl.cursorY = cl.min.getY() - 1;
        cl.cursorI = 0;
        for (UUID id : cl.swarms)
            if (level.getEntity(id) instanceof NaniteSwarmEntity s) s.claimDone();
        ColonyEvents.fire(c, "claim_finished");
        ColonyEvents.worker(c, "claim_complete");
        // The triggers go to the player who started the claim, while still online.
        ServerPlayer starter = NaniteClaims.starter(cl.id);
        if (starter != null) {
            EventTrigger.COLONY.get().fire(starter, "claim_finished");
            EventTrigger.WORKER.get().fire(starter, "claim_complete");
        }
        ColonyEvents.alert(c, "message.allanex.nanite.done", cl.min.toShortString(), cl.max.toShortString());
        Colonies.changed();
        Allanex.LOG.info("[nanite] claim {} done: {} edit units, {} streams, {} kept",
                cl.id.toString().substring(0, 8), NaniteClaims.stats(cl.id).units,
                NaniteClaims.stats(cl.id).streams, cl.kept.size());
    }
}
