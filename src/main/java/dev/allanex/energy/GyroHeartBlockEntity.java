/*
 * Stores energy in a flywheel whose transfer rate depends on how full it is. omega() derives a
 * speed from the stored energy, and io() turns that speed into a per-call cap, which both the
 * per-face handlers and the grid limits use. Each server tick drains accumulated leakage, moves
 * the pending grid-transfer counts into the values Jade shows, and resyncs when the rounded speed
 * changes. A wrench click cycles one face's mode on the multiblock centre and invalidates
 * capabilities across the whole shape. Face modes and fractional leakage are saved together with
 * the buffer.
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
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;
import net.nikdo53.tinymultiblocklib.block.BaseMultiblock;

import org.jspecify.annotations.Nullable;

/**
 * Flywheel energy store. Its spin speed follows sqrt(stored / CAPACITY), and
 * the bearing rating ({@link #io}) scales with that speed in both directions.
 * Each face has its own mode, defaulting to BOTH except the front, which
 * defaults to NONE. Leakage: a constant 1 FE/t plus a trickle proportional to
 * stored energy.
 */
public class GyroHeartBlockEntity extends AllanexBlockEntity implements
        GridMember, Ticking, GeoBlockEntity, JadeInfo, Wrenchable {

    /** FE at ω=1. */
    public static final int CAPACITY = 2_000_000_000;
    /** Bearing rating at ω=1; scales with ω. */
    public static final int MAX_IO = 1_048_576;
    /** Stored energy at or above which the heart counts as locked. */
    public static final int LOCK_FE = 20_000_000;

    private static final RawAnimation SPIN =
            RawAnimation.begin().thenLoop("animation.gyro_heart.spin");
    private static final RawAnimation IDLE =
            RawAnimation.begin().thenLoop("animation.gyro_heart.idle");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    /**
     * Both rate arguments are MAX_IO, so io() is always the tighter cap on the face handlers and
     * on the grid.
     */
    private final EnergyBuffer buffer =
            new EnergyBuffer(CAPACITY, MAX_IO, MAX_IO, this::setChanged);

    /** Per face: byte mode index, -1 = unset (the default applies). */
    private final byte[] faces = {-1, -1, -1, -1, -1, -1};
    /**
     * One Face per Direction ordinal, filled by the constructor, so no entry is ever null; face()
     * hides an entry only when its mode is NONE.
     */
    private final EnergyHandler[] handlers = new EnergyHandler[6];
    /** Accumulated sub-FE leakage owed. */
    private double loss;
    /**
     * Starts at -1 so the first tick always syncs, since the rounded spin is never negative.
     */
    private int lastSyncedSpin = -1;
    /** Per-tick grid transfer, for Jade. */
    private int lastIn, lastOut, pendingIn, pendingOut;

    public GyroHeartBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.GYRO_HEART.get(), pos, state);
        for (Direction d : Direction.values()) handlers[d.ordinal()] = new Face(d);
    }

    public EnergyBuffer buffer() { return buffer; }

    /** Flywheel speed: a full store spins at 1. */
    public double omega() { return Math.sqrt(buffer.stored() / (double) CAPACITY); }

    /** The current bearing rating: grows with ω (at least 10% of MAX_IO) and caps transfer in either direction. */
    public int io() { return (int) Math.floor(MAX_IO * Math.max(0.1, omega())); }

    /** Fixed loss + a trickle proportional to what's stored. */
    public double selfLoss() { return 1.0 + buffer.stored() * 1.0e-7; }

    /** True once stored energy reaches LOCK_FE. */
    public boolean locked() { return buffer.stored() >= LOCK_FE; }

    public int lastIn() { return lastIn; }
    public int lastOut() { return lastOut; }

    /**
     * The default for an unset face follows the block's current front, so the NONE face turns with
     * the block until that face is set explicitly.
     */
    public SuperconductingCoilBlockEntity.FaceMode faceMode(Direction d) {
        byte m = faces[d.ordinal()];
        // loadAdditional clamps stored values to -1 up to the last ordinal, so this index stays in
        // range.
        if (m >= 0) return SuperconductingCoilBlockEntity.FaceMode.values()[m];
        // Unset: every face is bidirectional except the front, which defaults to NONE.
        return d == MachineBlock.front(getBlockState())
                ? SuperconductingCoilBlockEntity.FaceMode.NONE
                : SuperconductingCoilBlockEntity.FaceMode.BOTH;
    }

    /** Handler for a side: null when that face is NONE, the raw buffer for a null side. */
    public @Nullable EnergyHandler face(@Nullable Direction side) {
        // A null side gets the raw buffer, with no face-mode check and no io() cap.
        if (side == null) return buffer;
        return faceMode(side) == SuperconductingCoilBlockEntity.FaceMode.NONE ? null : handlers[side.ordinal()];
    }

    @Override
    public void serverTick() {
        // Fractional leakage carries over between ticks. At 5,000,000 FE the loss is 1.5 per tick:
        // tick one drains 1 and keeps 0.5, tick two reaches 2.0 and drains 2.
        loss += selfLoss();
        if (loss >= 1.0) {
            buffer.drain((int) loss);
            loss -= (int) loss;
        }
        // gridTransferred adds to the pending totals between ticks, so lastIn and lastOut show
        // what was reported since the previous tick.
        lastIn = pendingIn;
        lastOut = pendingOut;
        pendingIn = 0;
        pendingOut = 0;

        double w = omega();
        // omega runs from 0 to 1, so spin runs from 0 to 20 in 5% steps; omega 0.5 gives 10.
        int spin = (int) Math.round(w * 20);
        if (spin != lastSyncedSpin) { // sync in coarse 5% steps
            lastSyncedSpin = spin;
            syncNow();
        }
        // w > 0.05 means more than 5,000,000 FE stored. Pitch runs from about 0.45 up to 1.4 at a
        // full store.
        if (w > 0.05 && level.getGameTime() % 40L == 0L) {
            level.playSound(null, worldPosition.above(), AllanexSounds.of("gyro.spin"),
                    SoundSource.BLOCKS, 1.0F, (float) (0.4 + w));
        }
    }

    // --- Grid membership: signed, both ways, bearing-limited ----------------

    @Override public void gridTransferred(int amount) {
        // A negative amount is energy moved into this store and a positive one is energy taken
        // out.
        if (amount < 0) pendingIn += -amount; else pendingOut += amount;
    }

    @Override public Role gridRole() { return Role.STORAGE; }
    @Override public int gridPriority() { return 3; }
    @Override public EnergyBuffer gridBuffer() { return buffer; }
    /**
     * Both directions use io(). Half full by speed, omega 0.5 (500,000,000 FE), gives 524,288; an
     * empty store still allows floor(0.1 × 1,048,576) = 104,857.
     */
    @Override public int gridMaxOut() { return io(); }
    @Override public int gridMaxIn() { return io(); }
    @Override public boolean gridValid() { return !isRemoved(); }

    // --- Wrench: per-face modes ----------------------------------------------

    @Override public InteractionResult wrench(ServerPlayer player) {
        // Each entry is the first letter of the direction name, then the effective mode, for
        // example "n=NONE".
        StringBuilder b = new StringBuilder();
        for (Direction d : Direction.values())
            b.append(d.getName().charAt(0)).append('=').append(faceMode(d).name()).append(' ');
        player.sendOverlayMessage(Component.translatable("message.allanex.coil.faces", b.toString().trim()));
        return InteractionResult.SUCCESS;
    }

    @Override public InteractionResult wrench(ServerPlayer player,
                                              BlockPos clicked, Direction face) {
        // Parts other than the centre forward to the centre, so face modes live in the centre's
        // array. If that lookup fails, this part edits its own array instead.
        if (!isCenter() && level.getBlockEntity(getCenter()) instanceof GyroHeartBlockEntity c)
            return c.wrench(player, clicked, face);
        // The next mode comes from the effective mode, defaults included, and wraps back to the
        // first ordinal after the last.
        SuperconductingCoilBlockEntity.FaceMode next =
                SuperconductingCoilBlockEntity.FaceMode.values()[
                        (faceMode(face).ordinal() + 1) % SuperconductingCoilBlockEntity.FaceMode.values().length];
        // An explicit value replaces the default for good, including the front's NONE.
        faces[face.ordinal()] = (byte) next.ordinal();
        setChanged();
        // Every position of the shape is invalidated, so neighbours query face() again and see the
        // new mode.
        for (BlockPos p : ((BaseMultiblock) getBlockState().getBlock())
                .getMultiblockShape(level, worldPosition, getBlockState()).getGlobalPositions())
            level.invalidateCapabilities(p);
        player.sendOverlayMessage(Component.translatable("message.allanex.coil.face",
                Component.translatable("direction.allanex." + face.getName()),
                Component.translatable(next.key())));
        return InteractionResult.SUCCESS;
    }

    /**
     * Reads the face mode on every call, so a wrench change takes effect without rebuilding the
     * handlers.
     */
    private final class Face implements EnergyHandler {
        private final Direction side;
        Face(Direction side) { this.side = side; }

        public long getAmountAsLong() { return buffer.getAmountAsLong(); }
        public long getCapacityAsLong() { return buffer.getCapacityAsLong(); }
        /**
         * Returns 0 unless the face is IN or BOTH; otherwise the amount is first cut to io().
         */
        @Override public int insert(int amount, TransactionContext tx) {
            var m = faceMode(side);
            if (m != SuperconductingCoilBlockEntity.FaceMode.IN && m != SuperconductingCoilBlockEntity.FaceMode.BOTH) return 0;
            // Capped by the current bearing rating.
            return buffer.insert(Math.min(amount, io()), tx);
        }
        /**
         * Same cap as insert: asking for 200,000 FE from an empty-speed store yields at most
         * 104,857.
         */
        public int extract(int amount, TransactionContext tx) {
            var m = faceMode(side);
            if (m != SuperconductingCoilBlockEntity.FaceMode.OUT && m != SuperconductingCoilBlockEntity.FaceMode.BOTH) return 0;
            return buffer.extract(Math.min(amount, io()), tx);
        }
    }

    // --- Jade -----------------------------------------------------------------

    @Override public String jadeGroup() { return "power"; }

    @Override public void jadeLines(List<Component> out) {
        // 100L makes the product a long, since stored × 100 can exceed the int range at up to
        // 2,000,000,000 FE.
        out.add(Component.translatable("jade.allanex.stored",
                buffer.stored(), CAPACITY, 100L * buffer.stored() / CAPACITY));
        // Grid transfer over the last tick.
        out.add(Component.translatable("jade.allanex.io", lastIn, lastOut));
        // Spin is shown as a percentage of full speed, so 0.5 reads as 50.
        out.add(Component.translatable("jade.allanex.spin", Math.round(omega() * 100)));
        out.add(Component.translatable("jade.allanex.gyro.energy", buffer.stored()));
    }
    @Override public float jadeProgress() { return buffer.fillRatio(); }

    // --- GeckoLib: spins as hard as it's charged -------------------------------

    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("rotor", 4, test -> {
            var be = (GyroHeartBlockEntity) test.animatable();
            double w = be.omega();
            // The speed never falls below 0.05. IDLE plays when omega is 0.02 or below, that is at
            // 800,000 FE or less.
            test.setControllerSpeed((float) Math.max(0.05, w));
            return test.setAndContinue(w > 0.02 ? SPIN : IDLE);
        }));
    }

    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    // --- Persistence -----------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        buffer.serialize(out.child("energy"));
        out.putDouble("loss", loss);
        // The bytes are widened to ints so the -1 default keeps its value in the int array.
        int[] f = new int[faces.length];
        for (int i = 0; i < f.length; i++) f[i] = faces[i];
        out.putIntArray("faces", f);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        in.child("energy").ifPresent(buffer::deserialize);
        // An old save without "loss" starts with no leakage owed.
        loss = in.getDoubleOr("loss", 0.0);
        in.getIntArray("faces").ifPresent(f -> {
            // Copies at most six entries and clamps each to a valid index; faces missing from the
            // array stay -1.
            for (int i = 0; i < Math.min(f.length, faces.length); i++)
                faces[i] = (byte) Math.clamp(f[i], -1, SuperconductingCoilBlockEntity.FaceMode.values().length - 1);
        });
    }
}
