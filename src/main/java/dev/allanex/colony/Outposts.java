package dev.allanex.colony;

import dev.allanex.Allanex;
import dev.allanex.config.AllanexConfig;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.storage.DepotBlockEntity;
import dev.allanex.storage.DomainStockData;
import dev.allanex.worker.WorkerEntity;
import dev.allanex.worker.WorkerType;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.phys.Vec3;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.neoforge.common.world.chunk.RegisterTicketControllersEvent;
import net.neoforged.neoforge.common.world.chunk.TicketController;
import net.neoforged.neoforge.common.world.chunk.TicketHelper;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.nikdo53.tinymultiblocklib.block.BaseMultiblock;

import org.jspecify.annotations.Nullable;

/**
 * Outposts: founding and planting, deposit claims, chunk tickets, removal, depot scanning,
 * production sampling and catch-up credit with a capped virtual buffer.
 */
public final class Outposts {

    /** Sampling interval in ticks. */
    public static final int SAMPLE_TICKS = 1200;
    /** Minimum profile age before catch-up credits anything (1 Minecraft day). */
    public static final int MIN_PROFILE_TICKS = 24_000;
    /** The capped virtual buffer. */
    public static final int BUFFER_CAP = 4096;

    /** Outpost force-load tickets. */
    public static final TicketController TICKETS = new TicketController(
            Allanex.id("outpost"), Outposts::validate);

    private Outposts() {}

    public static void register(IEventBus modBus) {
        modBus.addListener((RegisterTicketControllersEvent e) -> e.register(TICKETS));
    }

    /** Drop tickets whose core is no longer part of a known outpost in this dimension. */
    private static void validate(ServerLevel level, TicketHelper helper) {
        // Iterates over a copy because removeAllTickets changes the ticket map.
        for (BlockPos owner : List.copyOf(helper.getBlockTickets().keySet())) {
            // With no server, no outpost counts as known and every ticket is dropped.
            boolean known = Colonies.server() != null && Colonies.registry().all().stream()
                    .anyMatch(c -> c.dimension.equals(level.dimension())
                            && c.outposts.stream().anyMatch(o -> o.corePos.equals(owner)));
            if (!known) helper.removeAllTickets(owner);
        }
    }

    /** Founding validity — returns a message key when the site is rejected, null when it is buildable. */
    public static @Nullable String invalid(ServerLevel level, Colony c, BlockPos site) {
        if (c.tier < 4 || c.state != Colony.State.ACTIVE) return "message.allanex.outpost.tier";
        if (c.outposts.size() >= ColonyTiers.maxOutposts(c.tier)) return "message.allanex.outpost.max";
        double d = horizontal(c.corePos, site);
        // The site must lie between minimum spacing and maximum distance from the colony core,
        // measured horizontally.
        if (d < AllanexConfig.OUTPOST_MIN_SPACING.get() || d > AllanexConfig.OUTPOST_MAX_DISTANCE.get()) {
            return "message.allanex.outpost.distance";
        }
        for (Colony.Outpost o : c.outposts) {
            if (horizontal(o.corePos, site) < AllanexConfig.OUTPOST_MIN_SPACING.get()) {
                return "message.allanex.outpost.spacing";
            }
        }
        if (Colonies.overlapsOther(level, c, site.getX(), site.getZ(), ColonyTiers.outpostHalf(c.tier))) {
            return "message.allanex.outpost.overlap";
        }
        return null;
    }

    public static double horizontal(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX();
        double dz = a.getZ() - b.getZ();
        return Math.sqrt(dx * dx + dz * dz);
    }

    /** The carrier plants an outpost core at the site, consuming one outpost seed from its cargo.
     *  Returns false (and logs why) when there is no seed, the site is invalid, or the core cannot be placed. */
    public static boolean found(ServerLevel level, Colony c, BlockPos site,
                                @Nullable BlockState coreState, WorkerEntity carrier) {
        int slot = -1;
        for (int i = 0; i < carrier.cargo.size(); i++) {
            if (carrier.cargo.get(i).is(AllanexItems.OUTPOST_SEED.get())) { slot = i; break; }
        }
        // Site validity is checked only when a seed was found.
        String why = slot < 0 ? "no outpost_seed in the cargo" : invalid(level, c, site);
        if (why == null && !plant(level, c, site, coreState, carrier)) why = "the 2 x 2 x 2 space is not free";
        if (why != null) {
            Allanex.LOG.info("[colony] {} could not found an outpost at {}: {}",
                    c.name, site.toShortString(), why);
            return false;
        }
        // The seed is consumed only after the core was placed, so a failed attempt keeps the cargo
        // unchanged.
        carrier.cargo.get(slot).shrink(1);
        carrier.syncCargo();
        return true;
    }

