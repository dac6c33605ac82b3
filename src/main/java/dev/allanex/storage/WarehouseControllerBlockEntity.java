/*
 * Indexes the crates in nearby racks this controller owns and fills item requests against that
 * index, reserving amounts per crate position so that later requests see only the unreserved
 * remainder. Players add fetch requests through submit, and terminals add store requests through
 * submitStore. serverTick rescans and reindexes when flagged, pays energy and moves queued
 * requests into colony jobs through step. The worker-facing methods carry a request through a
 * trip: beginTrip picks crates, lift takes each from its rack, handOver empties or fills them at
 * the terminal, returnCrate puts them back and tripFinished requeues or closes the request. The
 * reserved map is shared by all of these and survives reindexing, and saveAdditional writes only
 * the energy buffer besides its parent's data.
 */
package dev.allanex.storage;

import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.colony.ColonyJob;
import dev.allanex.colony.ColonyMemory;
import dev.allanex.colony.ColonyRuntime;
import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.EnergyBuffer;
import dev.allanex.energy.GridMember;
import dev.allanex.registry.AllanexAdvancements;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.GuiLayouts;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.SlotMenu;
import dev.allanex.registry.Ticking;
import dev.allanex.worker.WorkerEntity;
import dev.allanex.worker.WorkerType;
import dev.allanex.worker.WorkerUpgrades;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.util.Util;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;

import org.jspecify.annotations.Nullable;

/**
 * The warehouse controller: scans racks within radius, holds the manifest and
 * the ledger requests, and runs the dispatch → assignment → fetch → delivery
 * loop. Pulls {@link #FE_PER_TICK} each tick while any request is open; without
 * it, requests stall before dispatch and keep their reservations.
 */
