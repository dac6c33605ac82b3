/*
 * Carries out colony jobs for worker entities: choosing which jobs a worker may take, working out
 * and fetching the materials, then placing, breaking, stringing or removing cable spans,
 * delivering, and returning cargo to storage. The usual path is accepts to filter jobs, material
 * for the item predicate, missing and source to size and locate a haul, fetch to move it into
 * cargo and book it on the project ledger, then one action method that returns a Result, with
 * depositTarget and deposit emptying what is left. The shared state is the worker's cargo list,
 * the colony runtime's storages and ledger, and the level. Item moves against handlers run inside
 * NeoForge transfer transactions that commit at the end of each block.
 */
package dev.allanex.worker;

import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.colony.ColonyJob;
import dev.allanex.colony.ColonyStorage;
import dev.allanex.colony.Project;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;

import org.jspecify.annotations.Nullable;

/** Actions workers perform for colony jobs. */
public final class WorkerActions {
    /**
     * DONE also covers work that was already in place, FAIL_ITEMS means the needed material is not
     * carried, and FAIL_OBSTRUCTED covers refused permissions, vetoed events, missing targets and
     * spans the grid refuses.
     */
    public enum Result { DONE, CONTINUE, FAIL_ITEMS, FAIL_OBSTRUCTED }

    private WorkerActions() {}

    /** Whether this worker can take the job. */
    public static boolean accepts(WorkerEntity w, ColonyJob job) {
        // The job type must be in the worker type's job list before any other check runs.
        if (!w.workerType.jobs().contains(job.type)) return false;
        // Outpost jobs without an item go only to replicators, and outpost jobs with an item only
        // to other workers. For example, a null item and a replicator give true != true, which is
        // false, so the job is accepted.
        if (job.type == ColonyJob.Type.FOUND_OUTPOST && (job.item == null) != (w.workerType == WorkerType.REPLICATOR)) return false;
        // A null tier or a tier whose ordinal is above the worker's maxCable rejects the job. This
        // also makes job.tier non-null for the HV check two statements down.
        if ((job.type == ColonyJob.Type.STRING_CABLE || job.type == ColonyJob.Type.CUT_SPAN)
                && (job.tier == null || job.tier.ordinal() > w.workerType.maxCable().ordinal())) return false;
        // builder drones only string cable for repair projects
        if (job.type == ColonyJob.Type.STRING_CABLE && w.workerType == WorkerType.BUILDER_DRONE && !repairJob(w, job)) return false;
        // cable layers only string HV and above
        if (job.type == ColonyJob.Type.STRING_CABLE && w.workerType == WorkerType.CABLE_LAYER
                && job.tier.ordinal() < dev.allanex.energy.CableTier.HV.ordinal()) return false;
        // Ground workers take level cuts only on blocks that are shovel-mineable, leaves or
        // replaceable. Flying workers skip this check.
        if (job.type == ColonyJob.Type.LEVEL_CUT && !w.workerType.flying()
                && !w.level().getBlockState(job.target).is(net.minecraft.tags.BlockTags.MINEABLE_WITH_SHOVEL)
                && !w.level().getBlockState(job.target).is(net.minecraft.tags.BlockTags.LEAVES)
                && !w.level().getBlockState(job.target).canBeReplaced()) return false;
        // The block-type, footprint and height rules for placement live in placeAllowed.
        if (job.type == ColonyJob.Type.PLACE && !placeAllowed(w, job)) return false;
        // the worker's tier must cover the project's template tier
        if (job.projectId != null && job.type != ColonyJob.Type.FOUND_OUTPOST) {
            // With no colony, no project or no matching template, tpl is null and the job is
            // accepted.
            Project p = w.colony() == null ? null : w.colony().project(job.projectId);
            var tpl = p == null ? null : dev.allanex.colony.ColonyPlans.templates()
                    .get(p.template.getPath());
            // For example, a tier 2 template with a tier 1 worker is rejected, while a worker of
            // tier 3 or above takes templates of any tier.
            return tpl == null || tpl.tier() <= w.workerType.tier() || w.workerType.tier() >= BUILDS_ANY_TIER;
        }
        return true;
    }

