/*
 * Server-side worker entity that moves through release, travel, disassembly, return and dissolve
 * phases and carries harvested items to a matter buffer. Items arrive through queueStream into the
 * pending list. stream() merges that whole queue into one timed Flight once a buffer is found and
 * NaniteEngine grants a slot. deliver() inserts each landed flight and puts anything refused back
 * into pending behind a retry delay. Energy is added from outside through charge and drained in
 * the once-a-second heartbeat, and only moves toward the claim consume it. Dissolving empties both
 * lists into the hive's buffer or onto the ground, then discards the entity.
 */
package dev.allanex.worker;

import com.klikli_dev.magicparticleslib.premade.particle.glow.GlowParticleOptions;

import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.colony.NaniteClaim;
import dev.allanex.colony.NaniteClaims;
import dev.allanex.colony.NaniteEngine;
import dev.allanex.colony.NaniteHiveBlockEntity;
import dev.allanex.config.AllanexConfig;
import dev.allanex.network.AllanexNetwork;
import dev.allanex.network.BeamVisualPayload;
import dev.allanex.registry.AllanexEntities;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.JadeInfo;
import dev.allanex.storage.MatterBufferBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.ItemLike;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * A cluster of nanites fielded by the hive.
 * <p>
 * Lifecycle: released over the hive and hovering, it flies to its quarry claim, works through it
 * while streaming the materials to the colony's matter buffer over beams, and when the claim is
 * done — or the hive recalls it — it flies home and dissolves back into nanite paste.
 */
public class NaniteSwarmEntity extends Entity implements JadeInfo {
    /**
     * FE buffer size; room() and charge() measure against it.
     */
    public static final int CAPACITY = 50_000;
    /**
     * Starting and full health, also the divisor for the Jade progress bar.
     */
    public static final float MAX_INTEGRITY = 40f;
    /**
     * Used here only as the denominator shown in the Jade buffer line.
     */
    public static final int MAX_ITEMS = 512;
    /**
     * Blocks moved per tick by moveTo.
     */
    public static final double SPEED = 0.3;
    /**
     * Horizontal radius checked by tethered().
     */
    public static final int TETHER_RANGE = 64;
    public static final int TETHER_RATE = 4000;
    /**
     * Paste items made when the swarm dissolves.
     */
    public static final int DISSOLVE_PASTE = 2;

    private static final int RELEASE_TICKS = 20;       // hover over the hive before flying out
    /**
     * Taken from energy every 20 ticks in heartbeat, so up to 1000 FE a minute.
     */
    private static final int DRAIN_PER_SECOND = 50;
    private static final int FLUSH_TICKS = 30 * 20;    // empty the hopper, then go home
    /**
     * 100-tick pause applied before stream() tries again after a missing buffer or refused items.
     */
    private static final int RETRY_TICKS = 5 * 20;

    /**
     * The ordinal is stored as a byte in synced data and as an int in saves, so reordering these
     * constants changes the meaning of saved phases.
     */
    public enum Phase { RELEASE, TRAVEL, DISASSEMBLE, RETURN, DISSOLVE }

    /**
     * Synced so clients see health and phase, which the Jade lines read.
     */
    private static final EntityDataAccessor<Float> INTEGRITY =
        SynchedEntityData.defineId(NaniteSwarmEntity.class, EntityDataSerializers.FLOAT);
    private static final EntityDataAccessor<Byte> PHASE =
        SynchedEntityData.defineId(NaniteSwarmEntity.class, EntityDataSerializers.BYTE);

    private @Nullable UUID colonyId;
    private @Nullable UUID claimId;
    private BlockPos hivePos = BlockPos.ZERO;
    private int energy;
    /**
     * Refilled every tick in tick() and reduced by useAllowance with no lower bound, so it can dip
     * below zero and then climb back.
     */
    private double allowance;          // fractional block allowance
    /**
     * Counts ticks since the last setPhase or claimDone; RELEASE and the DISASSEMBLE flush wait on
     * it.
     */
    private int phaseTicks;
    private boolean hiveGone;
    private boolean dissolved;
    /**
     * Game time before which stream() does nothing.
     */
    private long retryAt;

