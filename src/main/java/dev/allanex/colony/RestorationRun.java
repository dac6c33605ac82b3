package dev.allanex.colony;

import dev.allanex.config.AllanexConfig;
import dev.allanex.storage.MatterBank;

import it.unimi.dsi.fastutil.ints.IntArrayList;
import it.unimi.dsi.fastutil.longs.Long2LongOpenHashMap;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * The live work of one running {@link RestorationProjectorBlockEntity}: the
 * scan state, the ordered queue and the blocks rising toward their cells.
 */
final class RestorationRun {

    /** A rising block ascends for six ticks. */
    static final int RISE_TICKS = 6;

    /** How far out the run looks for dropped block items to use as material. */
    static final double ITEM_RANGE = 16.0;

    /** The most placements the order remembers. */
    static final int ORDER_KEEP = 4096;

    /** Snapshot data to apply to a restored block once it is due. */
    private record Pending(BlockPos pos, CompoundTag tag, long due) {}

    private final RestorationProjectorBlockEntity owner;

    /** A snapshot still being built, if any. */
    Snapshot.@Nullable Builder builder;

    /** Scan cursor into the snapshot volume; -1 is idle. */
    private int scanCursor = -1;

    /** Indices found missing so far, in scan order. */
    private final IntArrayList scanMissing = new IntArrayList();

    /** The fields listed before this projector's at scan start; cells they
     *  contain are left to them. */
    private List<RestorationField> older = List.of();

    /** Queued placements, farthest from the centroid of the missing set first.
     *  A cell with its partner folded in arrives as one step. */
    private final ArrayDeque<Step> queue = new ArrayDeque<>();

    /** Cells mid-ascent, position to the tick their reservation ends. A
     *  reserved cell does not count as missing. */
    private final Long2LongOpenHashMap inFlight = new Long2LongOpenHashMap();

    /** Snapshot data still to deliver once its block has landed. */
    private final List<Pending> pending = new ArrayList<>();

    /** Indices restored in this run, in placement order, capped at ORDER_KEEP. */
    final IntArrayList order = new IntArrayList();

    int placedLastTick;
    int maxPerTick; // the most one tick ever restored; the rate at a glance
    long restored; // blocks restored
    long fromItems; // of them, taken from dropped items
    long fromMatter; // of them, bought with matter
    long noMatter; // placements that failed for lack of material
    long feUsed; // energy spent

    RestorationRun(RestorationProjectorBlockEntity owner) {
        this.owner = owner;
    }

    int queued() {
        return queue.size();
    }

    boolean scanning() {
        return scanCursor >= 0;
    }

    /** Drop the scan; the queue is kept. */
    void abortScan() {
        scanCursor = -1;
        scanMissing.clear();
    }

    /** Stops the scan and empties the queue. */
    void blast() {
        abortScan();
        queue.clear();
    }

    /** Drops the scan, the queue and the placement order. */
    void reset() {
        abortScan();
        queue.clear();
        order.clear();
    }

    /** Whether the cell should receive {@code want}: the wanted block has an
     *  item, the cell is not reserved mid-flight, and what stands there is
     *  different and air, replaceable, fluid or fire. */
    boolean missing(ServerLevel level, BlockPos pos, @Nullable BlockState want) {
        if (want == null || want.isAir() || want.getBlock().asItem() == net.minecraft.world.item.Items.AIR
            || inFlight.containsKey(pos.asLong())) return false;
        BlockState have = level.getBlockState(pos);
        if (have.equals(want)) return false;
        return have.isAir() || have.canBeReplaced() || !have.getFluidState().isEmpty()
            || have.is(net.minecraft.tags.BlockTags.FIRE);
    }

    /** Scans up to {@code budget} cells. A new scan starts only once every
     *  100 ticks, staggered by the projector's position. */
    int scan(ServerLevel level, Colony c, Snapshot s, int budget, long now) {
        if (scanCursor < 0) {
            // A new scan starts only on ticks where tick plus packed projector position is a
            // multiple of 100, so projectors start on different ticks. floorMod keeps the result
            // in 0..99 for negative packed positions. Example: a packed position of 37 starts
            // scans at ticks 63, 163, 263 and so on.
            if (Math.floorMod(now + owner.getBlockPos().asLong(), 100L) != 0) return 0;
            scanCursor = 0;
            scanMissing.clear();
            // Older fields are those listed before this projector. If this projector is not in the
            // list, every field counts as older.
            older = new ArrayList<>();
            for (RestorationField f : c.fields) {
                if (f.projectorPos().equals(owner.getBlockPos())) break;
                older.add(f);
            }
        }
        int used = 0, volume = s.volume();
        while (used < budget && scanCursor < volume) {
            int i = scanCursor++;
            used++;
            BlockPos pos = s.pos(i);
            BlockState want = s.state(i);
            // Secondary halves are never queued on their own. The head queues them as its partner.
            if (want == null || Restoration.secondary(want)) continue; // the head answers for the pair
            if (!level.isLoaded(pos) || ownedByOlder(pos)) continue;
            if (missing(level, pos, want)) scanMissing.add(i);
        }
        // Finishing replaces the whole queue, so steps left over from the last scan are dropped.
        if (scanCursor >= volume) finishScan(s);
        return used;
    }