    /**
     * Worker tier from which accepts ignores the template's tier.
     */
    private static final int BUILDS_ANY_TIER = 3;

    /**
     * True only when the job's project exists and its template path is "pattern_repair".
     */
    private static boolean repairJob(WorkerEntity w, ColonyJob job) {
        Colony c = w.colony();
        Project p = c != null && job.projectId != null ? c.project(job.projectId) : null;
        return p != null && p.template.getPath().equals("pattern_repair");
    }

    private static boolean placeAllowed(WorkerEntity w, ColonyJob job) {
        // b stays null when the job carries no block state.
        net.minecraft.world.level.block.Block b = job.state == null ? null : job.state.getBlock();
        // cable layers only place grid nodes
        if (w.workerType == WorkerType.CABLE_LAYER) {
            // A null block maps to an empty id, which matches none of the three and so is refused.
            String id = b == null ? "" : net.minecraft.core.registries.BuiltInRegistries.BLOCK.getKey(b).toString();
            return id.equals("allanex:hv_pylon") || id.equals("allanex:cryo_node") || id.equals("allanex:phase_node");
        }
        // Flying workers return here, so they skip the template, footprint and height checks
        // below.
        if (w.workerType.flying()) return true;
        // linemen only place grid connectors and lightning arresters
        if (w.workerType == WorkerType.LINEMAN)
            return b instanceof dev.allanex.energy.GridConnector || b == dev.allanex.registry.AllanexBlocks.LIGHTNING_ARRESTER.get();
        // templates of tier 1 or lower are always allowed
        Colony c = w.colony();
        // A missing colony or project leaves tpl null, so the footprint and height rules still
        // apply.
        Project p = c != null && job.projectId != null ? c.project(job.projectId) : null;
        var tpl = p == null ? null : dev.allanex.colony.ColonyPlans.templates()
                .get(p.template.getPath());
        // Low-tier templates return before the footprint and height checks.
        if (tpl != null && tpl.tier() <= 1) return true;
        // big machines may span at most two blocks on each axis
        if (b instanceof dev.allanex.registry.BigMachineBlock big) {
            // Min and max start at zero, so the origin is always inside the box. Offsets (0,0,0),
            // (1,0,0) and (0,1,0) span 1 and pass, while (-1,0,0) together with (1,0,0) spans 2 on
            // x and is refused.
            int[] min = {0, 0, 0}, max = {0, 0, 0};
            for (var o : big.offsets()) {
                min[0] = Math.min(min[0], o.getX()); min[1] = Math.min(min[1], o.getY()); min[2] = Math.min(min[2], o.getZ());
                max[0] = Math.max(max[0], o.getX()); max[1] = Math.max(max[1], o.getY()); max[2] = Math.max(max[2], o.getZ());
            }
            if (max[0] - min[0] > 1 || max[1] - min[1] > 1 || max[2] - min[2] > 1) return false;
        }
        // no placing more than four blocks above the ground
        return heightAboveGround(w, job.target) <= 4;
    }

    /** Number of non-solid blocks directly below the target, checking up to 8; 9 if no ground is found. */
    private static int heightAboveGround(WorkerEntity w, BlockPos target) {
        // A block resting on stone returns 0 at d = 1; two air blocks and then solid ground return
        // 2.
        for (int d = 1; d <= 8; d++) {
            net.minecraft.world.level.block.state.BlockState below = w.level().getBlockState(target.below(d));
            if (!below.isAir() && !below.canBeReplaced()) return d - 1;
        }
        // 9 is above the limit of 4 in placeAllowed, so a target with no ground within 8 blocks is
        // never placed by ground workers.
        return 9;
    }

    /**
     * Returns the test for the job's material, or null when the job needs none. Item-based jobs
     * with a null item also get null, which missing and fetch treat as nothing needed.
     */
    public static @Nullable Predicate<ItemStack> material(ColonyJob job) {
        return switch (job.type) {
            case PLACE, FOUND_OUTPOST, STRING_CABLE, DELIVER -> job.item == null ? null : s -> s.is(job.item);
            case LEVEL_FILL -> dev.allanex.colony.ItemLedger::isFill;
            case SIGN -> s -> s.is(net.minecraft.tags.ItemTags.SIGNS);
            default -> null;
        };
    }