    /** A payload waiting to stream out: beam origin, tint and the matter to deposit. */
    private record Pending(Vec3 from, int color, List<ItemStack> items, @Nullable BlockPos target) {}
    /** Items in transit: land at {@code due}, attributed to {@code target} (may have died). */
    private record Flight(long due, BlockPos target, List<ItemStack> items) {}
    /**
     * Payloads waiting for a buffer; stream() sends the whole list at once.
     */
    private final List<Pending> pending = new ArrayList<>();
    /**
     * Items already on a beam, inserted by deliver() once their due tick arrives.
     */
    private final List<Flight> flights = new ArrayList<>();

    public NaniteSwarmEntity(EntityType<? extends NaniteSwarmEntity> type, Level level) {
        super(type, level);
        // The swarm moves by setPos straight through terrain, so collisions and gravity are turned
        // off.
        this.noPhysics = true;
        this.setNoGravity(true);
    }

    /**
     * Only builds and positions the swarm; adding it to the level is up to the caller. Energy
     * starts at zero, so it will not leave for the claim until something charges it.
     */
    public static NaniteSwarmEntity create(ServerLevel level, Vec3 at, BlockPos hive, UUID colony, UUID claim) {
        NaniteSwarmEntity s = new NaniteSwarmEntity(AllanexEntities.NANITE_SWARM.get(), level);
        s.colonyId = colony;
        s.claimId = claim;
        s.hivePos = hive.immutable();
        s.setPos(at.x, at.y, at.z);
        return s;
    }

    @Override
    protected void defineSynchedData(SynchedEntityData.Builder b) {
        b.define(INTEGRITY, MAX_INTEGRITY);
        b.define(PHASE, (byte) Phase.RELEASE.ordinal());
    }

    public Phase phase() {
        // Clamps the stored byte into the enum range, so a bad value such as 9 reads as DISSOLVE
        // and any negative value reads as RELEASE.
        return Phase.values()[Math.max(0, Math.min(Phase.values().length - 1, entityData.get(PHASE)))];
    }

    private void setPhase(Phase p) {
        entityData.set(PHASE, (byte) p.ordinal());
        // Resetting here gives every phase a fresh timer.
        phaseTicks = 0;
    }

    public float integrity() {
        return entityData.get(INTEGRITY);
    }

    public int energy() {
        return energy;
    }

    public int room() {
        return CAPACITY - energy;
    }

    /** Adds FE to the buffer, up to the brim; returns what was taken. */
    public int charge(int fe) {
        // Takes at most the free room and nothing for a negative request; with 49,000 stored and
        // 3,000 offered, 1,000 is taken and returned.
        int add = Math.max(0, Math.min(fe, room()));
        energy += add;
        return add;
    }

    public void spend(int fe) {
        // Never lets energy go below zero.
        energy = Math.max(0, energy - fe);
    }

    public double allowance() {
        return allowance;
    }

    public void useAllowance(int units) {
        allowance -= units;
    }

    public @Nullable UUID claimId() {
        return claimId;
    }

    public BlockPos hivePos() {
        return hivePos;
    }

    /** Whether the swarm is within {@link #TETHER_RANGE} blocks of the hive, measured horizontally. */
    public boolean tethered() {
        // Measured from the hive block's centre with Y ignored, so a swarm directly above or below
        // the hive is always tethered.
        double dx = getX() - (hivePos.getX() + 0.5);
        double dz = getZ() - (hivePos.getZ() + 0.5);
        return dx * dx + dz * dz <= (double) TETHER_RANGE * TETHER_RANGE;
    }

    /** Items on board: pending streams and in-flight deliveries. */
    public int heldCount() {
        int n = 0;
        // Sums item counts, not stacks, across both queued and airborne payloads.
        for (Pending p : pending) n += p.items.stream().mapToInt(ItemStack::getCount).sum();
        for (Flight f : flights) n += f.items.stream().mapToInt(ItemStack::getCount).sum();
        return n;
    }