    /** Place the outpost core multiblock and register the new outpost with the colony. */
    public static boolean plant(ServerLevel level, Colony c, BlockPos site,
                                @Nullable BlockState coreState, @Nullable Entity planter) {
        Block block = AllanexBlocks.OUTPOST_CORE.get();
        // A supplied state is kept only when it belongs to the core block; CENTER is set in both
        // cases.
        BlockState state = (coreState != null && coreState.is(block)
                ? coreState
                : block.defaultBlockState()).setValue(BaseMultiblock.CENTER, true);
        if (!(block instanceof BaseMultiblock mb) || !mb.canPlace(level, site, state, planter, false)) return false;
        level.setBlock(site, state, Block.UPDATE_ALL);
        if (!(level.getBlockEntity(site) instanceof OutpostCoreBlockEntity core)) return false;

        // The position is made immutable because it is stored and used as a key for tickets and
        // domain stock.
        Colony.Outpost o = Colony.Outpost.create(site.immutable(), level.getGameTime());
        c.outposts.add(o);
        core.bind(c.id, o.id);
        claim(c, o);
        Colonies.rebuildIndex();
        Colonies.changed();
        level.playSound(null, site, AllanexSounds.of("outpost_seed_plant"), SoundSource.BLOCKS, 1f, 1f);
        ColonyEvents.fire(c, "outpost_founded");
        ColonyRuntime.of(c).log("Outpost founded at " + site.toShortString());
        Allanex.LOG.info("[colony] {} founded outpost {} at {}", c.name, c.outposts.size(), site.toShortString());
        return true;
    }

    /** Assign the nearest unclaimed deposit within 32 blocks to the new outpost. */
    private static void claim(Colony c, Colony.Outpost o) {
        Colony.Deposit best = null;
        for (Colony.Deposit d : c.deposits) {
            if (d.outpost().isPresent()) continue;
            // Candidates must lie within 32 blocks horizontally, but the nearest is picked by full
            // 3D distance; on a tie the earlier deposit wins.
            if (horizontal(d.pos(), o.corePos) <= 32
                    && (best == null || d.pos().distSqr(o.corePos) < best.pos().distSqr(o.corePos))) {
                best = d;
            }
        }
        // Deposits are replaced by a claimed copy rather than changed in place.
        if (best != null) c.deposits.set(c.deposits.indexOf(best), best.claimedBy(o.id));
    }

    /** The core finished growing: ticket its chunk, register it for domain stock, and recall the nearest
     *  idle builder drone and the nearest idle outpost carrier to it. */
    static void grown(ServerLevel level, Colony c, Colony.Outpost o) {
        ticket(level, o.corePos, true);
        // The display number is the 1-based list position, so it shifts when an earlier outpost is
        // removed.
        DomainStockData.get(level).addOutpost(o.corePos, "Outpost " + (c.outposts.indexOf(o) + 1));
        WorkerEntity builder = nearest(level, c, o.corePos,
                w -> w.workerType == WorkerType.BUILDER_DRONE && w.isIdle());
        WorkerEntity carrier = nearest(level, c, o.corePos,
                w -> w.workerType.jobs().contains(ColonyJob.Type.FOUND_OUTPOST) && w.isIdle());
        // Either search can find nobody; missing workers are skipped.
        for (WorkerEntity w : Arrays.asList(builder, carrier)) {
            if (w == null) continue;
            w.recall(o.corePos);
        }
        ColonyRuntime.of(c).log("Outpost " + (c.outposts.indexOf(o) + 1) + " is grown");
    }