    /** How many more items the worker needs for this and its remaining jobs of the same kind, beyond what it carries. */
    public static int missing(WorkerEntity w, ColonyJob job) {
        // A null predicate means nothing has to be carried.
        var m = material(job);
        if (m == null) return 0;
        // need sums the remaining jobs with the same type and item. Cable and delivery jobs add
        // their count and other jobs add 1, so two DELIVER jobs of 10 and 20 give 30.
        int need = 0;
        for (var j : w.remainingJobs())
            if (j.type == job.type && java.util.Objects.equals(j.item, job.item))
                need += j.type == ColonyJob.Type.STRING_CABLE || j.type == ColonyJob.Type.DELIVER ? j.count : 1;
        // cable layers fetch only when empty, at most one item per cargo stack
        if (w.workerType == WorkerType.CABLE_LAYER && job.type == ColonyJob.Type.PLACE)
            return w.held(m) > 0 ? 0 : Math.min(need, w.cargoStacks());
        // Caps need at 64 items per cargo stack, then subtracts what is held. Need 100 with 2
        // stacks and 30 held gives min(100, 128) - 30 = 70, and the result never goes below 0.
        return Math.max(0, Math.min(need, 64 * w.cargoStacks()) - w.held(m));
    }

    /** The colony storage holding the most of the job's material, the nearest one on ties. */
    public static @Nullable BlockPos source(WorkerEntity w, ColonyJob job) {
        Colony c = w.colony();
        var m = material(job);
        if (c == null || m == null) return null;
        BlockPos best = null;
        // bestCount starts at 0, so storages holding none of the material are never chosen and
        // null is returned when none hold any.
        int bestCount = 0;
        for (BlockPos p : dev.allanex.colony.ColonyRuntime.of(c).storages)
            if (w.level().getBlockEntity(p) instanceof ColonyStorage s) {
                int n = count(s.colonyItems(), m);
                // On a tie n > 0 implies an earlier pick, so best is non-null when its distance is
                // read.
                if (n > bestCount || (n > 0 && n == bestCount && p.distSqr(w.blockPosition()) < best.distSqr(w.blockPosition()))) {
                    best = p;
                    bestCount = n;
                }
            }
        return best;
    }

    private static int count(net.neoforged.neoforge.transfer.ResourceHandler<net.neoforged.neoforge.transfer.item.ItemResource> h, Predicate<ItemStack> m) {
        int n = 0;
        for (int i = 0; i < h.size(); i++) {
            int a = h.getAmountAsInt(i);
            // Each slot is tested through a one-item stack of its resource, and matching slots add
            // their whole amount.
            if (a > 0 && m.test(h.getResource(i).toStack(1))) n += a;
        }
        return n;
    }

    /** Takes the missing material for the job from the storage into cargo; true if anything was taken or nothing was needed. */
    public static boolean fetch(WorkerEntity w, BlockPos storage, ColonyJob job) {
        var m = material(job);
        int want = missing(w, job);
        // Nothing needed counts as success, so callers can go on to the action.
        if (m == null || want == 0) return true;
        if (!(w.level().getBlockEntity(storage) instanceof ColonyStorage s)) return false;
        var h = s.colonyItems();
        int got = 0;
        // Extraction and the return of overflow happen in one transaction and commit together.
        try (var tx = net.neoforged.neoforge.transfer.transaction.Transaction.openRoot()) {
            for (int i = 0; i < h.size() && got < want; i++) {
                net.neoforged.neoforge.transfer.item.ItemResource r = h.getResource(i);
                if (h.getAmountAsInt(i) <= 0 || !m.test(r.toStack(1))) continue;
                int n = h.extract(r, want - got, tx);
                if (n <= 0) continue;
                // got counts only what landed in cargo. For example, extracting 20 when cargo
                // takes 12 gives got 12, and the 8 left over go back into the storage.
                ItemStack rest = w.addCargo(r.toStack(n));
                got += n - rest.getCount();
                if (!rest.isEmpty()) h.insert(net.neoforged.neoforge.transfer.item.ItemResource.of(rest), rest.getCount(), tx);
            }
            tx.commit();
        }
        // report the haul to the frontier signals
        Colony c = w.colony();
        // Signals and the ledger are updated only when items actually moved.
        if (c != null && got > 0) dev.allanex.colony.FrontierSignals.carried(c, storage, job.target, got);
        // book the taken items against the project's ledger
        if (c != null && job.projectId != null && got > 0) {
            // Fill jobs accept any fill item, so they are booked through consumeFill rather than
            // by item.
            if (job.type == ColonyJob.Type.LEVEL_FILL)
                dev.allanex.colony.ColonyRuntime.of(c).jobs.ledger.consumeFill(job.projectId, got);
            else if (job.item != null)
                dev.allanex.colony.ColonyRuntime.of(c).jobs.ledger.consume(job.projectId, job.item, got);
        }
        // false here means material was wanted but none could be taken.
        return got > 0;
    }