    /** Queues a payload to stream out from {@code from} to the matter buffer at {@code target}. */
    public void queueStream(Vec3 from, int color, List<ItemStack> items, BlockPos target) {
        // Copies each stack so later changes by the caller do not alter the queued payload.
        pending.add(new Pending(from, color, items.stream().map(ItemStack::copy).toList(), target));
    }

    /** Drops a stack just above the swarm. */
    public void dropAtSwarm(ItemStack stack) {
        Containers.dropItemStack(level(), getX(), getY() + 1.5, getZ(), stack);
    }

    /** Restarts the current phase's timer. */
    public void claimDone() {
        // In DISASSEMBLE this restarts the FLUSH_TICKS window.
        phaseTicks = 0;
    }

    /** The hive died: abandon the job, fly home, dissolve. Stored items drop where it dissolves. */
    public void recall() {
        // Setting hiveGone makes the later dissolve run with atHive false, so paste and cargo drop
        // on the ground. A swarm already returning or dissolving keeps its phase and timer.
        hiveGone = true;
        if (phase() != Phase.RETURN && phase() != Phase.DISSOLVE) setPhase(Phase.RETURN);
    }

    private @Nullable Colony colony() {
        // Yields null when there is no running server registry, which also sends the swarm home at
        // the next heartbeat.
        return colonyId == null || Colonies.server() == null ? null : Colonies.registry().get(colonyId);
    }

    private @Nullable NaniteClaim claim() {
        return claimId == null ? null : NaniteClaims.find(colonyId, claimId);
    }

    @Override
    public void tick() {
        super.tick();
        // Clients only run the base tick, and once dissolved the swarm does no more work even
        // before removal completes.
        if (!(level() instanceof ServerLevel sl) || dissolved) return;
        phaseTicks++;

        // Heartbeat for the worker census + energy drain.
        if (tickCount % 20 == 0) heartbeat(sl);

        // Delivery runs first: any refused items it re-queues set retryAt, so stream() below will
        // not resend them this same tick.
        deliver(sl);
        stream(sl);

        int bps = AllanexConfig.NANITE_BLOCKS_PER_SECOND.get();
        // Adds one twentieth of an 8-second budget per tick, capped at that budget; with 4 blocks
        // per second that is +1.6 a tick up to 32.
        allowance = Math.min(bps * 8.0, allowance + bps * 8.0 / 20.0);

        NaniteClaim cl = claim();
        switch (phase()) {
            case RELEASE -> {
                // Hovering uses needsEnergy false, so an uncharged swarm still rises to one block
                // above the release point.
                moveTo(home().add(0, 1, 0), false);
                if (phaseTicks >= RELEASE_TICKS) {
                    // Claim may have ended while we hovered.
                    setPhase(cl != null && cl.state != NaniteClaim.State.DONE ? Phase.TRAVEL : Phase.RETURN);
                }
            }
            case TRAVEL -> {
                // Travelling to the claim needs energy, so an empty swarm stalls in mid-air until
                // charged.
                if (cl == null || cl.state == NaniteClaim.State.DONE) {
                    setPhase(Phase.RETURN);
                } else if (moveTo(workPoint(cl), true)) {
                    setPhase(Phase.DISASSEMBLE);
                }
            }
            case DISASSEMBLE -> {
                if (cl == null || cl.state == NaniteClaim.State.DONE) {
                    // Empty the hopper, then go home.
                    if (heldCount() == 0 || phaseTicks > FLUSH_TICKS) setPhase(Phase.RETURN);
                } else moveTo(workPoint(cl), true);
            }
            case RETURN -> {
                // The return trip ignores energy, so a drained swarm can still get home; it
                // dissolves at the hive only if it was not recalled.
                if (moveTo(home(), false)) dissolve(sl, !hiveGone);
            }
            // Nothing to do; dissolve() has already set the flag that stops ticking.
            case DISSOLVE -> { }
        }
    }

