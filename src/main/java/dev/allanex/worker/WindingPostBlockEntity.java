/*
 * Holds a single seat for one non-electric worker and on every server tick adds tension to it. The
 * tension is paid from a small FE buffer that the grid fills, or given free at a fixed amount
 * while a player's crank window is open. The seat is claimed and released through availableFor,
 * dock and undock. The tick frees it when the worker is gone, or when the worker is out of reach
 * or full and not RECHARGING. The winding flag feeds Jade, the animation and a sync sent only when
 * it changes.
 */
package dev.allanex.worker;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.colony.ColonySensors;
import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.EnergyBuffer;
import dev.allanex.energy.GridMember;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.MachineBlock;
import dev.allanex.registry.Ticking;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Tension charger for non-electric workers: the worker docks in front and is wound from the
 * buffer, or by a player's hand when the buffer is empty. One worker per post.
 */
public class WindingPostBlockEntity extends AllanexBlockEntity
        implements GridMember, Ticking, JadeInfo, ColonySensors.Member, WorkerCharger, GeoBlockEntity {

    private static final RawAnimation WIND = RawAnimation.begin().thenLoop("animation.winding_post.wind");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.winding_post.idle");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private final EnergyBuffer buffer = new EnergyBuffer(4000, 80, 0, this::setChanged);
    private @Nullable UUID docked;
    /**
     * The game time up to which hand winding applies. It starts at 0, so there is no window at
     * first, and it is not saved.
     */
    private long playerUntil;
    private boolean winding;
    private boolean shownWinding;

    public WindingPostBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.WINDING_POST.get(), pos, state);
    }

    // --- WorkerCharger: flesh and blood only ---

    @Override public boolean serves(WorkerEntity w) { return !w.workerType.fe(); }

    /**
     * Always the tile in front of the block's facing, whatever the worker's type.
     */
    @Override public BlockPos dockSpot(WorkerEntity w) {
        return worldPosition.relative(MachineBlock.front(getBlockState()));
    }

    @Override public double dockReach() { return 2.2; }

    /**
     * Same rule as availableFor on the dock: a stale UUID that no longer resolves lets another
     * worker take the seat.
     */
    @Override public boolean availableFor(UUID worker) {
        return docked == null || docked.equals(worker)
                || serverLevel() == null || !(serverLevel().getEntity(docked) instanceof WorkerEntity);
    }

    @Override public boolean dock(WorkerEntity w) {
        if (!availableFor(w.getUUID())) return false;
        docked = w.getUUID();
        return true;
    }

    @Override public void undock(WorkerEntity w) {
        if (w.getUUID().equals(docked)) { docked = null; winding = false; }
    }

    /** A player's hand on the crank winds the docked worker for the next few ticks. */
    public void handWind() {
        // Called at game time 1000, this opens a window through tick 1005, so the player must keep
        // cranking to keep it open.
        playerUntil = level.getGameTime() + 5;
    }

    public boolean winding() {
        return winding;
    }

    @Override
    public void serverTick() {
        wind();
        if (winding != shownWinding) {
            shownWinding = winding;
            syncNow();
        }
    }

    private void wind() {
        WorkerEntity w = docked == null ? null
                : serverLevel().getEntity(docked) instanceof WorkerEntity we ? we : null;
        winding = false;
        // 5.76 is 2.4 squared, so the reach is 2.4 blocks from the block centre.
        if (w == null || w.position().distanceToSqr(Vec3.atCenterOf(worldPosition)) > 5.76
                || w.energy() >= w.workerType.capacity()) {
            if (w == null || w.state() != WorkerEntity.State.RECHARGING) docked = null;
            return;
        }
        // At least 2 FE per tension point, whatever the config says.
        int fePerT = Math.max(2, AllanexConfig.WINDING_FE_PER_TENSION.get());
        int room = w.workerType.capacity() - w.energy();
        // Example: with fePerT 5, room 100 and a buffer of 150, t = min(min(40, 100), 30) = 30,
        // which drains 150 FE. A buffer of 3 gives t = 0, which falls through to hand winding.
        int t = Math.min(Math.min(40, room), buffer.stored() / fePerT);
        if (t > 0) {
            buffer.drain(t * fePerT);
        } else if (level.getGameTime() <= playerUntil) {
            // Hand winding is used only when the buffer cannot pay for a single point, and it
            // costs no FE.
            t = 10; // bare hands
        }
        if (t > 0) {
            w.setEnergy(w.energy() + t);
            winding = true;
            // While winding, the sound plays on every tenth game tick.
            if (level.getGameTime() % 10 == 0) {
                w.sound("entity.worker.wind", 0.5F, 1.8F);
            }
        }
    }

    // --- colony discovery ---

    @Override public Set<ColonySensors.Kind> colonyKinds() {
        return Set.of(ColonySensors.Kind.CHARGER);
    }

    // --- grid member ---

    @Override public Role gridRole() { return Role.CONSUMER; }
    @Override public EnergyBuffer gridBuffer() { return buffer; }
    @Override public int gridMaxOut() { return 0; }
    /**
     * Grid intake is a flat 80 per tick whenever the buffer has room.
     */
    @Override public int gridMaxIn() { return buffer.room() > 0 ? 80 : 0; }
    /**
     * Reports 80 whenever the seat is held, even on ticks with no winding.
     */
    @Override public int workDraw() { return docked != null ? 80 : 0; }
    @Override public boolean gridValid() { return !isRemoved(); }

    // --- Jade ---

    @Override public String jadeGroup() { return "power"; }

    @Override public void jadeLines(List<Component> out) {
        out.add(Component.translatable("jade.allanex.buffer", buffer.stored(), buffer.capacity()));
        // The status is free, winding, or docked but idle.
        out.add(Component.translatable(docked == null ? "jade.allanex.post.free"
                : winding ? "jade.allanex.post.winding" : "jade.allanex.post.docked"));
    }

    // --- geckolib ---

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends over 4 ticks between the loops, choosing by winding().
        controllers.add(new AnimationController<>("main", 4, test ->
                test.setAndContinue(((WindingPostBlockEntity) test.animatable()).winding() ? WIND : IDLE)));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    // --- NBT ---

    @Override protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        buffer.serialize(out.child("energy"));
        // The key is omitted when the seat is free, and load reads its absence back as null.
        // playerUntil is not stored, so a reload closes any hand window.
        if (docked != null) out.store("docked", UUIDUtil.CODEC, docked);
        out.putBoolean("winding", winding);
    }

    @Override protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        in.child("energy").ifPresent(buffer::deserialize);
        docked = in.read("docked", UUIDUtil.CODEC).orElse(null);
        winding = in.getBooleanOr("winding", false);
    }
}
