package dev.allanex.logistics;

import dev.allanex.colony.PatternDataHolder;
import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.EnergyBuffer;
import dev.allanex.network.AllanexNetwork;
import dev.allanex.network.TransitDeltaPayload;
import dev.allanex.registry.AllanexAdvancements;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.MachineBlock;
import dev.allanex.registry.Ticking;
import dev.allanex.storage.CrateBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;

/**
 * The Filter (sorting chute) and Splitter (belt splitter) — one block
 * entity, two modes.
 *
 * <p>Items enter the BACK from a belt or Kinetic Arm (which simply request
 * {@code accept(stack)}; there is an 8-item intake and a one-bay segment).
 * At the far edge the router routes: the Filter sends MATCHES to the side
 * face and everything else forward (whitelist or blacklist, item-only or
 * data-component matching). The Splitter alternates per item when in
 * alternate mode, or filters like the Filter when the mode button is on;
 * a full path diverts the item to the other one.
 *
 * <p>The Splitter draws 2 RE per tick, from the belt behind it or its own
 * buffer; the Filter needs no power.
 */
public class FilterBlockEntity extends AllanexBlockEntity implements Ticking, TransitOwner, JadeInfo, MenuProvider, PatternDataHolder {

    public static final int LENGTH = 1000;                       // one bay

    private final boolean splitter;
    private final TransitSegment segment = new TransitSegment(LENGTH);
    private final EnergyBuffer energy = new EnergyBuffer(400, 20, 0, this::setChanged);
    private final NonNullList<ItemStack> filter = NonNullList.withSize(9, ItemStack.EMPTY); // ghost slots
    private final ItemStacksResourceHandler intake = new ItemStacksResourceHandler(1) {
        @Override protected int getCapacity(int index, ItemResource r) { return Math.min(8, super.getCapacity(index, r)); }
        @Override public boolean isValid(int i, ItemResource r) {
            // The intake fills only while the segment is empty, so it never holds a batch that
            // accept() would refuse for occupancy. Filled crates are refused here as well.
            return segment.entries.isEmpty() && !CrateBlockEntity.isFilledCrate(r.toStack(1));
        }
    };
    private final List<TransitDeltaPayload.Op> ops = new ArrayList<>();

    private boolean filterMode;                                  // Splitter: off = alternate, on = filter
    private boolean rightSide;                                   // side face config
    private boolean whitelist = true;
    private boolean matchComponents;
    private boolean nextSide;                                    // alternation state
    private boolean powered;
    private int sorted;                                          // advancement counter

