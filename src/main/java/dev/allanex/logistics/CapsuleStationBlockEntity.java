/*
 * Runs one station of a capsule network: it holds 9 input and 9 output slots, an energy buffer, a
 * ghost filter and the mode and priority settings. Each server tick it refloods its cached
 * topology from the block in front of its mouth when the CapsuleNetworks epoch changes, or every
 * 20 ticks while the topology is incomplete. It then runs the network if it is the topology's
 * anchor, hands off capsules it still holds if it is not, or unregisters. Other stations reach the
 * anchor's CapsuleNetwork through anchorStation for capsule counts, state and target choice.
 * Settings go through one writeSettings/readSettings pair, shared by saving and pattern sync, and
 * ContainerData exposes read-only values to the menu.
 */
package dev.allanex.logistics;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.colony.PatternDataHolder;
import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.EnergyBuffer;
import dev.allanex.energy.GridMember;
import dev.allanex.processing.MachineInventory;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.MachineBlock;
import dev.allanex.registry.Ticking;
import dev.allanex.storage.CrateBlockEntity;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.Transaction;

import org.jspecify.annotations.Nullable;

/** dev.allanex.logistics.CapsuleStationBlock's block entity: a buffer of 9 input and 9 output slots, a ghost filter,
 *  a SEND / RECEIVE / BOTH mode and a priority. */
