/*
 * Runs a plasma generator as a state machine driven by serverTick. A menu button moves a fuelled
 * COLD generator to IGNITING, and the grid fills the ignition buffer. A full charge starts
 * RAMPING, where burn() turns fuel cells into FE in the output buffer until the generator reaches
 * RUNNING. When it runs short of fuel or buffer room it sits in HOT_IDLE, then cools to COLD after
 * HOT_TICKS. The grid methods switch it by state between a consumer using the ignition buffer and
 * a generator using the output buffer, and breaking it while hot drops its fuel and schedules an
 * explosion.
 */
package dev.allanex.energy;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.Allanex;
import dev.allanex.processing.MachineInventory;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.GuiLayouts;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.MenuButtons;
import dev.allanex.registry.SlotMenu;
import dev.allanex.registry.Ticking;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.item.ItemResource;

import org.jspecify.annotations.Nullable;

/**
 * The plasma generator: lattice fuel cells, a million-FE ignition charge, then a hot
 * steady state paid continuously in fuel.
 */
public class PlasmaGeneratorBlockEntity extends AllanexBlockEntity
        implements GridMember, Ticking, GeoBlockEntity, JadeInfo, MenuProvider, MenuButtons {

    /**
     * Saved and synced by ordinal, so the order of the constants is part of the save format and
     * the menu data.
     */
    public enum State {
        COLD,
        IGNITING,
        RAMPING,
        RUNNING,
        HOT_IDLE;

        /**
         * Translation key; for example, HOT_IDLE gives plasma.allanex.state.hot_idle.
         */
        public String key() {
            return "plasma.allanex.state." + name().toLowerCase(Locale.ROOT);
        }
    }

    /** FE the ignition charge must reach before the generator starts ramping. */
    public static final int IGNITION_FE = 1_000_000;

    /**
     * Intake limit reported to the grid while igniting; at that rate the 1,000,000 FE charge needs
     * 200 full transfers.
     */
    public static final int IGNITION_RATE = 5_000;
    /**
     * Number of ramp steps from zero to FULL_OUTPUT; each successful burn tick climbs one step.
     */
    public static final int RAMP_TICKS = 200;
    public static final int FULL_OUTPUT = 32_768;
    /** Two minutes of full burn per cell: ~78 MFE. */
    public static final int CELL_TICKS = 2_400;

    /**
     * 2,400 × 32,768 = 78,643,200 FE per cell, which fits in an int.
     */
    public static final int CELL_FE = CELL_TICKS * FULL_OUTPUT;
    /** Ticks a hot generator may stay starved before it goes cold. */
    public static final int HOT_TICKS = 200;

    /**
     * BUFFER sizes the output buffer, and MAX_OUT is the grid's draw limit outside ignition.
     */
    public static final int BUFFER = 1_000_000;
    public static final int MAX_OUT = 65_536;
    /**
     * Explosion power used when a hot generator is broken.
     */
    public static final float HOT_BREAK_POWER = 4.0F;

    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("animation.plasma_generator.run");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.plasma_generator.idle");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Output buffer that the ramp fills and the grid draws from; the ignition buffer is the grid's
     * target only while IGNITING.
     */
    private final EnergyBuffer buffer = new EnergyBuffer(BUFFER, 0, MAX_OUT, this::setChanged);
    private final EnergyBuffer ignition = new EnergyBuffer(IGNITION_FE, IGNITION_RATE, 0, this::setChanged);
    /** A single slot of lattice fuel cells, stacked to at most 16. */
    private final MachineInventory fuel = new MachineInventory(1, 0,
            s -> s.is(AllanexItems.LATTICE_FUEL_CELL.get()), this::setChanged) {
        // Caps the slot at 16 cells even where the base capacity is larger.
        @Override
        protected int getCapacity(int index, ItemResource resource) {
            return Math.min(16, super.getCapacity(index, resource));
        }
    };

    private State state = State.COLD;
    /** Progress up the ramp. Resets to zero when the generator goes cold. */
    private int ramp;
    /** FE of fuel left in the cell currently burning. */
    private int fuelLeft;
    /** Ticks spent in HOT_IDLE without generating. */
    private int hotTicks;
    /**
     * FE produced on the current tick; serverTick resets it to zero first, so it stays 0 on ticks
     * that burn nothing.
     */
    private int output;

    /**
     * Eight read-only values for the menu: ignition charge and target, buffer stored and capacity,
     * state ordinal, this tick's output, ticks left before a hot-idle generator goes cold, and
     * whether ignition is possible (1 or 0). set ignores writes.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int i) {
            return switch (i) {
                case 0 -> ignition.stored();
                case 1 -> IGNITION_FE;
                case 2 -> buffer.stored();
                case 3 -> buffer.capacity();
                case 4 -> state.ordinal();
                case 5 -> output;
                // For example, 150 idle ticks leave 50; every other state reports 0.
                case 6 -> state == State.HOT_IDLE ? Math.max(0, HOT_TICKS - hotTicks) : 0;
                default -> canIgnite() ? 1 : 0;
            };
        }

        @Override
        public void set(int i, int v) {}

        @Override
        public int getCount() {
            return 8;
        }
    };

    public PlasmaGeneratorBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.PLASMA_GENERATOR.get(), pos, state);
    }

    public EnergyBuffer buffer() {
        return buffer;
    }

    public MachineInventory fuel() {
        return fuel;
    }

    public State state() {
        return state;
    }

    public int output() {
        return output;
    }

    public int ramp() {
        return ramp;
    }

    public int ignitionDrawn() {
        return ignition.stored();
    }

    public int fuelLeft() {
        return fuelLeft;
    }

    public int fuelCells() {
        return fuel.get(0).getCount();
    }

    /**
     * IGNITING is not hot, so breaking a generator while it charges drops its fuel but does not
     * explode.
     */
    public boolean hot() {
        return state == State.RAMPING || state == State.RUNNING || state == State.HOT_IDLE;
    }

    public boolean canIgnite() {
        // A partly burnt cell counts as fuel, so a generator that went cold with fuelLeft above
        // zero can ignite with an empty slot.
        return state == State.COLD && (fuelLeft > 0 || !fuel.get(0).isEmpty());
    }

    /** Output grows linearly with the ramp step up to full output. */
    public static int rampOutput(int step) {
        // Examples: step 1 gives 32,768 × 1 / 200 = 163 (truncated), step 100 gives 16,384, and
        // any step of 200 or more gives 32,768.
        return (int) ((long) FULL_OUTPUT * Math.min(step, RAMP_TICKS) / RAMP_TICKS);
    }

    @Override
    public boolean menuButton(Player player, int id) {
        // Only button 0 does anything, and only while canIgnite() holds; the state change is
        // synced at once rather than on the next tick.
        if (id != 0 || !canIgnite()) return false;
        state = State.IGNITING;
        syncNow();
        return true;
    }

    @Override
    public void serverTick() {
        State before = state;
        output = 0;

        switch (state) {
            case IGNITING -> {
                // Waits until the grid has filled the ignition buffer, then spends the whole
                // charge and restarts the ramp and the starvation counter from zero.
                if (ignition.stored() >= IGNITION_FE) {
                    ignition.drain(ignition.stored());
                    state = State.RAMPING;
                    ramp = 0;
                    hotTicks = 0;
                }
            }
            // The hot states share burn(), which itself picks RAMPING, RUNNING or HOT_IDLE; COLD
            // does nothing.
            case RAMPING, RUNNING, HOT_IDLE -> burn();
            default -> {}
        }

        // Hum while hot.
        if (hot() && level.getGameTime() % 80 == 0) {
            // Plays once every 80 game ticks, one block above the generator.
            level.playSound(null, worldPosition.above(), AllanexSounds.of("plasma.hum"),
                    SoundSource.BLOCKS, 1.0F, 1.0F);
        }

        // A state change syncs at once and skips the periodic sync below.
        if (state != before) {
            Allanex.LOG.debug("[grid] plasma generator at {}: {} -> {}", worldPosition.toShortString(), before, state);
            syncNow();
            return;
        }
        // Otherwise a throttled sync is requested only on every 40th game tick.
        if (level.getGameTime() % 40 != 0) return;
        syncThrottled(20);
    }

    /** One tick of the ramp: consume fuel for the output it promises, or fail to. */
    private void burn() {
        // Asks for the output of the next ramp step, so the first hot tick after ignition promises
        // rampOutput(1) = 163 FE.
        int promise = rampOutput(ramp + 1);
        // Load a fresh cell when what is left cannot cover this tick's output.
        if (fuelLeft < promise && !fuel.get(0).isEmpty()) {
            // Only one cell loads per tick; fuelLeft is below the promise, which is at most
            // 32,768, so adding CELL_FE stays far inside the int range.
            fuel.shrink(0, 1);
            fuelLeft += CELL_FE;
        }
        // Generating needs buffer room for the whole promise, not just for what the leftover fuel
        // can make.
        if (fuelLeft > 0 && buffer.room() >= promise) {
            // With the slot empty and, say, 100 FE left against a 163 FE promise, 100 is made and
            // fuelLeft reaches zero; the next tick then idles.
            int made = Math.min(promise, fuelLeft);
            buffer.fill(made);
            fuelLeft -= made;
            output = made;
            // The ramp advances only on successful ticks and is capped at RAMP_TICKS, so RUNNING
            // keeps promising FULL_OUTPUT.
            ramp = Math.min(RAMP_TICKS, ramp + 1);
            hotTicks = 0;
            state = ramp >= RAMP_TICKS ? State.RUNNING : State.RAMPING;
            return;
        }
        // No fuel, or no room for the power: idle hot, and go cold after HOT_TICKS.
        state = State.HOT_IDLE;
        // The ramp is kept while idling, so a resupplied generator resumes at the same output.
        // hotTicks counts from 1, so 200 starved ticks are allowed and the 201st turns it COLD;
        // fuelLeft is kept for the next ignition.
        if (++hotTicks > HOT_TICKS) {
            state = State.COLD;
            ramp = 0;
            hotTicks = 0;
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState blockState) {
        super.preRemoveSideEffects(pos, blockState);
        // Only the server-side block entity for which isCenter() holds acts here; it drops a copy
        // of the fuel stack at the block centre.
        if (!(level instanceof ServerLevel sl) || !isCenter()) return;
        // Drop the fuel; a hot generator also explodes, scheduled to run after the removal.
        Containers.dropItemStack(sl, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, fuel.get(0).copy());
        if (hot()) {
            // The position and state are captured because the explosion runs later, after the
            // removal. The blast is centred one block above the generator, with power
            // HOT_BREAK_POWER, no fire and ExplosionInteraction.NONE.
            BlockPos c = pos.immutable();
            State was = state;
            MinecraftServer server = sl.getServer();
            server.schedule(server.wrapRunnable(() -> {
                sl.explode(null, c.getX() + 0.5, c.getY() + 1.5, c.getZ() + 0.5, HOT_BREAK_POWER,
                        false, Level.ExplosionInteraction.NONE);
                Allanex.LOG.info("[grid] plasma generator at {} broke while hot ({})", c.toShortString(), was);
            }));
        }
    }

    @Override
    public Role gridRole() {
        // While igniting it draws charge from the grid instead of supplying it.
        return state == State.IGNITING ? Role.CONSUMER : Role.GENERATOR;
    }

    @Override
    public EnergyBuffer gridBuffer() {
        // While IGNITING, the grid sees the ignition buffer with intake IGNITION_RATE and no
        // output; in every other state it sees the output buffer with outflow MAX_OUT and no
        // intake.
        return state == State.IGNITING ? ignition : buffer;
    }

    @Override
    public int gridMaxOut() {
        return state == State.IGNITING ? 0 : MAX_OUT;
    }

    @Override
    public int gridMaxIn() {
        return state == State.IGNITING ? IGNITION_RATE : 0;
    }

    @Override
    public boolean gridValid() {
        return !isRemoved();
    }

    @Override
    public String jadeGroup() {
        return "power";
    }

    @Override
    public void jadeLines(List<Component> out) {
        out.add(Component.translatable("jade.allanex.output", output));
        out.add(Component.translatable("jade.allanex.buffer", buffer.stored(), buffer.capacity()));
        out.add(Component.translatable("jade.allanex.plasma.state", Component.translatable(state.key())));
        if (state == State.IGNITING) {
            // Percent charged; for example, 250,000 FE shows 25.
            out.add(Component.translatable("jade.allanex.plasma.ignition", ignition.stored() * 100L / IGNITION_FE));
        }
    }

    @Override
    public float jadeProgress() {
        // The progress bar follows the ignition charge while igniting and the output buffer
        // otherwise.
        return state == State.IGNITING ? ignition.fillRatio() : buffer.fillRatio();
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("plasma", 10, test -> {
            PlasmaGeneratorBlockEntity be = (PlasmaGeneratorBlockEntity) test.animatable();
            // The animation speeds up with the ramp.
            test.setControllerSpeed(be.state == State.RAMPING ? Math.max(0.2F, be.ramp / (float) RAMP_TICKS) : 1.0F);
            // RUN plays in RAMPING and RUNNING, and IDLE in every other state. For example, ramp
            // 20 gives a speed of 0.1, which is raised to the 0.2 floor, while ramp 100 plays at
            // half speed.
            return test.setAndContinue(be.state == State.RAMPING || be.state == State.RUNNING ? RUN : IDLE);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.allanex.plasma_generator");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // The menu shows the single fuel slot and the eight data values above.
        return new SlotMenu(AllanexMenus.PLASMA_GENERATOR.get(), id, inv, worldPosition, fuel, data,
                GuiLayouts.PLASMA_GENERATOR);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        buffer.serialize(out.child("energy"));
        ignition.serialize(out.child("ignition"));
        fuel.serialize(out.child("fuel"));
        out.putInt("state", state.ordinal());
        out.putInt("ramp", ramp);
        out.putInt("fuel_left", fuelLeft);
        out.putInt("hot", hotTicks);
        out.putInt("output", output);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Missing children leave the buffers and slot as they were, and missing ints default to 0,
        // which is the COLD ordinal.
        in.child("energy").ifPresent(buffer::deserialize);
        in.child("ignition").ifPresent(ignition::deserialize);
        in.child("fuel").ifPresent(fuel::deserialize);
        // The stored ordinal is clamped to the enum range, so a stored 7 loads as HOT_IDLE and a
        // negative value as COLD.
        state = State.values()[Math.clamp(in.getIntOr("state", 0), 0, State.values().length - 1)];
        ramp = in.getIntOr("ramp", 0);
        fuelLeft = in.getIntOr("fuel_left", 0);
        hotTicks = in.getIntOr("hot", 0);
        output = in.getIntOr("output", 0);
    }
}
