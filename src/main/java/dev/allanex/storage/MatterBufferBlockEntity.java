package dev.allanex.storage;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;
import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.allanex.Allanex;
import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.colony.ColonySensors;
import dev.allanex.colony.ColonyStorage;
import dev.allanex.config.AllanexConfig;
import dev.allanex.registry.AllanexAdvancements;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.Ticking;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.transaction.SnapshotJournal;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

/**
 * Matter Buffer: stores items against a configured Matter Unit capacity and holds unallocated
 * (free) matter. Each item costs matter according to the containing colony's tier; stored items
 * can be dissolved into free matter, automatically while the colony is below its reserve.
 */
public class MatterBufferBlockEntity extends AllanexBlockEntity
        implements Ticking, JadeInfo, MenuProvider, GeoBlockEntity, ColonyStorage, ColonySensors.Member {

    /** Combined used + free matter in a colony's bank that earns the Matter of Fact advancement. */
    public static final long MATTER_OF_FACT = 100000L;

    /** One slot: an item and how much of it (empty rows are removed, so the list stays tight). */
    public static final class Entry {
        private final ItemResource resource;
        private long count;

        Entry(ItemResource resource, long count) {
            this.resource = resource;
            this.count = count;
        }

        public ItemResource resource() { return resource; }

        public long count() { return count; }
    }

    private static final RawAnimation SWIRL =
            RawAnimation.begin().thenLoop("animation.matter_buffer.swirl");

    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);
    private final List<Entry> entries = new ArrayList<>();
    private final Handler handler = new Handler();
    /** Unallocated Matter Units. */
    private long free;
    /** Auto-dissolve mode (default on): dissolves stored items into free matter while the colony is below its reserve. */
    private boolean auto = true;
    /** Cached containing-colony tier, refreshed once per second. */
    private int tier = 5;
    /** Cached used-matter total; recomputed lazily when {@link #usedDirty} is set or the matter
     *  values version, the tier multiplier or the tier changed. */
    private long usedCache;
    private boolean usedDirty = true;
    private int usedVersion;
    private int usedMul;
    private int usedTier;

    public MatterBufferBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.MATTER_BUFFER.get(), pos, state);
    }

    /** Configured Matter Unit capacity. */
    public long capacity() {
        return AllanexConfig.MATTER_BUFFER_CAPACITY.get();
    }

    /** How much of the capacity the stored items cost at the containing colony's current tier. */
    public long used() {
        int version = MatterValues.version();
        int mul = MatterValues.rawMultiplier(tier);
        // The cached sum goes stale when any per-item cost can change: the matter values version,
        // the raw multiplier for the tier, or the tier itself. Checking all three lets a config or
        // tier change take effect without anyone setting usedDirty.
        if (usedDirty || version != usedVersion || mul != usedMul || tier != usedTier) {
            long u = 0L;
            for (Entry e : entries) u += e.count * mu(e.resource);
            usedCache = u;
            usedDirty = false;
            usedVersion = version;
            usedMul = mul;
            usedTier = tier;
        }
        return usedCache;
    }

    /** Free (unallocated) Matter Units. */
    public long free() {
        return free;
    }

    /** Cached containing-colony tier. */
    public int tier() {
        return tier;
    }

    public boolean autoDissolve() {
        return auto;
    }

    /**
     * The flag is persisted and shown, so changing it saves and syncs.
     */
    public void setAutoDissolve(boolean on) {
        auto = on;
        contentsChanged();
    }

    public List<Entry> entries() {
        return Collections.unmodifiableList(entries);
    }

    public long count(ItemResource res) {
        Entry e = find(res);
        return e == null ? 0L : e.count;
    }

    /** The live transactional item handler over this buffer. */
    public ResourceHandler<ItemResource> items() {
        return handler;
    }

    /** Tier refresh and auto-dissolve every second; the Matter of Fact check once per 100-tick cycle. */
    @Override
    public void serverTick() {
        ServerLevel sl = serverLevel();
        // Phase spread: each buffer gets its own phase within the 100-tick cycle.
        long phase = Math.floorMod(sl.getGameTime() + worldPosition.asLong(), 100L);
        // Five checks per 100-tick cycle at this buffer's phase. For example, with phase values
        // 40, 60, 80, 0, 20 the tier refresh runs each time and the advancement check only at 0.
        if (phase % 20 == 0) { // every 1s
            refreshTier(sl);
            if (auto) dissolveToReserve();
        }
        if (phase == 0) matterOfFact(sl);
        // send any pending throttled sync
        flushSync(10);
    }

    /** Per-item matter cost at the current colony tier. */
    private long mu(ItemResource res) {
        return MatterValues.of(res.toStack(1), tier);
    }

    /** How many more of this item fit into the space not taken by stored items or free matter. */
    private long room(ItemResource res) {
        long each = mu(res);
        // free matter can push the spare space below zero; then nothing fits.
        long spare = capacity() - used() - free;
        // For example, capacity 1000, used 600, free 100 and 30 MU each leaves 300 spare, so 10
        // fit. An item costing 0 MU never fits here.
        return each > 0 && spare > 0 ? spare / each : 0L;
    }

    private @Nullable Entry find(ItemResource res) {
        for (Entry e : entries) if (e.resource.equals(res)) return e;
        return null;
    }

    /** Internal add; callers check capacity. */
    private void add(ItemResource res, long n) {
        Entry e = find(res);
        if (e == null) entries.add(new Entry(res, n));
        else e.count += n;
        usedDirty = true;
    }

    /** @return how much was actually removed. */
    private long remove(ItemResource res, long n) {
        Entry e = find(res);
        if (e == null) return 0L;
        long take = Math.min(n, e.count);
        e.count -= take;
        // Rows at zero are removed, so every entry keeps a positive count. Later entries shift
        // down one index, which changes handler slot numbers.
        if (e.count <= 0) entries.remove(e);
        usedDirty = true;
        return take;
    }

    /** Mark dirty and, on the server, schedule a throttled sync. */
    private void contentsChanged() {
        setChanged();
        if (level instanceof ServerLevel) syncThrottled(10);
    }

    // - free matter -

    /** Take free matter out; fails if the amount is negative or more than is free. */
    public boolean takeFree(long mu) {
        // Rejecting negatives keeps this from raising free matter.
        if (mu < 0 || mu > free) return false;
        free -= mu;
        contentsChanged();
        return true;
    }

    /** Add free matter; returns the amount actually added, clamped to the remaining space. */
    public long addFree(long mu) {
        // Negative input or a spare space below zero both clamp to 0.
        long take = Math.max(0L, Math.min(mu, capacity() - used() - free));
        if (take > 0) {
            free += take;
            contentsChanged();
        }
        return take;
    }

    /** Free matter available in the containing colony's bank, or this buffer's own outside a colony. */
    public long domainFree() {
        // Colonies.at is only consulted when the colony registry exists. Otherwise this buffer's
        // own free matter counts.
        if (level instanceof ServerLevel sl && Colonies.server() != null) {
            var colony = Colonies.at(sl, worldPosition);
            if (colony != null) return MatterBank.available(sl, colony);
        }
        return free;
    }

    // - domain bank registration -

    @Override
    public void onLoad() {
        super.onLoad();
        // Only the center block registers with the bank.
        if (level instanceof ServerLevel sl && isCenter()) MatterBank.track(sl, worldPosition, true);
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        // Unregistration runs for any server-side instance, center or not.
        if (level instanceof ServerLevel sl) MatterBank.track(sl, worldPosition, false);
    }

    /** Refresh the cached colony tier (5 outside a colony). */
    private void refreshTier(ServerLevel sl) {
        Colony c = Colonies.server() == null ? null : Colonies.at(sl, worldPosition);
        // Outside a colony the tier is 5, the same as the field and load defaults.
        int t = c == null ? 5 : c.tier;
        if (t != tier) {
            tier = t;
            usedDirty = true;
            // Tier is persisted and affects displayed used(), so a change is saved and synced.
            contentsChanged();
        }
    }

    /** Auto-dissolve: dissolve stored items tagged dissolvable until the domain's free matter
     *  reaches the configured reserve. */
    private void dissolveToReserve() {
        long reserve = AllanexConfig.MATTER_RESERVE.get();
        // Iterates a copy because dissolve() removes the entry from the live list. The reserve is
        // checked before each entry, and each dissolve takes the whole stack, so free matter can
        // end well above the reserve.
        for (Entry e : List.copyOf(entries)) {
            if (domainFree() >= reserve) return;
            if (e.resource.toStack(1).is(MatterValues.DISSOLVABLE)) dissolve(e.resource);
        }
    }

    /** Matter of Fact: once the colony's banked matter (used + free) reaches {@link #MATTER_OF_FACT},
     *  award the advancement to players near this buffer and to the colony owner if online. */
    private void matterOfFact(ServerLevel sl) {
        Colony c = Colonies.server() == null ? null : Colonies.at(sl, worldPosition);
        if (c == null) return;
        MatterBank.Totals t = MatterBank.totals(sl, c);
        // Checked every cycle while the colony's bank stays at or above the threshold, so the
        // award calls repeat.
        if (t.used() + t.free() < MATTER_OF_FACT) return;
        AllanexAdvancements.awardNear(sl, Vec3.atCenterOf(worldPosition), "logistics/matter_of_fact");
        ServerPlayer owner = c.owner == null ? null
                : sl.getServer().getPlayerList().getPlayer(c.owner);
        if (owner != null) AllanexAdvancements.award(owner, "logistics/matter_of_fact");
    }

    /** Breaking the center block drops the stored items in stacks. */
    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (level instanceof ServerLevel && isCenter()) {
            for (Entry e : entries) {
                int n;
                // Splits the count into full stacks, for example 150 of a 64-stack item drops 64,
                // 64 and 22. n is declared outside the loop because the update step uses it.
                for (long left = e.count; left > 0; left -= n) {
                    n = (int) Math.min(left, e.resource.getMaxStackSize());
                    Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                            e.resource.toStack(n));
                }
            }
            // Only the center block holds the contents, so only it drops and clears them.
            entries.clear();
        }
    }

    // - doors -

    /** Insert as many of the stack as fit; returns how many items were taken (nothing changes when simulating). */
    public int insertItems(ItemStack stack, boolean simulate) {
        if (!MatterValues.accepted(stack, tier)) return 0;
        ItemResource res = ItemResource.of(stack);
        // room() is capped by the stack count, so the cast to int cannot overflow.
        int n = (int) Math.min(stack.getCount(), room(res));
        if (n > 0 && !simulate) {
            add(res, n);
            contentsChanged();
        }
        return n;
    }

    /** Extract up to one stack of the item. */
    public ItemStack extractStack(ItemResource res) {
        // remove() clamps to the stored count, so at most one stack and never more than is held.
        long n = remove(res, res.getMaxStackSize());
        if (n > 0) contentsChanged();
        return n > 0 ? res.toStack((int) n) : ItemStack.EMPTY;
    }

    /** Dissolve ALL of this item into free matter.
     * @return matter units gained */
    public long dissolve(ItemResource res) {
        Entry e = find(res);
        if (e == null) return 0L;
        // The gain uses the cost at the current tier, so the same stack dissolves into a different
        // amount after a tier change. The result is added to free without clamping, so free plus
        // used may exceed capacity; room() and addFree() then allow nothing more.
        long gain = e.count * mu(res);
        long count = e.count;
        entries.remove(e);
        usedDirty = true;
        free += gain;
        contentsChanged();
        if (level instanceof ServerLevel sl) {
            // reverse portal particles and a sound mark the dissolve
            Vec3 c = Vec3.atCenterOf(worldPosition).add(0, 0.5, 0);
            sl.sendParticles(ParticleTypes.REVERSE_PORTAL,
                    c.x, c.y, c.z, 40, 0.6, 0.6, 0.6, 0.05);
            sl.playSound(null, worldPosition, AllanexSounds.of("matter_dissolve"),
                    SoundSource.BLOCKS, 1f, 1f);
            Allanex.LOG.info("[matter] buffer {} dissolved {} x {} into {} MU",
                    worldPosition.toShortString(), count, res, gain);
        }
        return gain;
    }

    // - presentation -

    @Override
    public String jadeGroup() {
        return "logistics";
    }

    @Override
    public void jadeLines(List<Component> out) {
        out.add(Component.translatable("jade.allanex.matter_buffer.used", fmt(used()), fmt(capacity())));
        out.add(Component.translatable("jade.allanex.matter_buffer.free", fmt(free)));
    }

    @Override
    public float jadeProgress() {
        // max(1, capacity) avoids dividing by zero, and min(1.0) caps the bar when free matter
        // pushes the total over capacity.
        return (float) Math.min(1.0, (used() + free) / (double) Math.max(1L, capacity()));
    }

    /** Formats a number with grouping separators. */
    public static String fmt(long n) {
        return String.format(Locale.ROOT, "%,d", n);
    }

    // - menu -

    @Override
    public Component getDisplayName() {
        return getBlockState().getBlock().getName();
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
        return new MatterBufferMenu(id, playerInv, this);
    }

    // - animation -

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        controllers.add(new AnimationController<>("main", 0, t -> t.setAndContinue(SWIRL)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // - persistence -

    /** One persisted row: the item resource and its count. */
    private record Saved(ItemResource item, long count) {
        static final Codec<Saved> CODEC = RecordCodecBuilder.create(i -> i.group(
                ItemResource.CODEC.fieldOf("item").forGetter(Saved::item),
                Codec.LONG.fieldOf("count").forGetter(Saved::count)).apply(i, Saved::new));
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        out.store("entries", Saved.CODEC.listOf(),
                entries.stream().map(e -> new Saved(e.resource, e.count)).toList());
        out.putLong("free", free);
        out.putBoolean("auto", auto);
        out.putInt("tier", tier);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        entries.clear();
        for (Saved s : in.read("entries", Saved.CODEC.listOf()).orElse(List.of())) {
            // Drops empty or non-positive rows so loaded data keeps the same no-empty-rows rule as
            // remove().
            if (!s.item().isEmpty() && s.count() > 0) entries.add(new Entry(s.item(), s.count()));
        }
        free = in.getLongOr("free", 0L);
        auto = in.getBooleanOr("auto", true);
        // Tier is stored so used() and acceptance checks have a value before the first refresh.
        // The default of 5 matches the outside-colony tier.
        tier = in.getIntOr("tier", 5);
        // The entries were replaced wholesale, so the used cache must be rebuilt.
        usedDirty = true;
    }

    // - ColonyStorage capability -

    @Override
    public ResourceHandler<ItemResource> colonyItems() {
        return handler;
    }

    @Override
    public Set<ColonySensors.Kind> colonyKinds() {
        return Set.of(ColonySensors.Kind.STORAGE);
    }

    // - transactional handler -

    /** Snapshot = copy of the whole slot table + free matter. */
    private record Snapshot(List<Entry> entries, long free) {
    }

    private final class Handler extends SnapshotJournal<Snapshot> implements ResourceHandler<ItemResource> {

        @Override
        public int size() {
            // one slot per stored item, plus one extra slot for a new item.
            return entries.size() + 1;
        }

        @Override
        public ItemResource getResource(int index) {
            // The index equal to entries.size() is the extra empty slot for a new item.
            return index < entries.size() ? entries.get(index).resource : ItemResource.EMPTY;
        }

        @Override
        public long getAmountAsLong(int index) {
            return index < entries.size() ? entries.get(index).count : 0L;
        }

        @Override
        public long getCapacityAsLong(int index, ItemResource resource) {
            if (resource.isEmpty() || !isValid(index, resource)) return 0L;
            // stored count plus the room left for this item at the current tier
            return count(resource) + room(resource);
        }

        @Override
        public boolean isValid(int index, ItemResource resource) {
            if (resource.isEmpty()) return false;
            // stored content must be accepted at the containing colony's tier
            if (!MatterValues.accepted(resource.toStack(1), tier)) return false;
            // the extra last slot accepts only items not stored yet (how entries appear);
            // existing slots only take their own item.
            return index == entries.size()
                    ? find(resource) == null
                    : index < entries.size() && entries.get(index).resource.equals(resource);
        }

        @Override
        public int insert(int index, ItemResource resource, int amount, TransactionContext tx) {
            // Once the index is valid, the unindexed insert does the work, and add() merges into
            // any existing entry.
            return !isValid(index, resource) ? 0 : insert(resource, amount, tx);
        }

        @Override
        public int insert(ItemResource resource, int amount, TransactionContext tx) {
            if (amount <= 0 || resource.isEmpty() || !MatterValues.accepted(resource.toStack(1), tier)) return 0;
            int n = (int) Math.min(amount, room(resource));
            if (n > 0) {
                // The snapshot is taken before the mutation so an abort restores the prior table.
                // It is skipped when nothing fits, so nothing is recorded for a no-op.
                updateSnapshots(tx);
                add(resource, n);
            }
            return n;
        }

        @Override
        public int extract(int index, ItemResource resource, int amount, TransactionContext tx) {
            // An indexed extract succeeds only when the slot holds that exact item.
            return index < entries.size() && entries.get(index).resource.equals(resource)
                    ? extract(resource, amount, tx) : 0;
        }

        @Override
        public int extract(ItemResource resource, int amount, TransactionContext tx) {
            Entry e = find(resource);
            if (e == null || amount <= 0) return 0;
            // amount is an int, so the minimum fits in an int.
            int n = (int) Math.min(amount, e.count);
            // Snapshot before remove; n is already clamped to the stored count, so remove() takes
            // exactly n.
            updateSnapshots(tx);
            remove(resource, n);
            return n;
        }

        @Override
        protected Snapshot createSnapshot() {
            // Entries are copied one by one because Entry.count is mutable. Sharing the live
            // objects would let later adds change the snapshot.
            return new Snapshot(entries.stream()
                    .map(e -> new Entry(e.resource, e.count)).toList(), free);
        }

        @Override
        protected void revertToSnapshot(Snapshot s) {
            entries.clear();
            // Rebuilds with fresh Entry objects so the live list never shares entries with a
            // snapshot that may still be held.
            s.entries().forEach(e -> entries.add(new Entry(e.resource, e.count)));
            free = s.free();
            usedDirty = true;
        }

        @Override
        protected void onRootCommit(Snapshot original) {
            // Inserts and extracts inside a transaction only mutate state. Persistence and sync
            // happen once here, after the outermost commit, and not on abort.
            contentsChanged();
        }
    }
}
