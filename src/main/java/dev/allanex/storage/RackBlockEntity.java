/*
 * Models a storage rack that holds a fixed number of crate positions, each a 27-slot item handler,
 * joined into one combined handler that the colony reads and writes. Every contents change
 * recounts the stored weight in quarter-units, derives a bend stage from the ratio of weight to
 * the rack's rating against config thresholds, syncs that state and notifies Warehouses. Server
 * ticks play staged creaks and, at stage 3, count toward a timed collapse; impacts add short-lived
 * load that can trigger a collapse at once. A collapse removes the block, throws each crate out as
 * a falling entity, records the event and brings down a rack directly above. Saved data keeps
 * crate presence, shells, contents, critical ticks and peak ratio, while load and stage are
 * recounted on load.
 */
package dev.allanex.storage;

import dev.allanex.Allanex;
import dev.allanex.colony.ColonyMemory;
import dev.allanex.colony.ColonySensors;
import dev.allanex.colony.ColonyStorage;
import dev.allanex.config.AllanexConfig;
import dev.allanex.network.AllanexNetwork;
import dev.allanex.network.RackStatePayload;
import dev.allanex.registry.AllanexAdvancements;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.MachineBlock;
import dev.allanex.registry.Ticking;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.NonNullList;
import net.minecraft.core.component.DataComponents;
import net.minecraft.core.particles.BlockParticleOption;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.sounds.SoundSource;
import net.minecraft.tags.TagKey;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.component.ItemContainerContents;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.transfer.CombinedResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;

/**
 * The rack: a row of crate positions; filled crates can't be put inside a position. Strain is derived
 * from what's stored; past config thresholds the shelves bend, then overload into a timed collapse
 * that scatters the crates.
 */
public class RackBlockEntity extends AllanexBlockEntity implements MenuProvider, JadeInfo, ColonyStorage, ColonySensors.Member, Ticking {

    /**
     * Load-class tags read by unitsQ; they are tested in the order heavy, machine, dense, light,
     * and the first match sets the per-item weight.
     */
    public static final TagKey<Item> LIGHT   = TagKey.create(Registries.ITEM, Allanex.id("load/light"));
    public static final TagKey<Item> DENSE   = TagKey.create(Registries.ITEM, Allanex.id("load/dense"));
    public static final TagKey<Item> MACHINE = TagKey.create(Registries.ITEM, Allanex.id("load/machine"));
    public static final TagKey<Item> HEAVY   = TagKey.create(Registries.ITEM, Allanex.id("load/heavy"));

    /** Slots per crate position. */
    public static final int CRATE_SLOTS = 27;
    /** Empty-shell weight of one crate, in quarter-units. */
    public static final int SHELL_Q = 32;

    /** One crate position: the crate shell bookkeeping plus its contents. */
    private final class Position extends ItemStacksResourceHandler {
        /**
         * When false, isValid rejects every insertion, so a position without a crate accepts no
         * items.
         */
        boolean present;
        /**
         * The crate item itself, kept at count 1 with its CONTAINER component removed, so crate(i)
         * can rebuild the stack with its other components.
         */
        ItemStack shell = ItemStack.EMPTY;

        Position() { super(CRATE_SLOTS); }

        @Override public boolean isValid(int index, ItemResource resource) {
            // Also refuses filled crates, checked on a one-item stack of the resource, so crates
            // cannot nest inside a position.
            return present && !CrateBlockEntity.isFilledCrate(resource.toStack(1));
        }
        @Override protected void onContentsChanged(int index, ItemStack previousContents) {
            // While setCrate writes all 27 slots, bulk skips this per-slot recount; setCrate then
            // calls contentsChanged once at the end.
            if (!bulk) contentsChanged();
        }
    }

    /**
     * Length is fixed at construction from the block; the save keys "present", "shell" and "crate"
     * are suffixed with these indices.
     */
    private final Position[] positions;
    /** Suppress per-slot recompute/sync while a whole crate is being swapped in. */
    private boolean bulk;
    /**
     * Exposed through both colonyItems and items; slots follow the order of the positions array.
     */
    private final CombinedResourceHandler<ItemResource> items;

