/*
 * Runs a powered cargo station on a mag-rail line. Each server tick it updates an idle clock for
 * its 27 filtered input slots and, every 20 ticks, takes a snapshot of the line. It then chooses
 * one Status by checking, in this order, the line, the input, a target station, a spare empty
 * Crate, stored FE, the sled limit and a rail hold. When the result is READY, the same tick packs
 * all input slots into one Crate, drains the send cost and launches a sled toward the target index
 * that evaluate stored. Arriving crates come back through receive, which unpacks them into the
 * outputs and keeps the empty shell. Loaded stations register their positions in a static
 * per-level set, and all settings, counters and the last line snapshot persist through
 * saveAdditional and loadAdditional.
 */
package dev.allanex.logistics;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;
import com.mojang.serialization.Codec;

import dev.allanex.Allanex;
import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.EnergyBuffer;
import dev.allanex.energy.GridMember;
import dev.allanex.processing.MachineInventory;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.MachineBlock;
import dev.allanex.registry.Ticking;
import dev.allanex.storage.CrateBlockEntity;
import dev.allanex.storage.FallingCrateEntity;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;

import net.minecraft.core.BlockPos;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * Combines the item inventory, the energy buffer and the send logic with grid, Jade, menu and
 * GeckoLib hooks. The mutable state is touched only from server-side paths (serverTick, receive,
 * the screen setters) and is mirrored to clients through syncNow and the ContainerData.
 */
public class MagRailStationBlockEntity extends AllanexBlockEntity implements Ticking, GridMember, JadeInfo, MenuProvider, GeoBlockEntity {
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.mag_rail_station.idle");
    /**
     * A one-shot animation that registerControllers exposes under the trigger name "dock"; send
     * and receive fire it on the "main" controller.
     */
    private static final RawAnimation DOCK = RawAnimation.begin().thenPlay("animation.mag_rail_station.dock");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Slots 0 to 26 hold the input that is packed into a crate. The arrival contents that receive
     * unpacks go through the inventory's output methods instead.
     */
    public static final int SLOTS = 27;
    /** Slot 27 accepts only empty Crates. */
    public static final int CRATE_SLOT = SLOTS;
    public static final int OUT = SLOTS + 1;
    public static final int CAPACITY = 16000;
    public static final int MAX_INPUT = 512;
    /** FE charged to put a sled on the rail (plus the Crate). */
    public static final int SEND_FE = 2000;
    /**
     * Ticks the input must stay non-empty before a partial load is sent; at 20 ticks per second
     * this is the 10 s clock. A full input is sent without waiting.
     */
    public static final int IDLE_SEND = 200;
    /**
     * Longest name or destination kept after clip trims whitespace.
     */
    public static final int NAME_LENGTH = 16;
    /**
     * The crate slot is capped at this count both when items are inserted (getCapacity) and when
     * receive returns shells.
     */
    public static final int CRATE_STACK = 16;

    /** The one state the screen and Jade read. */
    public enum Status {
        READY, WAITING, NO_LINE, LOOP, OVER_CAP, NO_DESTINATION, NO_CRATE, NO_POWER, BUSY, LOCKED;

        /**
         * The translation key is built from the constant's lowercase name, for example NO_POWER
         * gives "state.allanex.mag_rail.no_power".
         */
        public String key() {
            return "state.allanex.mag_rail." + name().toLowerCase(Locale.ROOT);
        }
    }

    /** Positions of the loaded station block entities, per level. */
    private static final Map<Level, Set<BlockPos>> LIVE = new WeakHashMap<>();

    /** The whitelist/blacklist filter. */
    private final NonNullList<ItemStack> filter = NonNullList.withSize(9, ItemStack.EMPTY);
    /**
     * Decides how passes treats a match: true lets only listed items in, false keeps listed items
     * out.
     */
    private boolean whitelist = true;
    /**
     * When set, a filter entry matches only stacks with identical components; otherwise only the
     * item type has to be the same.
     */
    private boolean matchComponents;