    private boolean ownedByOlder(BlockPos pos) {
        for (RestorationField f : older) if (f.contains(pos)) return true;
        return false;
    }

    private void finishScan(Snapshot s) {
        scanCursor = -1;
        // Centroid of the missing set.
        double cx = 0, cy = 0, cz = 0;
        for (int k = 0; k < scanMissing.size(); k++) {
            BlockPos p = s.pos(scanMissing.getInt(k));
            cx += p.getX() + 0.5; cy += p.getY() + 0.5; cz += p.getZ() + 0.5;
        }
        // Floored at 1 so an empty missing set does not divide by zero. Nothing is sorted in that
        // case.
        final int n = Math.max(1, scanMissing.size());
        final Vec3 centroid = new Vec3(cx / n, cy / n, cz / n);
        // Farthest from the centroid first, then lowest, then by position.
        List<Integer> sorted = new ArrayList<>(scanMissing);
        // The distance is negated, so the farthest cells sort first. Y and then packed position
        // break ties, which keeps the order the same for equal distances.
        sorted.sort(Comparator.comparingDouble((Integer i) -> -Vec3.atCenterOf(s.pos(i))
                .distanceToSqr(centroid))
            .thenComparingInt(i -> s.pos(i).getY())
            .thenComparingLong(i -> s.pos(i).asLong()));
        queue.clear();
        for (int i : sorted) {
            BlockState want = s.state(i);
            BlockPos partner = want == null ? null : Restoration.partner(s.pos(i), want);
            int pi = partner == null ? -1 : s.index(partner);
            BlockState ps = pi < 0 ? null : s.state(pi);
            // A double block goes up whole: its secondary half rides in the same step.
            queue.add(new Step(i, ps != null && Restoration.secondary(ps) ? pi : -1));
        }
        // Only a scan that found work starts a new order.
        if (!queue.isEmpty()) order.clear();
        owner.missing = scanMissing.size();
        scanMissing.clear();
    }

    /** Place what the budget and the stored energy allow; each block costs
     *  the configured FE. */
    int restore(ServerLevel level, Colony c, Snapshot s, int allowed, long now) {
        int placed = 0;
        int fe = AllanexConfig.RESTORATION_FE_PER_BLOCK.get();
        RestorationProjectorBlockEntity.Status status = queue.isEmpty() ? null
            : RestorationProjectorBlockEntity.Status.RESTORING;

        while (placed < allowed && !queue.isEmpty()) {
            Step step = queue.peek();
            BlockPos pos = s.pos(step.primary);
            BlockState want = s.state(step.primary);
            // A stale step costs no budget. It lowers the missing count, floored at zero.
            if (!level.isLoaded(pos) || !missing(level, pos, want)) { // filled in meantime
                queue.poll();
                owner.missing = Math.max(0, owner.missing - 1);
                continue;
            }
            boolean pair = step.partner >= 0
                && missing(level, s.pos(step.partner), s.state(step.partner));
            int cost = pair ? 2 : 1;
            // When the pair does not fit, it waits for the next tick unless nothing was placed
            // yet. A budget of 1 then places the primary alone and re-queues the partner, so the
            // run still moves forward.
            if (placed + cost > allowed) {
                if (placed > 0) break; // this tick is done
                pair = false; // the budget cannot afford the pair:
                cost = 1;     // place the primary alone
            }
            // Checked before poll, so a step without power stays queued. The long cast keeps fe *
            // cost from overflowing int.
            if (owner.energy.stored() < (long) fe * cost) {
                status = RestorationProjectorBlockEntity.Status.NO_POWER;
                break;
            }
            queue.poll();

            // Materials: dropped items nearby first, then matter from the bank.
            if (!material(level, c, pos, want)) {
                noMatter++;
                status = RestorationProjectorBlockEntity.Status.NO_MATTER;
                continue;
            }

            arrive(level, c, s, step.primary, fe, now);
            if (pair) arrive(level, c, s, step.partner, fe, now);
            else if (step.partner >= 0 && missing(level, s.pos(step.partner), s.state(step.partner))) {
                // Placed without its partner: queue the partner next.
                queue.addFirst(new Step(step.partner, -1));
            }
            placed += cost;
        }
        // With an empty queue at the start, the owner's status is left as it was.
        if (status != null) owner.status = status;
        placedLastTick = placed;
        maxPerTick = Math.max(maxPerTick, placed);
        return placed;
    }

