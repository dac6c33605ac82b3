package dev.allanex.colony;

import dev.allanex.Allanex;
import dev.allanex.command.SystemProfiler;
import dev.allanex.config.AllanexConfig;
import dev.allanex.registry.AllanexBlocks;

import it.unimi.dsi.fastutil.longs.LongArrayList;
import it.unimi.dsi.fastutil.longs.LongLinkedOpenHashSet;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BedPart;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.DoubleBlockHalf;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.event.level.BlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.LevelTickEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;
import net.nikdo53.tinymultiblocklib.block.IMultiBlock;
import net.nikdo53.tinymultiblocklib.blockentities.IMultiBlockEntity;

import org.jspecify.annotations.Nullable;

/**
 * Restoration projectors and their fields. Event listeners feed the queued projectors each
 * level tick, accept changes made by a colony's managers inside a field, and leave a
 * `machine_destroyed` memory when one of this mod's machines is destroyed.
 */
public final class Restoration {

    /**
     * These two constants are not read anywhere in this class.
     */
    public static final int EVENT_WINDOW = 200;
    public static final int EVENT_CELLS = 64;

    /** Type of the memory a destroyed machine leaves behind. */
    public static final String MEMORY = "machine_destroyed";

    /** Per-tick cell budgets, refilled every server tick and shared by all projectors. */
    static final class Budget {
        int scan;
        int place;
    }

    private static final Budget BUDGET = new Budget();
    private static final Map<ServerLevel, List<RestorationProjectorBlockEntity>> QUEUED = new IdentityHashMap<>();
    private static final Map<ServerLevel, LongLinkedOpenHashSet> ACCEPTS = new IdentityHashMap<>();

    private Restoration() {}

