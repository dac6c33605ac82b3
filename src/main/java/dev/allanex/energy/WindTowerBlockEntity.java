/*
 * A wind tower generator whose rotor sits HEIGHT - 1 blocks above this block. Once a second, on a
 * tick offset set by its position, serverTick calls recompute. recompute combines the rotor's
 * altitude base, the wind strength from Wind, rain or thunder above the rotor, and the count of
 * collidable blocks in front of the rotor into an output capped at 4096. On each tick with output,
 * the buffer is filled by that amount and the grid drains it as a generator. recompute also stores
 * wind and blocked for the Jade tooltip and the wobble animation, and syncs when the output or the
 * wobble tier changes.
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
 * Wind turbine tower. Output grows with rotor altitude, wind strength, rain and thunder.
 *
 * <p>Each solid block in the 9×9 plane in front of the rotor costs 3 % of the output;
 * 25 or more stop it.</p>
 */
public class WindTowerBlockEntity extends AllanexBlockEntity implements GridMember, Ticking, GeoBlockEntity, JadeInfo {
    /** Total height in blocks; the rotor sits in the top block. */
    public static final int HEIGHT = 8;

    private static final RawAnimation SPIN = RawAnimation.begin().thenLoop("animation.wind_tower.spin");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.wind_tower.idle");
    /** One looping twist per wind strength class. */
    private static final RawAnimation[] WOBBLE = {
            RawAnimation.begin().thenLoop("animation.wind_tower.wobble2"),
            RawAnimation.begin().thenLoop("animation.wind_tower.wobble4"),
            RawAnimation.begin().thenLoop("animation.wind_tower.wobble6")};

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final EnergyBuffer buffer = new EnergyBuffer(40000, 0, 8192, this::setChanged);
    private int output;
    /**
     * Count from the last obstruction scan, from 0 to 81.
     */
    private int blocked;
    /**
     * Last raw strength from Wind.strength, from 0 to 1.5 (0.5 while wind is unusable). It picks
     * the wobble tier and the Jade percentage.
     */
    private float wind;

    /** False while FrozenLib's wind isn't usable yet. */
    private boolean windData = true;

