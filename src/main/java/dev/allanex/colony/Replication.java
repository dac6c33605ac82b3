package dev.allanex.colony;

import dev.allanex.Allanex;
import dev.allanex.config.AllanexConfig;
import dev.allanex.registry.AllanexRecipes;
import dev.allanex.storage.MatterBank;
import dev.allanex.worker.WorkerAssemblyRecipe;
import dev.allanex.worker.WorkerEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Holder;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.chunk.LevelChunk;
import net.neoforged.neoforge.common.crafting.SizedIngredient;
import net.nikdo53.tinymultiblocklib.block.BaseMultiblock;

import org.jspecify.annotations.Nullable;

/**
 * Outward replication: a Replicator Walker is printed at a replicator foundry, paid for with a kit price from the
 * matter bank, walks to a reserved deposit and founds an outpost there ({@link Outposts#plant}).
 */
public final class Replication {

    /** Minimum colony clock gap between two walker prints. */
    public static final long PRINT_GAP = 24000L;
    /** Template path of the walker print project. */
    public static final String TEMPLATE = "replicator_walker";
    public static final int DEPLOY_TICKS = 100;

    private Replication() {}

    /** The worker assembly recipe made at the replicator foundry, if any. */
    public static Optional<WorkerAssemblyRecipe> recipe(ServerLevel level) {
        // When several recipes name the replicator foundry, the first one the recipe map yields is
        // used.
        return level.recipeAccess().recipeMap().byType(AllanexRecipes.WORKER_ASSEMBLY.get()).stream()
                .map(RecipeHolder::value)
                .filter(r -> r.forMachine(Allanex.id("replicator_foundry")))
                .findFirst();
    }

    /** The matter price of one walker print. */
    public static long kitMu(Colony c, ServerLevel level) {
        return KitPrice.of(c, level);
    }

    /** The replicator foundry centre inside the territory closest to the core, among loaded chunks. */
    public static @Nullable ReplicatorFoundryBlockEntity foundry(Colony c, ServerLevel level) {
        ReplicatorFoundryBlockEntity best = null;
        for (long p : Colonies.chunks(c)) {
            // getChunkNow never loads a chunk, so foundries in unloaded chunks are not found.
            LevelChunk ch = level.getChunkSource().getChunkNow(ChunkPos.getX(p), ChunkPos.getZ(p));
            if (ch == null) continue;
            for (BlockEntity be : ch.getBlockEntities().values()) {
                // Only the multiblock centre counts. The closest by squared distance to the core
                // wins, and ties keep the one seen first.
                if (be instanceof ReplicatorFoundryBlockEntity f && f.isCenter()
                        && Colonies.inside(c, be.getBlockPos())
                        && (best == null || be.getBlockPos().distSqr(c.corePos) < best.getBlockPos().distSqr(c.corePos))) {
                    best = f;
                }
            }
        }
        return best;
    }

    /** The nearest unclaimed deposit within the allowed distance band and spaced away from every existing outpost. */
    public static Colony.@Nullable Deposit target(Colony c, ServerLevel level) {
        Colony.Deposit best = null;
        for (Colony.Deposit d : c.deposits) {
            double dist = Outposts.horizontal(c.corePos, d.pos());
            if (d.outpost().isPresent()) continue;                                      // already reserved
            if (Colonies.at(level, d.pos()) != null) continue;                         // inside a colony
            // A deposit must lie between the minimum spacing and the maximum distance from the
            // core, both bounds inclusive.
            if (dist > AllanexConfig.OUTPOST_MAX_DISTANCE.get() || dist < AllanexConfig.OUTPOST_MIN_SPACING.get()) continue;
            if (c.outposts.stream().anyMatch(o ->
                    Outposts.horizontal(o.corePos, d.pos()) < AllanexConfig.OUTPOST_MIN_SPACING.get())) continue;
            // Ties keep the deposit listed first.
            if (best == null || dist < Outposts.horizontal(c.corePos, best.pos())) best = d;
        }
        return best;
    }

    /** Whether another walker fits under the per-domain walker limit and the tier's outpost limit. */
    public static boolean room(Colony c) {
        int active = c.replicatorsActive.size();
        // Walkers still on their way count against the outpost limit. With a limit of 3, two
        // outposts and one active walker leave no room.
        return active < AllanexConfig.REPLICATOR_MAX_PER_DOMAIN.get()
                && c.outposts.size() + active < ColonyTiers.maxOutposts(c.tier);
    }

    // ---- the order -----------------------------------------------------------------------------------------------------------

    /**
     * True iff storage plus what the foundry already holds covers every ingredient of the bill, checked per item.
     */
    public static boolean billInStorage(Colony c, ServerLevel level, WorkerAssemblyRecipe r, @Nullable ReplicatorFoundryBlockEntity f) {
        ColonyRuntime rt = ColonyRuntime.of(c);
        for (SizedIngredient s : r.bill()) {
            Item item = first(s);
            int have = ItemLedger.stock(level, rt, item) + (f == null ? 0 : f.held(item));
            // An ingredient that resolves to no item fails the whole bill.
            if (item == null || have < s.count()) return false;
        }
        return true;
    }