    private FilterBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state, boolean splitter) {
        super(type, pos, state);
        this.splitter = splitter;
    }

    public static FilterBlockEntity splitter(BlockPos pos, BlockState state) {
        return new FilterBlockEntity(AllanexBlockEntities.BELT_SPLITTER.get(), pos, state, true);
    }

    public static FilterBlockEntity sortingChute(BlockPos pos, BlockState state) {
        return new FilterBlockEntity(AllanexBlockEntities.SORTING_CHUTE.get(), pos, state, false);
    }

    public Direction facing() { return MachineBlock.front(getBlockState()); }

    /** Sets whether the side face is on the right or the left. */
    public void setRightSide(boolean right) { rightSide = right; setChanged(); }
    /** The side face: output for matches, the alternate half for the Splitter. */
    public Direction sideDir() {
        return rightSide ? facing().getClockWise() : facing().getCounterClockWise();
    }

    @Override public TransitSegment segment() { return segment; }

    public ItemStacksResourceHandler intake() { return intake; }
    public EnergyBuffer energy() { return energy; }
    public NonNullList<ItemStack> filter() { return filter; }
    public boolean isSplitter() { return splitter; }

    /** Toggle a config button (ids 0..3 in {@link FilterMenu}). */
    public void button(int id) {
        switch (id) {
            // On the Filter this always stays false, so a Filter never enters the Splitter's
            // alternate or filter toggle; only the Splitter flips it.
            case 0 -> filterMode = splitter && !filterMode;
            case 1 -> rightSide = !rightSide;
            case 2 -> whitelist = !whitelist;
            case 3 -> matchComponents = !matchComponents;
            default -> { return; }
        }
        setChanged();
        syncNow();
    }

    /** Ghost-filter stack: the template item, count 1. */
    public void setGhost(int i, ItemStack stack) {
        // The template is stored at count 1, and an empty stack becomes ItemStack.EMPTY.
        filter.set(i, stack.isEmpty() ? ItemStack.EMPTY : stack.copyWithCount(1));
        setChanged();
    }

    /** Does the item pass the filter under the current whitelist/blacklist +
     *  component-matching modes? */
    public boolean matches(ItemStack stack) {
        boolean listed = false;
        for (ItemStack f : filter) {
            if (!f.isEmpty() && (matchComponents
                    ? ItemStack.isSameItemSameComponents(f, stack)
                    : ItemStack.isSameItem(f, stack))) { listed = true; break; }
        }
        // Whitelist sends listed items to the side; blacklist sends unlisted ones. With no ghosts
        // set, a whitelist sends everything forward and a blacklist sends everything to the side.
        return whitelist == listed;
    }

    /** An item being delivered into the back (belt or Kinetic Arm). True on
     *  accept; refused while the segment still holds an item. */
    public boolean accept(ItemStack stack) {
        // Only one entry rides the segment at a time, and at most 8 items, matching the intake
        // capacity. A stack routed to neither face stays at the end, so this keeps refusing until
        // it leaves.
        if (stack.isEmpty() || stack.getCount() > 8 || !segment.entries.isEmpty() || level == null) return false;
        var e = segment.insert(stack.copy(), 0);
        // Op 0 announces the new entry to tracking clients at position 0; op 1 in serverTick()
        // announces its removal.
        ops.add(new TransitDeltaPayload.Op(TransitDeltaPayload.ADD, e.id, e.stack, 0));
        setChanged();
        return true;
    }

    /** Only the Splitter draws 2 RE, from the belt behind first, then its buffer. */
    private boolean pay(ServerLevel sl) {
        if (!splitter) return true;
        BlockPos behind = worldPosition.relative(facing().getOpposite());
        // The belt pays only if it yields the full 2. Otherwise the Splitter's own buffer must
        // supply the full 2 by itself.
        if (sl.getBlockEntity(behind) instanceof BeltBlockEntity belt && belt.lineBuffer().drain(2) == 2) return true;
        return energy.drain(2) == 2;
    }

    @Override
    public void serverTick() {
        ServerLevel sl = serverLevel();
        // Move the intake contents onto the segment.
        if (intake.getAmountAsInt(0) > 0
                && accept(intake.getResource(0).toStack(intake.getAmountAsInt(0))))
            intake.set(0, ItemResource.EMPTY, 0);

        boolean on = pay(sl);
        // The client moves its copy of the segment only while powered, so every change is pushed
        // at once to keep both sides in step.
        if (on != powered) { powered = on; syncNow(); }

        if (on) {
            // This uses the same arguments as clientTick(), so the client's predicted motion
            // matches the server's.
            segment.move(AllanexConfig.BELT_SPEED_PU.get(), 500);
            var front = segment.atEnd();
            // The entry leaves the segment only after a face accepted it; a refused item stays at
            // the end and retries each powered tick.
            if (front != null && route(sl, front.stack)) {
                segment.remove(front.id);
                ops.add(new TransitDeltaPayload.Op(TransitDeltaPayload.REMOVE, front.id, ItemStack.EMPTY, 0));
            }
        }
        if (!ops.isEmpty()) {
            // Ops are batched per tick and copied before clear(), so the payload keeps its own
            // list.
            AllanexNetwork.toTracking(sl, ChunkPos.containing(worldPosition),
                    new TransitDeltaPayload(worldPosition, sl.getGameTime(), List.copyOf(ops)));
            ops.clear();
            setChanged();
        }
    }

    private boolean route(ServerLevel sl, ItemStack stack) {
        BlockPos front = worldPosition.relative(facing());
        BlockPos side = worldPosition.relative(sideDir());
        if (splitter && !filterMode) {
            // Alternation flips only on success: if the current side is
            // full, this item goes to the other side without flipping.
            boolean first = nextSide ? Transport.deliver(sl, side, sideDir(), stack)
                    : Transport.deliver(sl, front, facing(), stack);
            if (first) {
                nextSide = !nextSide;
                sl.playSound(null, worldPosition, AllanexSounds.of("splitter_flip"),
                        SoundSource.BLOCKS, 0.4f, 1.4f);
                return true;
            }
            // The fallback leaves nextSide unchanged, so the next item still tries the intended
            // side first.
            return nextSide ? Transport.deliver(sl, front, facing(), stack)
                    : Transport.deliver(sl, side, sideDir(), stack);
        }
        boolean toSide = matches(stack);
        boolean ok = toSide ? Transport.deliver(sl, side, sideDir(), stack)
                : Transport.deliver(sl, front, facing(), stack);
        if (ok) {
            // Only filter-mode routes count, on both block types. Once the total reaches 256, the
            // award is attempted on every later successful route.
            sorted += stack.getCount();
            if (sorted >= 256)
                AllanexAdvancements.awardNear(sl, Vec3.atCenterOf(worldPosition),
                        "logistics/sorted");
        }
        return ok;
    }

    @Override
    public void clientTick() {
        if (powered) segment.move(AllanexConfig.BELT_SPEED_PU.get(), 500);
    }

    @Override public String jadeGroup() { return "logistics"; }
    @Override public void jadeLines(List<Component> out) {
        // This counts the non-empty ghost slots shown in the tooltip.
        int n = (int) filter.stream().filter(s -> !s.isEmpty()).count();
        out.add(Component.translatable(splitter && !filterMode ? "jade.allanex.filter_alternate" : "jade.allanex.filter_filter",
                Component.translatable(rightSide ? "jade.allanex.side_right" : "jade.allanex.side_left"), n));
    }

    @Override
    public Component getDisplayName() { return getBlockState().getBlock().getName(); }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory inv, Player player) {
        return new FilterMenu(id, inv, this);
    }

    /** Synced config: button states, the side, and the splitter flag.
     *  Read-only on the client. */
    private final ContainerData data = new ContainerData() {
        @Override public int get(int i) {
            return switch (i) {
                case 0 -> filterMode ? 1 : 0;
                case 1 -> rightSide ? 1 : 0;
                case 2 -> whitelist ? 1 : 0;
                case 3 -> matchComponents ? 1 : 0;
                // Index 4, and any index past 3, reports the splitter flag; getCount() exposes 5
                // values.
                default -> splitter ? 1 : 0;
            };
        }
        // Writes are ignored; config changes go through button(), which syncs itself.
        @Override public void set(int i, int v) { }
        @Override public int getCount() { return 5; }
    };
    public ContainerData data() { return data; }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (level instanceof ServerLevel) {
            for (TransitSegment.Entry e : segment.entries)
                Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(), e.stack);
            // The intake is dropped as well, because items can wait there while the segment is
            // occupied.
            Containers.dropItemStack(level, pos.getX(), pos.getY(), pos.getZ(),
                    intake.getResource(0).toStack(intake.getAmountAsInt(0)));
        }
    }

    /** Settings copy/paste: the filter pattern, the modes and the side. */
    @Override
    public void writePatternData(ValueOutput out) {
        // Pattern data carries only configuration. Items in transit, energy, alternation state,
        // the powered flag and the sorted counter are not copied.
        out.store("filter", ItemStack.OPTIONAL_CODEC.listOf(), List.copyOf(filter));
        out.putBoolean("filterMode", filterMode);
        out.putBoolean("right", rightSide);
        out.putBoolean("whitelist", whitelist);
        out.putBoolean("matchComponents", matchComponents);
    }
    @Override
    public void readPatternData(ValueInput in) {
        readSettings(in);
        // A paste changes visible config, so it is saved and synced right away.
        setChanged(); syncNow();
    }

    private void readSettings(ValueInput in) {
        List<ItemStack> f = in.read("filter", ItemStack.OPTIONAL_CODEC.listOf()).orElse(List.of());
        // A shorter list pads the remaining slots with EMPTY, and entries past the 9 slots are
        // ignored.
        for (int i = 0; i < filter.size(); i++) filter.set(i, i < f.size() ? f.get(i) : ItemStack.EMPTY);
        // The defaults match the field initializers, so a missing key restores a fresh block's
        // setting, with whitelist on.
        filterMode = in.getBooleanOr("filterMode", false);
        rightSide = in.getBooleanOr("right", false);
        whitelist = in.getBooleanOr("whitelist", true);
        matchComponents = in.getBooleanOr("matchComponents", false);
    }

    @Override protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        segment.save(out.child("segment"));
        intake.serialize(out.child("intake"));
        energy.serialize(out.child("energy"));
        out.store("filter", ItemStack.OPTIONAL_CODEC.listOf(), List.copyOf(filter));
        out.putBoolean("filterMode", filterMode);
        out.putBoolean("right", rightSide);
        out.putBoolean("whitelist", whitelist);
        out.putBoolean("matchComponents", matchComponents);
        out.putBoolean("nextSide", nextSide);
        out.putBoolean("powered", powered);
        out.putInt("sorted", sorted);
    }
    @Override protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // A missing child leaves that part in its current state.
        in.child("segment").ifPresent(segment::load);
        in.child("intake").ifPresent(intake::deserialize);
        in.child("energy").ifPresent(energy::deserialize);
        readSettings(in);
        nextSide = in.getBooleanOr("nextSide", false);
        powered = in.getBooleanOr("powered", false);
        sorted = in.getIntOr("sorted", 0);
    }
}