    private void heartbeat(ServerLevel sl) {
        // Checking energy > 0 first leaves an empty buffer at zero.
        if (energy > 0) energy = Math.max(0, energy - DRAIN_PER_SECOND);
        Colony c = colony();
        if (c != null) {
            // Keyed by the entity UUID, so each heartbeat replaces this swarm's previous census
            // entry with a fresh chunk and timestamp.
            c.workers.put(getUUID(), new Colony.WorkerEntry(
                getUUID(), WorkerType.NANITE_SWARM.id(), WorkerType.NANITE_SWARM.capCost(),
                chunkPosition().pack(), sl.getGameTime()));
        }
        Phase p = phase();
        // DISASSEMBLE is left out so that a vanished claim still gets its flush window in tick()
        // before the swarm turns home.
        if ((c == null || claim() == null) && p != Phase.RETURN && p != Phase.DISSOLVE
            && p != Phase.DISASSEMBLE) {
            setPhase(Phase.RETURN);
        }
    }

    private Vec3 home() {
        // Without a hive block entity, home is two blocks above the bottom centre of the stored
        // hive position.
        return level().getBlockEntity(hivePos) instanceof NaniteHiveBlockEntity h
            ? h.releasePoint() : Vec3.atBottomCenterOf(hivePos).add(0, 2, 0);
    }

    /** Where the swarm hovers while working the claim. */
    private static Vec3 workPoint(NaniteClaim cl) {
        // A cursor below the claim's minimum Y means every layer is done, so the swarm hovers over
        // the footprint's centre. For min (0,10,0) and max (10,20,6) that is (0.5,10,0.5) plus
        // (5,0,3), giving (5.5,10,3.5).
        if (cl.cursorY < cl.min.getY()) {
            return Vec3.atBottomCenterOf(cl.min).add((cl.max.getX() - cl.min.getX()) / 2.0, 0,
                (cl.max.getZ() - cl.min.getZ()) / 2.0);
        }
        // The index is clamped to the last cell of the layer, so a cursor one past the end still
        // yields a real cell.
        BlockPos cell = cl.cell(cl.cursorY, Math.min(cl.cursorI, cl.area(cl.cursorY) - 1));
        return Vec3.atBottomCenterOf(cell).add(0, -1, 0); // just below the block currently being eaten
    }

    /** Moves toward {@code target}, optionally only while energy remains. Returns true once there. */
    private boolean moveTo(Vec3 target, boolean needsEnergy) {
        // Returns false and stays put, so callers treat an empty swarm as not yet arrived.
        if (needsEnergy && energy <= 0) return false; // out of juice: dead weight until recharged
        Vec3 d = target.subtract(position());
        double len = d.length();
        // Snaps onto the target when within one step; a target 1 block away takes four ticks: 0.3,
        // 0.6, 0.9, then the last 0.1 snaps.
        if (len <= SPEED) {
            setPos(target.x, target.y, target.z);
            return true;
        }
        Vec3 next = position().add(d.scale(SPEED / len));
        setPos(next.x, next.y, next.z);
        return false;
    }

    // ---------- matter streaming ----------

    private @Nullable MatterBufferBlockEntity target(ServerLevel sl, @Nullable BlockPos at) {
        // A stored position that no longer holds a matter buffer falls back to the colony's linked
        // buffer for this hive.
        if (at != null && sl.getBlockEntity(at) instanceof MatterBufferBlockEntity b) return b;
        Colony c = colony();
        return c == null ? null : NaniteEngine.linkedBuffer(sl, c, hivePos);
    }

    private void stream(ServerLevel sl) {
        if (pending.isEmpty() || sl.getGameTime() < retryAt) return;
        // Only the first entry's target and origin are used; everything queued travels together to
        // that buffer.
        Pending first = pending.get(0);
        MatterBufferBlockEntity buffer = target(sl, first.target);
        if (buffer == null) { retryAt = sl.getGameTime() + RETRY_TICKS; return; }
        // When NaniteEngine refuses, nothing is changed and retryAt stays as it was, so the same
        // attempt repeats next tick.
        if (!NaniteEngine.tryStream(sl.getServer())) return;

        List<ItemStack> items = new ArrayList<>();
        pending.forEach(p -> items.addAll(p.items));
        pending.clear();

        Vec3 to = Vec3.atCenterOf(buffer.getBlockPos()).add(0, 0.5, 0);
        // Transit time scales with distance.
        int ticks = Math.max(1, (int) Math.ceil(first.from.distanceTo(to) / 8.0 * 20.0));
        // An all-empty queue still shows a beam but creates no flight.
        if (!items.isEmpty()) flights.add(new Flight(sl.getGameTime() + ticks, buffer.getBlockPos(), items));

        // Only players tracking the chunk at the beam's origin receive the visual.
        AllanexNetwork.toTracking(sl, ChunkPos.containing(BlockPos.containing(first.from)),
            new BeamVisualPayload(getId(), first.from, to, ticks, first.color,
                (byte) 4, 0.1f));
        if (claimId != null) NaniteClaims.stats(claimId).streams++;
    }