public class WarehouseControllerBlockEntity extends AllanexBlockEntity
        implements GridMember, Ticking, JadeInfo, MenuProvider {

    /**
     * Cap on racks kept after a scan. The nearest racks win, so owned racks beyond the 256th
     * nearest are ignored.
     */
    public static final int MAX_RACKS = 256;
    /**
     * Energy drained per tick while any request is open. A tick that can't drain the full 64
     * stalls every request for that tick.
     */
    public static final int FE_PER_TICK = 64;
    /**
     * Largest single request, 64 × 27 = 1728 items, and submit clamps every request to it.
     */
    public static final int MAX_REQUEST = 64 * 27;
    /** A request that isn't back in the queue within this many ticks of assignment fails. */
    public static final int STUCK_TICKS = 2_400;
    /**
     * Fixed ticks that eta adds to every estimate on top of walking time, and HANDOVER_TICKS below
     * is added the same way.
     */
    public static final int LIFT_TICKS = 40;
    public static final int HANDOVER_TICKS = 20;
    /**
     * Blocks walked per tick for each unit of the Loader's speed. eta divides the path length by
     * speed times this.
     */
    public static final double WALK_BLOCKS_PER_TICK_PER_SPEED = 0.55;
    /** Owner of automatic storage requests (no player to hand collected items to). */
    public static final UUID STORE_PLAYER = Util.NIL_UUID;

    /**
     * Built from 64 × 200 = 12800 and 64 × 4 = 256, the latter matching what gridMaxIn accepts per
     * tick while there is room. setChanged is passed as its change callback.
     */
    private final EnergyBuffer buffer =
            new EnergyBuffer(FE_PER_TICK * 200, FE_PER_TICK * 4, 0, this::setChanged);

    /**
     * Owned racks from the last scan, nearest first. reindex walks them in this order, which fixes
     * the iteration order of stock.
     */
    private final List<BlockPos> racks = new ArrayList<>();
    /**
     * Total count per item across all indexed crates, rebuilt from scratch by reindex.
     */
    private final Map<ItemResource, Long> stock = new LinkedHashMap<>();
    /**
     * Per item, one entry per crate position that holds it, carrying that crate's whole count.
     * Reservations never reduce these amounts; readers subtract reserved themselves.
     */
    private final Map<ItemResource, List<LedgerRequest.Reservation>> where = new HashMap<>();
    /**
     * Reserved amount per packed position key. reindex doesn't clear it, so reservations outlive a
     * rebuild. A key held at 0 marks a store trip's crate as in flight.
     */
    private final Map<Long, Integer> reserved = new HashMap<>();
    /**
     * Open and ended requests together, oldest first, and add trims ended ones from the front.
     */
    private final List<LedgerRequest> requests = new ArrayList<>();
    /**
     * Successes and failures are kept differently: ended keeps the 20 newest successes and drops
     * failures older than 24000 ticks.
     */
    private final List<long[]> finished = new ArrayList<>(); // {gameTime, success, waitTicks}

    /**
     * Number of racks whose ratio exceeded 1.0 at the last reindex.
     */
    private int overloaded;
    private int slotsUsed;
    private int slotsTotal;
    /**
     * Crate positions with no crate at the last reindex, shown as the menu's fifth value.
     */
    private int positionsFree;
    /**
     * Both flags start true, so the first tick scans and then indexes.
     */
    private boolean scanDirty = true;
    private boolean indexDirty = true;
    /**
     * False only after a tick with open requests drained less than 64 FE, and reported that way in
     * Jade.
     */
    private boolean powered = true;

    public WarehouseControllerBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.WAREHOUSE_CONTROLLER.get(), pos, state);
    }

    @Override
    public void onLoad() {
        super.onLoad();
        // Registers the controller with Warehouses. scan keeps only racks whose owner lookup
        // returns this instance.
        if (level instanceof ServerLevel sLevel) Warehouses.add(sLevel, worldPosition);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Unregisters it, so racks stop resolving to a removed controller.
        if (level instanceof ServerLevel sLevel) Warehouses.remove(sLevel, worldPosition);
    }

    /**
     * A content change only needs a reindex. Passing layout true also forces a rescan, which in
     * turn forces a reindex on the next tick.
     */
    public void markIndexDirty(boolean layout) {
        indexDirty = true;
        scanDirty |= layout;
    }

    /**
     * Packs a rack and a position into one long. Two positions map to distinct keys only while
     * index stays within 0 to 7, since the rack part steps by 8.
     */
    private static long key(BlockPos rack, int index) {
        return rack.asLong() * 8L + index;
    }

    public List<BlockPos> racks() {
        return List.copyOf(racks);
    }

    public int fillPercent() {
        // Percentage of slots holding anything, rounded down: 37 used of 54 gives 3700 / 54 = 68.
        // With no slots it returns 0 instead of dividing by zero.
        return slotsTotal == 0 ? 0 : slotsUsed * 100 / slotsTotal;
    }

    public int overloaded() {
        return overloaded;
    }

    public int openRequests() {
        // Recounted on every call by scanning the whole request list, so callers always see the
        // current state.
        return (int) requests.stream().filter(LedgerRequest::open).count();
    }

    /** Live view; mutated on reindex — callers copy if needed. */
    public Map<ItemResource, Long> stock() {
        return stock;
    }

    /** Unreserved crate candidates for {@code item}, best first. */
    public List<LedgerRequest.Reservation> unreserved(ItemResource item) {
        // Uses the controller's own position as the distance tiebreak, since no terminal is
        // involved.
        return cratesFor(item, worldPosition);
    }

    /** Unreserved amount of {@code item} = stock minus reservations. */
    public long available(ItemResource item) {
        // Each crate adds at least 0, so an over-reservation on one crate can't eat into another:
        // a crate of 40 with 50 reserved adds 0, not -10.
        long n = 0;
        for (LedgerRequest.Reservation r : where.getOrDefault(item, List.of()))
            n += Math.max(0, r.amount() - reserved.getOrDefault(key(r.rack(), r.index()), 0));
        return n;
    }

    /** Failed requests that ended at or after game time {@code since}. */
    public int failedSince(long since) {
        // f[1] is 0 for every ending other than DONE, so partial deliveries count as failures
        // here.
        return (int) finished.stream().filter(f -> f[0] >= since && f[1] == 0).count();
    }

    /** Recent delivered-request waits (ticks), for the terminal's average. */
    public List<Long> recentDeliveries() {
        // Waits come out oldest first, and ended keeps at most 20 of them.
        return finished.stream().filter(f -> f[1] == 1).map(f -> f[2]).toList();
    }

    private void ended(LedgerRequest r) {
        if (r.store) return; // store requests aren't counted
        long now = level.getGameTime();
        // The wait runs from creation, not from assignment, so time spent queued is included.
        finished.add(new long[]{now, r.status == LedgerRequest.Status.DONE ? 1 : 0, now - r.created});
        // Old failures are pruned only when another request ends, and successes are never pruned
        // by age.
        finished.removeIf(f -> now - f[0] > 24_000 && f[1] == 0);
        // Removes the oldest success until only 20 remain.
        while (finished.stream().filter(f -> f[1] == 1).count() > 20)
            finished.remove(finished.stream().filter(f -> f[1] == 1).findFirst().orElseThrow());
    }

    public List<LedgerRequest> requests(BlockPos terminal) {
        return requests.stream().filter(r -> r.terminal.equals(terminal)).toList();
    }

    public @Nullable LedgerRequest request(UUID id) {
        for (LedgerRequest r : requests) if (r.id.equals(id)) return r;
        return null;
    }

    public int loaders() {
        Colony c = colony();
        return c == null ? 0 : c.workerCount(WorkerType.LOADER.id());
    }

    public @Nullable Colony colony() {
        // Returns null while the colony server is unavailable, so callers treat that like having
        // no colony.
        return Colonies.server() == null ? null : Colonies.at(serverLevel(), worldPosition);
    }

    private void scan() {
        racks.clear();
        int r = AllanexConfig.WAREHOUSE_RADIUS.get();
        ServerLevel sLevel = serverLevel();
        List<BlockPos> found = new ArrayList<>();
        // Covers a cube of side 2r + 1 around the controller, for example 17³ = 4913 positions
        // when r = 8. betweenClosed reuses one mutable position, which is why matches are stored
        // through immutable().
        for (BlockPos p : BlockPos.betweenClosed(worldPosition.offset(-r, -r, -r), worldPosition.offset(r, r, r))) {
            // Unloaded positions are skipped, so racks in unloaded chunks drop out until the next
            // scan.
            if (!sLevel.isLoaded(p)) continue;
            if (sLevel.getBlockEntity(p) instanceof RackBlockEntity && Warehouses.ownerOf(sLevel, p) == this)
                found.add(p.immutable());
        }
        // Nearest first with asLong as the tiebreak, so equal distances sort the same way on every
        // scan and the 256 cap cuts consistently.
        found.sort(Comparator.comparingDouble((BlockPos p) -> p.distSqr(worldPosition))
                .thenComparingLong(BlockPos::asLong));
        racks.addAll(found.subList(0, Math.min(MAX_RACKS, found.size())));
        scanDirty = false;
    }

    private void reindex() {
        // Clears stock and where but not reserved, because reservations are keyed by position and
        // stay meaningful across rebuilds.
        stock.clear();
        where.clear();
        overloaded = 0;
        slotsUsed = 0;
        slotsTotal = 0;
        positionsFree = 0;
        ServerLevel sLevel = serverLevel();
        for (BlockPos p : racks) {
            // A rack removed since the scan is skipped here but stays in racks until the next
            // rescan.
            if (!(sLevel.getBlockEntity(p) instanceof RackBlockEntity rack)) continue;
            if (rack.ratio() > 1.0) overloaded++;
            for (int i = 0; i < rack.positionCount(); i++) {
                if (!rack.present(i)) {
                    positionsFree++;
                    continue;
                }
                // Totals per crate, so a crate holding the same item in several slots yields one
                // where entry with the summed count.
                Map<ItemResource, Integer> here = new LinkedHashMap<>();
                var handler = rack.position(i);
                for (int s = 0; s < handler.size(); s++) {
                    // Only slots of present crates are counted. Empty positions count toward
                    // positionsFree instead.
                    slotsTotal++;
                    int amount = handler.getAmountAsInt(s);
                    if (amount > 0) {
                        slotsUsed++;
                        here.merge(handler.getResource(s), amount, Integer::sum);
                    }
                }
                for (var e : here.entrySet()) {
                    stock.merge(e.getKey(), (long) e.getValue(), Long::sum);
                    where.computeIfAbsent(e.getKey(), k -> new ArrayList<>())
                            .add(new LedgerRequest.Reservation(p, i, e.getValue()));
                }
            }
        }
        indexDirty = false;
    }

    /** Unreserved crates containing {@code item}, best pick first. */
    private List<LedgerRequest.Reservation> cratesFor(ItemResource item, BlockPos terminal) {
        List<LedgerRequest.Reservation> out = new ArrayList<>();
        for (LedgerRequest.Reservation r : where.getOrDefault(item, List.of())) {
            // free goes to zero or below when a crate holds no more than is reserved from it, and
            // such crates are left out.
            int free = r.amount() - reserved.getOrDefault(key(r.rack(), r.index()), 0);
            if (free > 0) out.add(new LedgerRequest.Reservation(r.rack(), r.index(), free));
        }
        // Largest free amount first, then nearest the terminal, then by position. Crates with 30
        // and 50 free put the 50 first whatever their distances.
        out.sort(Comparator.comparingInt((LedgerRequest.Reservation r) -> -r.amount())
                .thenComparingDouble(r -> r.rack().distSqr(terminal))
                .thenComparingLong(r -> r.rack().asLong())
                .thenComparingInt(LedgerRequest.Reservation::index));
        return out;
    }

    private void plan(LedgerRequest r) {
        // Subtracts what is already planned, so re-planning only tops up the shortfall.
        int need = r.remaining() - r.plan.stream().mapToInt(LedgerRequest.Reservation::amount).sum();
        for (LedgerRequest.Reservation f : cratesFor(ItemResource.of(r.item), r.terminal)) {
            if (need <= 0) break;
            // Takes from each candidate until the need is covered. With 100 remaining and crates
            // of 64 and 50 free, it plans 64 then 36 and reserves both. If stock runs out the plan
            // simply stays short.
            LedgerRequest.Reservation take = new LedgerRequest.Reservation(
                    f.rack(), f.index(), Math.min(need, f.amount()));
            r.plan.add(take);
            reserved.merge(key(take.rack(), take.index()), take.amount(), Integer::sum);
            need -= take.amount();
        }
    }

    private void release(LedgerRequest.Reservation t) {
        // Removes the key once the reservation reaches zero or below, so containsKey checks stop
        // seeing it.
        reserved.computeIfPresent(key(t.rack(), t.index()),
                (k, v) -> v - t.amount() <= 0 ? null : v - t.amount());
    }

    private void releaseAll(LedgerRequest r) {
        // Releases every reservation before clearing, so a later plan starts from nothing
        // reserved.
        r.plan.forEach(this::release);
        r.plan.clear();
    }

    /** Null on success, else a failure message key. */
    public @Nullable String submit(ServerPlayer player, BlockPos terminal, ItemStack item, int amount) {
        // The queue limit counts only open requests.
        if (openRequests() >= AllanexConfig.WAREHOUSE_QUEUE_SIZE.get())
            return "message.allanex.ledger.queue_full";
        // Clamps to 1 through 1728 and then to the unreserved amount. Asking 0 gives 1, and asking
        // 5000 with 300 available gives 300.
        int clamped = (int) Math.min(Math.min(MAX_REQUEST, Math.max(1, amount)),
                available(ItemResource.of(item)));
        if (clamped <= 0) return "message.allanex.ledger.none_available";
        var r = new LedgerRequest(player.getUUID(), terminal, item, clamped, false, level.getGameTime());
        // Keeps the live player so handOver can find them without a lookup by UUID.
        r.requester = player;
        // Plans before adding, so the reservations exist at once and later submissions see less
        // available.
        plan(r);
        add(r);
        return null;
    }

    public void submitStore(BlockPos terminal) {
        // At most one open store request per terminal: a second call while one is open does
        // nothing, and a full queue drops the call silently.
        if (requests.stream().anyMatch(r -> r.open() && r.store && r.terminal.equals(terminal))) return;
        if (openRequests() >= AllanexConfig.WAREHOUSE_QUEUE_SIZE.get()) return;
        // Store requests carry no item and amount 0. Their crates are chosen per trip by
        // storeCrate instead of being planned.
        add(new LedgerRequest(STORE_PLAYER, terminal, ItemStack.EMPTY, 0, true, level.getGameTime()));
    }

    private void add(LedgerRequest r) {
        // Trimming removes ended requests from the front only. An open request at the head stops
        // it, so the list can grow past 48.
        requests.add(r);
        while (requests.size() > 48 && !requests.get(0).open()) requests.remove(0);
        setChanged();
    }

    @Override
    public void serverTick() {
        var sLevel = serverLevel();
        // A rescan always forces a reindex, because rack membership may have changed.
        if (scanDirty) {
            scan();
            indexDirty = true;
        }
        // Reindex runs at most once every 10 ticks, offset by the position so controllers don't
        // all rebuild on the same tick.
        if (indexDirty && (sLevel.getGameTime() + worldPosition.asLong()) % 10 == 0)
            reindex();
        // Publishes the current index on its own interval, offset the same way.
        if ((sLevel.getGameTime() + worldPosition.asLong()) % AllanexConfig.STOCK_SYNC_INTERVAL_TICKS.get() == 0)
            DomainStockData.get(sLevel).push(DomainStockData.Kind.WAREHOUSE, worldPosition,
                    null, "", stock, slotsUsed, slotsTotal, sLevel.getGameTime());

        // With nothing open, no energy is drawn and the controller reports as powered.
        if (openRequests() == 0) {
            powered = true;
            return;
        }
        // Only a full 64 FE counts. A partial drain leaves every request untouched for this tick.
        powered = buffer.drain(FE_PER_TICK) == FE_PER_TICK;
        if (!powered) return;
        Colony c = colony();
        // Iterates a snapshot, so changes to the list during the pass don't disturb the loop.
        for (LedgerRequest r : List.copyOf(requests))
            if (r.open()) step(sLevel, c, r);
    }

    private void step(ServerLevel sLevel, @Nullable Colony c, LedgerRequest r) {
        long now = sLevel.getGameTime();
        // Applies to every state past QUEUED, including fetching and delivering, and queued
        // requests never time out. assignedAt is set when a posting becomes ASSIGNED.
        if (r.status != LedgerRequest.Status.QUEUED && now - r.assignedAt > STUCK_TICKS) {
            fail(r, "loader_stuck");
            ColonyMemory.at(sLevel, worldPosition, "loader_stuck", worldPosition.toShortString());
            return;
        }
        // Without loaders nothing advances. The stuck check above still runs first, so assigned
        // requests can still fail.
        if (c == null || c.workerCount(WorkerType.LOADER.id()) == 0) {
            if (r.status == LedgerRequest.Status.QUEUED) r.reason = "no_loader";
            return;
        }
        ColonyRuntime rt = ColonyRuntime.of(c);
        // The job is looked up again each tick, and a job gone from the colony reads as null.
        var job = r.jobId == null ? null : rt.jobs.get(r.jobId);
        if (r.status == LedgerRequest.Status.QUEUED) {
            r.reason = "";
            if (job == null) {
                // A delivery with an empty plan has nothing to fetch, so it closes as partial or
                // failed. Store requests have no plan and go on.
                if (!r.store && r.plan.isEmpty()) {
                    finishShort(r);
                    return;
                }
                job = postJob(sLevel, rt, r);
            }
            // The request stays QUEUED until the colony has given the job to a worker. The eta is
            // computed from that worker's position at this moment.
            if (job != null && job.status == ColonyJob.Status.ASSIGNED && job.assignee != null) {
                r.status = LedgerRequest.Status.ASSIGNED;
                r.loader = job.assignee;
                r.assignedAt = now;
                r.etaTicks = eta(sLevel, r);
            }
        } else if (r.status == LedgerRequest.Status.ASSIGNED && r.trip.isEmpty()
                && (job == null || job.status == ColonyJob.Status.OPEN)) {
            // Applies only before a trip has begun, when the job has vanished or reopened. The
            // next tick then either reposts or waits for a new assignment.
            r.status = LedgerRequest.Status.QUEUED; // don't wait on an unstaffed posting
        }
    }

    private @Nullable ColonyJob postJob(ServerLevel sLevel, ColonyRuntime rt, LedgerRequest r) {
        // Delivery requests reach here only with a non-empty plan, because step checks it, so the
        // first planned rack becomes the job's target. Store requests pick a crate now.
        BlockPos first = r.store ? storeTarget(sLevel, r) : r.plan.get(0).rack();
        // Only storeTarget can return null, when neither a rack crate nor the terminal buffer is
        // usable.
        if (first == null) {
            fail(r, "warehouse_full");
            return null;
        }
        ColonyJob job = new ColonyJob(r.store ? ColonyJob.Type.WAREHOUSE_STORE
                : ColonyJob.Type.WAREHOUSE_DELIVER, null, first, null,
                r.item.isEmpty() ? null : r.item.getItem(), r.remaining(), 20.0,
                0, sLevel.getGameTime(), r.terminal, null, 0);
        job.requestId = r.id;
        rt.jobs.add(job);
        if (rt.jobs.get(job.id) == null) return null; // colony didn't accept the job
        r.jobId = job.id;
        return job;
    }

    private int eta(ServerLevel sLevel, LedgerRequest r) {
        // Falls back to the controller's centre when the loader entity can't be found.
        Vec3 loader = r.loader != null && sLevel.getEntity(r.loader) instanceof WorkerEntity w
                ? w.position() : Vec3.atCenterOf(worldPosition);
        // Store requests have no plan, so the first leg runs straight to the terminal and the
        // second leg comes to zero.
        BlockPos rack = r.plan.isEmpty() ? r.terminal : r.plan.get(0).rack();
        double path = Math.max(0, Math.sqrt(loader.distanceToSqr(Vec3.atCenterOf(rack))) - WorkerType.LOADER.reach())
                + Math.max(0, Math.sqrt(rack.distSqr(r.terminal)) - WorkerType.LOADER.reach());
        // Straight-line distance from the loader to the first rack, then to the terminal, each less
        // the reach the Loader stops at, divided by walking speed, plus fixed lift and handover time.
        // For example, 22 blocks at speed 1.0 gives 22 / 0.55 = 40, and 40 + 40 + 20 = 100 ticks.
        return (int) Math.ceil(path / (WorkerType.LOADER.speed() * WALK_BLOCKS_PER_TICK_PER_SPEED))
                + LIFT_TICKS + HANDOVER_TICKS;
    }

    /** Where the next stored crate comes from: a rack position, or the terminal buffer. */
    private @Nullable BlockPos storeTarget(ServerLevel sLevel, LedgerRequest r) {
        var t = storeCrate(sLevel, r);
        // An index below 0 stands for a crate at the terminal, so the walk target is the terminal
        // itself.
        return t == null ? null : t.index() < 0 ? r.terminal : t.rack();
    }

    private LedgerRequest.@Nullable Reservation storeCrate(ServerLevel sLevel, LedgerRequest r) {
        // Positions with any reserved entry, even one held at 0, are excluded, so two store trips
        // don't pick the same crate.
        return RackSearch.storeCrate(sLevel, racks, (p, i) -> reserved.containsKey(key(p, i)), r.terminal);
    }

    private LedgerRequest.@Nullable Reservation freePosition(ServerLevel sLevel, BlockPos near) {
        return RackSearch.freePosition(sLevel, racks, near);
    }

    // --- worker-driven trip transitions --------------------------------

    /** Crates for this trip: up to two for cargo-upgraded loaders, in plan order. */
    public List<LedgerRequest.Reservation> beginTrip(LedgerRequest r, WorkerEntity w) {
        var sLevel = serverLevel();
        // The trip is rebuilt on every call.
        r.trip.clear();
        if (r.store) {
            var t = storeCrate(sLevel, r);
            if (t != null) {
                r.trip.add(t);
                // Merging 0 creates the key without changing any amount. That hides the crate from
                // storeCrate while leaving available and cratesFor unaffected.
                if (t.index() >= 0) reserved.merge(key(t.rack(), t.index()), 0, Integer::sum); // slot in flight
            }
        } else {
            // One crate per trip, or two with any cargo upgrade. The trip takes the head of the
            // plan, which lift later removes.
            int n = w.upgrades.count(WorkerUpgrades.Kind.CARGO) > 0 ? 2 : 1;
            for (int i = 0; i < Math.min(n, r.plan.size()); i++) r.trip.add(r.plan.get(i));
        }
        // Set even when a store trip found no crate, which leaves the trip empty.
        r.status = LedgerRequest.Status.FETCHING;
        r.loader = w.getUUID();
        return List.copyOf(r.trip);
    }

    public ItemStack lift(LedgerRequest r, LedgerRequest.Reservation t) {
        var sLevel = serverLevel();
        if (t.index() < 0) // terminal buffer: fetching an emptied crate for stocking
            return sLevel.getBlockEntity(r.terminal) instanceof LedgerTerminalBlockEntity term
                    ? term.takeEmptyCrate() : ItemStack.EMPTY;
        // A delivery crate leaves the plan and its reservation is released as it leaves the rack.
        // For a store trip, remove(key, 0) drops only the in-flight marker and leaves a real
        // reservation in place.
        if (!r.store) {
            r.plan.remove(t);
            release(t);
        } else reserved.remove(key(t.rack(), t.index()), 0);
        // The position is checked again because the crate may have gone since planning. A missing
        // crate returns empty and leaves the status unchanged.
        if (sLevel.getBlockEntity(t.rack()) instanceof RackBlockEntity rack
                && t.index() < rack.positionCount() && rack.present(t.index())) {
            ItemStack crate = rack.crate(t.index());
            rack.setCrate(t.index(), ItemStack.EMPTY);
            r.status = LedgerRequest.Status.DELIVERING;
            return crate;
        }
        return ItemStack.EMPTY;
    }

    /**
     * Deliver {@code crates}. Fetch trips hand the items to the requester when
     * nearby and the rest to the terminal's output; what doesn't fit goes back
     * into the crate. Store trips fill the crates from the terminal.
     * @return true when nothing is left over.
     */
    public boolean handOver(LedgerRequest r, List<ItemStack> crates) {
        var sLevel = serverLevel();
        if (!(sLevel.getBlockEntity(r.terminal) instanceof LedgerTerminalBlockEntity term))
            return true; // terminal gone: nothing to keep the crates for
        if (r.store) {
            for (ItemStack crate : crates) term.fillCrate(crate);
            return true;
        }
        // Prefers the live requester. Once that player has been removed, it looks them up by UUID,
        // which finds no one while they are offline.
        var player = r.requester != null && !r.requester.isRemoved() ? r.requester
                : sLevel.getServer().getPlayerList().getPlayer(r.player);
        // Near means in the same level and within 6 blocks (36 = 6²) of the terminal's centre.
        boolean near = player != null && player.level() == sLevel
                && player.position().distanceToSqr(Vec3.atCenterOf(r.terminal)) <= 36.0;
        boolean done = true;
        for (int i = 0; i < crates.size(); i++) {
            // Crates beyond the trip list take whatever remains.
            int want = i < r.trip.size() ? Math.min(r.trip.get(i).amount(), r.remaining())
                    : r.remaining();
            ItemStack taken = CrateItems.take(crates.get(i), r.item, want);
            if (taken.isEmpty()) continue;
            int total = taken.getCount();
            if (near) {
                // Inventory.add shrinks taken by what fit, so a smaller count afterwards means the
                // player received something.
                player.getInventory().add(taken);
                if (taken.getCount() < total) { // the player received some items
                    AllanexAdvancements.award(player, "logistics/fetch");
                    AllanexAdvancements.award(player, "workers/loader_delivery");
                }
            }
            // Whatever the player didn't take goes to the terminal output, and rest is what even
            // the output refused.
            ItemStack rest = taken.isEmpty() ? ItemStack.EMPTY : term.output(taken);
            if (!rest.isEmpty()) { // terminal buffer full: return the rest to the crate
                CrateItems.put(crates.get(i), rest);
                done = false;
            }
            // Counts what the player and the output accepted: taken 40, player takes 25, output
            // takes 10 and rest is 5, so delivered grows by 35.
            r.delivered += total - rest.getCount();
        }
        return done;
    }

    /** Fetch stalled on a full output buffer: abort and fail with a reason. */
    public void outputFull(LedgerRequest r) {
        // Like any failure, this releases the remaining plan and records the ending.
        fail(r, "output_full");
    }

    public void returnCrate(LedgerRequest r, LedgerRequest.Reservation t, ItemStack crate) {
        // Empty stacks need no storage and are ignored.
        if (crate.isEmpty()) return;
        var sLevel = serverLevel();
        // The crate goes back to its own position when that rack still exists and the spot is
        // empty. Terminal-buffer crates, with index below 0, skip this and go to the nearest free
        // position.
        if (t.index() >= 0 && sLevel.getBlockEntity(t.rack()) instanceof RackBlockEntity rack
                && t.index() < rack.positionCount() && !rack.present(t.index())) {
            rack.setCrate(t.index(), crate);
            return;
        }
        // The free-position search centres on the crate's rack.
        var free = freePosition(sLevel, t.rack());
        if (free != null && sLevel.getBlockEntity(free.rack()) instanceof RackBlockEntity freeRack) {
            freeRack.setCrate(free.index(), crate);
            return;
        }
        // Warehouse full: drop at the terminal and warn.
        FallingCrateEntity.land(sLevel, r.terminal.above(), crate, Vec3.atCenterOf(r.terminal.above()));
        if (sLevel.getBlockEntity(r.terminal) instanceof LedgerTerminalBlockEntity term)
            term.warn("warehouse_full");
    }

    public BlockPos returnPos(LedgerRequest r, LedgerRequest.Reservation t) {
        // Rack crates return to their own rack. Terminal-buffer crates head for a free position
        // near the terminal, or to the terminal itself when none is free.
        if (t.index() >= 0) return t.rack();
        var free = freePosition(serverLevel(), r.terminal);
        return free == null ? r.terminal : free.rack();
    }

    public void tripFinished(LedgerRequest r) {
        // Clears the trip and the job link first, even for closed requests.
        r.trip.clear();
        r.jobId = null;
        if (!r.open()) return;
        // A store request ends after one trip and is never recorded by ended.
        if (r.store) {
            r.status = LedgerRequest.Status.DONE;
            return;
        }
        // Delivered in full, so any leftover plan reservations are released.
        if (r.remaining() <= 0) {
            r.status = LedgerRequest.Status.DONE;
            releaseAll(r);
            ended(r);
            return;
        }
        if (r.plan.isEmpty()) { // planned crates were taken: re-plan from fresh stock
            // Reindexes at once instead of waiting for the tick offset, so plan sees the crates as
            // they are now.
            reindex();
            plan(r);
        }
        // If there is still nothing to plan, the request closes as partial or failed. Otherwise it
        // goes back to QUEUED for a new job.
        if (r.plan.isEmpty()) finishShort(r);
        else r.status = LedgerRequest.Status.QUEUED;
    }

    private void finishShort(LedgerRequest r) {
        // Any delivered item makes it PARTIAL rather than FAILED, and both are recorded as
        // unsuccessful in finished.
        r.status = r.delivered > 0 ? LedgerRequest.Status.PARTIAL : LedgerRequest.Status.FAILED;
        r.reason = r.delivered > 0 ? "partial" : "none_available";
        releaseAll(r);
        ended(r);
    }

    private void fail(LedgerRequest r, String reason) {
        r.status = LedgerRequest.Status.FAILED;
        r.reason = reason;
        releaseAll(r);
        ended(r);
    }

    // --- GridMember -----------------------------------------------------

    @Override
    public GridMember.Role gridRole() {
        return GridMember.Role.CONSUMER;
    }

    @Override
    public EnergyBuffer gridBuffer() {
        return buffer;
    }

    @Override
    public int gridMaxOut() {
        // Never supplies energy to the grid.
        return 0;
    }

    @Override
    public int gridMaxIn() {
        // Accepts 256 FE per tick while the buffer has room, and none when it is full.
        return buffer.room() > 0 ? FE_PER_TICK * 4 : 0;
    }

    @Override
    public int workDraw() {
        // Reports the 64 FE per tick that serverTick drains, only while requests are open.
        return openRequests() > 0 ? FE_PER_TICK : 0;
    }

    @Override
    public boolean gridValid() {
        // Stays a grid member until the block entity is removed.
        return !isRemoved();
    }

    // --- Jade / menu ----------------------------------------------------

    @Override
    public String jadeGroup() {
        return "logistics";
    }

    @Override
    public void jadeLines(List<Component> out) {
        // Uses the values from the last scan and reindex, not a fresh count.
        out.add(Component.translatable("jade.allanex.warehouse.summary",
                racks.size(), fillPercent(), overloaded));
        out.add(Component.translatable("jade.allanex.warehouse.queue",
                openRequests(), loaders()));
        if (!powered) out.add(Component.translatable("jade.allanex.warehouse.no_power"));
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable(getBlockState().getBlock().getDescriptionId());
    }

    /**
     * Passes a zero-slot handler, so the menu carries only the five numbers from data.
     */
    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // A window into shared state, not a private container.
        return new SlotMenu(AllanexMenus.WAREHOUSE_CONTROLLER.get(), id, inv, worldPosition,
                new ItemStacksResourceHandler(0), data, GuiLayouts.WAREHOUSE_CONTROLLER);
    }

    /**
     * Read-only numbers for the menu: 0 racks, 1 fill percent, 2 overloaded racks, 3 open
     * requests, and any other index free positions. Each read computes its value fresh.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int i) {
            return switch (i) {
                case 0 -> racks.size();
                case 1 -> fillPercent();
                case 2 -> overloaded;
                case 3 -> openRequests();
                default -> positionsFree;
            };
        }

        // Writes from the menu are ignored, so these values can't be changed through it.
        @Override
        public void set(int i, int v) {
        }

        @Override
        public int getCount() {
            return 5;
        }
    };

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // Requests, reservations and the index aren't written, only the energy buffer.
        buffer.serialize(out.child("energy"));
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Missing energy data leaves the buffer as constructed.
        in.child("energy").ifPresent(buffer::deserialize);
        // Requests and reservations aren't saved; the index is rebuilt from the rack scan.
    }
}
