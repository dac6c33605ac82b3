/*
 * Runs a multiblock energy store whose shared EnergyBuffer is reached either through the grid (as
 * STORAGE) or through six per-face handlers, each gated by a face mode and capped by io(). Each
 * server tick draws coolant, moves the temperature, quenches or recovers, and publishes the
 * transfer totals that gridTransferred collected since the previous tick. It then picks an
 * animation state for the client. The wrench cycles face modes on the centre block and refreshes
 * cached capabilities on every part. Face modes, temperature, quench state, energy, coolant and
 * the linked tender all persist through save and load.
 */
package dev.allanex.energy;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.Allanex;
import dev.allanex.colony.ColonyMemory;
import dev.allanex.config.AllanexConfig;
import dev.allanex.logistics.LinkerRef;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.GuiLayouts;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.MachineBlock;
import dev.allanex.registry.SlotMenu;
import dev.allanex.registry.Ticking;

import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.transfer.energy.EnergyHandler;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

/**
 * SUPERCONDUCTING COIL — a multiblock energy store that joins the grid as STORAGE.
 * 400M FE, 64k FE/t per face (32k when warm), six independently configurable faces.
 * Coolant keeps it cold; without coolant it heats up, and when it reaches the limit it
 * {@link #quenched() quenches}: it explodes with a blast scaled by the stored energy and
 * loses its charge until it has fully cooled down again.
 */