    /** All contents, in quarter-units; recounted from the positions. */
    private int loadQ;
    /** Bend stage 0..3, mirrored on the block state's bend property. */
    private int stage;
    /**
     * Server ticks spent at stage 3; reset to 0 whenever the stage drops below 3, and saved so a
     * countdown survives a reload.
     */
    private int criticalTicks;
    /** Transient impact load (quarter-units), expires at impactUntil. */
    private int impactQ;
    /**
     * Game time at which impactQ is cleared; every new impact moves it to 40 ticks after the
     * current time.
     */
    private long impactUntil;
    /**
     * Highest ratio seen, including impact ratios; it appears in the collapse log line and is
     * saved.
     */
    private double peakRatio;
    /**
     * Set once a collapse begins; it stops ticking, impacts and repeated collapses, keeps
     * neighbours from being picked as throw targets, and stops preRemoveSideEffects from dropping
     * the crates a second time.
     */
    private boolean collapsing;

    /**
     * Read-only menu data, since set ignores writes: index 0 is load in whole tier units
     * (truncated), 1 rating, 2 stage, 3 seconds left, and 4 or any other index the position count.
     */
    private final ContainerData data = new ContainerData() {
        public int get(int i) {
            return switch (i) {
                case 0 -> loadQ / 4;
                case 1 -> rating();
                case 2 -> stage;
                case 3 -> secondsLeft();
                default -> positions.length;
            };
        }
        public void set(int i, int v) {}
        public int getCount() { return 5; }
    };

