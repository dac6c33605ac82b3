package dev.allanex.energy;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.MachineBlock;
import dev.allanex.registry.Ticking;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

/**
 * Water turbine: the output is {@code 128 * head}, capped at 4096 FE/t, where
 * the head is the column of water standing above the intake (at most
 * MAX_HEAD blocks). The outlet in front must be air or water, otherwise the
 * turbine produces nothing.
 *
 * The head is measured on the server every second and synced to the client
 * for the animation.
 */
public class HydroTurbineBlockEntity extends AllanexBlockEntity implements
        GridMember, Ticking, GeoBlockEntity, JadeInfo {

    public static final int MAX_HEAD = 32;

    private static final RawAnimation SPIN =
            RawAnimation.begin().thenLoop("animation.hydro_turbine.spin");
    private static final RawAnimation IDLE =
            RawAnimation.begin().thenLoop("animation.hydro_turbine.idle");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final EnergyBuffer buffer = new EnergyBuffer(50_000, 0, 8192, this::setChanged);

    // Synced derived state for the client animation
    private int output;
    private int head;

    public HydroTurbineBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.HYDRO_TURBINE.get(), pos, state);
    }

    /** The intake: two blocks above the turbine. */
    public BlockPos intake() { return worldPosition.above(2); }

    /** The outlet: two blocks out in front. */
    public BlockPos outlet() {
        return worldPosition.relative(MachineBlock.front(getBlockState()), 2);
    }

    /** 128 FE/t per block of head, capped at 4096. */
    public static int outputFor(int head) {
        return Math.min(4096, 128 * head);
    }

    /** Water blocks stacked directly above the intake, capped at MAX_HEAD. */
    public int measureHead() {
        int h = 0;
        BlockPos.MutableBlockPos p = intake().mutable();
        while (h < MAX_HEAD && level.getBlockState(p.move(0, 1, 0)).is(Blocks.WATER)) h++;
        return h;
    }

    /** The outlet must be air or water. */
    public boolean outletOpen() {
        BlockState s = level.getBlockState(outlet());
        return s.isAir() || s.is(Blocks.WATER);
    }

    /** Re-measure; sync only if output or head changed. */
    public void recompute() {
        int nextHead = measureHead();
        int next = outletOpen() ? outputFor(nextHead) : 0;
        if (next != output || nextHead != head) {
            output = next;
            head = nextHead;
            syncNow();
        }
    }

    public int output() { return output; }
    public int head() { return head; }

    @Override
    public void serverTick() {
        long now = level.getGameTime();
        if (now % 20 == Math.floorMod(worldPosition.asLong(), 20)) recompute();
        if (output > 0) {
            buffer.fill(output);
            if (now % 40 == 0) {
                level.playSound(null, outlet(), AllanexSounds.of("waterwheel.splash"),
                        SoundSource.BLOCKS, 0.5F, 0.7F);
            }
        }
    }

    public EnergyBuffer buffer() { return buffer; }

    // --- Grid membership (output-only generator) -----------------------------

    @Override public Role gridRole() { return Role.GENERATOR; }
    @Override public EnergyBuffer gridBuffer() { return buffer; }
    @Override public int gridMaxOut() { return 8192; }
    @Override public int gridMaxIn() { return 0; }
    @Override public boolean gridValid() { return !isRemoved(); }

    // --- Jade ----------------------------------------------------------------

    @Override public String jadeGroup() { return "power"; }
    @Override public void jadeLines(List<Component> out) {
        out.add(Component.translatable("jade.allanex.output", output));
        out.add(Component.translatable("jade.allanex.buffer", buffer.stored(), buffer.capacity()));
        out.add(Component.translatable("jade.allanex.head", head));
    }

    // --- GeckoLib: spins with the output -------------------------------------

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("runner", 4, test -> {
            var be = (HydroTurbineBlockEntity) test.animatable();
            test.setControllerSpeed(Math.max(0.2f, be.output / 1024.0f));
            return test.setAndContinue(be.output > 0 ? SPIN : IDLE);
        }));
    }

    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    // --- Persistence ---------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        buffer.serialize(out.child("energy"));
        out.putInt("output", output);
        out.putInt("head", head);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        in.child("energy").ifPresent(buffer::deserialize);
        output = in.getIntOr("output", 0);
        head = in.getIntOr("head", 0);
    }
}