    private static @Nullable Item first(SizedIngredient s) {
        // Only the first item an ingredient matches is counted, so an ingredient accepting several
        // items is checked and delivered as that one item.
        return s.ingredient().items().findFirst().map(Holder::value).orElse(null);
    }

    /**
     * 1 when a print may be ordered now (enabled, tier 5+, active, room, gap elapsed, no open print project, a powered
     * idle foundry, a recipe, a target, the bill in storage and the price in the bank), otherwise 0.
     */
    public static double ready(Colony c, ServerLevel level) {
        if (!AllanexConfig.REPLICATOR_ENABLED.get() || c.tier < 5 || c.state != Colony.State.ACTIVE) return 0;
        if (!room(c) || c.clock - c.lastPrint < PRINT_GAP) return 0;
        if (c.openProjects().stream().anyMatch(p -> p.template.getPath().equals(TEMPLATE))) return 0; // one print at a time
        ReplicatorFoundryBlockEntity f = foundry(c, level);
        Optional<WorkerAssemblyRecipe> r = recipe(level);
        if (f == null || f.ordered() || !f.powered() || r.isEmpty() || target(c, level) == null) return 0;
        // The result is 1.0 or 0, never anything in between.
        return billInStorage(c, level, r.get(), f) && MatterBank.available(level, c) >= kitMu(c, level) ? 1.0 : 0;
    }

    /** The walker print project anchored at the foundry, if a foundry, a target and a walker site exist. */
    static @Nullable Project propose(Colony c, ServerLevel level, String id, ColonyTemplate tpl) {
        ReplicatorFoundryBlockEntity f = foundry(c, level);
        Colony.Deposit d = target(c, level);
        // No project is proposed unless a walker site exists, because dispatch() needs one once
        // the walker is printed.
        if (f == null || d == null || OutpostProjects.walkerSite(c, level, d.pos()) == null) return null;
        return ProjectFactory.orderedProject(c, level, id, tpl, TEMPLATE, f.getBlockPos(), new ArrayList<>(), new ArrayList<>(), new long[0]);
    }

    /**
     * Files the print: latches the foundry and posts the bill as deliveries to the foundry, minus what it already holds
     * and what is already on its way. Without a foundry or recipe it only logs.
     */
    static void order(Colony c, ServerLevel level, Project p) {
        // Prefer the foundry at the project anchor. If that block is no longer a replicator
        // foundry, fall back to the nearest one.
        ReplicatorFoundryBlockEntity f = level.getBlockEntity(BlockPos.of(p.anchor)) instanceof ReplicatorFoundryBlockEntity fb ? fb : foundry(c, level);
        Optional<WorkerAssemblyRecipe> r = recipe(level);
        if (f == null || r.isEmpty()) {
            ColonyRuntime.of(c).log("Walker print skipped: " + (f == null ? "no replicator foundry" : "no Replicator assembly recipe"));
            return;
        }
        // Latching the foundry makes ready() return 0 until the latch is cleared, so no second
        // print is proposed meanwhile.
        f.order();
        BlockPos at = f.getBlockPos();
        for (SizedIngredient s : r.get().bill()) {
            Item item = first(s);
            // The amount posted is what is still short after the foundry's stock and deliveries
            // already bound for it. For example, a bill of 8 with 3 held and 2 on the way posts 3,
            // so filing the order again adds nothing.
            int missing = s.count() - f.held(item) - c.deliveries.stream()
                    .filter(dl -> dl.target().equals(at) && dl.item() == item)
                    .mapToInt(Colony.Delivery::count).sum();
            if (item != null && missing > 0) c.deliveries.add(new Colony.Delivery(at, item, missing));
        }
        Colonies.changed();
        ColonyRuntime.of(c).log("Walker print ordered at the foundry " + at.toShortString());
    }

    /**
     * Starts a print: reserves the target deposit for the walker, withdraws the kit price and stamps the print clock.
     */
    public static boolean start(Colony c, ServerLevel level, UUID walker) {
        Colony.Deposit d = target(c, level);
        long mu = kitMu(c, level);
        // The price is withdrawn before anything is reserved. When there is no target or the
        // withdrawal fails, the colony is left unchanged.
        if (d == null || !MatterBank.withdraw(level, c, mu)) return false;
        // The deposit is replaced with a claimed copy, so target() skips it from now on.
        c.deposits.set(c.deposits.indexOf(d), d.claimedBy(walker));
        // The next print cannot become ready until the colony clock has moved PRINT_GAP past this
        // value.
        c.lastPrint = c.clock;
        Colonies.changed();
        return true;
    }

    /** A walker was printed: track it and send it on its way. */
    public static void printed(Colony c, ServerLevel level, WorkerEntity w) {
        c.replicatorsActive.add(w.getUUID());
        Colonies.changed();
        dispatch(c, level, w);
    }