    private static @Nullable WorkerEntity nearest(ServerLevel level, Colony c, BlockPos to,
                                           Predicate<WorkerEntity> filter) {
        WorkerEntity best = null;
        for (Colony.WorkerEntry e : c.workers.values()) {
            // Workers whose entity is not loaded in this level are ignored.
            if (!(level.getEntity(e.id()) instanceof WorkerEntity w) || !filter.test(w)) continue;
            if (best == null
                    || w.distanceToSqr(Vec3.atCenterOf(to))
                    < best.distanceToSqr(Vec3.atCenterOf(to))) {
                best = w;
            }
        }
        return best;
    }

    /** Add or remove the force-load ticket for the chunk holding the core. */
    public static void ticket(ServerLevel level, BlockPos core, boolean add) {
        // The config switch only blocks adding, so removing a ticket still works after it is
        // turned off.
        if (add && !AllanexConfig.OUTPOST_CHUNK_TICKETS.get()) return;
        // Shifting by 4 gives the chunk coordinate and rounds toward negative infinity, e.g. x =
        // -1 lies in chunk -1.
        TICKETS.forceChunk(level, core, core.getX() >> 4, core.getZ() >> 4, add, true);
    }

    /** Remove an outpost: drop its ticket, release its deposit claims and unregister it from domain stock. */
    public static void remove(ServerLevel level, Colony c, UUID outpostId) {
        Colony.Outpost o = c.outpost(outpostId);
        if (o == null) return;
        c.outposts.remove(o);
        ticket(level, o.corePos, false);
        for (int i = 0; i < c.deposits.size(); i++) {
            Colony.Deposit d = c.deposits.get(i);
            // Only claims held by this outpost are released; other claims are left as they are.
            if (d.outpost().filter(outpostId::equals).isPresent()) {
                c.deposits.set(i, new Colony.Deposit(d.id(), d.ore(), d.pos(), d.estCount(), d.found(),
                        Optional.empty()));
            }
        }
        DomainStockData.get(level).removeOutpost(o.corePos);
        Colonies.rebuildIndex();
        Colonies.changed();
        ColonyRuntime.of(c).log("Outpost removed at " + o.corePos.toShortString());
    }

    /** The depots of one outpost: depots in loaded chunks around the core, within 16 blocks horizontally. */
    public static List<DepotBlockEntity> depots(ServerLevel level, Colony.Outpost o) {
        List<DepotBlockEntity> out = new ArrayList<>();
        int cx = o.corePos.getX() >> 4, cz = o.corePos.getZ() >> 4;
        // A 16-block radius reaches at most one chunk past the core's chunk, so 3 x 3 chunks cover
        // it. getChunkNow never loads a chunk, so unloaded depots are skipped.
        for (int x = cx - 1; x <= cx + 1; x++) for (int z = cz - 1; z <= cz + 1; z++) {
            LevelChunk ch = level.getChunkSource().getChunkNow(x, z);
            if (ch == null) continue;
            for (BlockEntity be : ch.getBlockEntities().values()) {
                if (be instanceof DepotBlockEntity d && horizontal(d.getBlockPos(), o.corePos) <= 16) out.add(d);
            }
        }
        // This order sets where credited items land: depots in the core chunk first, then by
        // packed position.
        out.sort(Comparator
                .comparingInt((DepotBlockEntity d) -> (d.getBlockPos().getX() >> 4) == cx && (d.getBlockPos().getZ() >> 4) == cz ? 0 : 1) // core chunk first
                .thenComparingLong(d -> d.getBlockPos().asLong()));
        return out;
    }

    /** Summed stock of the depots: item -> count. */
    private static Map<Item, Long> stock(List<DepotBlockEntity> depots) {
        Map<Item, Long> out = new LinkedHashMap<>();
        for (DepotBlockEntity d : depots) {
            d.stock().forEach((res, n) -> out.merge(res.getItem(), n, Long::sum));
        }
        return out;
    }