    public static void register() {
        // Runs before any level tick of the same server tick, so every projector's work sees a
        // freshly refilled budget.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Pre e) -> {
            BUDGET.scan = AllanexConfig.RESTORATION_SCAN_CELLS_PER_TICK.get();
            BUDGET.place = AllanexConfig.RESTORATION_GLOBAL_CELLS_PER_TICK.get();
        });

        // Each level tick processes pending accepts and works the queued projectors.
        NeoForge.EVENT_BUS.addListener((LevelTickEvent.Post e) -> {
            if (e.getLevel() instanceof ServerLevel level) {
                long t0 = System.nanoTime();
                tick(level);
                SystemProfiler.add(SystemProfiler.Part.RESTORATION, t0);
            }
        });

        // Breaks, placements, explosions and mob griefing inside a colony decide what is
        // accepted into a field's snapshot and what is remembered as destroyed.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (BreakBlockEvent e) -> {
            if (e.getLevel() instanceof ServerLevel level && Colonies.server() != null) {
                broken(level, e.getPos(), e.getState(), e.getPlayer());
            }
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (BlockEvent.EntityPlaceEvent e) -> {
            // Only a placing player counts. Other entities' placements are neither accepted nor
            // remembered.
            if (e.getLevel() instanceof ServerLevel level && Colonies.server() != null
                    && e.getEntity() instanceof Player p) {
                Colony c = Colonies.at(level, e.getPos());
                if (c != null && c.canManage(p.getUUID())
                        && covered(c, e.getPos())) {
                    // Only the placed cell is queued, not its partner or multiblock shape. The
                    // linked set drops repeats and keeps arrival order.
                    ACCEPTS.computeIfAbsent(level, k -> new LongLinkedOpenHashSet())
                            .add(e.getPos().asLong());
                }
            }
        });
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (ExplosionEvent.Detonate e) -> {
            if (e.getLevel() instanceof ServerLevel level && Colonies.server() != null) {
                exploded(level, e.getAffectedBlocks());
            }
        });
        // A mob's block damage is always treated as destruction. It is never accepted, whoever
        // owns the colony.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (LivingDestroyBlockEvent e) -> {
            if (e.getEntity().level() instanceof ServerLevel level && Colonies.server() != null) {
                destroyed(level, List.of(e.getPos()));
            }
        });

        // The maps are keyed by ServerLevel identity. Entries from a stopped server would never
        // match a later server's levels.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> {
            QUEUED.clear();
            ACCEPTS.clear();
        });
    }

    /** Projectors queue themselves here to be worked on the level's next tick. */
    static void enqueue(@Nullable ServerLevel level, RestorationProjectorBlockEntity p) {
        // A projector with no level yet is silently not queued.
        if (level != null) QUEUED.computeIfAbsent(level, k -> new ArrayList<>()).add(p);
    }

    private static void tick(ServerLevel level) {
        // Pending accepts are applied before any projector works.
        LongLinkedOpenHashSet accepts = ACCEPTS.remove(level);
        if (accepts != null) accepts.forEach(packed -> accept(level, BlockPos.of(packed)));
        // The queue is consumed each tick, so a projector has to enqueue itself again to be worked
        // next tick.
        List<RestorationProjectorBlockEntity> list = QUEUED.remove(level);
        if (list == null || list.isEmpty()) return;
        // Rotating start spreads a small global budget fairly across fields over many ticks.
        int start = Math.floorMod(level.getGameTime(), list.size());
        // Example: with 3 queued projectors and game time 7, start is 1 and the order is 1, 2, 0.
        for (int k = 0; k < list.size(); k++) {
            RestorationProjectorBlockEntity p = list.get((start + k) % list.size());
            // A projector may have been removed, or moved to another level, after it queued.
            if (!p.isRemoved() && p.getLevel() == level) p.work(level, BUDGET);
        }
    }

    /** True if `pos` sits inside any field's guarded box. */
    public static boolean covered(Colony c, BlockPos pos) {
        return owner(c, pos) != null;
    }

    /** The guarding field of `pos`, or null when no field covers it. */
    public static @Nullable RestorationField owner(Colony c, BlockPos pos) {
        // With overlapping boxes, the first field in the colony's list is the owner.
        for (RestorationField f : c.fields) if (f.contains(pos)) return f;
        return null;
    }

    /** The other half of a two-block shape (door-like halves or bed parts), or null for one-block shapes. */
    public static @Nullable BlockPos partner(BlockPos p, BlockState s) {
        if (s.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)) {
            return s.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.LOWER
                    ? p.above() : p.below();
        }
        if (s.hasProperty(BlockStateProperties.BED_PART)
                && s.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
            Direction f = s.getValue(BlockStateProperties.HORIZONTAL_FACING);
            // The foot's partner lies one step along the facing, and the head's partner one step
            // against it.
            return s.getValue(BlockStateProperties.BED_PART) == BedPart.FOOT
                    ? p.relative(f) : p.relative(f.getOpposite());
        }
        return null;
    }

    /** True for the upper half or the bed head of a two-block shape. */
    public static boolean secondary(BlockState s) {
        // && binds tighter than ||, so this reads as (upper half) or (bed head).
        return s.hasProperty(BlockStateProperties.DOUBLE_BLOCK_HALF)
                && s.getValue(BlockStateProperties.DOUBLE_BLOCK_HALF) == DoubleBlockHalf.UPPER
                || s.hasProperty(BlockStateProperties.BED_PART)
                && s.getValue(BlockStateProperties.BED_PART) == BedPart.HEAD;
    }

    /** Every cell of `pos`'s shape: the full TinyMultiblockLib shape or the single cell,
     *  plus the partner of a two-block shape. */
    private static List<BlockPos> shape(ServerLevel level, BlockPos pos, BlockState state) {
        List<BlockPos> out = new ArrayList<>();
        if (IMultiBlock.isMultiblock(level, pos)) {
            out.addAll(IMultiBlock.getFullShape(level, pos));
        } else {
            // The event may pass a mutable position, so a copy is kept.
            out.add(pos.immutable());
        }
        BlockPos partner = partner(pos, state);
        if (partner != null) out.add(partner);
        return out;
    }

    /**
     * A player broke `pos`. A break by someone who cannot manage the colony is remembered as
     * destroyed; a manager's break inside a field is queued to be accepted into the field's
     * snapshot.
     */
    private static void broken(ServerLevel level, BlockPos pos, BlockState state, Player player) {
        Colony c = Colonies.at(level, pos);
        if (c == null) return;
        // The non-manager check runs first. Such a break counts as destruction even outside every
        // field.
        if (!c.canManage(player.getUUID())) {
            destroyed(level, List.of(pos));
            return;
        }
        if (covered(c, pos)) {
            LongLinkedOpenHashSet set = ACCEPTS.computeIfAbsent(level, k -> new LongLinkedOpenHashSet());
            // The shape is taken now, while the block still stands. Afterwards the multiblock
            // shape can no longer be read from the world.
            shape(level, pos, state).forEach(p -> set.add(p.asLong()));
        }
    }

    /** Deferred accept: by the time the level tick runs, the change has physically happened. */
    private static void accept(ServerLevel level, BlockPos pos) {
        Colony c = Colonies.at(level, pos);
        // An unloaded position is dropped, not retried, because its set was already consumed.
        if (c == null || !level.isLoaded(pos)) return;
        // The shape is read from the current state. For a broken cell this is usually just the
        // cell itself, and its partner if it still has one.
        List<BlockPos> cells = shape(level, pos, level.getBlockState(pos));
        for (RestorationField f : c.fields) {
            // Every field whose box contains pos accepts the change, not only its owner. Shape
            // cells outside the box are passed on as well.
            if (!f.contains(pos)) continue;
            Snapshot s = Snapshot.load(level.getServer(), f.snapshot());
            if (s != null) {
                cells.forEach(q -> s.accept(level, q));
                Allanex.LOG.info("[restore] field {} accepted {} cells at {}",
                        f.projectorPos().toShortString(), cells.size(), pos.toShortString());
            }
        }
    }

    /** Blasts: every loaded projector whose box the blast touches is told once, then the
     *  destroyed machines are remembered. */
    private static void exploded(ServerLevel level, List<BlockPos> affected) {
        long now = level.getGameTime();
        List<RestorationProjectorBlockEntity> hit = new ArrayList<>();
        for (BlockPos p : affected) {
            Colony c = Colonies.at(level, p);
            if (c == null) continue;
            for (RestorationField f : c.fields) {
                // Each projector is told once per blast, however many affected cells fall in its
                // box. Unloaded projectors are skipped.
                if (f.contains(p) && level.isLoaded(f.projectorPos())
                        && level.getBlockEntity(f.projectorPos()) instanceof RestorationProjectorBlockEntity rp
                        && !hit.contains(rp)) hit.add(rp);
            }
        }
        hit.forEach(rp -> rp.blastHit(now));
        // This must run while the block entities still exist, because destroyed finds machines
        // through them.
        destroyed(level, affected);
    }

    /** A `machine_destroyed` memory at each destroyed machine's centre, once per machine,
     *  keyed by the packed chunk of that centre. */
    private static void destroyed(ServerLevel level, List<BlockPos> positions) {
        LongArrayList seen = new LongArrayList();
        for (BlockPos p : positions) {
            BlockEntity be = level.getBlockEntity(p);
            // Positions without a block entity, such as an already removed block, leave no memory.
            if (be == null) continue;
            // Only this mod's block entities count as machines.
            Identifier type = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType());
            if (type == null || !type.getNamespace().equals("allanex")) continue;
            // All cells of a multiblock share one centre. The seen list makes one blast on a whole
            // machine leave a single memory.
            BlockPos center = be instanceof IMultiBlockEntity m ? m.getCenter() : p;
            if (seen.contains(center.asLong())) continue;
            seen.add(center.asLong());
            // Example: a centre at x 33, z -5 falls in chunk (2, -1).
            ColonyMemory.at(level, center, MEMORY,
                    Long.toString(ChunkPos.pack(center.getX() >> 4, center.getZ() >> 4)));
        }
    }

    /** A projector left the world: its field is dropped from every colony in this dimension
     *  and its snapshot is deleted. */
    static void removed(ServerLevel level, BlockPos pos, @Nullable UUID snapshot) {
        if (Colonies.server() == null) return;
        for (Colony c : Colonies.registry().all()) {
            if (!c.dimension.equals(level.dimension())) continue;
            // Only when a field is actually dropped is the registry marked changed.
            if (c.fields.removeIf(f -> f.projectorPos().equals(pos))) {
                Colonies.changed();
                Allanex.LOG.info("[restore] {} removed its field at {}", c.name, pos.toShortString());
            }
        }
        if (snapshot != null) {
            Snapshot.delete(level.getServer(), snapshot);
        }
    }

    /**
     * The strongest `machine_destroyed` memory with weight at least 1 that lies outside every
     * field picks a key; returns the average position of all such memories sharing that key,
     * or null when none qualifies. Ties go to the smaller packed position.
     */
    public static @Nullable BlockPos clusterAnchor(Colony c) {
        double half = AllanexConfig.MEMORY_HALF_LIFE_TICKS.get().doubleValue();
        Colony.Memory best = null;
        for (Colony.Memory m : c.memories) {
            double w = m.weightAt(c.clock, half);
            // Memories inside a field are skipped, as are those whose weight has decayed below 1.
            if (!m.type().equals(MEMORY) || w < 1 || covered(c, m.pos())) continue;
            if (best == null || w > best.weightAt(c.clock, half)
                    || w == best.weightAt(c.clock, half) && m.pos().asLong() < best.pos().asLong()) {
                best = m;
            }
        }
        if (best == null) return null;
        String key = best.key();
        long x = 0, y = 0, z = 0;
        int n = 0;
        // The average covers every memory with that key, including weak or covered ones, so n is
        // at least 1 from best itself.
        for (Colony.Memory m : c.memories) {
            if (m.type().equals(MEMORY) && m.key().equals(key)) {
                x += m.pos().getX();
                y += m.pos().getY();
                z += m.pos().getZ();
                n++;
            }
        }
        // Integer division truncates toward zero. For example, x values 10 and 13 give 11, and -3
        // and 0 give -1.
        return new BlockPos((int) (x / n), (int) (y / n), (int) (z / n));
    }

    /**
     * Projectors in a completed plan get their default box and start a snapshot.
     */
    public static void planBuilt(Colony c, ServerLevel level, Project p) {
        for (Project.Cell cell : p.cells) {
            BlockPos pos = BlockPos.of(cell.pos());
            if (!cell.state().is(AllanexBlocks.RESTORATION_PROJECTOR.get())) continue;
            // A planned projector cell whose block entity is not in the world yet is skipped.
            if (!(level.getBlockEntity(pos) instanceof RestorationProjectorBlockEntity rp)) continue;
            rp.defaultBox();
            boolean started = rp.takeSnapshot();
            ColonyRuntime.of(c).log("Restoration field at " + pos.toShortString()
                    + (started ? ": snapshot started" : ": outside the domain"));
        }
    }

    /** One status line per restoration field. */
    public static List<String> status() {
        List<String> out = new ArrayList<>();
        if (Colonies.server() == null) return out;
        for (Colony c : Colonies.registry().all()) {
            ServerLevel level = Colonies.level(c);
            for (RestorationField f : c.fields) {
                // Corners are inclusive. For example, min x 0 and max x 15 give a width of 16.
                String box = (f.max().getX() - f.min().getX() + 1) + "x"
                        + (f.max().getY() - f.min().getY() + 1) + "x"
                        + (f.max().getZ() - f.min().getZ() + 1);
                if (level != null && level.isLoaded(f.projectorPos())
                        && level.getBlockEntity(f.projectorPos()) instanceof RestorationProjectorBlockEntity rp) {
                    long[] n = rp.restoredCounts();
                    out.add(c.name + ": field " + f.projectorPos().toShortString() + " " + box
                            + ", missing " + rp.missing()
                            + ", queued " + rp.run().queued()
                            + ", " + rp.status().name().toLowerCase(Locale.ROOT)
                            + ", restored " + n[0] + " (" + n[1] + " from debris, " + n[2] + " from matter, "
                            + n[3] + " without material"
                            + "), FE " + rp.energy().stored() + "/" + rp.energy().capacity());
                } else {
                    out.add(c.name + ": field " + f.projectorPos().toShortString() + " " + box
                            + ", projector not loaded");
                }
            }
        }
        // Also covers servers where no colony has any field.
        if (out.isEmpty()) out.add("No restoration fields");
        return out;
    }
}