    private void deliver(ServerLevel sl) {
        if (flights.isEmpty()) return;
        long now = sl.getGameTime();
        List<ItemStack> back = new ArrayList<>();
        BlockPos retryTarget = null;
        // Iterates a copy so landed flights can be removed from the live list inside the loop.
        for (Flight f : List.copyOf(flights)) {
            if (f.due > now) continue;
            flights.remove(f);
            MatterBufferBlockEntity b = target(sl, f.target);
            for (ItemStack s : f.items) {
                // With no buffer reachable nothing is taken and every stack goes back.
                int took = b == null ? 0 : b.insertItems(s.copy(), false);
                if (took < s.getCount()) {
                    back.add(s.copyWithCount(s.getCount() - took));
                    // The retry target is the buffer of the last flight that refused items, or
                    // null when none was found, which lets stream() fall back to the colony link.
                    retryTarget = b == null ? null : b.getBlockPos();
                }
            }
        }
        if (!back.isEmpty()) {
            // Leftovers restart from the swarm's current position with tint -1 and wait
            // RETRY_TICKS before the next stream.
            pending.add(new Pending(position().add(0, 1.5, 0), -1, back, retryTarget));
            retryAt = now + RETRY_TICKS;
        }
    }

    // ---------- dissolving ----------

    private List<ItemStack> allItems() {
        List<ItemStack> all = new ArrayList<>();
        pending.forEach(p -> all.addAll(p.items));
        flights.forEach(f -> all.addAll(f.items));
        return all;
    }

    private void dissolve(ServerLevel sl, boolean atHive) {
        // The flag makes a second call, such as a final hit during the return, do nothing.
        if (dissolved) return;
        dissolved = true;
        setPhase(Phase.DISSOLVE);
        List<ItemStack> items = allItems();
        pending.clear();
        flights.clear();
        ItemStack paste = new ItemStack(AllanexItems.NANITE_PASTE.get(), DISSOLVE_PASTE);
        if (atHive && sl.getBlockEntity(hivePos) instanceof NaniteHiveBlockEntity hive) {
            // Only what the hive hands back is dropped below.
            paste = hive.returnPaste(paste);
            // Carried matter pours into the colony's buffer; only what can't fit goes on the ground.
            MatterBufferBlockEntity b = target(sl, null);
            List<ItemStack> rest = new ArrayList<>();
            for (ItemStack s : items) {
                int took = b == null ? 0 : b.insertItems(s.copy(), false);
                if (took < s.getCount()) rest.add(s.copyWithCount(s.getCount() - took));
            }
            items = rest;
        }
        Vec3 at = position().add(0, 1, 0);
        if (!paste.isEmpty()) Containers.dropItemStack(sl, at.x, at.y, at.z, paste);
        items.forEach(s -> Containers.dropItemStack(sl, at.x, at.y, at.z, s));
        sl.sendParticles(GlowParticleOptions
            .of(0xFFC9D1D9).size(0.15f).age(20), at.x, at.y, at.z, 40, 1, 1, 1, 0.05);
        NaniteClaims.swarmGone(colonyId, claimId, getUUID());
        discard();
    }

    // ---------- combat ----------

