/*
 * Generates energy from heat below it: a magma vent yields 2048 per tick and a lava source 1024,
 * halved unless a water source touches the block above the tap. Each tick serverTick reads the
 * source and the cooling, updates output, fills the buffer and plays effects, and the grid drains
 * the buffer as a generator. A lava source turns to obsidian after LAVA_TICKS ticks of pumping,
 * while a vent is never used up. Output, lava progress and cooling are saved and drive the Jade
 * lines and the pump animation speed.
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
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.Ticking;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.material.Fluids;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;

public class MagmaTapBlockEntity extends AllanexBlockEntity implements GridMember, Ticking, GeoBlockEntity, JadeInfo {
    /** Ticks of pumping one lava source before it's spent to obsidian. */
    public static final int LAVA_TICKS = 24000;

    private static final RawAnimation PUMP = RawAnimation.begin().thenLoop("animation.magma_tap.pump");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.magma_tap.idle");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private final EnergyBuffer buffer = new EnergyBuffer(20_000, 0, 8192, this::setChanged);
    private int output;
    private int lavaTicks;
    private boolean onLava;
    /** Whether water cooled the tap on the last tick. */
    private boolean cooled;

    public MagmaTapBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.MAGMA_TAP.get(), pos, state);
    }

    /**
     * Anything else below, including flowing lava, yields zero.
     */
    public int sourceOutput() {
        BlockPos below = worldPosition.below();
        BlockState s = level.getBlockState(below);
        if (s.is(AllanexBlocks.MAGMA_VENT.get())) return 2048;
        if (s.is(Blocks.LAVA) && level.getFluidState(below).isSource()) return 1024;
        return 0;
    }

    /**
     * Looks at the five blocks touching the block above the tap, leaving out the tap itself below
     * it. Only water sources count, so flowing water does not cool.
     */
    public boolean waterCooled() {
        BlockPos top = worldPosition.above();
        for (Direction d : Direction.values()) {
            if (d == Direction.DOWN) continue;
            if (level.getFluidState(top.relative(d)).isSourceOfType(Fluids.WATER)) return true;
        }
        return false;
    }

    @Override
    public void serverTick() {
        int src = sourceOutput();
        boolean wet = waterCooled();
        // Uncooled output is halved: a lava source gives 512, a vent 1024.
        int next = wet ? src : src / 2;
        // Lava is recognized by the raw 1024 value, so a vent never advances lavaTicks.
        boolean lava = src == 1024;
        if (lava && next > 0) {
            // The counter resets only when a source is spent, so pumping time carries over if
            // pumping stops and resumes. On the 24000th tick the lava below becomes obsidian, and
            // output drops to zero on that same tick.
            if (++lavaTicks >= LAVA_TICKS) {
                level.setBlockAndUpdate(worldPosition.below(), Blocks.OBSIDIAN.defaultBlockState());
                lavaTicks = 0;
                lava = false;
                next = 0;
            }
        }
        // Syncs only when a shown value changes. Otherwise, while on lava, setChanged marks the
        // block dirty so the advancing lavaTicks still gets saved.
        if (next != output || lava != onLava || wet != cooled) {
            output = next;
            onLava = lava;
            cooled = wet;
            syncNow();
        } else if (lava) setChanged();
        if (output <= 0) return;
        buffer.fill(output);
        long now = level.getGameTime();
        // The bubble sound plays every 40 game ticks and the smoke every 10 while uncooled. Both
        // are keyed to world time, not to a counter of their own.
        if (now % 40 == 0)
            level.playSound(null, worldPosition, AllanexSounds.of("magma.bubble"),
                    SoundSource.BLOCKS, 0.8f, 0.6f);
        if (!cooled && now % 10 == 0)
            serverLevel().sendParticles(ParticleTypes.SMOKE,
                    worldPosition.getX() + 0.5, worldPosition.getY() + 2.0, worldPosition.getZ() + 0.5,
                    3, 0.2, 0.05, 0.2, 0.01);
    }

    public int output() { return output; }
    public boolean onLava() { return onLava; }
    /**
     * Counts down from 24000 and is meaningful only while onLava is true.
     */
    public int lavaTicksLeft() { return LAVA_TICKS - lavaTicks; }
    public boolean cooled() { return cooled; }

    public EnergyBuffer buffer() { return buffer; }

    // --- Grid: producing only. ---

    @Override
    public Role gridRole() { return Role.GENERATOR; }
    @Override
    public EnergyBuffer gridBuffer() { return buffer; }
    @Override
    public int gridMaxOut() { return 8192; }
    @Override
    public int gridMaxIn() { return 0; }
    @Override
    public boolean gridValid() { return !isRemoved(); }

    // --- Jade ---

    @Override
    public String jadeGroup() { return "power"; }

    @Override
    public void jadeLines(List<Component> out) {
        out.add(Component.translatable("jade.allanex.output", output));
        out.add(Component.translatable("jade.allanex.buffer", buffer.stored(), buffer.capacity()));
    }

    // --- GeckoLib ---

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<MagmaTapBlockEntity>("pump", 4, test -> {
            MagmaTapBlockEntity be = test.animatable();
            // Speed follows output: 2048 plays at 1.0 and 1024 at 0.5. 512 would give 0.25 but is
            // held at the 0.3 floor, which also applies to the idle loop.
            test.setControllerSpeed(Math.max(0.3f, be.output / 2048f));
            return test.setAndContinue(be.output > 0 ? PUMP : IDLE);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        buffer.serialize(out.child("energy"));
        out.putInt("output", output);
        out.putInt("lava_ticks", lavaTicks);
        out.putBoolean("on_lava", onLava);
        out.putBoolean("cooled", cooled);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Energy is stored in its own child entry. If that entry is missing, the buffer keeps its
        // freshly constructed contents.
        in.child("energy").ifPresent(buffer::deserialize);
        output = in.getIntOr("output", 0);
        lavaTicks = in.getIntOr("lava_ticks", 0);
        onLava = in.getBooleanOr("on_lava", false);
        cooled = in.getBooleanOr("cooled", false);
    }
}