    public RackBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state) {
        super(type, pos, state);
        // Uses two positions when the block is not a RackBlock.
        int n = state.getBlock() instanceof RackBlock rb ? rb.positions : 2;
        this.positions = new Position[n];
        for (int i = 0; i < n; i++) this.positions[i] = new Position();
        this.items = new CombinedResourceHandler<>(positions);
    }

    private RackBlock rack() { return (RackBlock) getBlockState().getBlock(); }

    /** Bearing capacity in tier units, from the rack block. */
    public int rating() { return rack().rating; }
    public int positionCount() { return positions.length; }
    /** Stored load in tier units (quarters / 4). */
    public double load() { return loadQ / 4.0; }
    /** Fraction of bearing capacity in use. */
    public double ratio() { return loadQ / (4.0 * rating()); }
    public int stage() { return stage; }
    /**
     * Rounds the remaining ticks up to whole seconds: with 200 collapse ticks and 150 critical
     * ticks, (200 - 150 + 19) / 20 = 3. Returns 0 outside stage 3.
     */
    public int secondsLeft() {
        return stage == 3
                ? Math.max(0, (AllanexConfig.RACK_COLLAPSE_TICKS.get() - criticalTicks + 19) / 20) : 0;
    }
    /** Client-side mirror, fed by RackStatePayload. */
    public void clientState(int stage, int secondsLeft) { this.stage = stage; clientSeconds = secondsLeft; }
    /**
     * Written only through clientState; server code reads secondsLeft instead.
     */
    private int clientSeconds;
    public int clientSecondsLeft() { return clientSeconds; }

    public int crateCount() {
        int n = 0;
        for (Position p : positions) n += p.present ? 1 : 0;
        return n;
    }
    public ContainerData data() { return data; }

    public boolean present(int i) { return positions[i].present; }
    /** The inventory of one crate position. */
    public ItemStacksResourceHandler position(int i) { return positions[i]; }

    /** A position's crate as an item stack carrying its contents. */
    public ItemStack crate(int i) {
        Position p = positions[i];
        if (!p.present) return ItemStack.EMPTY;
        // Lists all 27 slots, empty ones included, so slot order survives in the CONTAINER
        // component; the result is a fresh copy of the shell.
        List<ItemStack> list = new ArrayList<>();
        for (int s = 0; s < CRATE_SLOTS; s++)
            list.add(p.getResource(s).toStack(p.getAmountAsInt(s)));
        ItemStack out = p.shell.copyWithCount(1);
        out.set(DataComponents.CONTAINER, ItemContainerContents.fromItems(list));
        return out;
    }

    /** Place (or clear, if empty) a crate together with its contents. */
    public void setCrate(int i, ItemStack stack) {
        Position p = positions[i];
        // An empty stack clears the position; otherwise the shell keeps one item without its
        // CONTAINER, and a stack that lacks that component leaves every slot empty.
        p.present = !stack.isEmpty();
        p.shell = p.present ? stack.copyWithCount(1) : ItemStack.EMPTY;
        p.shell.remove(DataComponents.CONTAINER);
        NonNullList<ItemStack> nl = NonNullList.withSize(CRATE_SLOTS, ItemStack.EMPTY);
        ItemContainerContents c = stack.isEmpty() ? null : stack.get(DataComponents.CONTAINER);
        if (c != null) c.copyInto(nl);
        // Every slot is overwritten, so any earlier contents of this position are replaced, not
        // merged.
        bulk = true;
        for (int s = 0; s < CRATE_SLOTS; s++)
            p.set(s, ItemResource.of(nl.get(s)), nl.get(s).getCount());
        bulk = false;
        contentsChanged();
    }

    /** Import a whole crate stack into the first free position. */
    public boolean insertCrate(ItemStack crate) {
        // Uses the lowest free index; returns false and changes nothing when every position is
        // occupied.
        for (int i = 0; i < positions.length; i++) if (!positions[i].present) { setCrate(i, crate); return true; }
        return false;
    }

    // ---- load model (quarter-units) ----
    /** Stack weight in quarters per item: heavy 36, machine or block-entity block 32, dense 4, normal 2, light 1. */
    public static int unitsQ(ItemStack st) {
        if (st.isEmpty()) return 0;
        // Heavy is tested first, so a heavy-tagged machine weighs 36. For example, 10 untagged
        // items that are not block-entity blocks weigh 10 × 2 = 20 quarters, which is 5 tier
        // units.
        int per = st.is(HEAVY) ? 36
                : (st.is(MACHINE) || (st.getItem() instanceof BlockItem bi && bi.getBlock() instanceof EntityBlock)) ? 32
                : st.is(DENSE) ? 4 : st.is(LIGHT) ? 1 : 2;
        return per * st.getCount();
    }

    /** Quarters carried by one filled crate (shell + contents). */
    public static int crateQ(ItemStack crate) {
        // The shell counts even when the crate is empty: a crate holding 64 plain items weighs 32
        // + 128 = 160 quarters, or 40 tier units.
        int q = SHELL_Q;
        ItemContainerContents c = crate.get(DataComponents.CONTAINER);
        if (c != null) q += c.nonEmptyItemCopyStream().mapToInt(RackBlockEntity::unitsQ).sum();
        return q;
    }

    /**
     * Same weights as crateQ, but read from the live slots; positions without a crate add nothing.
     */
    private int computeLoadQ() {
        int q = 0;
        for (Position p : positions) if (p.present) {
            q += SHELL_Q;
            for (int s = 0; s < CRATE_SLOTS; s++) q += unitsQ(p.getResource(s).toStack(p.getAmountAsInt(s)));
        }
        return q;
    }

    @Override public ResourceHandler<ItemResource> colonyItems() { return items; }

    /**
     * Order matters: load is recounted before peak and stage read it, and setChanged marks the
     * entity for saving. Only on the server are clients synced and Warehouses told about the
     * change.
     */
    private void contentsChanged() {
        loadQ = computeLoadQ();
        peakRatio = Math.max(peakRatio, ratio());
        updateStage();
        setChanged();
        if (level instanceof ServerLevel sl) { syncNow(); Warehouses.rackChanged(sl, worldPosition); }
    }

    @Override public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel sl) Warehouses.layoutChanged(sl, worldPosition);
    }

    /**
     * Thresholds are fractions of capacity, and a ratio exactly on a boundary goes to the lower
     * stage. With bend 1.0 and critical 1.5: a ratio of 0.9 gives 0, 1.2 gives 1 (up to 1.25), 1.4
     * gives 2, and 1.6 gives 3.
     */
    private int stageFor(double r) {
        double bend = AllanexConfig.RACK_BEND_THRESHOLD.get(), crit = AllanexConfig.RACK_CRITICAL_THRESHOLD.get();
        if (r <= bend) return 0;
        if (r <= (bend + crit) / 2) return 1;
        if (r <= crit) return 2;
        return 3;
    }

    /**
     * Runs only when the stage changes. Rising to 3 keeps the current criticalTicks, while any
     * lower stage resets it. The block's BEND property is written only if present and different,
     * and the payload carries the ratio in thousandths. Both steps are skipped during a collapse.
     */
    private void updateStage() {
        int s = stageFor(ratio());
        if (s == stage) return;
        stage = s;
        if (s < 3) criticalTicks = 0;
        if (level instanceof ServerLevel sl && !collapsing) {
            BlockState st = getBlockState();
            if (st.hasProperty(RackBlock.BEND) && st.getValue(RackBlock.BEND) != s)
                sl.setBlock(worldPosition, st.setValue(RackBlock.BEND, s), Block.UPDATE_CLIENTS);
            AllanexNetwork.toTracking(sl, ChunkPos.containing(worldPosition),
                    new RackStatePayload(worldPosition, s, (int) Math.round(ratio() * 1000), secondsLeft()));
        }
    }

    @Override
    public void serverTick() {
        ServerLevel sl = serverLevel();
        if (sl == null || collapsing) return;
        long now = sl.getGameTime();
        // Expired impact load is cleared before the stage check, so it also clears at stage 0.
        // impactQ never feeds the stage; only impact() reads it.
        if (impactQ > 0 && now >= impactUntil) impactQ = 0;
        if (stage == 0) return;
        // staged creak: more frequent the higher the stage, near-constant under overload
        int period = stage == 1 ? 200 : stage == 2 ? 100 : 40;
        // Adding the packed position offsets the timing, so neighbouring racks at the same stage
        // usually creak on different ticks.
        if ((now + worldPosition.asLong()) % period == 0) {
            sl.playSound(null, worldPosition, AllanexSounds.of("rack_creak"), SoundSource.BLOCKS,
                    0.8f, 0.5f);
            Vec3 c = Vec3.atCenterOf(worldPosition);
            if (stage >= 2) sl.sendParticles(ParticleTypes.DUST_PLUME, c.x, c.y, c.z,
                    6, 0.3, 0.3, 0.3, 0.01);
            if (stage == 3) sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, getBlockState()),
                    c.x, c.y, c.z, 8, 0.3, 0.4, 0.3, 0.05);
        }
        // Each stage-3 tick advances the countdown, and every 20 ticks a payload refreshes the
        // client's seconds display. Collapse fires once the configured tick count is reached.
        if (stage == 3) {
            criticalTicks++;
            if (criticalTicks % 20 == 0)
                AllanexNetwork.toTracking(sl, ChunkPos.containing(worldPosition),
                        new RackStatePayload(worldPosition, stage, (int) Math.round(ratio() * 1000), secondsLeft()));
            if (criticalTicks >= AllanexConfig.RACK_COLLAPSE_TICKS.get())
                collapse("overload");
        }
    }

    /** External impact load; collapses at once if it pushes the ratio past the impact threshold. */
    public void impact(int q) {
        ServerLevel sl = serverLevel();
        if (sl == null || collapsing) return;
        impactQ += q;
        // Impacts stack: each call adds its load and pushes the expiry to 40 ticks from now. With
        // 80 quarters stored, rating 20 (80 quarters of capacity) and a 40-quarter impact, r = 120
        // / 80 = 1.5.
        impactUntil = sl.getGameTime() + 40; // ~2s envelope
        double r = (loadQ + impactQ) / (4.0 * rating());
        peakRatio = Math.max(peakRatio, r);
        if (r > AllanexConfig.RACK_IMPACT_THRESHOLD.get()) collapse("impact");
    }

    // ---- collapse ----

    /**
     * Tear the rack down: remove the block, drop its salvage and fling every crate out
     * (along the row toward a neighbouring rack when there is one, away from a backing wall,
     * or in a random direction otherwise), then record the event and take down a rack stacked
     * on top. When collapses are disabled, only the "support" cause still breaks the block.
     */
    public void collapse(String cause) {
        ServerLevel sl = serverLevel();
        // The collapsing guard also ends recursion when racks cascade.
        if (sl == null || collapsing) return;
        if (!AllanexConfig.RACK_COLLAPSE_ENABLED.get()) {
            // collapses disabled: only a lost support still breaks the block
            if (cause.equals("support")) sl.destroyBlock(worldPosition, true);
            return;
        }
        // Set before the block is removed, so the removal hooks skip their crate drops and the
        // stage code leaves the block state alone.
        collapsing = true;
        BlockState state = getBlockState();
        Direction front = MachineBlock.front(state);
        Vec3 c = Vec3.atCenterOf(worldPosition);
        sl.playSound(null, worldPosition, AllanexSounds.of("rack_collapse"), SoundSource.BLOCKS,
                1.2f, 0.5f);
        sl.sendParticles(new BlockParticleOption(ParticleTypes.BLOCK, state), c.x, c.y, c.z,
                40, 0.4, 0.5, 0.4, 0.1);
        sl.sendParticles(ParticleTypes.DUST_PLUME, c.x, c.y, c.z, 16, 0.4, 0.5, 0.4, 0.02);

        // Empty positions stay in the list as EMPTY, so each crate's index still sets its launch
        // height.
        List<ItemStack> crates = new ArrayList<>();
        for (int i = 0; i < positions.length; i++) {
            crates.add(crate(i));
        }
        // the row start and surroundings, for the log, the memory and the throw direction
        BlockPos rowStart = rowStart(sl, state, front);
        String id = BuiltInRegistries.BLOCK.getKey(state.getBlock()).getPath();
        BlockPos back = worldPosition.relative(front.getOpposite());
        // Counts as a wall when the block behind has a sturdy face turned toward the rack.
        boolean wall = sl.getBlockState(back).isFaceSturdy(sl, back, front);
        Direction along = front.getCounterClockWise();
        RackBlockEntity left = sl.getBlockEntity(worldPosition.relative(along))
                instanceof RackBlockEntity l && !l.collapsing ? l : null;
        RackBlockEntity right = sl.getBlockEntity(worldPosition.relative(along.getOpposite()))
                instanceof RackBlockEntity r && !r.collapsing ? r : null;
        // With no neighbouring rack the result is null. With only one, crates are thrown toward
        // it. With both, they go toward the one whose ratio is higher, and a tie goes to the left
        // side.
        Direction toward = left == null ? (right == null ? null : along.getOpposite())
                : (right != null && !(left.ratio() >= right.ratio()) ? along.getOpposite() : along);
        Allanex.LOG.info("[rack] {} at {} collapsed ({}): peak {}%, {} crates", id,
                worldPosition.toShortString(), cause, Math.round(peakRatio * 100), crateCount());
        // remove the rack and drop its salvage
        sl.removeBlock(worldPosition, false);
        Containers.dropItemStack(sl, c.x, c.y, c.z, rack().salvage());
        RandomSource rnd = sl.getRandom();
        for (int i = 0; i < crates.size(); i++) {
            ItemStack cr = crates.get(i);
            if (cr.isEmpty()) continue;
            double speed, ang;
            if (toward != null) {
                // Toward a neighbour the throw is fast with a ±0.1 rad spread; against a wall it
                // is slow and within ±0.3 rad of the front; otherwise it is slow in any direction.
                speed = 0.35 + rnd.nextDouble() * 0.05;
                ang = Math.atan2(toward.getStepZ(), toward.getStepX()) + (rnd.nextDouble() - 0.5) * 0.2;
            } else if (wall) {
                speed = 0.05 + rnd.nextDouble() * 0.1; // slow, away from the wall
                ang = Math.atan2(front.getStepZ(), front.getStepX()) + (rnd.nextDouble() - 0.5) * 0.6;
            } else {
                speed = 0.05 + rnd.nextDouble() * 0.1;
                ang = rnd.nextDouble() * Math.PI * 2;
            }
            // Heights are staggered by index: with 3 positions, crates start at y + 0.05, about y
            // + 0.38 and about y + 0.72.
            Vec3 start = new Vec3(c.x, worldPosition.getY() + 0.05 + i * (1.0 / positions.length), c.z);
            FallingCrateEntity.collapse(sl, start,
                    new Vec3(Math.cos(ang) * speed, 0.05, Math.sin(ang) * speed), cr);
        }
        // record the collapse and award nearby players
        ColonyMemory.at(sl, worldPosition, "rack_collapse",
                id + "@" + worldPosition.toShortString() + " row " + rowStart.toShortString());
        // Players near the rack's centre receive the collapse advancement.
        AllanexAdvancements.awardNear(sl, c, "logistics/rack_collapse");
        // a rack stacked on top goes down with it
        BlockPos up = worldPosition.above();
        // The rack above collapses with cause "cascade"; its own guards then apply.
        if (sl.getBlockEntity(up) instanceof RackBlockEntity above) above.collapse("cascade");
    }

    /** The row this rack is in (leftmost position), walking the front-relative left axis. */
    private BlockPos rowStart(ServerLevel sl, BlockState state, Direction front) {
        Direction along = front.getCounterClockWise();
        BlockPos p = worldPosition;
        // Walks at most 64 blocks along the left axis while the same block continues, and returns
        // the last match.
        for (int i = 0; i < 64 && sl.getBlockState(p.relative(along)).is(state.getBlock()); i++)
            p = p.relative(along);
        return p.immutable();
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (level instanceof ServerLevel sl) Warehouses.layoutChanged(sl, pos);
        // On an ordinary removal, each crate drops with its contents at the block centre; a
        // collapse has already thrown them.
        if (level instanceof ServerLevel && !collapsing)
            for (int i = 0; i < positions.length; i++) {
                ItemStack cr = crate(i);
                if (!cr.isEmpty()) Containers.dropItemStack(level,
                        pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, cr);
            }
    }

    public ResourceHandler<ItemResource> items() { return items; }

    @Override public Set<ColonySensors.Kind> colonyKinds() { return Set.of(ColonySensors.Kind.STORAGE); }

    @Override public String jadeGroup() { return "logistics"; }

    @Override
    public void jadeLines(List<net.minecraft.network.chat.Component> out) {
        out.add(net.minecraft.network.chat.Component.translatable("jade.allanex.rack.load",
                Math.round(load()), rating(), Math.round(ratio() * 100)));
        out.add(net.minecraft.network.chat.Component.translatable("jade.allanex.rack.stage", stage));
        if (stage == 3)
            out.add(net.minecraft.network.chat.Component.translatable(
                    "jade.allanex.rack.collapse_in", secondsLeft()));
        out.add(net.minecraft.network.chat.Component.translatable("jade.allanex.rack.crates",
                crateCount(), positions.length));
    }

    @Override
    public float jadeProgress() { return (float) Math.min(1.0, ratio()); }

    @Override
    public Component getDisplayName() { return Component.translatable(getBlockState().getBlock().getDescriptionId()); }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
        return new RackMenu(id, playerInv, this);
    }

    // ---- persistence ----

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        for (int i = 0; i < positions.length; i++) {
            Position p = positions[i];
            out.putBoolean("present" + i, p.present);
            // The shell is written only for occupied positions, but slot contents are serialized
            // for every position.
            if (p.present) out.store("shell" + i, ItemStack.CODEC, p.shell);
            p.serialize(out.child("crate" + i));
        }
        out.putInt("critical", criticalTicks);
        out.putDouble("peak", peakRatio);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        for (int i = 0; i < positions.length; i++) {
            Position p = positions[i];
            p.present = in.getBooleanOr("present" + i, false);
            p.shell = p.present
                    ? in.read("shell" + i, ItemStack.CODEC).orElse(new ItemStack(AllanexItems.CRATE.get()))
                    : ItemStack.EMPTY;
            in.child("crate" + i).ifPresent(p::deserialize);
        }
        criticalTicks = in.getIntOr("critical", 0);
        peakRatio = in.getDoubleOr("peak", 0.0);
        // Recounted directly, not through contentsChanged, so loading sends no sync and leaves the
        // block state as it is; impact load is not saved.
        loadQ = computeLoadQ(); // derived state is recounted from the contents
        stage = stageFor(ratio());
    }
}