    /** Whether the footprint is inside loaded (simulated) chunks. */
    public static boolean simulated(ServerLevel level, Colony c, Colony.Outpost o) {
        int h = ColonyTiers.outpostHalf(c.tier);
        // Chunk span of the footprint, e.g. core x 100 with half 24 covers blocks 76 to 124, so
        // chunks 4 to 7.
        for (int x = (o.corePos.getX() - h) >> 4; x <= (o.corePos.getX() + h) >> 4; x++)
            for (int z = (o.corePos.getZ() - h) >> 4; z <= (o.corePos.getZ() + h) >> 4; z++)
                if (!level.hasChunk(x, z)) return false;
        return true;
    }

    /** Sample or credit one outpost: folds the stock gain since the last reading into the profile when loaded,
     *  credits the profiled rates over the elapsed ticks when not. Returns the number of items credited. */
    public static int sample(ServerLevel level, Colony c, Colony.Outpost o,
                             OutpostCoreBlockEntity core, long forcedGap) {
        long now = level.getGameTime();
        List<DepotBlockEntity> depots = depots(level, o);
        // The buffer is emptied into the depots before stock is read; whatever still does not fit
        // goes back into the buffer.
        // Production is measured on a reading taken before the flush, so flushed items do not count.
        Map<Item, Long> produced = stock(depots);
        flush(o, depots);
        Map<Item, Long> stock = stock(depots);

        // A non-negative forcedGap always credits, even when the footprint is loaded. A negative
        // one means sample when loaded and credit for the time since lastCredit when not.
        if (forcedGap < 0 && simulated(level, c, o)) {
            // Sampling: the stock gain since the last reading, per tick, blended into the profile.
            for (var e : stock.entrySet()) {
                // Gain over one sample interval divided by SAMPLE_TICKS gives items per tick, e.g.
                // 100 then 1300 in stock gives 1200 / 1200 = 1.0. A drop in stock is clamped to 0,
                // so consumption never makes a rate negative.
                double rate = Math.max(0, produced.getOrDefault(e.getKey(), 0L) - core.lastStock.getOrDefault(e.getKey(), 0L)) / (double) SAMPLE_TICKS;
                // Moving average that moves a quarter of the way toward the new reading, e.g. old
                // 0.4 and reading 1.0 give 0.4 + 0.25 * 0.6 = 0.55. An item seen for the first
                // time takes its reading as is.
                o.profile.merge(e.getKey(), rate, (old, r) -> old + 0.25 * (r - old));
            }
            // Items missing from the depots lose a quarter of their rate per sample, so 1.0 falls
            // to 0.75, then 0.5625.
            o.profile.replaceAll((item, r) -> stock.containsKey(item) ? r : r * 0.75); // fade items no longer in stock
            o.profileTicks += SAMPLE_TICKS;
            o.lastCredit = now;
            core.lastStock.clear();
            core.lastStock.putAll(stock);
            Colonies.changed();
            return 0;
        }

        // Catch-up credit: min(elapsed, cap) ticks, scaled by power and efficiency; nothing until the profile is old enough.
        long g = Math.min(forcedGap >= 0 ? forcedGap : now - o.lastCredit,
                AllanexConfig.OUTPOST_CATCH_UP_CAP_TICKS.get());
        int total = 0;
        // Nothing is credited until profileTicks reaches one day of samples, or when no time has
        // passed.
        if (o.profileTicks >= MIN_PROFILE_TICKS && g > 0) {
            // Power above 1 does not raise the credit.
            double p = Math.min(1.0, core.powerFactor());
            double eta = AllanexConfig.OUTPOST_CATCH_UP_EFFICIENCY.get();
            Colony.Deposit deposit = c.deposits.stream()
                    .filter(d -> d.outpost().filter(o.id::equals).isPresent()).findFirst().orElse(null);
            // With no deposit claimed by this outpost, credit has no ore limit.
            int oreLeft = deposit == null ? Integer.MAX_VALUE : deposit.estCount();
            for (var e : o.profile.entrySet()) {
                // Example: rate 0.5 over 24000 ticks with efficiency 0.5 and full power gives
                // floor(6000) = 6000 items.
                long add = (long) Math.floor(e.getValue() * g * eta * p);
                // Without a forced gap, subtract what the depots already gained since the last reading.
                if (forcedGap < 0) add -= Math.max(0, produced.getOrDefault(e.getKey(), 0L)
                        - core.lastStock.getOrDefault(e.getKey(), 0L));
                if (add <= 0) continue;
                if (deposit != null && oreProduct(e.getKey(), deposit.ore())) {
                    // All products of the claimed ore share one oreLeft, so raw and crushed output
                    // together never exceed estCount.
                    add = Math.min(add, oreLeft);
                    oreLeft -= add;
                    Deposits.mine(c, deposit.id(), (int) add);
                }
                total += add;
                // Credit is clamped to int range before insertion; total is still summed from the
                // unclamped value.
                insert(o, depots, e.getKey(), (int) Math.min(Integer.MAX_VALUE, add));
            }
            ColonyRuntime.of(c).log("Outpost " + (c.outposts.indexOf(o) + 1)
                    + " catch-up +" + total + " items for " + g + " ticks");
            Allanex.LOG.info("[colony] {} outpost {} catch-up: {} ticks, p {}, +{} items",
                    c.name, c.outposts.indexOf(o) + 1, g, String.format(Locale.ROOT, "%.2f", p), total);
        }
        // Records 0 when nothing was credited, so the inspector shows the latest run.
        o.lastCatchUp = total;
        o.lastCredit = now;
        core.lastStock.clear();
        // Stock is read again after insertion so that credited items become the new baseline.
        core.lastStock.putAll(stock(depots)); // routed items must not read as production on the next sample
        Colonies.changed();
        return total;
    }