    private static boolean allowed(WorkerEntity w, BlockPos pos) {
        Colony c = w.colony();
        // Editing needs a colony in the worker's own dimension, a position inside or approved for
        // it, and the config flag on, which is read on every call.
        return c != null && c.dimension.equals(w.level().dimension())
                && Colonies.insideOrApproved(c, pos)
                && dev.allanex.config.AllanexConfig.WORKER_BLOCK_EDITS.get();
    }

    public static Result place(WorkerEntity w, ColonyJob job) {
        ServerLevel level = (ServerLevel) w.level();
        BlockPos pos = job.target;
        // Permission is checked before anything else, so refused positions never consume items.
        if (!allowed(w, pos)) return Result.FAIL_OBSTRUCTED;
        var now = level.getBlockState(pos);
        var target = job.state;
        var m = material(job);
        // first cargo stack matching the material
        ItemStack held = m == null ? ItemStack.EMPTY
                : w.cargo.stream().filter(s -> !s.isEmpty() && m.test(s)).findFirst().orElse(ItemStack.EMPTY);
        // Fill and sign jobs ignore job.state and build the target from the carried block item. A
        // carried item that is not a block leaves target null and leads to FAIL_ITEMS.
        if (job.type == ColonyJob.Type.LEVEL_FILL) {
            // fill uses whatever fill block is carried
            target = held.getItem() instanceof net.minecraft.world.item.BlockItem bi ? bi.getBlock().defaultBlockState() : null;
        } else if (job.type == ColonyJob.Type.SIGN) {
            // the sign's rotation depends on the colony and the position
            Colony c = w.colony();
            target = held.getItem() instanceof net.minecraft.world.item.BlockItem bi && c != null
                    ? dev.allanex.colony.Signs.withRotation(bi.getBlock(), c, pos) : null;
        }
        // Only PLACE jobs finish early when the block is already there, and only the block is
        // compared, not the full state.
        if (target != null && now.is(target.getBlock()) && job.type == ColonyJob.Type.PLACE) return Result.DONE;
        if (target != null && !held.isEmpty()) {
            if (!dev.allanex.colony.Builds.replaceable(now)) return Result.FAIL_OBSTRUCTED;
            // Multiblocks go through placeBig so that every part is checked and vetoes undo the
            // whole shape.
            boolean ok = target.getBlock() instanceof net.nikdo53.tinymultiblocklib.block.BaseMultiblock mb
                    ? placeBig(w, level, pos, target, mb) : placeOne(w, level, pos, target);
            if (!ok) return Result.FAIL_OBSTRUCTED;
            // The item is taken only after placement succeeded, one per placement, and setPlacedBy
            // gets the state now in the level.
            ItemStack used = w.takeCargo(m, 1);
            target.getBlock().setPlacedBy(level, pos, level.getBlockState(pos), w, used);
            level.gameEvent(w, net.minecraft.world.level.gameevent.GameEvent.BLOCK_PLACE, pos);
            var sound = target.getSoundType(level, pos, w);
            // Volume and pitch are derived from the sound type; volume 1.0 and pitch 1.0 give 1.0
            // and 0.8.
            level.playSound(null, pos, sound.getPlaceSound(), net.minecraft.sounds.SoundSource.BLOCKS,
                    (sound.getVolume() + 1.0F) / 2.0F, sound.getPitch() * 0.8F);
            w.trigger("place");
            w.spend(w.workerType.placeCost());
            // write the project's sign and record where it stands
            if (job.type == ColonyJob.Type.SIGN) {
                Colony c = w.colony();
                Project p = c != null && job.projectId != null ? c.project(job.projectId) : null;
                // The project is marked signed and its sign position stored as a packed long only
                // after the sign text is written.
                if (p != null) { dev.allanex.colony.Signs.write(level, pos, c, p); p.signed = true; p.signPos = pos.asLong(); }
            }
            return Result.DONE;
        }
        // Reached when there is no target state or no matching cargo.
        return Result.FAIL_ITEMS;
    }