    @Override
    public boolean hurtServer(ServerLevel level, DamageSource source, float amount) {
        Entity by = source.getEntity();
        // Only damage caused by a player or mob counts; anything else is refused with false and
        // leaves integrity unchanged.
        if (dissolved || !(by instanceof Player || by instanceof Mob) || isInvulnerableToBase(source))
            return false;
        // Integrity is floored at zero; reaching zero dissolves in place with atHive false,
        // dropping all cargo on the ground there.
        float left = Math.max(0, integrity() - amount);
        entityData.set(INTEGRITY, left);
        level.sendParticles(GlowParticleOptions
            .of(0xFFC9D1D9).size(0.12f), getX(), getY() + 1.5, getZ(), 12, 0.8, 0.8, 0.8, 0.05);
        if (left <= 0) dissolve(level, false);
        return true;
    }

    @Override
    public void remove(RemovalReason reason) {
        // Only destroying removals on the server report to the claim registry, so a chunk unload
        // keeps the swarm counted.
        if (!level().isClientSide() && reason.shouldDestroy())
            NaniteClaims.swarmGone(colonyId, claimId, getUUID());
        super.remove(reason);
    }

    @Override
    public boolean isPickable() {
        // Stays targetable until removed so players can attack it.
        return !isRemoved();
    }

    @Override
    public boolean isPushable() {
        return false;
    }

    // ---------- Jade ----------

    @Override
    public String jadeGroup() {
        return "worker";
    }

    @Override
    public void jadeLines(List<Component> out) {
        out.add(Component.translatable("jade.allanex.nanite_swarm.integrity",
            Math.round(integrity()), Math.round(MAX_INTEGRITY)));
        out.add(Component.translatable("jade.allanex.nanite_swarm.state",
            Component.translatable("nanite.allanex.phase." + phase().name().toLowerCase(Locale.ROOT))));
        out.add(Component.translatable("jade.allanex.nanite_swarm.buffer",
            energy, CAPACITY, heldCount(), MAX_ITEMS));
    }

    @Override
    public float jadeProgress() {
        // Gives a 0 to 1 fraction of full health.
        return integrity() / MAX_INTEGRITY;
    }

    // ---------- persistence ----------

    @Override
    protected void readAdditionalSaveData(ValueInput in) {
        // Every field has a default, so a save with missing keys loads as a fresh released swarm
        // aimed at BlockPos.ZERO.
        colonyId = in.read("colony", UUIDUtil.CODEC).orElse(null);
        claimId = in.read("claim", UUIDUtil.CODEC).orElse(null);
        hivePos = in.read("hive", BlockPos.CODEC).orElse(BlockPos.ZERO);
        energy = in.getIntOr("energy", 0);
        allowance = in.getDoubleOr("allowance", 0);
        hiveGone = in.getBooleanOr("hive_gone", false);
        entityData.set(INTEGRITY, in.getFloatOr("integrity", MAX_INTEGRITY));
        // Stored as an int and narrowed to a byte; phase() clamps anything out of range.
        entityData.set(PHASE, (byte) in.getIntOr("phase", Phase.RELEASE.ordinal()));
        pending.clear();
        flights.clear();
        // All saved cargo comes back as one pending entry with no target, so stream() sends it to
        // the colony's linked buffer.
        List<ItemStack> items = in.read("items", ItemStack.CODEC.listOf()).orElse(List.of());
        if (!items.isEmpty())
            pending.add(new Pending(position().add(0, 1.5, 0), -1, new ArrayList<>(items), null));
    }

    @Override
    protected void addAdditionalSaveData(ValueOutput out) {
        if (colonyId != null) out.store("colony", UUIDUtil.CODEC, colonyId);
        if (claimId != null) out.store("claim", UUIDUtil.CODEC, claimId);
        out.store("hive", BlockPos.CODEC, hivePos);
        out.putInt("energy", energy);
        out.putDouble("allowance", allowance);
        out.putBoolean("hive_gone", hiveGone);
        out.putFloat("integrity", integrity());
        out.putInt("phase", phase().ordinal());
        // Queued and airborne items are flattened together without their timing or targets.
        // phaseTicks and retryAt are not written, so timers start over after a load.
        List<ItemStack> items = allItems().stream().filter(s -> !s.isEmpty()).toList();
        if (!items.isEmpty()) out.store("items", ItemStack.CODEC.listOf(), items);
    }
}
