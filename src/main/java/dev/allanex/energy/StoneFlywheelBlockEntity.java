/*
 * Stores grid energy in a stone flywheel whose spin is derived from its fill level: omega is the
 * square root of stored over CAPACITY. Each server tick drains a friction loss and plays a spin
 * sound. It syncs to clients only when the spin, rounded to twentieths, changes. The grid in/out
 * limit also scales with omega. When this block entity is removed on the server with isCenter()
 * true and at least the configured amount stored, it spawns a rolling entity carrying that energy,
 * at most once.
 */
package dev.allanex.energy;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.config.AllanexConfig;
import dev.allanex.registry.AllanexAdvancements;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.MachineBlock;
import dev.allanex.registry.Ticking;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * A grid energy store whose spin follows the stored energy (omega squared is
 * the fill ratio). It loses energy every tick, and when broken while holding
 * enough energy the disc rolls off as a {@link RollingFlywheelEntity}
 * carrying that energy.
 */
public class StoneFlywheelBlockEntity extends AllanexBlockEntity
        implements GridMember, Ticking, GeoBlockEntity, JadeInfo {

    public static final int CAPACITY = 40_000;
    private static final RawAnimation SPIN = RawAnimation.begin()
            .thenLoop("animation.stone_flywheel.spin");
    private static final RawAnimation IDLE = RawAnimation.begin()
            .thenLoop("animation.stone_flywheel.idle");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final EnergyBuffer buffer = new EnergyBuffer(CAPACITY, 1024, 1024, this::setChanged);
    /**
     * Fractional loss carried between ticks; only whole FE are drained and the remainder stays
     * here.
     */
    private double loss;
    /**
     * Starts at -1 so the first tick always syncs, since the spin step is never negative.
     */
    private int lastSyncedSpin = -1;
    /**
     * Keeps the rolling disc from being spawned a second time by this block entity.
     */
    private boolean released;

    public StoneFlywheelBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.STONE_FLYWHEEL.get(), pos, state);
    }

    /** Spin speed 0..1: omega^2 is the stored energy's share of the capacity. */
    public double omega() { return Math.sqrt(buffer.stored() / (double) CAPACITY); }
    public int stored() { return buffer.stored(); }
    public EnergyBuffer buffer() { return buffer; }
    /**
     * The threshold is read from config on each call.
     */
    public boolean releases() { return buffer.stored() >= AllanexConfig.FLYWHEEL_RELEASE_MIN_FE.get(); }

    @Override
    public void serverTick() {
        // Constant loss plus a term proportional to the stored energy.
        loss += 0.5 + 0.00005 * buffer.stored();
        // When empty, 0.5 accrues per tick, so 1 FE is drained every second tick. When full at
        // 40000 FE, 2.5 accrues, so 2 and 3 FE are drained on alternating ticks.
        if (loss >= 1) {
            buffer.drain((int) loss);
            loss -= (int) loss;
        }
        // Spin is quantized to steps 0..20; half full gives an omega of 0.707 and step 14. syncNow
        // therefore runs only when a step boundary is crossed, not on every FE change.
        int spin = (int) Math.round(omega() * 20);
        if (spin != lastSyncedSpin) {
            lastSyncedSpin = spin;
            syncNow();
        }
        // Plays every 40 ticks above an omega of 0.05, which is a quarter percent fill or 100 FE.
        if (omega() > 0.05 && level.getGameTime() % 40 == 0)
            level.playSound(null, worldPosition.above(), AllanexSounds.of("flywheel.spin"),
                    SoundSource.BLOCKS, 0.4f, (float) (0.5 + omega()));
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Acts only in a server level, only where isCenter() holds, only once, and only when
        // releases() holds.
        if (level instanceof ServerLevel sl && isCenter() && !released && releases()) {
            released = true;
            // Roll the disc off carrying its energy.
            RollingFlywheelEntity e = RollingFlywheelEntity.create(
                    sl, Vec3.atBottomCenterOf(pos), MachineBlock.front(state), buffer.stored());
            sl.addFreshEntity(e);
            AllanexAdvancements.awardNear(sl, Vec3.atCenterOf(pos), "power/rolling_wheel");
        }
    }

    @Override public GridMember.Role gridRole() { return GridMember.Role.STORAGE; }
    @Override public EnergyBuffer gridBuffer() { return buffer; }
    /**
     * Grid rate is 40 FE per tick times omega, floored at a quarter: 10 when empty, 28 at half
     * full, 40 when full. Input uses the same limit.
     */
    @Override public int gridMaxOut() { return (int) Math.round(40 * Math.max(0.25, omega())); }
    @Override public int gridMaxIn() { return gridMaxOut(); }
    @Override public int gridPriority() { return 3; }
    @Override public boolean gridValid() { return !isRemoved(); }

    @Override public String jadeGroup() { return "power"; }

    @Override
    public void jadeLines(List<Component> out) {
        out.add(Component.translatable("jade.allanex.spin", Math.round(omega() * 100)));
        out.add(Component.translatable("jade.allanex.gyro.energy", buffer.stored()));
        out.add(Component.translatable("jade.allanex.stored", buffer.stored(), CAPACITY,
                Math.round(100f * buffer.stored() / CAPACITY)));
        out.add(Component.translatable("jade.allanex.io", gridMaxIn(), gridMaxOut()));
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("disc", 4, test -> {
            double w = ((StoneFlywheelBlockEntity) test.animatable()).omega();
            test.setControllerSpeed((float) Math.max(0.05, w));
            // The disc shows SPIN above an omega of 0.02, which is about 16 FE stored.
            return test.setAndContinue(w > 0.02 ? SPIN : IDLE);
        }));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // Only the buffer is saved, so the loss remainder, sync step and released flag restart on
        // load and the first tick after loading syncs.
        buffer.serialize(out.child("energy"));
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        in.child("energy").ifPresent(buffer::deserialize);
    }
}
