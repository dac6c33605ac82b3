/*
 * Runs a multiblock power core that moves from OFF through IGNITING to ONLINE, taking a one-time
 * ignition charge from the grid and then producing energy into its own buffer every server tick.
 * The state picks which of its two energy buffers, which grid role and which transfer limits the
 * grid sees, so every state change goes through setState to resync clients and refresh the domain
 * power index. The energy code calls fill, recordAbsorb and recordPayment to add absorbed
 * explosion energy and log payments. A rolling log of payments feeds a points gauge that is
 * exposed to the menu via ContainerData, alongside tooltip lines, animations and saved NBT.
 */
package dev.allanex.energy;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;
import com.mojang.serialization.Codec;

import dev.allanex.Allanex;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.GuiLayouts;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.MenuButtons;
import dev.allanex.registry.SlotMenu;
import dev.allanex.registry.Ticking;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;

import org.jspecify.annotations.Nullable;

public class SingularityCoreBlockEntity extends AllanexBlockEntity
        implements GridMember, Ticking, GeoBlockEntity, JadeInfo, MenuProvider, MenuButtons {

    /** Lifecycle of the core. */
    public enum State {
        OFF, IGNITING, ONLINE;

        public String key() {
            // Builds the translation key from the lower-cased constant name, so renaming a
            // constant changes the key the tooltip looks up.
            return "singularity.allanex.state." + name().toLowerCase(Locale.ROOT);
        }
    }

    public static final int IGNITION_FE = 100_000_000;
    public static final int IGNITION_RATE = 1_048_576;
    public static final int BUFFER = 1_000_000_000;
    public static final int BASE_OUTPUT = 131_072;
    public static final int MAX_OUT = 1_048_576;

    /** How long, in ticks, a payment counts towards {@link #paidRecent()}. */
    public static final int PAID_WINDOW = 1200;

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Main output buffer: it takes nothing from the grid through its input limit, but passes up to
     * MAX_OUT outward and is topped up by serverTick and fill.
     */
    private final EnergyBuffer buffer = new EnergyBuffer(BUFFER, 0, MAX_OUT, this::setChanged);
    // Separate input buffer used while IGNITING.
    private final EnergyBuffer ignition = new EnergyBuffer(IGNITION_FE, IGNITION_RATE, 0, this::setChanged);

    /** (gameTime, fe) pairs of recent payments — the points gauge. */
    private final LongArrayList paidLog = new LongArrayList();

    /**
     * Saved by ordinal, so reordering the enum constants would change what existing saves load as.
     */
    private State state = State.OFF;
    private int output;

    // Sent to the client via ContainerData.
    private int explosions;
    private long pointsMilli; // thousandths
    private long paidTotal;

    // Diagnostics of the last absorption; not persisted.
    private long lastGain = -1;
    private float lastRadius;
    private int lastLamps;
    private long lastAbsorbAt = -1;

    public SingularityCoreBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.SINGULARITY_CORE.get(), pos, state);
    }

    // --- Display / diagnostics accessors --------------------------------------------------

    public State state() { return state; }

    public long stored() { return buffer.stored(); }

    public EnergyBuffer energy() { return buffer; }

    public int ignitionDrawn() { return ignition.stored(); }

    public EnergyBuffer ignitionBuffer() { return ignition; }

    public int output() { return output; }

    public int explosions() { return explosions; }

    public long pointsMilli() { return pointsMilli; }

    public long paidTotal() { return paidTotal; }

    public long lastGain() { return lastGain; }

    public float lastRadius() { return lastRadius; }

    public int lastLamps() { return lastLamps; }

    public long lastAbsorbAt() { return lastAbsorbAt; }

    /** FE paid within the points window, rolling. */
    public long paidRecent() {
        long now = level == null ? 0 : level.getGameTime();
        long sum = 0;
        // The log is flat pairs, time at even indexes and FE at odd ones; the i + 1 bound skips a
        // trailing unpaired value. With now = 5000, an entry at 3900 counts (1100 < 1200), but one
        // at 3800 does not (exactly 1200).
        for (int i = 0; i + 1 < paidLog.size(); i += 2) {
            if (now - paidLog.getLong(i) < PAID_WINDOW) sum += paidLog.getLong(i + 1);
        }
        return sum;
    }

    // --- Lifecycle ------------------------------------------------------------------------

    /** Start pulling the ignition charge from the grid. */
    public void ignite() {
        if (state != State.OFF) return;
        setState(State.IGNITING);
    }

    /** Go dark from any live state, discarding the ignition charge. */
    public void stop() {
        if (state == State.OFF) return;
        // Partial ignition progress is discarded, so stopping mid-ignition and igniting again
        // starts from zero.
        ignition.drain(ignition.stored());
        setState(State.OFF);
    }

    private void setState(State next) {
        State before = state;
        state = next;
        Allanex.LOG.info("[grid] singularity core at {}: {} -> {}", worldPosition.toShortString(), before, next);
        syncNow();
        // Only server levels notify the domain index; on a client this is just a state change plus
        // sync.
        if (level instanceof ServerLevel sl) DomainPowerIndex.changed(sl);
    }

    /** Stops the core at pos when it is not OFF. Returns true when it did. */
    public static boolean wrenchStop(ServerLevel level, BlockPos pos, net.minecraft.world.entity.player.Player player) {
        // Acts only when the grid member at pos is a core that is IGNITING or ONLINE; otherwise
        // the player gets no message and the caller sees false.
        if (Grid.memberAt(level, pos) instanceof SingularityCoreBlockEntity core && core.state != State.OFF) {
            core.stop();
            player.sendOverlayMessage(Component.translatable("message.allanex.singularity.stopped"));
            return true;
        }
        return false;
    }

    // --- Engine hooks ---------------------------------------------------------------------

    /** Fills the buffer with as much of fe as fits; returns the amount taken. */
    long fill(long fe) {
        // Clamps to the int range before the cast: a negative request becomes 0, and 5_000_000_000
        // becomes 2_147_483_647 instead of wrapping.
        return buffer.fill((int) Math.min(Integer.MAX_VALUE, Math.max(0, fe)));
    }

    /** Records an absorbed explosion: counters, animation and sound. */
    void recordAbsorb(long added, float radius, int lamps) {
        explosions++;
        lastGain = added;
        lastRadius = radius;
        lastLamps = lamps;
        // Expects a level to be set, as do the sound and animation calls below.
        lastAbsorbAt = level.getGameTime();
        // Fires the triggerable DRINK animation registered on the "core" controller in
        // registerControllers; both names must match.
        triggerAnim("core", "drink");
        level.playSound(null, worldPosition.above(2), AllanexSounds.of("singularity.drink"), SoundSource.BLOCKS, 1.0F, 1.0F);
        syncThrottled(10);
    }

    /** Records a payment for the points gauge. */
    void recordPayment(long fe, long milli) {
        paidTotal += fe;
        pointsMilli += milli;
        // Appends in game-time order, which serverTick relies on when it expires entries from the
        // front only.
        paidLog.add(level.getGameTime());
        paidLog.add(fe);
        setChanged();
    }

    // --- MenuButtons ----------------------------------------------------------------------

    @Override
    public boolean menuButton(Player player, int id) {
        // Button 0 ignites only from OFF and button 1 stops only from a live state; any other id
        // or state combination returns false so the caller can treat the press as unhandled.
        if (id == 0 && state == State.OFF) { ignite(); return true; }
        if (id == 1 && state != State.OFF) { stop(); return true; }
        return false;
    }

    // --- Ticking / GridMember -------------------------------------------------------------

    @Override
    public void serverTick() {
        // Reset every tick so output only reports what was generated in this tick.
        output = 0;
        // Completion needs the full charge; IGNITING with a partial charge falls through to the
        // window cleanup without generating.
        if (state == State.IGNITING && ignition.stored() >= IGNITION_FE) {
            // Ignition complete: the charge is consumed and the core goes online.
            ignition.drain(ignition.stored());
            setState(State.ONLINE);
        } else if (state == State.ONLINE) {
            // Output is what the buffer actually accepted, so it drops toward 0 as the buffer
            // nears BUFFER.
            output = buffer.fill(BASE_OUTPUT);
        }
        // expire old entries of the points window
        long now = level.getGameTime();
        // Removes pairs from the front while the oldest is at least PAID_WINDOW ticks old; because
        // entries are in time order, stopping at the first younger one keeps every entry
        // paidRecent still counts.
        while (paidLog.size() >= 2 && now - paidLog.getLong(0) >= PAID_WINDOW) {
            paidLog.removeElements(0, 2);
        }
        // Every 40th tick requests a throttled sync; on other ticks flushSync(20) handles any sync
        // already pending.
        if (now % 40 == 0) syncThrottled(20); else flushSync(20);
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState st) {
        super.preRemoveSideEffects(pos, st);
        // Only the server side of the center block notifies the power index, so breaking the other
        // blocks of the structure does not notify it repeatedly.
        if (level instanceof ServerLevel sl && isCenter()) {
            // A running core loses its buffered energy when broken.
            if (state == State.ONLINE) {
                Allanex.LOG.info("[grid] singularity core at {} broke while ONLINE; {} FE of its buffer are lost",
                        pos.toShortString(), buffer.stored());
            }
            DomainPowerIndex.changed(sl);
        }
    }

    @Override
    public GridMember.Role gridRole() {
        // OFF also reports GENERATOR, but with both transfer limits at 0 it moves no energy.
        return state == State.IGNITING ? GridMember.Role.CONSUMER : GridMember.Role.GENERATOR;
    }

    @Override
    public EnergyBuffer gridBuffer() {
        // While igniting the grid fills the ignition buffer; in every other state it sees the main
        // buffer.
        return state == State.IGNITING ? ignition : buffer;
    }

    @Override
    public int gridMaxOut() {
        // Only ONLINE exports energy, at most MAX_OUT per transfer.
        return state == State.ONLINE ? MAX_OUT : 0;
    }

    @Override
    public int gridMaxIn() {
        return state == State.IGNITING ? IGNITION_RATE : 0;
    }

    @Override
    public boolean gridValid() {
        return !isRemoved();
    }

    // --- Read side ------------------------------------------------------------------------

    @Override
    public String jadeGroup() {
        return "power";
    }

    @Override
    public void jadeLines(List<Component> out) {
        out.add(Component.translatable("jade.allanex.output", output));
        out.add(Component.translatable("jade.allanex.buffer", buffer.stored(), buffer.capacity()));
        out.add(Component.translatable("jade.allanex.singularity.state", Component.translatable(state.key())));
        if (state == State.IGNITING) {
            // Multiplies as long because a near-full charge times 100 exceeds the int range;
            // 25_000_000 FE shows as 25.
            out.add(Component.translatable("jade.allanex.singularity.ignition", ignition.stored() * 100L / IGNITION_FE));
        }
    }

    @Override
    public float jadeProgress() {
        return state == State.IGNITING ? ignition.fillRatio() : buffer.fillRatio();
    }

    // --- GeckoLib -------------------------------------------------------------------------

    private static final RawAnimation RUN = RawAnimation.begin().thenLoop("animation.singularity_core.run");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.singularity_core.idle");
    private static final RawAnimation DRINK = RawAnimation.begin().thenPlay("animation.singularity_core.drink");

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<SingularityCoreBlockEntity>("core", 10, test -> {
            SingularityCoreBlockEntity be = test.animatable();
            // The animation speeds up as the ignition charge fills.
            test.setControllerSpeed(be.state == State.IGNITING ? Math.max(0.1f, be.ignition.fillRatio()) : 1.0f);
            return test.setAndContinue(be.state == State.OFF ? IDLE : RUN);
        }).triggerableAnim("drink", DRINK));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // --- Menu -----------------------------------------------------------------------------

    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int i) {
            // Computed on every get call, whichever index is asked for, since the value is needed
            // only by slots 8 and 9.
            long paid = paidRecent();
            return switch (i) {
                case 0 -> ignition.stored();
                case 1 -> IGNITION_FE;
                case 2 -> buffer.stored();
                case 3 -> buffer.capacity();
                case 4 -> state.ordinal();
                case 5 -> output;
                // Drops the thousandths, so 12_345 milli shows 12 points, and caps at
                // Integer.MAX_VALUE.
                case 6 -> (int) Math.min(Integer.MAX_VALUE, pointsMilli / 1000); // whole points on the gauge
                case 7 -> explosions;
                // Splits the long into 31-bit halves so neither int goes negative; the client can
                // rebuild it as (high << 31) | low. For 3_000_000_000 this gives high 1 and low
                // 852_516_352.
                case 8 -> (int) (paid >>> 31);     // paid-recent, split high
                case 9 -> (int) (paid & 0x7fffffff); // paid-recent, split low
                // Covers index 10 and any other index beyond 9.
                default -> state == State.OFF ? 1 : 0; // 10: 1 while OFF
            };
        }

        // Writes from the client are ignored; all values come from the block entity.
        @Override public void set(int i, int v) {}
        // Must match the highest index served above plus one.
        @Override public int getCount() { return 11; }
    };

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.allanex.singularity_core");
    }

    @Override
    public @Nullable AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new SlotMenu(AllanexMenus.SINGULARITY_CORE.get(), id, inv, worldPosition,
                new ItemStacksResourceHandler(0), data, GuiLayouts.SINGULARITY_CORE);
    }

    // --- Persistence ----------------------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        buffer.serialize(out.child("energy"));
        ignition.serialize(out.child("ignition"));
        out.putInt("state", state.ordinal());
        out.putInt("output", output);
        out.putInt("explosions", explosions);
        out.putLong("points_milli", pointsMilli);
        out.putLong("paid_total", paidTotal);
        // Copies the log into a plain list so the long list codec can encode it as a flat sequence
        // of times and amounts.
        out.store("paid_log", Codec.LONG.listOf(), new ArrayList<>(paidLog));
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        in.child("energy").ifPresent(buffer::deserialize);
        in.child("ignition").ifPresent(ignition::deserialize);
        // Clamps bad saved ordinals into range, so 7 loads as ONLINE and -1 as OFF; a missing
        // value loads as OFF.
        state = State.values()[Math.clamp(in.getIntOr("state", 0), 0, State.values().length - 1)];
        output = in.getIntOr("output", 0);
        explosions = in.getIntOr("explosions", 0);
        pointsMilli = in.getLongOr("points_milli", 0L);
        paidTotal = in.getLongOr("paid_total", 0L);
        // Cleared first so that loading again does not append to entries already in memory.
        paidLog.clear();
        in.read("paid_log", Codec.LONG.listOf()).ifPresent(paidLog::addAll);
    }
}
