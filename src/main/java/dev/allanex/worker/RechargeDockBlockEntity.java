/*
 * Holds a single seat for one electric worker, fills an energy buffer from the colony grid as a
 * consumer, and on every server tick moves energy from that buffer into the docked worker and pays
 * for slow healing. Workers claim the seat through availableFor and dock and give it up with
 * undock. The tick also frees the seat when the worker is gone, when it is tied to another
 * charger, or when it is out of reach and not RECHARGING. The charging flag set each tick drives
 * the reported grid draw, the Jade status and the animation, and serverTick syncs it only when it
 * flips.
 */
package dev.allanex.worker;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;
import com.klikli_dev.magicparticleslib.premade.particle.glow.GlowParticleOptions;

import dev.allanex.colony.ColonySensors;
import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.EnergyBuffer;
import dev.allanex.energy.GridMember;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.Ticking;

import java.util.List;
import java.util.Set;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.ai.memory.MemoryModuleType;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Charging dock for electric workers: one worker at a time docks beside it, gets charged from the
 * buffer and slowly self-repairs. A consumer on the colony grid.
 */
public class RechargeDockBlockEntity extends AllanexBlockEntity
        implements GridMember, Ticking, JadeInfo, ColonySensors.Member, WorkerCharger, GeoBlockEntity {

    /**
     * The config value is read on every call, and it serves both as the per-tick charge given to
     * the worker and as the grid intake.
     */
    private static int rate() {
        return AllanexConfig.DOCK_CHARGE_RATE.get();
    }

    /** Buffer capacity in FE; the docked worker is charged from it. */
    public static final int CAPACITY = 50_000;
    /** FE spent for one point of passive self-repair (1 HP every 5 s). */
    public static final int HEAL_COST = 500;

    private static final RawAnimation CHARGE = RawAnimation.begin().thenLoop("animation.recharge_dock.charge");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.recharge_dock.idle");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private final EnergyBuffer buffer = new EnergyBuffer(CAPACITY, Integer.MAX_VALUE, 0, this::setChanged);
    /**
     * The worker is held by UUID and looked up each tick, so a worker that unloads or dies simply
     * stops resolving and the seat becomes claimable.
     */
    private @Nullable UUID docked;
    /**
     * Set only for a tick that gave energy or health. shownCharging holds the last value synced,
     * so a sync goes out only on a change.
     */
    private boolean charging;
    private boolean shownCharging;

    public RechargeDockBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.RECHARGE_DOCK.get(), pos, state);
    }

    public EnergyBuffer buffer() {
        return buffer;
    }

    // --- WorkerCharger: electric workers only ---

    @Override public boolean serves(WorkerEntity w) { return w.workerType.fe(); }

    /**
     * The seat counts as free when it is empty, when it is already this worker's, when the level
     * is not a ServerLevel, or when the held UUID no longer resolves to a WorkerEntity, so a stale
     * claim is taken over lazily.
     */
    @Override public boolean availableFor(UUID worker) {
        return docked == null || docked.equals(worker)
                || !(level instanceof ServerLevel sl)
                || !(sl.getEntity(docked) instanceof WorkerEntity);
    }

    @Override public boolean dock(WorkerEntity w) {
        if (!availableFor(w.getUUID())) return false;
        docked = w.getUUID();
        return true;
    }

    /**
     * Calls from a worker that does not hold the seat are ignored, so they cannot evict the
     * current occupant.
     */
    @Override public void undock(WorkerEntity w) {
        if (w.getUUID().equals(docked)) { docked = null; charging = false; }
    }

    /**
     * The offset is taken from the block centre with y zeroed. For example, a worker 3 blocks east
     * gives (3, 0, 0), which maps to EAST, so the spot is the east neighbour. Any non-horizontal
     * result falls back to SOUTH.
     */
    @Override public BlockPos dockSpot(WorkerEntity w) {
        if (w.workerType.flying()) return worldPosition.above();
        Direction d = Direction.getApproximateNearest(
                w.getX() - (worldPosition.getX() + 0.5), 0, w.getZ() - (worldPosition.getZ() + 0.5));
        return worldPosition.relative(d.getAxis().isHorizontal() ? d : Direction.SOUTH);
    }

    @Override public double dockReach() { return 1.8; }

    public boolean charging() {
        return charging;
    }

    @Override
    public void serverTick() {
        charge();
        if (charging != shownCharging) {
            shownCharging = charging;
            syncNow();
        }
    }

    private void charge() {
        ServerLevel sl = serverLevel();
        WorkerEntity w = docked == null ? null
                : sl.getEntity(docked) instanceof WorkerEntity we ? we : null;
        // The flag is reset first so that every early return leaves it false.
        charging = false;
        // The worker's CHARGER_POS memory must point at this block. Only the position is compared,
        // not the dimension.
        boolean mine = w != null && w.getBrain()
                .getMemory(WorkerMemories.CHARGER_POS.get())
                .map(GlobalPos::pos).filter(worldPosition::equals).isPresent();
        // Worker gone, bound to another charger or out of reach: free the seat unless it is still recharging.
        if (w == null || !mine || w.position().distanceToSqr(Vec3.atCenterOf(worldPosition)) > 2.6 * 2.6) {
            // The seat survives only when the worker belongs to this dock and is merely out of the
            // 2.6-block reach while still RECHARGING.
            if (w == null || !mine || w.state() != WorkerEntity.State.RECHARGING) {
                docked = null;
            }
            return;
        }
        long now = sl.getGameTime();
        // Charge at the configured rate, limited by the buffer and the worker's free capacity.
        int give = Math.min(rate(), Math.min(buffer.stored(), w.workerType.capacity() - w.energy()));
        if (give > 0) {
            buffer.drain(give);
            w.setEnergy(w.energy() + give);
            charging = true;
        }
        // Self-heal 1 HP every 5 s, paid from the buffer.
        if (now % 100L == 0 && w.getHealth() < w.getMaxHealth() && buffer.stored() >= HEAL_COST) {
            buffer.drain(HEAL_COST);
            w.heal(1.0F);
            charging = true;
        }
        // Particles are sent every 10 ticks, and the sound below plays every 40 ticks, both only
        // while charging.
        if (charging && now % 10 == 0) {
            Vec3 top = Vec3.atCenterOf(worldPosition).add(0, 0.6, 0);
            sl.sendParticles(GlowParticleOptions.of(w.workerType.lamp()).size(0.15F),
                    top.x, top.y, top.z, 2, 0.25, 0.05, 0.25, 0.0);
        }
        if (charging && now % 40 == 0) {
            w.sound("entity.worker.recharge", 0.5F, 1.4F);
        }
    }

    // --- colony discovery ---

    @Override public Set<ColonySensors.Kind> colonyKinds() { return Set.of(ColonySensors.Kind.CHARGER); }

    // --- grid member ---

    @Override public Role gridRole() { return Role.CONSUMER; }
    @Override public EnergyBuffer gridBuffer() { return buffer; }
    @Override public int gridMaxOut() { return 0; } // charges only its own docked worker
    /**
     * The full configured rate is accepted whenever there is any room, whether or not a worker is
     * docked.
     */
    @Override public int gridMaxIn() { return buffer.room() > 0 ? rate() : 0; }
    /**
     * Reports the whole rate while charging, not the amount actually given that tick.
     */
    @Override public int workDraw() { return charging ? rate() : 0; } // held peak while mid-charge
    @Override public boolean gridValid() { return !isRemoved(); }

    // --- Jade ---

    @Override public String jadeGroup() { return "power"; }

    @Override public void jadeLines(List<Component> out) {
        out.add(Component.translatable("jade.allanex.buffer", buffer.stored(), buffer.capacity()));
        // There are three states: free, charging, and docked but idle (for example, the worker is
        // full or the buffer is empty).
        out.add(Component.translatable(docked == null ? "jade.allanex.post.free"
                : charging ? "jade.allanex.dock.charging" : "jade.allanex.post.docked"));
    }

    // --- geckolib ---

    @Override public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Blends over 10 ticks between the two loops, choosing by charging(), which serverTick
        // re-syncs whenever it flips.
        controllers.add(new AnimationController<>("main", 10, test ->
                test.setAndContinue(((RechargeDockBlockEntity) test.animatable()).charging() ? CHARGE : IDLE)));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    // --- NBT ---

    @Override protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        buffer.serialize(out.child("energy"));
        // The key is omitted when the seat is free, and load reads its absence back as null.
        if (docked != null) out.store("docked", UUIDUtil.CODEC, docked);
        out.putBoolean("charging", charging);
    }

    @Override protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        in.child("energy").ifPresent(buffer::deserialize);
        docked = in.read("docked", UUIDUtil.CODEC).orElse(null);
        charging = in.getBooleanOr("charging", false);
    }
}