    /** Fires the place events so claim protections and mods get their say — a cancelled placement is restored. */
    private static boolean placeOne(WorkerEntity w, ServerLevel level, BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        // The snapshot is taken before setBlock so that a cancelled event can put the old block
        // back.
        var snap = net.neoforged.neoforge.common.util.BlockSnapshot.create(level.dimension(), level, pos);
        level.setBlock(pos, state, net.minecraft.world.level.block.Block.UPDATE_ALL);
        // onBlockPlace returns true when the placement is cancelled.
        if (net.neoforged.neoforge.event.EventHooks.onBlockPlace(w, snap, net.minecraft.core.Direction.UP)) { snap.restore(); return false; }
        return true;
    }

    /** Places a multiblock after checking all of its parts, undoing it if the place event is cancelled. */
    private static boolean placeBig(WorkerEntity w, ServerLevel level, BlockPos center,
                                    net.minecraft.world.level.block.state.BlockState state,
                                    net.nikdo53.tinymultiblocklib.block.BaseMultiblock mb) {
        // Every part is checked for permission and replaceability before any block is set, so a
        // refusal leaves the level unchanged.
        var parts = new java.util.ArrayList<>(mb.getMultiblockShape(level, center, state).getGlobalPositions());
        for (BlockPos p : parts)
            if (!allowed(w, p) || !dev.allanex.colony.Builds.replaceable(level.getBlockState(p))) return false;
        if (!mb.canPlace(level, center, state, null, false)) return false;
        var snaps = new java.util.ArrayList<net.neoforged.neoforge.common.util.BlockSnapshot>();
        // The center's snapshot comes first, and the center is filtered out of the parts to avoid
        // a duplicate snapshot.
        snaps.add(net.neoforged.neoforge.common.util.BlockSnapshot.create(level.dimension(), level, center));
        parts.stream().filter(p -> !p.equals(center))
                .forEach(p -> snaps.add(net.neoforged.neoforge.common.util.BlockSnapshot.create(level.dimension(), level, p)));
        // Flag 3 is the same as Block.UPDATE_ALL, used by placeOne.
        level.setBlock(center, state, 3);
        if (net.neoforged.neoforge.event.EventHooks.onMultiBlockPlace(w, snaps, net.minecraft.core.Direction.UP)) {
            mb.destroy(center, level, state, false); // unwind the half-grown shape
            // Snapshots are restored after destroy, so the previous blocks win over anything the
            // unwinding left.
            snaps.forEach(net.neoforged.neoforge.common.util.BlockSnapshot::restore);
            return false;
        }
        return true;
    }