    private boolean material(ServerLevel level, Colony c, BlockPos pos, BlockState want) {
        Item item = want.getBlock().asItem();
        Vec3 at = Vec3.atCenterOf(pos);
        // The nearest matching dropped item in range wins.
        ItemEntity best = null;
        for (ItemEntity e : level.getEntitiesOfClass(ItemEntity.class,
                new net.minecraft.world.phys.AABB(pos).inflate(ITEM_RANGE),
                e -> e.isAlive() && e.getItem().is(item))) {
            double d = e.position().distanceToSqr(at);
            // The entity query box is a cube. This trims it to a sphere of radius 16 around the
            // cell centre.
            if (d > ITEM_RANGE * ITEM_RANGE) continue;
            if (best == null || d < best.position().distanceToSqr(at)) best = e;
        }
        if (best != null) {
            // The stack is shrunk on a copy and written back, or the entity is removed at zero.
            ItemStack stack = best.getItem().copy();
            stack.shrink(1);
            if (stack.isEmpty()) best.discard(); else best.setItem(stack);
            // Beam from the item to the cell.
            dev.allanex.network.AllanexNetwork.toTracking(level,
                net.minecraft.world.level.ChunkPos.containing(pos),
                new dev.allanex.network.BeamVisualPayload(-1, best.position(), at,
                    RISE_TICKS, 0xFF9FE8FF, (byte) 5, 0.10f));
            fromItems++;
            return true;
        }
        // Matter costs at least 1, even for an item priced at 0.
        long price = Math.max(1L, KitPrice.price(level, item));
        if (MatterBank.withdraw(level, c, price, "Restore")) {
            fromMatter++;
            return true;
        }
        return false;
    }

    private void arrive(ServerLevel level, Colony c, Snapshot s, int index, int fe,
            long now) {
        BlockPos pos = s.pos(index);
        BlockState want = s.state(index);
        // Energy is paid at launch.
        owner.energy.drain(fe);
        feUsed += fe;
        // Spawns in SCALE mode with this run's six-tick duration, not RisingBlockEntity's 20-tick
        // RISE climb.
        RisingBlockEntity.spawn(level, pos, want, RISE_TICKS);
        // Reserved until two ticks after the block lands.
        inFlight.put(pos.asLong(), now + RISE_TICKS + 2);
        CompoundTag tag = s.data(index);
        if (tag != null) pending.add(new Pending(pos, tag, now + RISE_TICKS + 1));
        owner.missing = Math.max(0, owner.missing - 1);
        restored++;
        // Bounded record of the placement order.
        if (order.size() < ORDER_KEEP) order.add(index);
        c.stat("repairs", 1);
        Colonies.changed();
        // The sound plays on every eighth restore only.
        if (restored % 8 == 0)
            level.playSound(null, pos, dev.allanex.registry.AllanexSounds.of("restoration_return"),
                net.minecraft.sounds.SoundSource.BLOCKS, 1f, 1f);
        owner.countEvent(c, now);
    }

    /** Releases expired reservations and applies snapshot data that is due. */
    void settle(ServerLevel level, long now) {
        // Reservations whose end tick has been reached are released.
        inFlight.long2LongEntrySet().removeIf(e -> e.getLongValue() <= now);
        pending.removeIf(pd -> {
            if (pd.due > now) return false;
            // Due data is removed whether it was applied or not. It is only applied to a loaded
            // block entity that is a PatternDataHolder.
            if (level.isLoaded(pd.pos)
                    && level.getBlockEntity(pd.pos) instanceof PatternDataHolder h) {
                h.readPatternData(net.minecraft.world.level.storage.TagValueInput.create(
                    net.minecraft.util.ProblemReporter.DISCARDING, level.registryAccess(), pd.tag));
            } else {
                // Nothing there to take the data: say so and drop it.
                dev.allanex.Allanex.LOG.info("[restore] {}: no block entity at {} for its snapshot configuration",
                    owner.getBlockPos().toShortString(), pd.pos.toShortString());
            }
            return true;
        });
    }

    /** A cell to place and the index of its secondary partner, or -1. */
    private record Step(int primary, int partner) {}
}
