/*
 * Generates energy from flowing water around a wheel that lies along the block's facing axis. Once
 * a second, on a tick offset set by its position, serverTick calls recompute. recompute samples
 * the water one block below and three blocks above each of the wheel's three blocks, and turns the
 * signed flow into an output from 0 to 128 and a spin direction. On every tick with non-zero
 * output, that amount is added to the buffer, which the grid reads through the GridMember methods
 * as a generator. The Geckolib controller and the Jade lines read output and direction, and both
 * are saved with the buffer.
 */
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
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.FluidTags;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.FlowingFluid;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

public class WaterwheelBlockEntity extends AllanexBlockEntity implements GridMember, Ticking, GeoBlockEntity, JadeInfo {
    private static final RawAnimation SPIN = RawAnimation.begin().thenLoop("animation.waterwheel.spin");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.waterwheel.idle");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final EnergyBuffer buffer = new EnergyBuffer(4000, 0, 256, this::setChanged);
    private int output;
    private int direction; // spin direction: +1 or -1, 0 when no water drives it

    public WaterwheelBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.WATERWHEEL.get(), pos, state);
    }

    private Direction axis() {
        return MachineBlock.front(getBlockState());
    }

    /** +1 if the water here flows along the facing, -1 against it, 0 still/none. */
    private int flowSign(BlockPos p, int side) {
        // Source blocks and non-water give 0. Flowing water projects its horizontal flow onto the
        // axis step: facing east (step x = 1) with flow (-0.5, 0, 0) gives along = -0.5 and sign
        // -1. The 0.001 margin treats near-zero projections as no flow.
        FluidState f = level.getFluidState(p);
        if (!f.is(FluidTags.WATER) || f.isSource()) return 0;
        Vec3 flow = f.getFlow(level, p);
        Direction ax = axis();
        double along = flow.x * ax.getStepX() + flow.z * ax.getStepZ();
        if (Math.abs(along) > 0.001) return along > 0 ? 1 : -1;
        // no flow along the axis: falling water pushes the end paddles, opposite to their side
        boolean falling = f.hasProperty(FlowingFluid.FALLING) && f.getValue(FlowingFluid.FALLING);
        return falling ? -side : 0;
    }

    /** Sample the water below the wheel and three above it, across its three-block width. */
    public void recompute() {
        Direction ax = axis();
        int under = 0, wall = 0;
        int oldDirection = direction;
        // s runs from -1 to 1 along the axis, so under and wall each range from -3 to 3.
        for (int s = -1; s <= 1; s++) {
            BlockPos c = worldPosition.relative(ax, s);
            under += flowSign(c.below(), s);
            wall += flowSign(c.above(3), s);
        }
        int rpm;
        // Example: under = 2 and wall = -1 give rpm 24 and direction +1. Equal and opposite sums
        // give rpm 0 and direction 0.
        if (under != 0 && wall != 0 && Integer.signum(under) != Integer.signum(wall)) {
            // opposing flows below and above: only the net flow drives the wheel
            rpm = Math.min(128, 24 * Math.abs(under + wall));
            direction = Integer.signum(under + wall);
        } else {
            // flow above counts more than flow below
            rpm = Math.min(128,
                    24 * Math.abs(under) + 40 * Math.abs(wall));
            direction = Integer.signum(under != 0 ? under : wall);
        }
        // oldDirection is captured before the loop, so a direction flip at unchanged speed still
        // triggers syncNow. The animation controller reads both fields.
        if (rpm != output || direction != oldDirection) { output = rpm; syncNow(); }
    }

    public int output() {
        return output;
    }

    @Override
    public void serverTick() {
        long t = level.getGameTime();
        // floorMod keeps the phase in 0..19 even for negative packed positions, which spreads
        // wheels across the 20 ticks instead of recomputing them all on one tick.
        if (t % 20 == Math.floorMod(worldPosition.asLong(), 20)) recompute();
        if (output > 0) {
            // Filled every tick at the rate set by the last recompute.
            buffer.fill(output);
            if (t % 40 == 0) {
                level.playSound(null, worldPosition, AllanexSounds.of("waterwheel.splash"),
                        SoundSource.BLOCKS, 0.3f, 0.9f);
            }
        }
    }

    public EnergyBuffer buffer() {
        return buffer;
    }

    @Override
    public Role gridRole() {
        return Role.GENERATOR;
    }

    @Override
    public EnergyBuffer gridBuffer() {
        return buffer;
    }

    @Override
    public int gridMaxOut() {
        return 256;
    }

    @Override
    public int gridMaxIn() {
        // Generator only: accepts nothing from the grid.
        return 0;
    }

    @Override
    public boolean gridValid() {
        return !isRemoved();
    }

    // ---- Jade -----------------------------------------------------------------------------

    @Override
    public String jadeGroup() {
        return "power";
    }

    @Override
    public void jadeLines(List<Component> out) {
        out.add(Component.translatable("jade.allanex.output", output));
        out.add(Component.translatable("jade.allanex.buffer", buffer.stored(), buffer.capacity()));
    }

    // ---- Geckolib -------------------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("wheel", 4, test -> {
            WaterwheelBlockEntity be = test.animatable();
            // Speed takes the sign of direction and scales with output. Output 128 gives 2.0 and
            // 32 gives 0.5, and any output under 12.8 is raised to a magnitude of 0.2. The 4 is
            // the transition length in ticks.
            test.setControllerSpeed(be.direction * Math.max(0.2f, be.output / 64f));
            return test.setAndContinue(be.output > 0 ? SPIN : IDLE);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // ---- Persistence ----------------------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        buffer.serialize(out.child("energy"));
        out.putInt("output", output);
        out.putInt("dir", direction);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        in.child("energy").ifPresent(buffer::deserialize);
        // Missing keys load as 0, leaving the wheel stopped with no direction until its next
        // recompute.
        output = in.getIntOr("output", 0);
        direction = in.getIntOr("dir", 0);
    }
}