    public static Result cut(WorkerEntity w, ColonyJob job) {
        ServerLevel level = (ServerLevel) w.level();
        BlockPos pos = job.target;
        var st = level.getBlockState(pos);
        // Air and replaceable blocks without fluid count as cut. A replaceable block is removed
        // without drops, where the worker may edit and no one vetoes the break.
        if (st.isAir() || (st.canBeReplaced() && st.getFluidState().isEmpty())) {
            // onEntityDestroyBlock returns true when the break may go ahead. The job is DONE even
            // when the break is skipped, since air and replaceable blocks already count as cut.
            if (!st.isAir() && allowed(w, pos)
                    && net.neoforged.neoforge.event.EventHooks.onEntityDestroyBlock(w, pos, st))
                level.destroyBlock(pos, false, w);
            return Result.DONE;
        }
        // crates are moved aside with their contents instead of being broken
        if (level.getBlockEntity(pos) instanceof dev.allanex.storage.CrateBlockEntity crate && allowed(w, pos)) {
            // With no free spot the crate stays where it is and the job fails.
            BlockPos aside = aside(w, level, pos, job);
            if (aside == null) return Result.FAIL_OBSTRUCTED;
            // The contents are taken before removal and refilled into the block entity at the new
            // spot, if one is there.
            var item = crate.pickUp();
            level.removeBlock(pos, false);
            level.setBlock(aside, st, 3);
            if (level.getBlockEntity(aside) instanceof dev.allanex.storage.CrateBlockEntity moved) moved.fill(item);
            w.trigger("place");
            w.spend(w.workerType.placeCost());
            return Result.DONE;
        }
        // unbreakable blocks and blocks holding items are left alone
        if (!allowed(w, pos) || st.getDestroySpeed(level, pos) < 0 || st.is(dev.allanex.registry.AllanexTags.WORKER_UNBREAKABLE)
                || holdsItems(level, pos))
            return Result.FAIL_OBSTRUCTED;
        // let claim protections and mods veto the break
        if (!net.neoforged.neoforge.event.EventHooks.onEntityDestroyBlock(w, pos, st)) return Result.FAIL_OBSTRUCTED;
        // Breaks with drops, which the loop below then collects.
        level.destroyBlock(pos, true, w);
        // pick up nearby drops into cargo; what doesn't fit stays on the ground
        for (var e : level.getEntitiesOfClass(net.minecraft.world.entity.item.ItemEntity.class,
                new net.minecraft.world.phys.AABB(pos).inflate(2.0))) {
            ItemStack rest = w.addCargo(e.getItem());
            // Fully taken entities are removed, and partly taken ones keep only the remainder.
            if (rest.isEmpty()) e.discard(); else e.setItem(rest);
        }
        w.trigger("place");
        w.spend(w.workerType.placeCost());
        return Result.DONE;
    }

