/*
 * A small wind generator with its rotor three blocks above this block. Every 20 ticks, on a phase
 * set by its position, serverTick calls recompute. recompute multiplies an altitude base, the wind
 * strength from Wind, rain or thunder above the rotor, and a penalty for collidable blocks in the
 * 5×5 plane in front, capping the output at 40. While output is positive, the buffer is filled by
 * it every tick and the grid drains it as a generator. The stored wind and blocked values feed the
 * Jade tooltip and the wobble animation, and are saved with output and the buffer.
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
import net.minecraft.util.Mth;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

/**
 * Windmill: output = base(altitude) × wind(position) × weather × obstruction, capped at 40.
 * The wind strength comes from FrozenLib.
 */
public class WindmillBlockEntity extends AllanexBlockEntity implements GridMember, Ticking, GeoBlockEntity, JadeInfo {
    private static final RawAnimation SPIN = RawAnimation.begin().thenLoop("animation.windmill.spin");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.windmill.idle");
    /** One looping twist per wind strength class. */
    private static final RawAnimation[] WOBBLE = {
            RawAnimation.begin().thenLoop("animation.windmill.wobble2"),
            RawAnimation.begin().thenLoop("animation.windmill.wobble4"),
            RawAnimation.begin().thenLoop("animation.windmill.wobble6")};

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final EnergyBuffer buffer = new EnergyBuffer(2000, 0, 40, this::setChanged);
    private int output;
    /**
     * Count from the last obstruction scan, from 0 to 25.
     */
    private int blocked;
    /**
     * Last raw strength from Wind.strength, from 0 to 1.5 (0.5 while wind is unusable). It picks
     * the wobble tier and the Jade percentage.
     */
    private float wind;

    /** False while FrozenLib's wind isn't usable yet. */
    private boolean windData = true;

    public WindmillBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.WINDMILL.get(), pos, state);
    }

    public BlockPos rotor() {
        return worldPosition.above(3);
    }

    public static double base(int yRotor) {
        // Gains 0.4 per block above y 62 and reaches 32 at y 132. For example, a rotor at y 80
        // gives 4 + 18 × 0.4 = 11.2.
        return Mth.clamp(4.0 + (yRotor - 62) * 0.4, 4.0, 32.0);
    }

    /** Rain and thunder raise output; checked just above the rotor. */
    public double weather() {
        BlockPos above = rotor().above();
        // isThundering is world-wide, so thunder only adds output when rain also falls at this
        // spot.
        if (!level.isRainingAt(above)) return 1;
        return level.isThundering() ? 1.3 : 1.15;
    }

    /** Solid blocks in the 5×5 plane directly in front of the rotor. */
    public int obstruction() {
        Direction front = MachineBlock.front(getBlockState());
        // Covers 25 positions, centred one block in front of the rotor: two to each side along the
        // clockwise-of-front axis, and two up and two down.
        BlockPos c = rotor().relative(front);
        Direction side = front.getClockWise();
        int n = 0;
        for (int a = -2; a <= 2; a++) for (int b = -2; b <= 2; b++) {
            BlockPos p = c.relative(side, a).above(b);
            // Any non-empty collision shape counts, whether it is a full or a partial block.
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) n++;
        }
        return n;
    }

    public void recompute() {
        Vec3 r = Vec3.atCenterOf(rotor());
        this.windData = Wind.available(level);
        // Strength runs from 0 to 1.5, or is 0.5 while FrozenLib's wind is unusable.
        this.wind = (float) Wind.strength(level, r);
        this.blocked = obstruction();
        // Strength 0.5 gives w = 1.0, and any strength from 1.0 up stays at 1.5.
        double w = Mth.clamp(0.5 + wind, 0.5, 1.5);
        // Each blocking block costs 10 %, so 3 blocked gives 0.7. Five or more stop the mill.
        double obs = blocked >= 5 ? 0 : 1 - 0.1 * blocked;
        // Example: base 11.2, strength 1.0 (w 1.5), no rain and 1 blocked (0.9) give 15.12,
        // rounded to 15. The cap of 40 binds for higher rotors, since 32 × 1.5 × 1.3 = 62.4.
        int next = (int) Math.min(40L,
                Math.round(base(rotor().getY()) * w * weather() * obs));
        // Only an output change calls syncNow; wind and blocked are updated in place.
        if (next != output) { output = next; syncNow(); }
    }

    public int output() {
        return output;
    }

    public float wind() {
        return wind;
    }

    @Override
    public void serverTick() {
        long t = level.getGameTime();
        // Each windmill recomputes once every 20 ticks on its own phase; floorMod keeps the phase
        // non-negative.
        if (t % 20 == Math.floorMod(worldPosition.asLong(), 20)) recompute();
        if (output > 0) {
            // Filled every tick at the rate set by the last recompute.
            buffer.fill(output);
            // Creaks every 80 ticks while generating, quieter than the tower.
            if (t % 80 == 0) {
                level.playSound(null, rotor(), AllanexSounds.of("windmill.creak"),
                        SoundSource.BLOCKS, 0.4f, 0.5f);
            }
        }
    }

    // Generator only: exports to the grid, never imports.
    @Override public GridMember.Role gridRole() { return GridMember.Role.GENERATOR; }
    @Override public EnergyBuffer gridBuffer() { return buffer; }
    @Override public int gridMaxOut() { return 40; }
    @Override public int gridMaxIn() { return 0; }
    @Override public boolean gridValid() { return !isRemoved(); }

    public EnergyBuffer buffer() { return buffer; }

    // ---- Jade -----------------------------------------------------------------------------

    @Override
    public String jadeGroup() {
        return "power";
    }

    @Override
    public void jadeLines(List<Component> out) {
        out.add(Component.translatable("jade.allanex.output", output));
        out.add(Component.translatable("jade.allanex.buffer", buffer.stored(), buffer.capacity()));
        // Wind is shown as a percentage, so 0.5 becomes 50. While windData is false, the
        // placeholder line replaces the fallback value.
        out.add(windData
                ? Component.translatable("jade.allanex.wind", Math.round(wind * 100))
                : Component.translatable("jade.allanex.wind_none"));
        out.add(Component.translatable("jade.allanex.blocked", blocked));
    }

    // ---- Geckolib -------------------------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("rotor", 4, test -> {
            WindmillBlockEntity be = test.animatable();
            // Output 40 gives speed 2.0. Below 4 the speed stays at the 0.2 floor.
            test.setControllerSpeed(Math.max(0.2f, be.output / 20f));
            return test.setAndContinue(be.output > 0 ? SPIN : IDLE);
        }));
        // The twist animation follows the wind strength class (three tiers).
        controllers.add(new AnimationController<WindmillBlockEntity>("wobble", 10, test -> {
            // Tiers are below 0.75, below 1.25, and 1.25 or more, with a 10-tick transition
            // between them.
            float w = test.animatable().wind;
            return test.setAndContinue(
                    w < 0.75f ? WOBBLE[0] : w < 1.25f ? WOBBLE[1] : WOBBLE[2]);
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
        // windData is not saved and starts true, so Jade shows the saved wind until the first
        // recompute.
        out.putFloat("wind", wind);
        out.putInt("blocked", blocked);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        in.child("energy").ifPresent(buffer::deserialize);
        output = in.getIntOr("output", 0);
        // Missing keys load as 0, leaving the mill idle until its next recompute.
        wind = in.getFloatOr("wind", 0f);
        blocked = in.getIntOr("blocked", 0);
    }
}