public class SuperconductingCoilBlockEntity extends AllanexBlockEntity
        implements GridMember, Ticking, GeoBlockEntity, JadeInfo, MenuProvider, Wrenchable {

    public static final int CAPACITY = 400_000_000;
    /**
     * Used both as the buffer's own insert and extract limit and as the per-call cap in io(),
     * which halves it to 32768 once warm.
     */
    public static final int IO = 65_536;
    /**
     * Coolant units drawn per tick; the Jade and menu readouts also divide by it to turn units
     * into ticks of cooling left.
     */
    public static final int USE = 2;

    /**
     * Ordinals are what faces stores and what saves hold, and the wrench cycles by ordinal + 1, so
     * reordering these constants would remap saved faces.
     */
    public enum FaceMode {
        NONE, IN, OUT, BOTH;
        public String key() { return "face.allanex." + name().toLowerCase(Locale.ROOT); }
    }

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.superconducting_coil.idle");
    private static final RawAnimation CHARGE = RawAnimation.begin().thenLoop("animation.superconducting_coil.charge");
    private static final RawAnimation WARM = RawAnimation.begin().thenLoop("animation.superconducting_coil.warm");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    private final EnergyBuffer buffer = new EnergyBuffer(CAPACITY, IO, IO, this::setChanged);
    private final CoolantSlots coolant = new CoolantSlots(4, this::setChanged);
    private final LinkerRef tender = new LinkerRef();
    private final byte[] faces = {-1, -1, -1, -1, -1, -1}; // -1 unset → default mode for that face
    /**
     * One handler per Direction ordinal, built in the constructor and reused; face() hides the
     * handler (returns null) while its mode is NONE.
     */
    private final EnergyHandler[] handlers = new EnergyHandler[6];

    /**
     * Temperature in thousandths, kept within 0..1000: at 500 the io() cap halves, and reaching
     * 1000 triggers a quench.
     */
    private int tempMilli;
    /**
     * While set, io() is 0, so neither the faces nor the grid move energy; it clears only once
     * tempMilli is back to 0.
     */
    private boolean quenched;
    private int anim;                 // synced: 0 idle, 1 charging, 2 warm
    /**
     * Stays -1 until the first quench sets it.
     */
    private float lastBlast = -1;
    private int lastIn, lastOut;      // FE moved through the grid during the previous tick
    /**
     * Filled by gridTransferred during a tick and rolled into lastIn/lastOut by the next
     * serverTick.
     */
    private int pendingIn, pendingOut;

    public SuperconductingCoilBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.SUPERCONDUCTING_COIL.get(), pos, state);
        for (Direction d : Direction.values()) handlers[d.ordinal()] = new Face(d);
    }

    public EnergyBuffer buffer() { return buffer; }
    public CoolantSlots coolant() { return coolant; }
    public double temperature() { return tempMilli / 1000.0; }
    public boolean quenched() { return quenched; }
    /**
     * Requires both not being quenched and at least one coolant unit on hand.
     */
    public boolean cold() { return !quenched && coolant.units() > 0; }
    /**
     * For example, tempMilli 600 gives 32768, and a quenched coil gives 0, which throttles both
     * the Face handlers and gridMaxIn/gridMaxOut.
     */
    public int io() { return quenched ? 0 : (tempMilli >= 500 ? IO / 2 : IO); }
    public int lastIn() { return lastIn; }
    public int lastOut() { return lastOut; }
    public float lastBlastPower() { return lastBlast; }

    public FaceMode faceMode(Direction d) {
        byte m = faces[d.ordinal()];
        if (m >= 0) return FaceMode.values()[m];
        // Defaults: the front is a dead interface, every other face is BOTH.
        return d == MachineBlock.front(getBlockState()) ? FaceMode.NONE : FaceMode.BOTH;
    }

    /**
     * A null side returns the raw buffer, skipping the face-mode check and the io() cap that Face
     * applies.
     */
    public @org.jspecify.annotations.Nullable EnergyHandler face(@org.jspecify.annotations.Nullable Direction side) {
        if (side == null) return buffer;
        return faceMode(side) == FaceMode.NONE ? null : handlers[side.ordinal()];
    }

    // ----- tick ----------------------------------------------------------

    @Override
    public void serverTick() {
        // Cooling: drawing 2 coolant units per tick cools it, running dry heats it up.
        boolean wet = coolant.draw(USE) > 0;
        // Cooling runs at 5 per wet tick and heating at 1 per dry tick. From 0, a dry coil
        // quenches after 1000 ticks, while a full 1000 cools back to 0 in 200 wet ticks. Coolant
        // is drawn even while quenched.
        tempMilli = wet ? Math.max(0, tempMilli - 5) : Math.min(1000, tempMilli + 1);

        // The !quenched guard makes the quench fire once per overheating. Because a dry coil only
        // heats, recovery to 0 needs coolant.
        if (!quenched && tempMilli >= 1000) quench();
        else if (quenched && tempMilli == 0) quenched = false; // fully cooled again

        // Publish the transfer totals collected during the last tick.
        lastIn = pendingIn;
        lastOut = pendingOut;
        pendingIn = 0;
        pendingOut = 0;

        // Quenched, or tempMilli at 300 or above, gives warm (2). Otherwise any flow last tick
        // gives charging (1), else idle (0). For example, tempMilli 200 with lastIn 100 gives 1.
        int nowAnim = quenched ? 2 : (tempMilli < 300 ? (lastIn + lastOut > 0 ? 1 : 0) : 2);
        // anim is the value the client animation controller reads, so a change requests a sync.
        if (nowAnim != anim) {
            anim = nowAnim;
            syncThrottled(10);
        } else flushSync(10);
    }

    private void quench() {
        ServerLevel sl = serverLevel();
        Vec3 c = middle();
        // Computed before the drain so the blast reflects the charge. A full buffer gives 6, half
        // gives 4 and an empty buffer gives 2.
        lastBlast = 2f + 4f * buffer.stored() / (float) CAPACITY; // fuller buffer, bigger blast
        sl.explode(null, c.x, c.y, c.z, lastBlast, false,
                AllanexConfig.QUENCH_BREAKS_BLOCKS.get()
                        ? Level.ExplosionInteraction.BLOCK : Level.ExplosionInteraction.NONE);
        // Runs after the explosion so the blast size already used the stored amount.
        buffer.drain(buffer.stored()); // the stored energy is lost
        quenched = true;
        sl.playSound(null, c.x, c.y, c.z, AllanexSounds.of("quench.blast"), SoundSource.BLOCKS, 1f, 1f);
        // Remember the event for the colony and award the linked tender.
        ColonyMemory.at(sl, worldPosition, "quench", Long.toString(worldPosition.asLong()));
        // Credits whichever player last opened the menu, via createMenu.
        tender.award(sl, c, "power/quench");
        Allanex.LOG.info("[grid] superconducting coil at {} quenched (blast power {})",
                worldPosition.toShortString(), String.format(Locale.ROOT, "%.2f", lastBlast));
    }

    /** Centre of the machine's multiblock mass — the quench blast site. */
    public Vec3 middle() {
        // Averages the block centres of every multiblock part. Parts at (0,0,0) and (0,1,0) give
        // (0.5, 1.0, 0.5).
        double x = 0, y = 0, z = 0;
        var parts = ((net.nikdo53.tinymultiblocklib.block.BaseMultiblock) getBlockState().getBlock())
                .getMultiblockShape(level, worldPosition, getBlockState()).getGlobalPositions();
        for (BlockPos p : parts) { x += p.getX() + 0.5; y += p.getY() + 0.5; z += p.getZ() + 0.5; }
        // Floors the divisor at 1, so an empty part list yields (0, 0, 0) instead of a division by
        // zero.
        int n = Math.max(1, parts.size());
        return new Vec3(x / n, y / n, z / n);
    }

    // ----- GridMember ----------------------------------------------------

    @Override public void gridTransferred(int amount) {
        // The sign gives the direction: a negative amount is energy into the coil, so -300 adds
        // 300 to pendingIn, while a positive amount counts as output.
        if (amount < 0) pendingIn += -amount; else pendingOut += amount;
    }
    @Override public GridMember.Role gridRole() { return GridMember.Role.STORAGE; }
    @Override public int gridPriority() { return 2; }
    @Override public EnergyBuffer gridBuffer() { return buffer; }
    /**
     * Both grid limits follow io(), so heat and quenching throttle grid flow exactly as they
     * throttle the faces.
     */
    @Override public int gridMaxOut() { return io(); }
    @Override public int gridMaxIn() { return io(); }
    @Override public boolean gridValid() { return !isRemoved(); }

    // ----- wrench: per-face configuration ----------------------------------

    @Override
    public InteractionResult wrench(ServerPlayer player) {
        StringBuilder b = new StringBuilder();
        // Lists the effective mode of every face under the first letter of its direction, in
        // Direction order, e.g. "d=BOTH u=BOTH n=NONE s=BOTH w=BOTH e=BOTH".
        for (Direction d : Direction.values())
            b.append(d.getName().charAt(0)).append('=').append(faceMode(d).name()).append(' ');
        player.sendOverlayMessage(net.minecraft.network.chat.Component.translatable(
                "message.allanex.coil.faces", b.toString().trim()));
        return InteractionResult.SUCCESS;
    }

    /** Per-face: cycle the clicked face's mode; parts forward to the centre block. */
    @Override
    public InteractionResult wrench(ServerPlayer player, BlockPos clicked, Direction face) {
        // Parts that are not the centre hand off to the centre's entity so one faces array governs
        // the whole multiblock. If no coil entity is found there, this entity handles the click
        // itself.
        if (!isCenter() && level.getBlockEntity(getCenter()) instanceof SuperconductingCoilBlockEntity c)
            return c.wrench(player, clicked, face);
        // Cycles from the effective mode, so a default NONE front becomes IN and BOTH wraps to
        // NONE. After this the face holds an explicit mode and is never -1 again.
        FaceMode next = FaceMode.values()[(faceMode(face).ordinal() + 1) % FaceMode.values().length];
        faces[face.ordinal()] = (byte) next.ordinal();
        setChanged();
        // Capabilities are cached: refresh them on every part of the multiblock.
        for (BlockPos p : ((net.nikdo53.tinymultiblocklib.block.BaseMultiblock) getBlockState().getBlock())
                .getMultiblockShape(level, worldPosition, getBlockState()).getGlobalPositions()) {
            // Forces neighbours to query face() again, so a face switched to NONE disappears and
            // one leaving NONE appears.
            level.invalidateCapabilities(p);
        }
        player.sendOverlayMessage(net.minecraft.network.chat.Component.translatable(
                "message.allanex.coil.face",
                net.minecraft.network.chat.Component.translatable("direction.allanex." + face.getName()),
                net.minecraft.network.chat.Component.translatable(next.key())));
        return InteractionResult.SUCCESS;
    }

    // ----- Jade -------------------------------------------------------------

    @Override public String jadeGroup() { return "power"; }
    @Override public void jadeLines(List<net.minecraft.network.chat.Component> out) {
        // The percentage is computed in long because stored * 100 can reach 40 billion, far beyond
        // int range.
        out.add(Component.translatable("jade.allanex.stored",
                buffer.stored(), buffer.capacity(), buffer.stored() * 100L / buffer.capacity()));
        out.add(Component.translatable("jade.allanex.io", lastIn, lastOut));
        // Units divided by per-tick use, then by 20, gives seconds at 20 ticks per second. For
        // example, 400 units shows 10.
        out.add(Component.translatable("jade.allanex.coolant", coolant.units() / USE / 20));
        // Shows tempMilli as a percentage of the quench threshold, e.g. 473 shows as 47.
        out.add(Component.translatable("jade.allanex.temperature", Math.round(tempMilli / 10.0)));
        if (quenched) out.add(Component.translatable("jade.allanex.quenched"));
    }
    @Override public float jadeProgress() { return buffer.fillRatio(); }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Only the centre drops coolant, so a multiblock spills its slots once, at the removed
        // position, and only on the server.
        if (level == null || level.isClientSide() || !isCenter()) return;
        for (int i = 0; i < coolant.size(); i++) {
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    coolant.get(i).copy());
        }
    }

    // ----- animation ---------------------------------------------------------

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<SuperconductingCoilBlockEntity>("coil", 10, test -> {
            SuperconductingCoilBlockEntity be = test.animatable();
            // Reads the synced anim field, so the client plays whatever state serverTick last
            // chose.
            return test.setAndContinue(be.anim == 2 ? WARM : be.anim == 1 ? CHARGE : IDLE);
        }));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    // ----- menu --------------------------------------------------------------

    @Override
    public Component getDisplayName() {
        return Component.translatable("block.allanex.superconducting_coil");
    }

    /**
     * Read-only view for the menu gauges; writes from the client are ignored. Index 8 and anything
     * beyond fall to the default and return io().
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int i) {
            return switch (i) {
                case 0 -> tempMilli;
                case 1 -> 1000; // quench threshold, for the gauge
                case 2 -> buffer.stored();
                case 3 -> buffer.capacity();
                case 4 -> lastIn;
                case 5 -> lastOut;
                // Ticks of coolant left at USE units per tick.
                case 6 -> coolant.units() / USE;
                case 7 -> quenched ? 1 : 0;
                default -> io();
            };
        }
        @Override
        public void set(int i, int v) { }
        @Override
        public int getCount() { return 9; }
    };

    @Override
    public @Nullable AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        // Opening the menu links the player as the tender rewarded when this coil quenches.
        if (player instanceof ServerPlayer sp) tender.set(sp);
        return new SlotMenu(AllanexMenus.SUPERCONDUCTING_COIL.get(), id, inv, worldPosition,
                coolant, data, GuiLayouts.SUPERCONDUCTING_COIL);
    }

    // ----- persistence -------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        buffer.serialize(out.child("energy"));
        coolant.serialize(out.child("coolant"));
        tender.save(out);
        out.putInt("temp", tempMilli);
        out.putBoolean("quenched", quenched);
        out.putInt("anim", anim);
        // Widens the bytes to ints, keeping -1 for faces still on their default.
        int[] f = new int[faces.length];
        for (int i = 0; i < f.length; i++) f[i] = faces[i];
        out.putIntArray("faces", f);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        in.child("energy").ifPresent(buffer::deserialize);
        in.child("coolant").ifPresent(coolant::deserialize);
        tender.load(in);
        tempMilli = in.getIntOr("temp", 0);
        quenched = in.getBooleanOr("quenched", false);
        anim = in.getIntOr("anim", 0);
        in.getIntArray("faces").ifPresent(f -> {
            // Tolerates arrays of any length: extra entries are ignored, and missing ones leave
            // the current value. Each value is clamped to -1..3, so a stored 7 loads as BOTH.
            for (int i = 0; i < Math.min(f.length, faces.length); i++)
                faces[i] = (byte) Math.clamp(f[i], -1, FaceMode.values().length - 1);
        });
    }

    /**
     * A view onto the shared buffer for one side. It re-reads the face mode on every call, so a
     * wrench change applies even through a cached handler.
     */
    private final class Face implements EnergyHandler {
        private final Direction side;
        Face(Direction side) { this.side = side; }

        @Override public long getAmountAsLong() { return buffer.getAmountAsLong(); }
        @Override public long getCapacityAsLong() { return buffer.getCapacityAsLong(); }

        @Override
        public int insert(int amount, TransactionContext tx) {
            FaceMode m = faceMode(side);
            if (m != FaceMode.IN && m != FaceMode.BOTH) return 0;
            // The request is trimmed to io() before reaching the buffer. A 100000 FE insert passes
            // 65536 while cold and 32768 while warm.
            return buffer.insert(Math.min(amount, io()), tx);
        }

        @Override
        public int extract(int amount, TransactionContext tx) {
            FaceMode m = faceMode(side);
            if (m != FaceMode.OUT && m != FaceMode.BOTH) return 0;
            return buffer.extract(Math.min(amount, io()), tx);
        }
    }
}