    /**
     * Input slots enforce the filter at insertion time, so anything that reaches send has already
     * passed it.
     */
    private final MachineInventory inv = new MachineInventory(SLOTS + 1, SLOTS,
            s -> true, this::setChanged) {
        @Override
        public boolean isValid(int index, ItemResource resource) {
            ItemStack s = resource.toStack(1);
            if (index < SLOTS) {
                // Input slots take anything that passes the filter, except filled Crates.
                return !CrateBlockEntity.isFilledCrate(s) && MagRailStationBlockEntity.this.passes(s);
            }
            // Any index other than the 27 inputs and the crate slot is rejected here.
            return index == CRATE_SLOT && s.is(AllanexItems.CRATE.get()) && !CrateBlockEntity.isFilledCrate(s);
        }

        /** Only the crate slot is capped, to 16. */
        @Override
        protected int getCapacity(int index, ItemResource resource) {
            // For example, if the base capacity for a Crate is 64, the crate slot accepts only
            // min(16, 64) = 16.
            return index == CRATE_SLOT ? Math.min(CRATE_STACK, super.getCapacity(index, resource))
                    : super.getCapacity(index, resource);
        }
    };

    /**
     * gridMaxIn offers MAX_INPUT only while room() is positive, and the station reports no grid
     * output.
     */
    private final EnergyBuffer energy = new EnergyBuffer(CAPACITY, MAX_INPUT, 0, this::setChanged);

    private final LinkerRef linker = new LinkerRef();
    private String name = "";
    /**
     * An empty destination means "the next station along the send direction". A non-empty one is
     * matched exactly against other stations' names.
     */
    private String destination = "";
    /** When the input first went non-empty (game time) — the idle-send 10 s clock. */
    private long inputSince = -1L;

    /**
     * The line index of the chosen target. evaluate writes it and send reads it on the same tick,
     * so send must never run without a fresh evaluate before it.
     */
    private int target = -1;
    private Status status = Status.NO_LINE;
    /** Other stations on this line, by name. */
    private List<String> lineNames = List.of();
    /**
     * Fields 121 to 124 come from the last refresh snapshot. They are shown to players and saved,
     * but evaluate never reads them.
     */
    private int lineRails;
    private int lineStations;
    private int inFlight;
    /**
     * A bit set from refresh: 1 means a sled is heading toward this station, 2 means one is
     * heading away, 3 means both.
     */
    private int lock;
    private int sent;
    private int received;

    /**
     * Slot order is fixed for the screen: energy stored, capacity, status ordinal, in-flight
     * sleds, rails, stations, whitelist flag, match flag. Any index of 7 or more reads
     * matchComponents.
     */
    private final ContainerData data = new ContainerData() {
        @Override
        public int get(int i) {
            return switch (i) {
                case 0 -> energy.stored();
                case 1 -> energy.capacity();
                case 2 -> status.ordinal();
                case 3 -> inFlight;
                case 4 -> lineRails;
                case 5 -> lineStations;
                case 6 -> whitelist ? 1 : 0;
                default -> matchComponents ? 1 : 0;
            };
        }

        @Override
        public void set(int i, int v) {
            // Read-only; changes go through button().
        }

        @Override
        public int getCount() {
            return 8;
        }
    };

