package dev.allanex.worker;

import com.geckolib.animatable.GeoEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.Allanex;
import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.colony.ColonyEvents;
import dev.allanex.colony.ColonyJob;
import dev.allanex.colony.ColonyRuntime;
import dev.allanex.colony.ColonyTiers;
import dev.allanex.colony.ColonyWorker;
import dev.allanex.colony.Replication;
import dev.allanex.command.ColonyProfiler;
import dev.allanex.command.SystemProfiler;
import dev.allanex.config.AllanexConfig;
import dev.allanex.registry.AllanexSounds;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.DamageTypeTags;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.PathfinderMob;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.entity.ai.navigation.PathNavigation;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.tslat.smartbrainlib.api.core.navigation.SmoothGroundNavigation;

import org.jspecify.annotations.Nullable;

/**
 * The one worker entity class shared by every worker EntityType. SmartBrain makes the decisions
 * (see {@link WorkerBrain}), vanilla pathfinding moves it, and {@link GeoEntity} animates it.
 */
public class WorkerEntity extends PathfinderMob implements WorkerBrain.Owner, GeoEntity, ColonyWorker {

    /** What GeckoLib should overlay on the walking loop this tick. */
    public static final byte ACTION_NONE = 0;
    public static final byte ACTION_WORK = 1;
    public static final byte ACTION_CRANK = 2;
    public static final byte ACTION_CLIMB = 3;
    public static final byte ACTION_RECHARGE = 4;

    public enum State {
        /** Free, in the colony - will be handed a job. */
        IDLE,
        /** A job is assigned; the brain is walking to / working its stops. */
        ASSIGNED,
        /** Walking to a container for cargo. */
        FETCHING,
        /** Walking to the job site. */
        TRAVELLING,
        /** Doing the job at the site. */
        WORKING,
        /** Done for now - walking back home. */
        RETURNING,
        /** Walking to the charger / recharging. */
        RECHARGING,
        /** Couldn't carry out the last job - waits until it recovers. */
        FAILED,
        WAITING
    }