    /** Nearest replaceable spot on a sturdy floor within four blocks horizontally, outside the project's planned cells and cuts. */
    private static @Nullable BlockPos aside(WorkerEntity w, ServerLevel level, BlockPos pos, ColonyJob job) {
        Colony c = w.colony();
        Project p = c != null && job.projectId != null ? c.project(job.projectId) : null;
        // Cells and cuts are stored as packed longs so that candidates can be matched by asLong.
        var planned = new it.unimi.dsi.fastutil.longs.LongOpenHashSet();
        if (p != null) {
            p.cells.forEach(cl -> planned.add(cl.pos()));
            for (long cut : p.cuts) planned.add(cut);
        }
        BlockPos best = null;
        // Only the crate's own layer is searched, a 9 by 9 square without the crate's position.
        for (BlockPos q : BlockPos.betweenClosed(pos.offset(-4, 0, -4), pos.offset(4, 0, 4))) {
            // betweenClosed reuses one mutable position, so each candidate is copied before it is
            // kept.
            BlockPos b = q.immutable();
            if (b.equals(pos) || planned.contains(b.asLong())) continue;
            if (c != null && !Colonies.insideOrApproved(c, b)) continue;
            if (!level.getBlockState(b).canBeReplaced()) continue;
            if (!level.getBlockState(b.below()).isFaceSturdy(level, b.below(), net.minecraft.core.Direction.UP)) continue;
            // On equal distance the smaller packed long wins, so the choice does not depend on
            // iteration order.
            if (best == null || b.distSqr(pos) < best.distSqr(pos)
                    || (b.distSqr(pos) == best.distSqr(pos) && b.asLong() < best.asLong())) best = b;
        }
        return best;
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
    private static boolean holdsItems(ServerLevel level, BlockPos pos) {
        var h = level.getCapability(net.neoforged.neoforge.capabilities.Capabilities.Item.BLOCK, pos, null);
        if (h == null) return false;
        // Any slot with a positive amount counts as holding items.
        for (int i = 0; i < h.size(); i++) if (h.getAmountAsInt(i) > 0) return true;
        return false;
    }

    /** Strings a cable span between the job's two nodes, using carried cable unless the tier is phase. */
    public static Result string(WorkerEntity w, ColonyJob job) {
        ServerLevel level = (ServerLevel) w.level();
        // A span needs both end nodes and a tier, otherwise the job cannot run.
        if (job.nodeB == null || job.tier == null) return Result.FAIL_OBSTRUCTED;
        // already strung
        if (dev.allanex.colony.Builds.strung(level, job.target.asLong(), job.nodeB.asLong())) return Result.DONE;
        // Phase spans need no cable items, while other tiers need job.count of the tier's cable
        // item in cargo.
        if (job.tier != dev.allanex.energy.CableTier.PHASE
                && w.held(s -> s.is(dev.allanex.energy.Grid.cableItem(job.tier))) < job.count) return Result.FAIL_ITEMS;
        // the grid may refuse the span; nothing is consumed then
        dev.allanex.energy.Grid.SpanResult r = dev.allanex.energy.Grid.addSpan(level, job.target, job.nodeB, job.tier);
        if (r != dev.allanex.energy.Grid.SpanResult.OK) {
            dev.allanex.Allanex.LOG.info("[worker] span {} -> {} refused: {}", job.target.toShortString(), job.nodeB.toShortString(), r);
            return Result.FAIL_OBSTRUCTED;
        }
        if (job.tier != dev.allanex.energy.CableTier.PHASE) w.takeCargo(s -> s.is(dev.allanex.energy.Grid.cableItem(job.tier)), job.count);
        w.trigger("string");
        w.sound("entity.worker.weld", 0.6F, 1.6F);
        w.spend(w.workerType.stringCost());
        return Result.DONE;
    }

    /** Removes the span between the job's two nodes and returns its cable to cargo, dropping what doesn't fit. */
    public static Result cutSpan(WorkerEntity w, ColonyJob job) {
        ServerLevel level = (ServerLevel) w.level();
        if (job.nodeB == null || job.tier == null) return Result.FAIL_OBSTRUCTED;
        dev.allanex.energy.Span span = null;
        // The spans at the target node are scanned, and the last one joining both nodes is used.
        var ids = dev.allanex.energy.Grid.of(level).data().at(job.target.asLong());
        for (int i = 0; i < ids.size(); i++) {
            dev.allanex.energy.Span s = dev.allanex.energy.Grid.of(level).data().spans.get(ids.getInt(i));
            if (s != null && s.joins(job.target.asLong(), job.nodeB.asLong())) span = s;
        }
        // A missing span counts as already removed, not as a failure.
        if (span == null) return Result.DONE; // already removed
        // The refund depends on the span's own tier and length, not on the job's tier.
        int cost = span.tier.itemCost(span.length);
        dev.allanex.energy.Grid.removeSpan(level, job.target, job.nodeB);
        if (cost > 0) {
            ItemStack rest = w.addCargo(new ItemStack(dev.allanex.energy.Grid.cableItem(span.tier), cost));
            // Cable that does not fit in cargo drops at the worker's position.
            if (!rest.isEmpty()) net.minecraft.world.Containers.dropItemStack(level, w.getX(), w.getY(), w.getZ(), rest);
        }
        w.trigger("weld");
        w.sound("entity.worker.weld", 0.6F, 1.2F);
        // The fixed cost of 200 replaces a per-type cost here.
        w.spend(200);
        return Result.DONE;
    }

    /** Inserts the job's items into the target's delivery handler or item capability, all or nothing. */
    public static Result deliver(WorkerEntity w, ColonyJob job) {
        ServerLevel level = (ServerLevel) w.level();
        if (job.item == null) return Result.FAIL_OBSTRUCTED;
        // multiblock parts deliver to their center
        BlockPos at = level.getBlockState(job.target).getBlock() instanceof net.nikdo53.tinymultiblocklib.block.BaseMultiblock
                ? net.nikdo53.tinymultiblocklib.block.IMultiBlock.getCenter(level, job.target) : job.target;
        // A block entity's own delivery handler is preferred, with the plain item capability as
        // fallback.
        var h = level.getBlockEntity(at) instanceof dev.allanex.colony.Colony.DeliveryTarget d
                ? d.deliveryHandler()
                : level.getCapability(net.neoforged.neoforge.capabilities.Capabilities.Item.BLOCK, at, null);
        if (h == null) return Result.FAIL_OBSTRUCTED;
        // Delivers at most what is carried; count 16 with 10 held gives 10.
        int want = Math.min(job.count, w.held(s -> s.is(job.item)));
        if (want <= 0) return Result.FAIL_ITEMS;
        try (var tx = net.neoforged.neoforge.transfer.transaction.Transaction.openRoot()) {
            // refuse unless the whole amount fits
            if (h.insert(net.neoforged.neoforge.transfer.item.ItemResource.of(new ItemStack(job.item)), want, tx) < want)
                return Result.FAIL_OBSTRUCTED;
            tx.commit();
        }
        int left = want;
        // Cargo is reduced stack by stack only after the insert has committed.
        for (ItemStack s : w.cargo) if (left > 0 && s.is(job.item)) { int n = Math.min(left, s.getCount()); s.shrink(n); left -= n; }
        w.syncCargo();
        // Workers with the "crab" rig play "lower" instead of "place".
        w.trigger("crab".equals(w.workerType.rig()) ? "lower" : "place");
        w.sound("entity.worker.servo", 0.5F, 1.2F);
        return Result.DONE;
    }

    /** Moves cargo into the storage; racks take crates whole. True once the cargo is empty. */
    public static boolean deposit(WorkerEntity w, BlockPos storage) {
        if (!(w.level().getBlockEntity(storage) instanceof ColonyStorage s)) return false;
        var h = s.colonyItems();
        try (var tx = net.neoforged.neoforge.transfer.transaction.Transaction.openRoot()) {
            for (int i = 0; i < w.cargo.size(); i++) {
                ItemStack st = w.cargo.get(i);
                // Crates go to racks only as whole stacks, and a refused crate stays in cargo. In
                // other storages they are inserted like any other item.
                if (dev.allanex.storage.CrateItems.isCrate(st) && s instanceof dev.allanex.storage.RackBlockEntity rack) {
                    if (rack.insertCrate(st)) w.cargo.set(i, ItemStack.EMPTY);
                    continue;
                }
                if (st.isEmpty()) continue;
                // Partial inserts shrink the stack and the rest stays in cargo, so the return
                // value below can be false.
                int n = h.insert(net.neoforged.neoforge.transfer.item.ItemResource.of(st), st.getCount(), tx);
                st.shrink(n);
            }
            tx.commit();
        }
        w.syncCargo();
        return w.cargoEmpty();
    }

    /** The nearest reachable storage that would take some cargo, or a rack with room for a carried crate. */
    public static @Nullable BlockPos depositTarget(WorkerEntity w) {
        Colony c = w.colony();
        if (c == null) return null;
        BlockPos best = null;
        // Picks the nearest reachable storage that takes at least one item of some cargo stack, or
        // a rack with a free position while a crate is carried.
        for (BlockPos p : dev.allanex.colony.ColonyRuntime.of(c).storages)
            if (!w.unreachable(p) && w.level().getBlockEntity(p) instanceof ColonyStorage s
                    && (accepts(s.colonyItems(), w)
                    || (s instanceof dev.allanex.storage.RackBlockEntity rack
                    && rack.crateCount() < rack.positionCount() && w.cargo.stream().anyMatch(dev.allanex.storage.CrateItems::isCrate)))
                    && (best == null || p.distSqr(w.blockPosition()) < best.distSqr(w.blockPosition())))
                best = p;
        return best;
    }

    /**
     * Tries to insert one item of each stack in a transaction that is never committed, so nothing
     * is moved; any accepted item is enough.
     */
    private static boolean accepts(net.neoforged.neoforge.transfer.ResourceHandler<net.neoforged.neoforge.transfer.item.ItemResource> h, WorkerEntity w) {
        for (ItemStack st : w.cargo) {
            if (st.isEmpty()) continue;
            try (var tx = net.neoforged.neoforge.transfer.transaction.Transaction.openRoot()) {
                if (h.insert(net.neoforged.neoforge.transfer.item.ItemResource.of(st), 1, tx) > 0) return true;
            }
        }
        return false;
    }
}