    public WindTowerBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.WIND_TOWER.get(), pos, state);
    }

    public BlockPos rotor() {
        // With HEIGHT 8 the rotor is 7 blocks above this block.
        return worldPosition.above(HEIGHT - 1);
    }

    /** Base output at the given rotor height, between 512 and 3072. */
    public static double base(int yRotor) {
        // Rises 20 per block above y 64 and reaches the cap at y 192. For example, a rotor at y
        // 100 gives 512 + 36 × 20 = 1232.
        return Mth.clamp(512 + (yRotor - 64) * 20, 512, 3072);
    }

    /** 1 when clear, 3 % less per blocking block, 0 from 25 on. */
    public static double obstructionFactor(int blocked) {
        // Example: 10 blocks give 0.7 and 24 give 0.28, then the factor drops straight to 0.
        return blocked >= 25 ? 0.0 : 1.0 - 0.03 * blocked;
    }

    /** Rain and thunder raise output; checked just above the rotor. */
    public double weather() {
        // isThundering is world-wide, so thunder only counts where it is also raining at this
        // spot.
        if (!level.isRainingAt(rotor().above())) return 1;
        return level.isThundering() ? 1.3 : 1.15;
    }

    /**
     * Blocks with a non-empty collision shape in the 9×9 plane directly in front of the rotor
     * (4 to each side, 4 up, 4 down).
     */
    public int obstruction() {
        Direction front = MachineBlock.front(getBlockState());
        // The plane is centred on the block in front of the rotor and spans the sideways axis
        // (clockwise of the front) and the vertical, 81 positions in all.
        BlockPos c = rotor().relative(front);
        Direction side = front.getClockWise();
        int n = 0;
        for (int a = -4; a <= 4; a++) for (int b = -4; b <= 4; b++) {
            BlockPos p = c.relative(side, a).above(b);
            // Any non-empty collision shape counts, whether it is a full or a partial block.
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) n++;
        }
        return n;
    }

    /** Wind × altitude × weather × obstruction → generation, capped at 4096. */
    public void recompute() {
        this.windData = Wind.available(level);
        // Read into a local first so the new wobble tier can be compared with the previous wind
        // below.
        float nextWind = (float) Wind.strength(level, Vec3.atCenterOf(rotor()));
        this.blocked = obstruction();
        // Strength 0.5 (also the fallback while wind is unusable) gives w = 1.0, and any strength
        // from 1.0 up gives the 1.5 ceiling.
        double w = Mth.clamp(0.5 + nextWind, 0.5, 1.5);
        // Example: base 1232, strength 0.5 (w 1.0), rain (1.15) and 2 blocked (0.94) give 1232 ×
        // 1.15 × 0.94 ≈ 1331.8, rounded to 1332. The cap applies before the int cast. Uncapped,
        // the product can reach 3072 × 1.5 × 1.3 ≈ 5990.
        int next = (int) Math.min(4096L,
                Math.round(base(rotor().getY()) * w * weather() * obstructionFactor(blocked)));
        // Compared before this.wind is overwritten, so a change of tier alone still syncs and the
        // wobble animation switches.
        boolean wobbleChanged = wobbleIndex(nextWind) != wobbleIndex(this.wind);
        this.wind = nextWind;
        // Without a sync, setChanged still marks the new wind and blocked values for saving.
        if (next != output || wobbleChanged) { output = next; syncNow(); } else setChanged();
    }

    /**
     * Tiers are below 0.75, 0.75 up to below 1.25, and 1.25 or more, indexing WOBBLE.
     */
    private static int wobbleIndex(float w) { return w < 0.75f ? 0 : w < 1.25f ? 1 : 2; }

    public int output() {
        return output;
    }

    public float wind() {
        return wind;
    }

    public int blocked() {
        return blocked;
    }

    @Override
    public void serverTick() {
        long t = level.getGameTime();
        // Each tower recomputes once every 20 ticks on its own phase; floorMod keeps the phase
        // non-negative.
        if (t % 20 == Math.floorMod(worldPosition.asLong(), 20)) recompute();
        if (output > 0) {
            buffer.fill(output);
            // Creaks every 80 ticks while generating.
            if (t % 80 == 0) {
                level.playSound(null, rotor(), AllanexSounds.of("windmill.creak"),
                        SoundSource.BLOCKS, 0.6f, 0.35f);
            }
        }
    }

    public EnergyBuffer buffer() { return buffer; }

    // Generator only: exports to the grid, never imports.
    @Override public GridMember.Role gridRole() { return GridMember.Role.GENERATOR; }
    @Override public EnergyBuffer gridBuffer() { return buffer; }
    @Override public int gridMaxOut() { return 8192; }
    @Override public int gridMaxIn() { return 0; }
    @Override public boolean gridValid() { return !isRemoved(); }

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
            WindTowerBlockEntity be = test.animatable();
            // Output 4096 gives speed 2.0. Below about 410 the speed stays at the 0.2 floor.
            test.setControllerSpeed(Math.max(0.2f, be.output / 2048f));
            return test.setAndContinue(be.output > 0 ? SPIN : IDLE);
        }));
        // The twist animation follows the wind strength class.
        controllers.add(new AnimationController<>("wobble", 10, test -> {
            WindTowerBlockEntity be = test.animatable();
            return test.setAndContinue(WOBBLE[wobbleIndex(be.wind)]);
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
        // recompute checks availability again.
        out.putFloat("wind", wind);
        out.putInt("blocked", blocked);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        in.child("energy").ifPresent(buffer::deserialize);
        output = in.getIntOr("output", 0);
        // Missing keys load as 0, leaving the tower idle until its next recompute.
        wind = in.getFloatOr("wind", 0f);
        blocked = in.getIntOr("blocked", 0);
    }
}