    /**
     * The State ordinal is synced as a byte, and state() indexes State.values() with it directly.
     * Reordering or inserting enum constants changes what existing values mean, so new states
     * belong at the end.
     */
    private static final EntityDataAccessor<Byte> DATA_STATE =
            SynchedEntityData.defineId(WorkerEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Byte> DATA_ACTION =
            SynchedEntityData.defineId(WorkerEntity.class, EntityDataSerializers.BYTE);
    private static final EntityDataAccessor<Boolean> DATA_CARRYING =
            SynchedEntityData.defineId(WorkerEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<Boolean> DATA_RUNDOWN =
            SynchedEntityData.defineId(WorkerEntity.class, EntityDataSerializers.BOOLEAN);
    private static final EntityDataAccessor<ItemStack> DATA_CARGO =
            SynchedEntityData.defineId(WorkerEntity.class, EntityDataSerializers.ITEM_STACK);
    private static final EntityDataAccessor<Integer> DATA_UPGRADES =
            SynchedEntityData.defineId(WorkerEntity.class, EntityDataSerializers.INT);

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    public final WorkerType workerType;
    public final List<ItemStack> cargo = new ArrayList<>();

    /** Installed upgrades (see {@link WorkerUpgrades}). */
    public final WorkerUpgrades upgrades = new WorkerUpgrades(this);

    /** Lazily created. */
    private @Nullable WorkerEnergyHandler energyHandler;

    private int energy;
    private @Nullable UUID colonyId;
    private @Nullable BlockPos home;
    // Server-only bookkeeping:
    private ColonyWorker.@Nullable WorkOrder order;
    private int orderIndex;
    /** Why the worker failed - shown in the state name; cleared on recover(). */
    private String failReason = "";
    private long failedAt;

    /** Per-worker stuck-detection state - see WorkerStuck. */
    private final WorkerStuck stuck = new WorkerStuck();
    private int drainCarry;

    public WorkerEntity(EntityType<? extends WorkerEntity> type, Level level) {
        super(type, level);
        this.workerType = WorkerType.of(type);
        for (int i = 0; i < workerType.cargoStacks(); i++) cargo.add(ItemStack.EMPTY);
        this.energy = workerType.capacity();
        // Together with requiresCustomPersistence and removeWhenFarAway, this keeps workers from
        // despawning.
        setPersistenceRequired();
    }

    public static AttributeSupplier.Builder attributes(WorkerType t) {
        return PathfinderMob.createMobAttributes()
                .add(Attributes.MAX_HEALTH, t.health())
                .add(Attributes.ARMOR, t.armor())
                .add(Attributes.MOVEMENT_SPEED, t.speed())
                // Long follow range so paths can reach distant job sites
                .add(Attributes.FOLLOW_RANGE, 48.0)
                .add(Attributes.STEP_HEIGHT, t.stepHeight());
    }

    @Override
    protected PathNavigation createNavigation(Level level) {
        SmoothGroundNavigation nav = new SmoothGroundNavigation(this, level);
        // Floating lets paths cross water; drowning damage is also ignored in hurtServer.
        nav.setCanFloat(true);
        // Only the walker rig opens doors
        nav.setCanOpenDoors("walker".equals(WorkerType.of(getType()).rig()));
        return nav;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        super.defineSynchedData(b);
        // 0 is both IDLE's ordinal and ACTION_NONE. State is not written by addAdditionalSaveData,
        // so a freshly spawned or reloaded worker starts IDLE.
        b.define(DATA_STATE, (byte) 0);
        b.define(DATA_ACTION, ACTION_NONE);
        b.define(DATA_CARRYING, false);
        b.define(DATA_RUNDOWN, false);
        b.define(DATA_CARGO, ItemStack.EMPTY);
        b.define(DATA_UPGRADES, 0);
    }

    // -- Upgrades / energy --------------------------------------------------

    public WorkerEnergyHandler energyHandler() {
        // The charge rate is read from config once, on first use. Later config changes do not
        // reach an existing handler.
        if (energyHandler == null) {
            energyHandler = new WorkerEnergyHandler(this,
                    AllanexConfig.DOCK_CHARGE_RATE.get());
        }
        return energyHandler;
    }

    /** Upgrade bitmask for the client renderer. */
    public int upgradeMask() {
        return entityData.get(DATA_UPGRADES);
    }

    void syncUpgrades(int mask) {
        entityData.set(DATA_UPGRADES, mask);
    }

    /** Effective reach - base type reach plus an upgrade's bonus. */
    public double reach() {
        return workerType.reach() + upgrades.extraReach();
    }

    /**
     * Re-slot the cargo after an upgrade changed the slot count. Stacks in removed slots are dropped
     * at the worker, never lost.
     */
    void resizeCargo(int slots) {
        while (cargo.size() < slots) cargo.add(ItemStack.EMPTY);
        // Trailing slots are removed first. Stacks are only dropped on the server.
        while (cargo.size() > slots) {
            ItemStack s = cargo.remove(cargo.size() - 1);
            if (!s.isEmpty() && level() instanceof ServerLevel sl) spawnAtLocation(sl, s);
        }
        syncCargo();
    }

    @Override
    public boolean requiresCustomPersistence() { return true; }

    @Override
    public boolean removeWhenFarAway(double distance) { return false; }

    // -- Brain-facing API ---------------------------------------------------

    public State state() { return State.values()[entityData.get(DATA_STATE)]; }

    public void setState(State s) { entityData.set(DATA_STATE, (byte) s.ordinal()); }

    /** State name for the admin panel - FAILED appends the reason. */
    public String stateName() {
        return state() == State.FAILED && !failReason.isEmpty() ? "failed:" + failReason
                : state().name().toLowerCase(Locale.ROOT);
    }

    /** Current job's type name in lower case, empty when jobless. */
    public String jobName() {
        var j = currentJob();
        return j == null ? "" : j.type.name().toLowerCase(Locale.ROOT);
    }

    public void setAction(byte action) { entityData.set(DATA_ACTION, action); }

    public byte action() { return entityData.get(DATA_ACTION); }

    public int energy() { return energy; }

    public void setEnergy(int value) {
        // Energy is clamped to 0..capacity. For example, with capacity 1000, 1200 becomes 1000 and
        // -50 becomes 0.
        energy = Math.max(0, Math.min(workerType.capacity(), value));
        boolean down = energy == 0;
        // Only the transition into rundown fails the worker and plays the effects
        if (down && !entityData.get(DATA_RUNDOWN)) {
            fail("no_energy");
            playSound(AllanexSounds.of("entity.worker.rundown"), 0.6F, 0.6F);
            if (level() instanceof ServerLevel sl) {
                sl.sendParticles(ParticleTypes.SMOKE,
                        getX(), getY() + 1.0, getZ(), 12, 0.2, 0.3, 0.2, 0.02);
            }
        }
        // Any energy above 0 clears the flag, so a later drop back to 0 fails the worker again.
        entityData.set(DATA_RUNDOWN, down);
    }

    /**
     * A negative amount adds energy, still clamped by setEnergy.
     */
    public void spend(int t) { setEnergy(energy - t); }

    @Override
    public float charge() { return (float) energy / workerType.capacity(); }

    public boolean runDown() { return entityData.get(DATA_RUNDOWN); }

    /**
     * Energy the worker must keep to walk back to its charger (or home when none is known), with a
     * 1.5x margin plus a fixed buffer.
     */
    public int reserve() {
        var ch = getBrain().getMemory(WorkerMemories.CHARGER_POS.get()).map(g -> g.pos()).orElse(null);
        BlockPos to = ch != null ? ch : home();
        // Distance is Manhattan and the result is truncated to an int. For example, 40 blocks at
        // drainPerBlock 3 gives 40*3*1.5 = 180, plus 200 = 380.
        return (int) (blockPosition().distManhattan(to) * workerType.drainPerBlock() * 1.5) + 200;
    }

    public @Nullable Colony colony() {
        // No registry to look up against off-server
        if (colonyId == null || Colonies.server() == null) return null;
        return Colonies.registry().get(colonyId);
    }

    /** Where it docks when idle - next to its core, or where it stands if orphaned. */
    public BlockPos home() {
        if (home != null) return home;
        Colony c = colony();
        // Three blocks south of the core, the same offset recall() uses.
        return c != null ? c.corePos.south(3) : blockPosition();
    }

    public void recall(BlockPos core) {
        home = core.south(3);
        // Open jobs are reported lost before the worker walks home.
        releaseOrder();
        WorkerBrain.walkTo(this, home, 2);
    }

    /** Why we are FAILED - also selects the recovery delay. */
    public String failReason() { return failReason; }

    /**
     * Park instead of retrying: the order is released and the worker stays FAILED until it recovers,
     * either via recover() or automatically after a delay.
     */
    public void fail(String reason) {
        failReason = reason;
        // aiStep measures the recovery delay from this time.
        failedAt = level().getGameTime();
        releaseOrder();
        setState(State.FAILED);
        setAction(ACTION_NONE);
    }

    /** Clear a failure. */
    public void recover() {
        // This does nothing unless the worker is FAILED.
        if (state() == State.FAILED) {
            failReason = "";
            stuck.clear(this);
            setState(State.IDLE);
        }
    }

    // -- Cargo --------------------------------------------------------------

    public boolean cargoEmpty() { return cargo.stream().allMatch(ItemStack::isEmpty); }

    /**
     * Full means no empty slot, even if stacks are below their max. With zero slots, cargoEmpty
     * and cargoFull are both true.
     */
    public boolean cargoFull() { return cargo.stream().noneMatch(ItemStack::isEmpty); }

    public int held(Predicate<ItemStack> filter) {
        return cargo.stream().filter(s -> !s.isEmpty() && filter.test(s)).mapToInt(ItemStack::getCount).sum();
    }

    /** @return the part that did not fit */
    public ItemStack addCargo(ItemStack stack) {
        // The caller's stack is copied and never changed. The first empty slot takes the whole
        // remainder, so merging follows slot order. For example, with slots [empty, 10
        // cobblestone], adding 5 cobblestone fills slot 0.
        ItemStack rest = stack.copy();
        for (int i = 0; i < cargo.size() && !rest.isEmpty(); i++) {
            ItemStack s = cargo.get(i);
            if (s.isEmpty()) {
                cargo.set(i, rest.copy());
                rest = ItemStack.EMPTY;
            } else if (ItemStack.isSameItemSameComponents(s, rest)) {
                // For example, a slot of 60 with a max of 64 and 10 incoming moves 4 and leaves 6.
                int move = Math.min(rest.getCount(), s.getMaxStackSize() - s.getCount());
                s.grow(move);
                rest.shrink(move);
            }
        }
        syncCargo();
        return rest;
    }

    public ItemStack takeCargo(Predicate<ItemStack> filter, int count) {
        for (ItemStack s : cargo) {
            // Only a single stack holding at least count is used; stacks are never combined. Two
            // stacks of 3 with count 5 return EMPTY. split() shrinks the slot in place.
            if (!s.isEmpty() && filter.test(s) && s.getCount() >= count) {
                ItemStack out = s.split(count);
                syncCargo();
                return out;
            }
        }
        return ItemStack.EMPTY;
    }

    /** Re-derive the synced carrying flag (and one representative stack for the client renderer). */
    public void syncCargo() {
        ItemStack first = cargo.stream().filter(s -> !s.isEmpty()).findFirst().orElse(ItemStack.EMPTY);
        entityData.set(DATA_CARGO, first.copyWithCount(1));
        entityData.set(DATA_CARRYING, !first.isEmpty());
    }

    /** Rendering: the representative carried stack (count forced to 1). */
    public ItemStack cargoLook() { return entityData.get(DATA_CARGO); }

    public boolean carrying() { return entityData.get(DATA_CARRYING); }

    // -- ColonyWorker (the assigner's view) ----------------------------------

    @Override public UUID workerId() { return getUUID(); }

    @Override public boolean accepts(ColonyJob job) { return WorkerActions.accepts(this, job); }

    @Override public BlockPos workPos() {
        var j = currentJob();
        return j != null ? j.target : home();
    }

    @Override public boolean isIdle() {
        // A worker flagged for recharge is not offered jobs even while IDLE.
        return order == null && state() == State.IDLE
                && !getBrain().hasMemoryValue(WorkerMemories.NEEDS_RECHARGE.get()) && isAlive();
    }

    @Override public int cargoStacks() { return cargo.size(); }

    @Override
    public void assign(ColonyWorker.WorkOrder o) {
        order = o;
        orderIndex = 0;
        // An order with an empty job list throws here; an order must carry at least one job.
        getBrain().setMemory(WorkerMemories.ASSIGNED_JOB.get(), o.jobs().get(0).id);
        getBrain().eraseMemory(WorkerMemories.JOB_PHASE.get());
        setState(State.ASSIGNED);
    }

    @Override
    public void abort(ColonyJob.Failure reason) {
        clearOrder();
    }

    // -- Order progress (WorkerActions reads/writes these) -------------------

    public @Nullable ColonyJob currentJob() {
        return order != null && orderIndex < order.jobs().size() ? order.jobs().get(orderIndex) : null;
    }

    public int[] orderProgress() {
        // For example, index 1 of 3 jobs reads as [2, 3]. The minimum keeps the first value from
        // passing the job count.
        return order == null ? new int[]{0, 0} : new int[]{Math.min(orderIndex + 1, order.jobs().size()), order.jobs().size()};
    }

    public List<ColonyJob> remainingJobs() {
        return order == null ? List.of() : order.jobs().subList(Math.min(orderIndex, order.jobs().size()), order.jobs().size());
    }

    /** The order is abandoned - open jobs are reported as lost. */
    public void releaseOrder() {
        var c = colony();
        // Jobs are reported only on the server with a known colony. Otherwise the order is just
        // cleared without any report.
        if (order != null && c != null && level() instanceof ServerLevel sl) {
            Allanex.LOG.info("[worker] {} at {} released its order ({}, {} FE, reserve {}, recharge {})",
                    workerType.id().getPath(), blockPosition().toShortString(), state(), energy, reserve(),
                    getBrain().hasMemoryValue(WorkerMemories.NEEDS_RECHARGE.get()));
            // The loop starts at orderIndex, so the current job is reported WORKER_LOST along with
            // the ones after it.
            for (int i = orderIndex; i < order.jobs().size(); i++) {
                ColonyRuntime.of(c).jobs.failed(c, sl, order.jobs().get(i).id, ColonyJob.Failure.WORKER_LOST);
            }
        }
        clearOrder();
    }

    private void clearOrder() {
        order = null;
        orderIndex = 0;
        getBrain().eraseMemory(WorkerMemories.ASSIGNED_JOB.get());
        getBrain().eraseMemory(WorkerMemories.JOB_PHASE.get());
        getBrain().eraseMemory(WorkerMemories.FETCH_SOURCE.get());
        getBrain().eraseMemory(MemoryModuleType.WALK_TARGET);
        setAction(ACTION_NONE);
        // FAILED and RECHARGING keep their state; everything else goes idle or returns its cargo
        if (state() != State.FAILED && state() != State.RECHARGING) {
            setState(cargoEmpty() ? State.IDLE : State.RETURNING);
        }
    }

    /** Mark the current job done and move to the next; return home when the order is exhausted. */
    public void jobDone() {
        var j = currentJob();
        var c = colony();
        if (j != null && c != null && level() instanceof ServerLevel sl) {
            ColonyRuntime.of(c).jobs.done(c, sl, j.id);
        }
        // The index advances even when the colony is unknown and nothing was reported.
        orderIndex++;
        getBrain().eraseMemory(WorkerMemories.JOB_PHASE.get());
        if (currentJob() == null) {
            // Order exhausted - drop it and head back
            var col = colony();
            order = null;
            getBrain().eraseMemory(WorkerMemories.ASSIGNED_JOB.get());
            setAction(ACTION_NONE);
            setState(State.RETURNING);
            if (col != null) Colonies.changed();
        } else {
            // currentJob() is non-null on this branch, since the null case was handled above.
            getBrain().setMemory(WorkerMemories.ASSIGNED_JOB.get(), currentJob().id);
        }
    }

    public void jobFailed(ColonyJob.Failure reason) {
        var c = colony();
        if (order != null && c != null && level() instanceof ServerLevel sl) {
            // While order is non-null, orderIndex is in range, because jobDone nulls the order
            // once the index runs past the end. The current job gets the given reason; later jobs
            // get WORKER_LOST.
            ColonyRuntime.of(c).jobs.failed(c, sl, order.jobs().get(orderIndex).id, reason);
            // The rest of the order is released too
            for (int i = orderIndex + 1; i < order.jobs().size(); i++) {
                ColonyRuntime.of(c).jobs.failed(c, sl, order.jobs().get(i).id, ColonyJob.Failure.WORKER_LOST);
            }
        }
        clearOrder();
        // A pathing failure sends the worker home instead of leaving it at the site
        if (reason == ColonyJob.Failure.NO_PATH) {
            setState(State.RETURNING);
        }
    }

    public void startedWork() {
        var j = currentJob();
        var c = colony();
        if (j != null && c != null) {
            ColonyRuntime.of(c).jobs.started(j.id, level().getGameTime());
        }
    }

    /** Report progress on every remaining job of the order. */
    public void progress() {
        var c = colony();
        if (c != null) for (var j : remainingJobs()) ColonyRuntime.of(c).jobs.progress(j.id, level().getGameTime());
    }

    public void validateOrder() {
        var j = currentJob();
        var c = colony();
        // The order is dropped without reporting any failures when the colony is gone or no longer
        // knows the current job.
        if (j != null && (c == null || ColonyRuntime.of(c).jobs.get(j.id) == null)) clearOrder();
    }

    // -- Stuck maintenance - see WorkerStuck ---------------------------------

    public void stuckSample() { stuck.sample(this); }
    /**
     * 600 ticks is 30 seconds at 20 ticks per second.
     */
    public void markUnreachable(BlockPos p) { stuck.markUnreachable(p, level().getGameTime() + 600L); }
    public boolean unreachable(BlockPos p) { return stuck.unreachable(p, level().getGameTime()); }
    public void resetStuck() { stuck.reset(this); }

    // -- Server tick ----------------------------------------------------------

    @Override
    public void aiStep() {
        if (!(level() instanceof ServerLevel sl)) {
            // Client side: vanilla tick only
            super.aiStep();
            return;
        }
        long t0 = System.nanoTime();
        super.aiStep();
        if (ColonyProfiler.active())
            ColonyProfiler.add("worker." + workerType.id().getPath(), System.nanoTime() - t0);
        long now = sl.getGameTime();
        // This runs once every 20 ticks, so all drain values are per second. For example,
        // idleDrain 1 plus moveDrain 4 at factor 0.5 plus carryDrain 3 gives 1+2+3 = 6 FE per
        // check while moving with cargo.
        if (now % 20L == 0L && isAlive()) {
            bindOrHeartbeat(sl);
            // A worker actively topping up must not be drained
            if (energy > 0 && !(state() == State.RECHARGING && action() == ACTION_RECHARGE)) {
                int drain = workerType.idleDrain();
                // Movement counts only above about 0.01 blocks per tick of horizontal speed
                // (1.0e-4 is the squared threshold).
                if (getDeltaMovement().horizontalDistanceSqr() > 1.0e-4) {
                    drain += (int) Math.round(workerType.moveDrain() * upgrades.moveDrainFactor())
                            + (carrying() ? workerType.carryDrain() : 0);
                }
                spend(drain);
            }
            if (state() == State.FAILED && energy > 0) {
                // A missing item is retried soon; other failures wait longer
                if (now - failedAt >= (failReason.equals("item_missing") ? 200 : 1200)) recover();
            }
        }
        SystemProfiler.add(SystemProfiler.Part.WORKERS, t0);
    }

    /** Bind to the overlapping colony, or re-heartbeat the existing membership. */
    private void bindOrHeartbeat(ServerLevel sl) {
        Colony c = colony();
        if (c == null) {
            // Adoption is capped by the colony's worker limits, same as a fresh build
            c = Colonies.at(sl, blockPosition());
            // Adoption needs room under both the colony's total cost cap and this type's per-tier
            // cap.
            if (c != null && c.workerCost() + workerType.capCost() <= ColonyTiers.workerCap(c.tier)
                    && c.workerCount(workerType.id()) < workerType.subCap(c.tier)) {
                colonyId = c.id;
                c.workers.put(getUUID(), new Colony.WorkerEntry(getUUID(), workerType.id(),
                        workerType.capCost(), chunkPosition().pack(), sl.getGameTime()));
                Colonies.changed();
            }
        } else {
            Colony.WorkerEntry e = c.workers.get(getUUID());
            // A worker not registered with the colony is dropped if it would exceed the cap
            if (e == null && c.workerCost() + workerType.capCost() > ColonyTiers.workerCap(c.tier)) {
                releaseOrder();
                colonyId = null;
                return;
            }
            // The entry is rewritten every check with the current chunk and game time.
            c.workers.put(getUUID(), new Colony.WorkerEntry(getUUID(), workerType.id(),
                    workerType.capCost(), chunkPosition().pack(), sl.getGameTime()));
        }
    }

    /** Register an explicit bind to a colony. */
    public void bind(Colony c) {
        this.colonyId = c.id;
        c.workers.put(getUUID(), new Colony.WorkerEntry(getUUID(), workerType.id(),
                workerType.capCost(), chunkPosition().pack(), level().getGameTime()));
        Colonies.changed();
        // Tell the colony why it won't grow further
        if (c.tier >= 6 && c.workerCost() >= ColonyTiers.workerCap(c.tier))
            ColonyEvents.worker(c, "cap_full:32");
    }

    public void unbind() {
        // Orphaned workers must not hold jobs
        releaseOrder();
        var c = colony();
        if (c != null) {
            c.workers.remove(getUUID());
            Colonies.changed();
        }
        colonyId = null;
    }

    // -- Death & loot -----------------------------------------------------------

    @Override
    public void die(DamageSource source) {
        if (level() instanceof ServerLevel) {
            var c = colony();
            // A Replicator death breaks its replication
            if (c != null && workerType == WorkerType.REPLICATOR) Replication.lost(c, this);
            unbind();
        }
        super.die(source);
    }

    @Override
    protected void dropCustomDeathLoot(ServerLevel level, DamageSource source, boolean killedByPlayer) {
        super.dropCustomDeathLoot(level, source, killedByPlayer);
        // Carried cargo and installed upgrades drop with the worker
        for (ItemStack s : cargo) {
            if (!s.isEmpty()) spawnAtLocation(level, s.copy());
        }
        // Clearing the slots after dropping keeps the same cargo from being dropped again.
        cargo.replaceAll(s -> ItemStack.EMPTY);
        for (ItemStack u : upgrades.removeAll()) spawnAtLocation(level, u);
    }

    // -- Protection ---------------------------------------------------------------

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        // With the config on, any player may hurt workers. Workers without a colony, and
        // non-player damage, are never blocked here.
        if (source.getEntity() instanceof Player p && !AllanexConfig.WORKERS_DAMAGEABLE_BY_NON_MEMBERS.get()) {
            Colony c = colony();
            // Members may hurt their own workers; strangers cannot, unless the config allows it
            if (c != null && !c.canManage(p.getUUID())) return false;
        }
        // Workers never take drowning damage
        if (source.is(DamageTypeTags.IS_DROWNING)) return false;
        return super.hurtServer(level, source, amount);
    }

    // -- Interaction --------------------------------------------------------------

    @Override
    protected InteractionResult mobInteract(Player player, InteractionHand hand) {
        // The client answers SUCCESS without predicting; the server decides. Anything the router does
        // not claim falls through to vanilla
        if (level().isClientSide()) return InteractionResult.SUCCESS;
        InteractionResult r = WorkerInteractions.interact(this, player, player.getItemInHand(hand));
        return r != InteractionResult.PASS ? r : super.mobInteract(player, hand);
    }

    // -- Sounds ---------------------------------------------------------------------

    protected SoundEvent getHurtSound(DamageSource source) {
        return AllanexSounds.of("entity.worker.hurt");
    }

    protected SoundEvent getDeathSound() {
        return AllanexSounds.of("entity.worker.death");
    }

    @Override
    protected void playStepSound(BlockPos pos, BlockState state) {
        // The Replicator has its own step sound
        if (workerType == WorkerType.REPLICATOR) {
            playSound(AllanexSounds.of("entity.replicator.step"), 0.9F, 0.7F);
            return;
        }
        // Per-rig step sound
        playSound(AllanexSounds.of("entity.worker.step_" + workerType.rig()), 0.4F, 1.6F);
    }

    // -- Persistence ----------------------------------------------------------------

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        super.addAdditionalSaveData(out);
        // Energy is saved under the key "tension"; renaming it drops saved energy on load.
        out.putInt("tension", energy);
        if (colonyId != null) out.store("colony", UUIDUtil.CODEC, colonyId);
        if (home != null) out.store("home", BlockPos.CODEC, home);
        out.store("cargo", ItemStack.OPTIONAL_CODEC.listOf(), cargo);
        out.putString("fail_reason", failReason);
        upgrades.save(out);
    }

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        super.readAdditionalSaveData(in);
        // A missing value loads as full capacity. Going through setEnergy clamps the value and
        // applies the rundown rule.
        setEnergy(in.getIntOr("tension", workerType.capacity()));
        colonyId = in.read("colony", UUIDUtil.CODEC).orElse(null);
        home = in.read("home", BlockPos.CODEC).orElse(null);
        upgrades.load(in);
        var saved = in.read("cargo", ItemStack.OPTIONAL_CODEC.listOf()).orElse(List.of());
        // Only as many slots as the list holds after upgrades load are filled. Saved stacks beyond
        // that count are not restored.
        for (int i = 0; i < cargo.size(); i++) cargo.set(i, i < saved.size() ? saved.get(i) : ItemStack.EMPTY);
        failReason = in.getStringOr("fail_reason", "");
        syncCargo();
    }

    // -- GeckoLib Animation ------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        WorkerAnimations.register(this, controllers);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    /** Fire a triggerable animation on the "action" controller. */
    public void trigger(String anim) { triggerAnim("action", anim); }

    /** Sound at the worker's position - for {@link WorkerAnimations} event hooks. */
    public void sound(String id, float volume, float pitch) {
        // A null player means every nearby player hears the sound.
        level().playSound(null, getX(), getY(), getZ(), AllanexSounds.of(id),
                SoundSource.NEUTRAL, volume, pitch);
    }
}