    private static Colony.@Nullable Deposit reserved(Colony c, UUID walker) {
        return c.deposits.stream().filter(d -> d.outpost().filter(walker::equals).isPresent()).findFirst().orElse(null);
    }

    // ---- the walk -------------------------------------------------------------------------------------------------------------

    /**
     * Queues a found-outpost job at the walker site of the walker's reserved deposit; logs and returns false when there is none.
     */
    public static boolean dispatch(Colony c, ServerLevel level, WorkerEntity w) {
        Colony.Deposit d = reserved(c, w.getUUID());
        OutpostProjects.WalkerSite site = d == null ? null : OutpostProjects.walkerSite(c, level, d.pos());
        if (site == null) {
            ColonyRuntime.of(c).log("No walker site near " + (d == null ? "a reserved deposit" : "the " + d.ore() + " deposit at "
                    + d.pos().toShortString()));
            return false;
        }
        ColonyRuntime.of(c).jobs.add(new ColonyJob(ColonyJob.Type.FOUND_OUTPOST, null, site.core(), site.coreState(),
                null, 0, 60.0, 0, level.getGameTime(), null, null, 0));
        // Only the first eight characters of the UUID are logged.
        Allanex.LOG.info("[colony] {}: walker {} goes to {}", c.name, w.getUUID().toString().substring(0, 8), site.core().toShortString());
        return true;
    }

    /**
     * Re-dispatches loaded, idle walkers while no found-outpost job is open.
     */
    static void tick(Colony c, ServerLevel level) {
        for (UUID id : List.copyOf(c.replicatorsActive)) {
            // Walkers that are not loaded stay tracked but are not re-dispatched.
            if (!(level.getEntity(id) instanceof WorkerEntity w)) continue;
            // Only found-outpost jobs without an item and not yet done count as an open walker
            // job.
            boolean jobOpen = ColonyRuntime.of(c).jobs.all().stream().anyMatch(j ->
                    j.type == ColonyJob.Type.FOUND_OUTPOST && j.item == null && j.status != ColonyJob.Status.DONE);
            if (w.isIdle() && !jobOpen) dispatch(c, level, w);
        }
    }

    /** {@link ColonyExecutor} hook: the job's site is still valid and the multiblock can be placed there. */
    public static boolean siteValid(Colony c, ServerLevel level, ColonyJob job, WorkerEntity w) {
        return job.state != null
                && Outposts.invalid(level, c, job.target) == null
                && job.state.getBlock() instanceof BaseMultiblock mb
                && mb.canPlace(level, job.target, job.state, w, false);
    }

    /**
     * {@link ColonyExecutor} hook: plants the outpost core, queues its kit and removes the walker. If planting fails the
     * deposit reservation is restored and false is returned.
     */
    public static boolean deploy(Colony c, ServerLevel level, WorkerEntity w, ColonyJob job) {
        Colony.Deposit d = reserved(c, w.getUUID());
        // The index is -1 when the walker holds no reservation; it is only used when d is
        // non-null.
        int at = d == null ? -1 : c.deposits.indexOf(d);
        // On failure the original deposit, still carrying the walker's reservation, goes back into
        // the same index.
        if (d != null) c.deposits.set(at, new Colony.Deposit(d.id(), d.ore(), d.pos(), d.estCount(), d.found(), Optional.empty())); // release before planting
        if (!Outposts.plant(level, c, job.target, job.state, w)) {
            if (d != null) c.deposits.set(at, d);
            return false;
        }
        if (level.getBlockEntity(job.target) instanceof OutpostCoreBlockEntity core) core.queueKit(OutpostProjects.kit(c, level, job.target, job.state));
        w.jobDone();
        c.replicatorsActive.remove(w.getUUID());
        ColonyEvents.fire(c, "walker_outpost_founded");
        ColonyEvents.worker(c, "replicator_deploy");
        ColonyRuntime.of(c).log("A Replicator Walker founded an outpost at " + job.target.toShortString());
        Allanex.LOG.info("[colony] {}: walker {} deployed at {}", c.name, w.getUUID().toString().substring(0, 8), job.target.toShortString());
        w.unbind();
        w.discard();
        Colonies.changed();
        return true;
    }

    /** A walker was lost: stop tracking it, free its deposit and record the loss; the paid kit is not refunded. */
    public static void lost(Colony c, WorkerEntity w) {
        c.replicatorsActive.remove(w.getUUID());
        Colony.Deposit d = reserved(c, w.getUUID());
        if (d != null) c.deposits.set(c.deposits.indexOf(d),
                new Colony.Deposit(d.id(), d.ore(), d.pos(), d.estCount(), d.found(), Optional.empty()));
        ColonyMemory.event(c, "machine_destroyed", "replicator_walker", w.blockPosition());
        ColonyRuntime.of(c).log("A Replicator Walker was lost at " + w.blockPosition().toShortString() + "; its kit is gone");
        Colonies.changed();
    }
}