    public MagRailStationBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.MAG_RAIL_STATION.get(), pos, state);
    }

    /** Number of loaded stations in a level whose status is LOCKED. */
    public static int levelLocked(Level level) {
        int n = 0;
        // Copying the set first means the loop is unaffected if the live set changes while block
        // entities are looked up. The isLoaded check restricts the scan to positions in loaded
        // chunks.
        for (BlockPos p : java.util.List.copyOf(LIVE.getOrDefault(level, java.util.Set.of()))) {
            // The instanceof and isRemoved checks skip entries whose block is gone or has been
            // replaced.
            if (level.isLoaded(p) && level.getBlockEntity(p) instanceof MagRailStationBlockEntity s
                    && !s.isRemoved() && s.status == Status.LOCKED) {
                n++;
            }
        }
        return n;
    }

    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel sl) {
            // Registration is server-only and keyed weakly by level, so entries disappear with
            // their level; onLoad and setRemoved must stay paired.
            LIVE.computeIfAbsent(sl, k -> new HashSet<>()).add(worldPosition.immutable());
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level instanceof ServerLevel sl) {
            Set<BlockPos> s = LIVE.get(sl);
            if (s != null) s.remove(worldPosition);
        }
    }

    public MachineInventory inventory() {
        return inv;
    }

    public ResourceHandler<ItemResource> items() {
        return inv.automation();
    }

    public EnergyBuffer energy() {
        return energy;
    }

    public ContainerData data() {
        return data;
    }

    public Status status() {
        return status;
    }

    public String name() {
        return name;
    }

    public String destination() {
        return destination;
    }

    public List<String> lineNames() {
        return lineNames;
    }

    public int sent() {
        return sent;
    }

    public int received() {
        return received;
    }

    public NonNullList<ItemStack> filter() {
        return filter;
    }

    /** Sets a filter ghost slot; the stored copy has a count of 1. */
    public void setGhost(int i, ItemStack stack) {
        // Ghost entries are copies with a count of 1, so later changes to the caller's stack do
        // not alter the filter.
        filter.set(i, stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1));
        setChanged();
    }

    /** The whitelist/blacklist test an input slot runs a stack through. */
    public boolean passes(ItemStack stack) {
        boolean any = false;
        boolean listed = false;
        for (ItemStack f : filter) {
            if (f.isEmpty()) continue;
            any = true;
            // Only the first match matters, so the loop stops at it.
            if (matchComponents ? ItemStack.isSameItemSameComponents(f, stack)
                    : ItemStack.isSameItem(f, stack)) {
                listed = true;
                break;
            }
        }
        // An empty filter passes everything. Otherwise a whitelist passes only listed items and a
        // blacklist passes only unlisted ones, for example a listed stack under a blacklist gives
        // false == true, which is false.
        return !any || whitelist == listed;
    }

    public boolean button(int id) {
        // Only ids 2 and 3 mean anything here. Any other id returns false without marking the
        // block changed.
        switch (id) {
            case 2 -> whitelist = !whitelist;
            case 3 -> matchComponents = !matchComponents;
            default -> {
                return false;
            }
        }
        setChanged();
        return true;
    }

    /** Applies the screen's name and destination, records the player as linker and syncs at once. */
    public void setSettings(String newName, String newDestination, ServerPlayer by) {
        // Both strings are trimmed and cut to 16 characters, for example "  Central Depot North "
        // becomes "Central Depot No".
        name = clip(newName);
        destination = clip(newDestination);
        linker.set(by);
        syncNow();
    }

    /** Records the player as this station's linker. */
    public void setLinker(ServerPlayer p) {
        linker.set(p);
    }

    private static String clip(String s) {
        String t = s.strip();
        return t.length() > NAME_LENGTH ? t.substring(0, NAME_LENGTH) : t;
    }

    private boolean inputEmpty() {
        for (int i = 0; i < SLOTS; i++) {
            if (!inv.get(i).isEmpty()) return false;
        }
        return true;
    }

    private boolean inputFull() {
        for (int i = 0; i < SLOTS; i++) {
            if (inv.get(i).isEmpty()) return false;
        }
        return true;
    }

    @Override
    public void serverTick() {
        ServerLevel sl = serverLevel();
        long now = sl.getGameTime();

        // inputSince holds the first tick the input was seen non-empty and goes back to -1
        // whenever it is empty, so the idle clock restarts each time the input refills.
        if (inputEmpty()) inputSince = -1L;
        else if (inputSince < 0L) inputSince = now;

        MagRailLine line = MagRailLine.of(sl, worldPosition);
        // Line snapshots every 20 ticks, phase-offset by position so stations don't all
        // refresh on the same tick.
        if (Math.floorMod(now + worldPosition.asLong(), 20L) == 0L) refresh(sl, line);

        Status before = status;
        // evaluate also writes target, which send relies on just below.
        status = evaluate(sl, line, now);
        // A send happens on the same tick that READY is reached, before any other tick could
        // change the input.
        if (status == Status.READY) send(sl, line);
        // Sync the screen and Jade when the status changes.
        if (status != before) syncNow();
    }

    private Status evaluate(ServerLevel sl, MagRailLine line, long now) {
        // The checks run from the cheapest line-wide conditions to the per-send ones, and the
        // first failure names the status.
        if (line == null || line.size() < 2) return Status.NO_LINE;
        if (line.loop) return Status.LOOP;
        if (line.overCap) return Status.OVER_CAP;
        if (inputEmpty()) return Status.WAITING;
        // Example: with inputSince at 1000 and the input not full, ticks 1000 to 1199 give WAITING
        // because the gap is under 200. Tick 1200 continues on to the target checks.
        if (!inputFull() && now - inputSince < IDLE_SEND) return Status.WAITING;
        int s = line.indexOf(worldPosition);
        target = target(sl, line, s);
        if (target < 0) return Status.NO_DESTINATION;
        // Crate, then FE — the hold starts last.
        if (inv.get(CRATE_SLOT).isEmpty()) return Status.NO_CRATE;
        if (energy.stored() < SEND_FE) return Status.NO_POWER;
        // Counts every sled reported on the line against the configured limit, whichever station
        // sent it.
        if (line.sledsOn(sl).size() >= AllanexConfig.MAG_RAIL_MAX_SLEDS.get()) return Status.BUSY;
        // startHold is called only after every other check has passed. Any result other than NONE
        // is reported as LOCKED.
        return line.startHold(sl, s, target) == MagRailLine.Hold.NONE
                ? Status.READY : Status.LOCKED;
    }

    /**
     * The send direction along the line: toward the neighbouring cell in the column behind the
     * station, else toward the line's end if there is one past this station.
     */
    private int sendDirection(MagRailLine line, int s) {
        // The cell behind the block's front face is the side the station sends toward when a line
        // cell lies in that column.
        BlockPos back = worldPosition.relative(MachineBlock.front(getBlockState()).getOpposite());
        if (s + 1 < line.size() && sameColumn(line.cells.get(s + 1), back)) return 1;
        if (s > 0 && sameColumn(line.cells.get(s - 1), back)) return -1;
        // If neither neighbour lies behind, the station sends toward higher indices whenever a
        // cell exists past it. At the last index it sends toward lower ones, for example s = 4 on
        // a five-cell line gives -1.
        return s + 1 < line.size() ? 1 : -1;
    }

    /** Same x and z, at any height. */
    private static boolean sameColumn(BlockPos a, BlockPos b) {
        return a.getX() == b.getX() && a.getZ() == b.getZ();
    }

    /** First station in {@code dir} from {@code s}, absolute index, or -1. */
    private static int nextStation(MagRailLine line, int s, int dir) {
        // The loop walks outward one cell at a time and stops at either end of the line.
        for (int i = s + dir; i >= 0 && i < line.size(); i += dir) {
            if (line.isStation(i)) return i;
        }
        return -1;
    }

    /**
     * Without a destination, the next station in the send direction, else the other way;
     * with one, the nearest station carrying that name.
     */
    private int target(ServerLevel sl, MagRailLine line, int s) {
        if (destination.isEmpty()) {
            int dir = sendDirection(line, s);
            int next = nextStation(line, s, dir);
            // With no station in the preferred direction, the search retries the other way. It
            // returns -1 only when this is the line's sole station.
            return next >= 0 ? next : nextStation(line, s, -dir);
        }
        int best = -1;
        for (int i : line.stations()) {
            BlockPos p = line.cells.get(i);
            // Stations in unloaded chunks or with other names are skipped, so a named destination
            // can come back as -1 while the station is unloaded.
            if (i != s && sl.isLoaded(p)
                    && sl.getBlockEntity(p) instanceof MagRailStationBlockEntity o
                    && o.name.equals(destination)
                    && (best < 0 || Math.abs(i - s) < Math.abs(best - s))) {
                best = i;
            }
        }
        return best;
    }

    /** Packs the input into a crate, charges the FE and places the sled. */
    private void send(ServerLevel sl, MagRailLine line) {
        int s = line.indexOf(worldPosition);
        // The crate carries the input's contents as its container component.
        List<ItemStack> contents = new ArrayList<>();
        // Every input slot is copied, empty slots included, and then cleared, so the crate carries
        // the whole input in one trip.
        for (int i = 0; i < SLOTS; i++) {
            contents.add(inv.get(i).copy());
            inv.put(i, ItemStack.EMPTY);
        }
        // Takes a single Crate off the crate-slot stack. evaluate has already confirmed the slot
        // is not empty.
        ItemStack crate = inv.get(CRATE_SLOT).copyWithCount(1);
        inv.shrink(CRATE_SLOT, 1);
        crate.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(contents));
        energy.drain(SEND_FE);

        // The route runs from this station's index to the target index chosen this tick.
        MagRailSled.Route route = MagRailSled.Route.of(line.path(s, target), line.railsBetween(s, target));
        ServerPlayer p = linker.resolve(sl);
        // The linker is attached only if resolve finds a player; otherwise the route keeps no
        // linker.
        if (p != null) route.linker.set(p);
        FallingCrateEntity.sled(sl, crate, route);

        triggerAnim("main", "dock");
        // Resetting the clock makes the next partial load wait a full IDLE_SEND again.
        inputSince = -1L;
        sent++;
        Allanex.LOG.info("[mag_rail] {} sent a sled to {} over {} rails",
                worldPosition.toShortString(), line.cells.get(target).toShortString(),
                route.rails());
        setChanged();
    }

    /**
     * Takes an arriving crate: its contents go to the outputs, the emptied shell to the crate
     * slot. Returns whether the machine took it.
     */
    public boolean receive(ItemStack crate) {
        List<ItemStack> contents = new ArrayList<>();
        ItemContainerContents c = crate.get(DataComponents.CONTAINER);
        // Only non-empty stacks are unpacked, so empty slots packed by send leave no gaps in the
        // outputs.
        if (c != null) c.nonEmptyItemCopyStream().forEach(contents::add);
        ItemStack shell = crate.copyWithCount(1);
        // The returned shell is a single Crate with its contents component removed, which lets it
        // stack with, and pass the check for, empty crates.
        shell.remove(DataComponents.CONTAINER);
        ItemStack slot = inv.get(CRATE_SLOT);
        // && binds tighter than ||, so this reads as: the slot is empty, or it holds the same
        // shell below 16.
        boolean crateFits = slot.isEmpty() || ItemStack.isSameItemSameComponents(slot, shell)
                && slot.getCount() < CRATE_STACK;
        // Both checks happen before anything is moved, so a crate is either taken whole or refused
        // with the inventory unchanged. On false the caller keeps the crate.
        if (!crateFits || !inv.fitsOutputs(contents)) return false;
        inv.addOutputs(contents);
        // The crate slot is rebuilt as a copy one larger instead of being grown in place.
        inv.put(CRATE_SLOT, slot.isEmpty() ? shell : slot.copyWithCount(slot.getCount() + 1));
        received++;
        syncNow();
        triggerAnim("main", "dock");
        return true;
    }

    /** Line snapshot for the screen and Jade. */
    private void refresh(ServerLevel sl, MagRailLine line) {
        List<String> names = new ArrayList<>();
        int rails = 0;
        int stations = 0;
        int flying = 0;
        int lk = 0;
        // A missing or looping line leaves every snapshot value at zero or empty.
        if (line != null && !line.loop) {
            rails = line.rails;
            stations = line.stations().size();
            int s = line.indexOf(worldPosition);
            for (int i : line.stations()) {
                BlockPos p = line.cells.get(i);
                if (i == s || !sl.isLoaded(p)
                        || !(sl.getBlockEntity(p) instanceof MagRailStationBlockEntity o)) {
                    continue;
                }
                // The list keeps the first occurrence of each non-empty name of the other loaded
                // stations, in line order.
                if (!o.name.isEmpty() && !names.contains(o.name)) names.add(o.name);
            }
            for (MagRailLine.SledView v : line.sledsOn(sl)) {
                if (v.arrived()) continue; // arrived sleds don't count
                flying++;
                // Bit 1: heading toward this station; bit 2: heading away from it.
                lk |= (s - v.canon()) * v.dir() > 0 ? 1
                        : (v.canon() - s) * v.dir() > 0 ? 2 : 0;
            }
        }
        // The comparison runs before the fields are overwritten, so a sync is sent only when the
        // snapshot actually changed.
        boolean changed = !names.equals(lineNames) || rails != lineRails || stations != lineStations
                || flying != inFlight || lk != lock;
        lineNames = List.copyOf(names);
        lineRails = rails;
        lineStations = stations;
        inFlight = flying;
        lock = lk;
        if (changed) syncNow();
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (level instanceof ServerLevel) {
            // Drops every slot, inputs, crate slot and outputs alike, at the block's centre, and
            // only on the server.
            for (int i = 0; i < inv.size(); i++) {
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                        inv.get(i).copy());
            }
        }
    }

    @Override
    public Role gridRole() {
        return Role.CONSUMER;
    }

    @Override
    public EnergyBuffer gridBuffer() {
        return energy;
    }

    @Override
    public int gridMaxIn() {
        return energy.room() > 0 ? MAX_INPUT : 0;
    }

    @Override
    public int gridMaxOut() {
        return 0;
    }

    @Override
    public int workDraw() {
        // Reports a nonzero draw only while the input holds items.
        return inputEmpty() ? 0 : 10;
    }

    @Override
    public boolean gridValid() {
        return !isRemoved();
    }

    // --- Jade ---------------------------------------------------------------------------------

    @Override
    public String jadeGroup() {
        return "logistics";
    }

    @Override
    public void jadeLines(List<Component> out) {
        out.add(Component.translatable("jade.allanex.mag_rail.name",
                name.isEmpty() ? Component.translatable("jade.allanex.mag_rail.unnamed")
                        : Component.literal(name)));
        out.add(Component.translatable("jade.allanex.mag_rail.destination",
                destination.isEmpty() ? Component.translatable("screen.allanex.mag_rail.next")
                        : Component.literal(destination)));
        out.add(Component.translatable("jade.allanex.mag_rail.in_flight", inFlight));
        // The lock bits map to labels as 1 inbound, 2 outbound and 3 both. Zero, or any other
        // value, shows as none.
        String lk = switch (lock) {
            case 1 -> "inbound";
            case 2 -> "outbound";
            case 3 -> "both";
            default -> "none";
        };
        out.add(Component.translatable("jade.allanex.mag_rail.lock",
                Component.translatable("jade.allanex.mag_rail.lock." + lk)));
        // The normal states READY and WAITING add no status line.
        if (status != Status.READY && status != Status.WAITING) {
            out.add(Component.translatable(status.key()));
        }
    }

    @Override
    public float jadeProgress() {
        return energy.fillRatio();
    }

    @Override
    public Component getDisplayName() {
        return getBlockState().getBlock().getName();
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
        return new MagRailStationMenu(id, playerInv, this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        AnimationController<MagRailStationBlockEntity> main = new AnimationController<>("main", 0,
                test -> test.setAndContinue(IDLE));
        // The names "main" and "dock" have to match the strings passed to triggerAnim in send and
        // receive.
        main.triggerableAnim("dock", DOCK);
        controllers.add(main);
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        inv.serialize(out.child("inv"));
        energy.serialize(out.child("energy"));
        linker.save(out);
        out.putString("name", name);
        out.putString("destination", destination);
        // The filter is written as a plain nine-entry list, with empty entries kept so positions
        // survive.
        out.store("filter", ItemStack.OPTIONAL_CODEC.listOf(), List.copyOf(filter));
        out.putBoolean("whitelist", whitelist);
        out.putBoolean("matchComponents", matchComponents);
        out.putLong("inputSince", inputSince);
        out.putInt("status", status.ordinal());
        out.store("lineNames", Codec.STRING.listOf(), lineNames);
        out.putInt("lineRails", lineRails);
        out.putInt("lineStations", lineStations);
        out.putInt("inFlight", inFlight);
        out.putInt("lock", lock);
        out.putInt("sent", sent);
        out.putInt("received", received);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Missing child entries leave the inventory and energy as they were built.
        in.child("inv").ifPresent(inv::deserialize);
        in.child("energy").ifPresent(energy::deserialize);
        linker.load(in);
        name = in.getStringOr("name", "");
        destination = in.getStringOr("destination", "");
        List<ItemStack> f = in.read("filter", ItemStack.OPTIONAL_CODEC.listOf()).orElse(List.of());
        // Saved filter lists are padded with empty stacks or cut to nine entries, so the filter
        // always keeps its fixed size.
        for (int i = 0; i < filter.size(); i++) {
            filter.set(i, i < f.size() ? f.get(i) : ItemStack.EMPTY);
        }
        whitelist = in.getBooleanOr("whitelist", true);
        matchComponents = in.getBooleanOr("matchComponents", false);
        inputSince = in.getLongOr("inputSince", -1L);
        // Clamping keeps an out-of-range saved ordinal from throwing. A missing status loads as
        // READY, the first constant, until the next evaluate replaces it.
        status = Status.values()[Math.clamp(in.getIntOr("status", 0), 0, Status.values().length - 1)];
        lineNames = List.copyOf(in.read("lineNames", Codec.STRING.listOf()).orElse(List.of()));
        lineRails = in.getIntOr("lineRails", 0);
        lineStations = in.getIntOr("lineStations", 0);
        inFlight = in.getIntOr("inFlight", 0);
        lock = in.getIntOr("lock", 0);
        sent = in.getIntOr("sent", 0);
        received = in.getIntOr("received", 0);
    }
}