    /** Whether the item is a product of the given ore. */
    private static boolean oreProduct(Item item, String ore) {
        String path = BuiltInRegistries.ITEM.getKey(item).getPath();
        return path.equals("raw_" + ore) || path.equals("crushed_" + ore) || path.equals("washed_" + ore)
                || path.equals("pure_" + ore) || path.equals(ore + "_concentrate");
    }

    /** Insert into the depots first, then keep the rest in the capped virtual buffer. */
    private static void insert(Colony.Outpost o, List<DepotBlockEntity> depots,
                               Item item, int count) {
        int left = count;
        var res = ItemResource.of(new ItemStack(item));
        for (DepotBlockEntity d : depots) {
            if (left <= 0) break;
            try (Transaction tx = Transaction.openRoot()) {
                left -= d.items().insert(res, left, tx);
                tx.commit();
            }
        }
        if (left > 0) {
            // The cap covers the whole buffer across all items, not each item on its own.
            int room = Math.max(0, BUFFER_CAP - o.buffered());
            int kept = Math.min(room, left);
            if (kept > 0) o.virtualBuffer.merge(item, kept, Integer::sum);
            // Items beyond the cap are not buffered and are lost.
        }
    }

    private static void flush(Colony.Outpost o, List<DepotBlockEntity> depots) {
        if (o.virtualBuffer.isEmpty()) return;
        Map<Item, Integer> held = new LinkedHashMap<>(o.virtualBuffer);
        // The buffer is cleared first so that insert measures free room from zero when
        // re-buffering the overflow.
        o.virtualBuffer.clear();
        held.forEach((item, n) -> insert(o, depots, item, n));
    }

    /** Inspector rows: number, id prefix, position, energy link, profile age, average day yield, buffer, last catch-up. */
    public static List<String> list(Colony c) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < c.outposts.size(); i++) {
            Colony.Outpost o = c.outposts.get(i);
            out.add(String.format(Locale.ROOT,
                    "%d %s at %s link %s profile %d ticks %d items/day buffer %d last +%d",
                    i + 1, o.id.toString().substring(0, 8), o.corePos.toShortString(),
                    o.link.getSerializedName(), o.profileTicks,
                    Math.round(o.profile.values().stream().mapToDouble(Double::doubleValue).sum() * ColonyClock.DAY),
                    o.buffered(), o.lastCatchUp));
        }
        return out;
    }

    /** Resolve an outpost by list number or id prefix. */
    public static Colony.@Nullable Outpost find(Colony c, String key) {
        for (int i = 0; i < c.outposts.size(); i++) {
            Colony.Outpost o = c.outposts.get(i);
            // The first outpost in list order that matches either by id prefix or by number is
            // returned.
            if (o.id.toString().startsWith(key) || key.equals(String.valueOf(i + 1))) return o;
        }
        return null;
    }
}