public class CapsuleStationBlockEntity extends AllanexBlockEntity implements Ticking, GridMember, JadeInfo, MenuProvider, GeoBlockEntity,
        PatternDataHolder {

    /**
     * SLOTS sizes the input half, the output half and the filter; output slot i sits at index
     * SLOTS + i in inv, as jadeLines reads it.
     */
    public static final int SLOTS = 9;

    /**
     * Ordinal order is relied on: button ids 0 to 2 index Mode.values(), data slot 0 sends the
     * ordinal and the saved "mode" is the ordinal, so reordering changes the meaning of saved and
     * synced values.
     */
    public enum Mode { SEND, RECEIVE, BOTH;
        /**
         * SEND and BOTH send; RECEIVE and BOTH receive.
         */
        public boolean sends() { return this != RECEIVE; }
        public boolean receives() { return this != SEND; }
        public String key() { return "screen.allanex.capsule_station." + name().toLowerCase(Locale.ROOT); }
    }

    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.capsule_station.idle");
    /**
     * Played only when puff() triggers it by the name "puff", registered on the "main" controller.
     */
    private static final RawAnimation PUFF = RawAnimation.begin().thenPlay("animation.capsule_station.puff");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** Input slots first, then output slots. Filled crates are refused. */
    private final MachineInventory inv = new MachineInventory(SLOTS, SLOTS, s -> !CrateBlockEntity.isFilledCrate(s), this::setChanged);
    private final EnergyBuffer energy = new EnergyBuffer(800, 40, 0, this::setChanged);
    /**
     * The ghosts are separate from inv, so preRemoveSideEffects never drops them.
     */
    private final NonNullList<ItemStack> filter = NonNullList.withSize(SLOTS, ItemStack.EMPTY);

    /**
     * Owned by this station, but only ticked as the running network while this station is the
     * anchor; other stations read the anchor's instance.
     */
    private final CapsuleNetwork network = new CapsuleNetwork(this);
    /** Cached topology, refreshed when the dev.allanex.logistics.CapsuleNetworks epoch changes.
     *  An incomplete one is retried every 20 ticks. */
    private CapsuleTopology topology = CapsuleTopology.EMPTY;
    /**
     * Starting at -1 makes the first refreshTopology call flood, unless the epoch itself is -1.
     */
    private int topologyEpoch = -1;
    /**
     * Game time after which an incomplete topology may be flooded again under the same epoch.
     */
    private long retryAt;

    /**
     * These defaults match the fallbacks in readSettings.
     */
    private Mode mode = Mode.RECEIVE;
    private int priority;
    private boolean whitelist = true;
    private boolean matchComponents = false;
    /** Shown as CapsuleNetwork.State.NO_POWER while set. */
    private boolean noPower;

    /**
     * Read-only slots for the menu: 0 mode ordinal, 1 priority, 2 whitelist, 3 matchComponents, 4
     * tube count, 5 station count, 6 capsules in flight, 7 display state ordinal; set ignores
     * writes, since changes arrive through button.
     */
    private final ContainerData data = new ContainerData() {
        @Override public int get(int i) {
            return switch (i) {
                case 0 -> mode.ordinal();
                case 1 -> CapsuleStationBlockEntity.this.priority;
                case 2 -> CapsuleStationBlockEntity.this.whitelist ? 1 : 0;
                case 3 -> CapsuleStationBlockEntity.this.matchComponents ? 1 : 0;
                case 4 -> CapsuleStationBlockEntity.this.topology.tubes.size();
                case 5 -> CapsuleStationBlockEntity.this.topology.stations.size();
                case 6 -> capsulesInFlight();
                // Index 7, and any index outside 0 to 6, reports the display state.
                default -> displayState().ordinal();
            };
        }
        @Override public void set(int i, int v) {}
        @Override public int getCount() { return 8; }
    };

    public CapsuleStationBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.CAPSULE_STATION.get(), pos, state);
    }

    public Direction mouth() {
        return MachineBlock.front(getBlockState());
    }

    public Vec3 mouthPoint() {
        // Centre of the block plus half a unit toward the mouth: a station at (0, 64, 0) facing UP
        // gives (0.5, 65.0, 0.5), the centre of its top face.
        return Vec3.atCenterOf(worldPosition).add(Vec3.atLowerCornerOf(mouth().getUnitVec3i()).scale(0.5));
    }

    // -------- capability / grid / accessors --------

    /** Automation access on every side except the mouth, which belongs to the tube. */
    public @Nullable ResourceHandler<ItemResource> items(@Nullable Direction side) {
        // The mouth side gets no handler, so automation can only reach the buffer from the other
        // five sides.
        return side == mouth() ? null : inv.automation();
    }

    public MachineInventory inventory() { return inv; }
    public EnergyBuffer energy() { return energy; }
    public NonNullList<ItemStack> filter() { return filter; }
    public ContainerData data() { return data; }
    public CapsuleNetwork network() { return network; }
    public CapsuleTopology topology() { return topology; }

    public Mode mode() { return mode; }
    public int priority() { return priority; }

    /**
     * Package-private, so only code in this package sets the flag that displayState reports.
     */
    void setNoPower(boolean on) { noPower = on; }

    public boolean filterEmpty() {
        for (ItemStack f : filter) if (!f.isEmpty()) return false;
        return true;
    }

    /** Whether the stack passes the filter: a whitelist passes listed items, a blacklist everything else.
     *  Listing compares the item, or the item and its components when matchComponents is on. */
    public boolean matches(ItemStack stack) {
        // With every filter slot empty, listed stays false: an empty whitelist passes nothing and
        // an empty blacklist passes everything.
        boolean listed = false;
        for (ItemStack f : filter) {
            if (f.isEmpty()) continue;
            if (matchComponents ? ItemStack.isSameItemSameComponents(f, stack) : ItemStack.isSameItem(f, stack)) { listed = true; break; }
        }
        return whitelist == listed;
    }

    public boolean button(int id) {
        switch (id) {
            // Ids 0, 1 and 2 select SEND, RECEIVE and BOTH by ordinal.
            case 0, 1, 2 -> mode = Mode.values()[id];
            // Priority stays within 0 to 9, the same range readSettings clamps to.
            case 3 -> priority = Math.max(0, priority - 1);
            case 4 -> priority = Math.min(9, priority + 1);
            case 5 -> whitelist = !whitelist;
            case 6 -> matchComponents = !matchComponents;
            default -> { return false; }
        }
        // Only recognised ids mark the block changed and return true.
        setChanged();
        return true;
    }

    /** Sets a one-item ghost of the stack in the filter slot, or clears it for an empty stack. */
    public void setGhost(int i, ItemStack stack) {
        // The ghost is a one-count copy, so later changes to the source stack don't reach the
        // filter.
        filter.set(i, stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1));
        setChanged();
    }

    /** The first input slot holding something, or -1. */
    public int firstInput() {
        // Only indices 0 to SLOTS - 1 are inputs.
        for (int i = 0; i < SLOTS; i++) if (!inv.get(i).isEmpty()) return i;
        return -1;
    }

    /** Whether the outputs have room for the stack on top of the already reserved stacks. */
    public boolean fitsOutput(List<ItemStack> reserved, ItemStack stack) {
        // The reserved list is copied, so the caller's list is left unchanged.
        List<ItemStack> all = new ArrayList<>(reserved);
        all.add(stack);
        return inv.fitsOutputs(all);
    }

    /** Puts a delivered stack into the outputs if all of it fits. */
    public boolean acceptDelivery(ItemStack stack) {
        // The fit check comes first, so a delivery is taken whole or not at all; the copy keeps
        // the caller's stack out of the outputs.
        if (!inv.fitsOutputs(List.of(stack))) return false;
        inv.addOutputs(List.of(stack.copy()));
        return true;
    }

    /** Simulates inserting `others` and then `stack`; true if everything fits. Nothing is committed. */
    public boolean fitsReturn(List<ItemStack> others, ItemStack stack) {
        // The root transaction is never committed, so every simulated insert rolls back when it
        // closes.
        try (Transaction tx = Transaction.openRoot()) {
            // The others go in first, so the stack is checked against the room they would leave.
            for (ItemStack o : others) if (inv.insert(ItemResource.of(o), o.getCount(), tx) < o.getCount()) return false;
            return inv.insert(ItemResource.of(stack), stack.getCount(), tx) == stack.getCount();
        }
    }

    /** Inserts a returned stack in full, or not at all. */
    public boolean acceptReturn(ItemStack stack) {
        try (Transaction tx = Transaction.openRoot()) {
            // A short insert returns before commit, and closing the uncommitted transaction rolls
            // back the partial insert.
            if (inv.insert(ItemResource.of(stack), stack.getCount(), tx) != stack.getCount()) return false;
            tx.commit();
            return true;
        }
    }

    public void puff() {
        triggerAnim("main", "puff");
    }

    // -------- tick --------

    /** The station at the topology's anchor: this one, another one looked up by position, or null. */
    public @Nullable CapsuleStationBlockEntity anchorStation() {
        Long a = topology.anchor();
        // The anchor is a packed BlockPos; the null check comes before the boxed value is unboxed
        // for comparison with this station's position.
        return a == null || level == null ? null
                : a == worldPosition.asLong() ? this
                        : dev.allanex.logistics.CapsuleNetworks.station(level, a);
    }

    public int capsulesInFlight() {
        var a = anchorStation();
        // Without a reachable anchor, the count falls back to this station's own network.
        return a == null ? network.size() : a.network.size();
    }

    public CapsuleNetwork.State displayState() {
        // Check order matters: too large wins, NO_TUBE applies only when the flood finished, and a
        // missing anchor, incomplete flood or unloaded topology reads as PAUSED before power is
        // considered.
        if (topology.tooLarge) return CapsuleNetwork.State.TOO_LARGE;
        if (topology.tubes.isEmpty() && !topology.incomplete) return CapsuleNetwork.State.NO_TUBE;
        var a = anchorStation();
        if (a == null || topology.incomplete || level == null || !topology.loaded(level)) return CapsuleNetwork.State.PAUSED;
        return noPower ? CapsuleNetwork.State.NO_POWER : a.network.state();
    }

    private void refreshTopology(ServerLevel sl) {
        int e = dev.allanex.logistics.CapsuleNetworks.epoch(sl);
        // Example: an incomplete flood at tick 100 sets retryAt to 120, so ticks 101 to 119 skip
        // under the same epoch, and tick 120 floods again.
        if (e == topologyEpoch && (!topology.incomplete || sl.getGameTime() < retryAt)) return;
        topologyEpoch = e;
        retryAt = sl.getGameTime() + 20;
        // The flood starts at the block in front of the mouth, bounded by the configured tube
        // limit.
        topology = dev.allanex.logistics.CapsuleTopology.flood(sl, worldPosition.relative(mouth()), AllanexConfig.TUBE_MAX_NETWORK_TUBES.get());
        network.setTopology(topology);
    }

    @Override public void serverTick() {
        ServerLevel sl = serverLevel();
        refreshTopology(sl);
        // equals against a possibly null anchor yields false instead of an unboxing error.
        boolean anchor = Long.valueOf(worldPosition.asLong()).equals(topology.anchor());

        // An unusable topology stops the tick here; only a network holding capsules is paused,
        // with TOO_LARGE or PAUSED as its state.
        if (topology.tooLarge || topology.incomplete || !topology.loaded(sl)) {
            if (network.holds()) network.pause(sl, topology.tooLarge ? CapsuleNetwork.State.TOO_LARGE
                    : dev.allanex.logistics.CapsuleNetwork.State.PAUSED);
            return;
        }
        // The anchor runs the network; a non-anchor passes held capsules on, and one holding none
        // unregisters.
        if (anchor) network.tickAnchor(sl);
        else if (network.holds()) network.handOff(sl);
        else network.unregister(sl);
    }

    @Override public void clientTick() {
        network.clientTick(level);
    }

    @Override public void setRemoved() {
        if (level != null) {
            // Client removal clears client-side state; server removal unregisters from the
            // network.
            if (level.isClientSide()) network.clientRemove(level);
            else network.unregister(level);
        }
        super.setRemoved();
    }

    /** Drops the buffer contents, bumps the network epoch and tells the network its owner is gone. */
    @Override public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (level instanceof ServerLevel sl) {
            // Every slot of inv, both inputs and outputs, is dropped as a copy.
            for (int i = 0; i < inv.size(); i++) Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), inv.get(i).copy());
            // Bumping the epoch makes every other station reflood on its next tick.
            dev.allanex.logistics.CapsuleNetworks.bump(sl);
            network.ownerRemoved(sl);
        }
    }

    // -------- GridMember --------

    @Override public GridMember.Role gridRole() { return GridMember.Role.CONSUMER; }
    @Override public EnergyBuffer gridBuffer() { return energy; }
    /**
     * Accepts up to 40 per grid request while the buffer has room, otherwise nothing.
     */
    @Override public int gridMaxIn() { return energy.room() > 0 ? 40 : 0; }
    @Override public int gridMaxOut() { return 0; }
    /** Draws only while sending with something in the inputs. */
    @Override public int workDraw() { return mode.sends() && firstInput() >= 0 ? 4 : 0; }

    @Override public boolean gridValid() { return !isRemoved(); }

    // -------- dev.allanex.registry.JadeInfo --------

    @Override public String jadeGroup() { return "logistics"; }

    @Override public void jadeLines(java.util.List<Component> out) {
        int in = 0, outCount = 0;
        // Inputs are summed from index i and outputs from SLOTS + i.
        for (int i = 0; i < SLOTS; i++) { in += inv.get(i).getCount(); outCount += inv.get(SLOTS + i).getCount(); }
        out.add(Component.translatable("jade.allanex.capsule_station", Component.translatable(mode.key()), priority));
        out.add(Component.translatable("jade.allanex.capsule_station_buffers", in, outCount));

        BlockPos next = nextTarget();
        out.add(next == null ? Component.translatable("jade.allanex.capsule_station_no_target")
                : Component.translatable("jade.allanex.capsule_station_target", next.getX(), next.getY(), next.getZ()));

        out.add(Component.translatable("jade.allanex.capsule_station_state", Component.translatable(displayState().key())));
    }

    /** The station the first input stack would be sent to next, or null. */
    private @Nullable BlockPos nextTarget() {
        // A RECEIVE station, or one with empty inputs, gets slot -1 and so no target.
        int slot = mode.sends() ? firstInput() : -1;
        var a = anchorStation();
        if (slot < 0 || a == null || !topology.runnable()) return null;
        // The anchor's network picks the destination for the first input stack, with this
        // station's packed position as the sender.
        var c = a.network.choose(level, inv.get(slot), worldPosition.asLong(), -1);
        return c == null ? null : BlockPos.of(c.station());
    }

    // -------- menu / geo / serialization --------

    @Override public Component getDisplayName() { return getBlockState().getBlock().getName(); }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
        return new CapsuleStationMenu(id, playerInv, this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The controller loops IDLE by default; the triggerable "puff" plays over it when
        // triggered.
        var main = new AnimationController<CapsuleStationBlockEntity>("main", 0, test -> test.setAndContinue(IDLE));
        main.triggerableAnim("puff", PUFF);
        controllers.add(main);
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    // -------- pattern sync --------

    @Override public void writePatternData(ValueOutput out) { writeSettings(out); }
    /**
     * syncNow follows setChanged so clients see pasted settings right away.
     */
    @Override public void readPatternData(ValueInput in) { readSettings(in); setChanged(); syncNow(); }

    private void readSettings(ValueInput in) {
        // A missing filter reads as an empty list; slots past the stored list are cleared and
        // extra entries are ignored.
        List<ItemStack> f = in.read("filter", ItemStack.OPTIONAL_CODEC.listOf()).orElse(List.of());
        for (int i = 0; i < filter.size(); i++) filter.set(i, i < f.size() ? f.get(i) : ItemStack.EMPTY);
        // Out-of-range stored ordinals are clamped: 7 becomes 2 (BOTH), and -1 becomes 0 (SEND).
        this.mode = Mode.values()[Math.clamp(in.getIntOr("mode", Mode.RECEIVE.ordinal()), 0, Mode.values().length - 1)];
        this.priority = Math.clamp(in.getIntOr("priority", 0), 0, 9);
        this.whitelist = in.getBooleanOr("whitelist", true);
        this.matchComponents = in.getBooleanOr("matchComponents", false);
    }

    private void writeSettings(ValueOutput out) {
        // List.copyOf hands the codec an immutable copy of the filter list.
        out.store("filter", ItemStack.OPTIONAL_CODEC.listOf(), List.copyOf(filter));
        out.putInt("mode", mode.ordinal());
        out.putInt("priority", priority);
        out.putBoolean("whitelist", whitelist);
        out.putBoolean("matchComponents", matchComponents);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        writeSettings(out);
        // Each part gets its own child; loadAdditional reads them with ifPresent, so a missing
        // child leaves that part as it is.
        inv.serialize(out.child("inv"));
        energy.serialize(out.child("energy"));
        out.putBoolean("noPower", noPower);
        network.save(out.child("net"));
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        readSettings(in);
        noPower = in.getBooleanOr("noPower", false);
        in.child("inv").ifPresent(inv::deserialize);
        in.child("energy").ifPresent(energy::deserialize);
        in.child("net").ifPresent(network::load);
    }
}
