package dev.allanex.logistics;

import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.EnergyBuffer;
import dev.allanex.energy.GridMember;
import dev.allanex.registry.AllanexAdvancements;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.AllanexSounds;
import dev.allanex.registry.GuiLayouts;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.MachineBlock;
import dev.allanex.registry.MenuButtons;
import dev.allanex.registry.SlotMenu;
import dev.allanex.registry.Ticking;
import dev.allanex.storage.CrateBlockEntity;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.HashSet;
import java.util.IdentityHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.WeakHashMap;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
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
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.DyeColor;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.Capabilities;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

/**
 * Colony item link: {@code SEND} conduits move their buffer to the {@code RECEIVE} conduits of the
 * same colony on the same channel, paying energy per item, with the per-tick item budget from
 * {@link AllanexConfig#CONDUIT_ITEMS_PER_TICK}. {@code RECEIVE} conduits hand items to the inventory
 * on their output face, buffering what doesn't fit. A conduit whose moved total crosses 1,000 awards
 * {@code logistics/everywhere}. Outside a colony the conduit idles (flagged in Jade).
 */
public class MatterConduitBlockEntity extends AllanexBlockEntity
        implements Ticking, JadeInfo, MenuProvider, GridMember, MenuButtons {
    /**
     * Buffer slot count; the buffer, the automation handler and every slot loop use it.
     */
    public static final int SLOTS = 9;
    /** Energy cost of one item moved. */
    public static final int FE_PER_ITEM = 8;
    public static final int RATED = 512;
    /**
     * Energy store of 102,400 FE; at 8 FE per item a full store pays for 12,800 items.
     */
    public static final int CAPACITY = 102_400;
    /**
     * Per-tick energy intake; the buffer never outputs, so gridMaxOut is 0.
     */
    public static final int MAX_IN = 2048;
    /**
     * Moved total that awards logistics/everywhere; the award fires only on the tick the total
     * crosses it.
     */
    public static final long EVERYWHERE = 1000;

    /** GUI / packet ids. */
    public static final int MODE_BUTTON = 0;
    /**
     * Channel buttons take ids 1 to 16 for channels 0 to 15, so FACE_BUTTON must stay at 17.
     */
    public static final int CHANNEL_BUTTON = 1; // .. 1 + channel(0..15)
    public static final int FACE_BUTTON = 17;   // cycle the output facing

    /** Positions of loaded conduits per level. */
    private static final Map<Level, Set<BlockPos>> LIVE = new WeakHashMap<>();
    /** Receiver index per level, rebuilt at most once per game tick. */
    private static final Map<Level, Index> INDEX = new WeakHashMap<>();

    public enum Mode { SEND, RECEIVE }

    /**
     * Index key; two conduits share a key only with the same colony id and channel.
     */
    private record Key(UUID colony, int channel) { }

    /**
     * Tick stamp lets receivers() see whether the index was built this game tick.
     */
    private record Index(long tick, Map<Key, List<BlockPos>> receivers) { }

    private final Buffer buffer = new Buffer();
    private final EnergyBuffer energy = new EnergyBuffer(CAPACITY, MAX_IN, 0, this::setChanged);
    private final ResourceHandler<ItemResource> automation = new Automation();
    /** What senders insert into: items go to the inventory on the output face first, the rest into the buffer. */
    private final ResourceHandler<ItemResource> acceptor = new Acceptor();
    private final LinkerRef tender = new LinkerRef();

    /**
     * One slot per tick, indexed by game time mod 20; the sum is the items moved in the last 20
     * ticks, one second at 20 ticks per second.
     */
    private final int[] window = new int[20]; // ring buffer → items/second rate
    private Mode mode = Mode.SEND;
    private int channel;
    /**
     * Round-robin cursor into the receiver list; always used modulo the list size, so a value left
     * over from a longer list still lands in range.
     */
    private int rr;
    private long moved;
    /**
     * Energy drawn this tick, reported to the grid through workDraw.
     */
    private int lastDraw;

    /** Items moved this tick. */
    private int lastMoved;
    /** Game tick whose window slot and lastMoved were last cleared. */
    private long rolled = Long.MIN_VALUE;

    /** Whether this conduit is outside a colony (idle; shown in Jade). */
    private boolean outside;
    /**
     * Starts at half of Long.MIN_VALUE so that now minus lastSound cannot overflow and the first
     * send always plays its sound.
     */
    private long lastSound = Long.MIN_VALUE / 2;

    /**
     * Indices 0, 1 and 4 read 0. set ignores writes, so the menu can never change state through
     * this data.
     */
    private final ContainerData data = new ContainerData() {
        @Override public int get(int i) {
            return switch (i) {
                case 2 -> energy.stored();
                case 3 -> energy.capacity();
                case 5 -> mode.ordinal();
                case 6 -> channel;
                case 7 -> outputFace().ordinal();
                case 8 -> itemsPerSecond();
                case 9 -> MatterConduitBlockEntity.this.outside ? 1 : 0;
                default -> 0;
            };
        }

        @Override public void set(int i, int v) { }

        @Override public int getCount() { return 10; }
    };

    public MatterConduitBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.MATTER_CONDUIT.get(), pos, state);
    }

    public ItemStacksResourceHandler buffer() { return buffer; }

    public EnergyBuffer energy() { return energy; }

    public ResourceHandler<ItemResource> automation() { return automation; }

    public Mode mode() { return mode; }

    public int channel() { return channel; }

    /** The output face — also the face the target inventory is reached through. */
    public Direction outputFace() { return MachineBlock.front(getBlockState()); }

    public long moved() { return moved; }

    public int lastMoved() { return lastMoved; }

    public int itemsPerSecond() {
        int n = 0;
        for (int v : window) n += v;
        return n;
    }

    public boolean outside() { return outside; }

    public void setMode(Mode m) { mode = m; syncNow(); }

    /**
     * Clamps to the 16 dye channels: 0 to 15.
     */
    public void setChannel(int c) { channel = Math.clamp(c, 0, 15); syncNow(); }

    public void setTender(ServerPlayer p) { tender.set(p); }

    // --- Registration in the per-level set of loaded conduits. ---

    @Override
    public void onLoad() {
        super.onLoad();
        // The position is stored immutable so that the set key cannot change after insertion.
        if (level instanceof ServerLevel sl) LIVE.computeIfAbsent(sl, k -> new HashSet<>()).add(worldPosition.immutable());
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level instanceof ServerLevel sl) {
            Set<BlockPos> s = LIVE.get(sl);
            if (s != null) s.remove(worldPosition);
        }
    }

    /** The loaded RECEIVE conduits of colony {@code c} on {@code channel}, in position order. */
    public static List<MatterConduitBlockEntity> receivers(ServerLevel level, Colony c, int channel) {
        long now = level.getGameTime();
        Index idx = INDEX.get(level);
        // The index is rebuilt at most once per game tick. A mode or channel change made later in
        // the same tick is not reflected, which is why the entries are re-checked below.
        if (idx == null || idx.tick() != now) {
            idx = build(level, now);
            INDEX.put(level, idx);
        }
        List<MatterConduitBlockEntity> out = new ArrayList<>();
        for (BlockPos p : idx.receivers().getOrDefault(new Key(c.id, channel), List.of())) {
            // Entries may have unloaded, been replaced, been removed, or changed mode or channel
            // since the build. Only RECEIVE conduits still on the channel are returned.
            if (level.isLoaded(p) && level.getBlockEntity(p) instanceof MatterConduitBlockEntity m
                    && !m.isRemoved() && m.mode == Mode.RECEIVE && m.channel == channel) {
                out.add(m);
            }
        }
        return out;
    }

    /** Groups every loaded RECEIVE conduit inside a colony by (colony, channel). */
    private static Index build(ServerLevel level, long now) {
        Map<Key, List<BlockPos>> map = new HashMap<>();
        // Iterates a copy so that conduits registering or unregistering during the scan cannot
        // disturb the set being walked.
        for (BlockPos p : List.copyOf(LIVE.getOrDefault(level, Set.of()))) {
            if (level.isLoaded(p) && level.getBlockEntity(p) instanceof MatterConduitBlockEntity m
                    && m.mode == Mode.RECEIVE) {
                Colony c = Colonies.at(level, p);
                // Receivers outside any colony are left out of the index.
                if (c != null) map.computeIfAbsent(new Key(c.id, m.channel), k -> new ArrayList<>()).add(p.immutable());
            }
        }
        // Sorting by packed position gives an order independent of HashSet iteration, so the
        // round-robin cursor keeps meaning the same receiver from tick to tick.
        map.values().forEach(l -> l.sort(Comparator.comparingLong(BlockPos::asLong)));
        return new Index(now, map);
    }

    public ResourceHandler<ItemResource> acceptor() { return acceptor; }

    private @Nullable ResourceHandler<ItemResource> target() {
        if (level instanceof ServerLevel sl) {
            Direction face = outputFace();
            // The neighbour is asked for its handler on the side that faces this conduit.
            return sl.getCapability(Capabilities.Item.BLOCK, worldPosition.relative(face), face.getOpposite());
        }
        return null;
    }

    /** Records items that arrived from a sender: counts them into the totals and rate, and flashes. */
    public void received(int n) {
        // Counts of zero or less, and any call on a client level, are ignored.
        if (n <= 0) return;
        if (!(level instanceof ServerLevel sl)) return;
        roll(sl.getGameTime());
        moved += n;
        lastMoved += n;
        window[(int) (sl.getGameTime() % 20)] += n;
        flash(sl);
        setChanged();
    }

    /** Clears this tick's window slot and lastMoved, once per game tick. */
    private void roll(long now) {
        if (now == rolled) return;
        rolled = now;
        window[(int) (now % 20)] = 0;
        lastMoved = 0;
    }

    private void flash(ServerLevel sl) {
        Vec3 c = Vec3.atCenterOf(worldPosition);
        sl.sendParticles(ParticleTypes.END_ROD, c.x, c.y, c.z, 4, 0.3, 0.3, 0.3, 0.02);
    }

    @Override
    public void serverTick() {
        ServerLevel sl = serverLevel();
        long now = sl.getGameTime();
        // Clears this tick's slot once per tick before anything is counted, so the slot holds only
        // this tick and the window covers exactly the last 20 ticks.
        roll(now);
        lastDraw = 0;
        // With no colony server the conduit counts as outside.
        var c = Colonies.server() == null ? null : Colonies.at(sl, worldPosition);
        boolean out = c == null;
        // The client is synced only when the flag flips.
        if (out != outside) { outside = out; syncNow(); }
        if (c == null) return; // idle outside a colony — hold the buffer
        if (mode == Mode.SEND) send(sl, c, now);
        else push(sl, now);
    }

    /**
     * Moves up to the tick's budget (limited by stored energy) from the buffer to the colony's
     * receivers on this channel, round-robin across them.
     */
    private void send(ServerLevel sl, Colony c, long now) {
        // Example: with 64 items per tick configured and 200 FE stored, the budget is min(64, 200
        // / 8) = 25 items.
        int budget = Math.min(AllanexConfig.CONDUIT_ITEMS_PER_TICK.get(), energy.stored() / FE_PER_ITEM);
        if (budget <= 0 || ResourceHandlerUtil.isEmpty(buffer)) return;
        // Resolve the receiver set once per tick and round-robin over that same list.
        List<MatterConduitBlockEntity> rx = receivers(sl, c, channel);
        // Removes this conduit by identity, so a sender that is listed can never deliver to
        // itself.
        rx.remove(this); // never send to itself
        if (rx.isEmpty()) return; // nobody to receive → hold the buffer
        int sent = 0;
        Map<MatterConduitBlockEntity, Integer> got = new IdentityHashMap<>();
        // All moves share one root transaction, and each move is nested in it. Energy is drained
        // only after the commit, and only for what was moved.
        try (var tx = Transaction.openRoot()) {
            for (int s = 0; s < SLOTS && sent < budget; s++) {
                ItemResource res = buffer.getResource(s);
                // Each slot offers at most the budget still left.
                int want = Math.min(buffer.getAmountAsInt(s), budget - sent);
                if (res.isEmpty() || want <= 0) continue;
                // Receivers are tried starting at rr. The first one that takes anything gets that
                // slot's offer, and rr moves past it. Example: with 3 receivers and rr = 1, if
                // receiver 2 takes items, rr becomes (1 + 1 + 1) % 3 = 0.
                for (int k = 0; k < rx.size(); k++) {
                    MatterConduitBlockEntity r = rx.get((rr + k) % rx.size()); // spread across the live set
                    int n = moveTo(r.acceptor, s, res, want, tx);
                    if (n <= 0) continue;
                    sent += n;
                    got.merge(r, n, Integer::sum);
                    rr = (rr + k + 1) % rx.size();
                    break;
                }
            }
            tx.commit();
        }
        if (sent <= 0) return;
        // The drain never exceeds stored energy, because the budget was capped at stored /
        // FE_PER_ITEM.
        energy.drain(sent * FE_PER_ITEM);
        lastDraw = sent * FE_PER_ITEM;
        long before = moved;
        moved += sent;
        lastMoved = sent;
        window[(int) (now % 20)] += sent;
        // Each destination adds its own share to its totals and rate and shows particles.
        got.forEach(MatterConduitBlockEntity::received); // count + flash each destination
        flash(sl);
        if (now - lastSound >= 10) { // at most one sound every 10 ticks
            lastSound = now;
            sl.playSound(null, worldPosition, AllanexSounds.of("conduit_send"), SoundSource.BLOCKS, 0.5f, 1.8f);
        }
        // Example: 990 moved before and 16 sent now gives 1,006, so the award fires once.
        if (before < EVERYWHERE && moved >= EVERYWHERE) everywhere(sl, c);
        setChanged();
    }

    /** Move up to {@code want} of {@code res} from buffer slot {@code slot} into {@code to} in a nested
     *  transaction of {@code tx}, kept only if the buffer gives up exactly what was inserted; returns
     *  the amount moved (0 = nothing moved). */
    private int moveTo(ResourceHandler<ItemResource> to, int slot, ItemResource res, int want,
                       TransactionContext tx) {
        try (var sub = Transaction.open(tx)) {
            int n = to.insert(res, want, sub);
            // The insert is kept only if the buffer gives up exactly the inserted amount;
            // otherwise the nested transaction closes uncommitted and the insert is rolled back.
            if (n > 0 && buffer.extract(slot, res, n, sub) == n) { sub.commit(); return n; }
            return 0;
        }
    }

    /** RECEIVE conduits push up to the per-tick budget into the inventory on the output face. */
    private void push(ServerLevel sl, long now) {
        ResourceHandler<ItemResource> to = target();
        // With no inventory on the output face, the buffer is held.
        if (to == null || ResourceHandlerUtil.isEmpty(buffer)) return;
        int budget = AllanexConfig.CONDUIT_ITEMS_PER_TICK.get();
        int pushed = 0;
        try (var tx = Transaction.openRoot()) {
            for (int s = 0; s < SLOTS && pushed < budget; s++) {
                ItemResource res = buffer.getResource(s);
                int want = Math.min(buffer.getAmountAsInt(s), budget - pushed);
                if (res.isEmpty() || want <= 0) continue;
                // Pushing to the local inventory costs no energy.
                pushed += moveTo(to, s, res, want, tx);
            }
            tx.commit();
        }
        if (pushed > 0) setChanged();
    }

    private void everywhere(ServerLevel sl, Colony c) {
        tender.award(sl, Vec3.atCenterOf(worldPosition), "logistics/everywhere");
        // The colony owner gets the award only while online.
        ServerPlayer owner = c.owner == null ? null : sl.getServer().getPlayerList().getPlayer(c.owner);
        if (owner != null) AllanexAdvancements.award(owner, "logistics/everywhere");
    }

    // --- GUI ---

    @Override
    public boolean menuButton(Player player, int id) {
        if (player instanceof ServerPlayer sp) tender.set(sp);
        if (id == MODE_BUTTON) {
            setMode(mode == Mode.SEND ? Mode.RECEIVE : Mode.SEND);
            return true;
        }
        if (id >= CHANNEL_BUTTON && id < FACE_BUTTON) {
            setChannel(id - CHANNEL_BUTTON);
            return true;
        }
        if (id == FACE_BUTTON) {
            // Cycles through all six directions in Direction order, so the last direction wraps to
            // the first. Changing the FACING state is what moves outputFace.
            Direction next = Direction.values()[(outputFace().ordinal() + 1) % Direction.values().length];
            level.setBlock(worldPosition, getBlockState().setValue(MachineBlock.FACING, next), Block.UPDATE_ALL);
            return true;
        }
        return false;
    }

    /** The display name of a channel (0..15) — the name of its dye colour. */
    public static Component channelName(int channel) {
        // Channels 0 to 15 map onto the 16 dye colours by id.
        return Component.translatable("color.minecraft." + DyeColor.byId(channel).getName());
    }

    // --- JadeInfo (mode, channel, rate, outside-colony flag) ---

    @Override public String jadeGroup() { return "logistics"; }

    @Override
    public void jadeLines(List<Component> out) {
        if (outside) out.add(Component.translatable("jade.allanex.matter_conduit.outside")
                .withStyle(ChatFormatting.RED));
        out.add(Component.translatable("jade.allanex.matter_conduit.mode",
                Component.translatable("jade.allanex.matter_conduit.mode." + mode.name().toLowerCase(Locale.ROOT))));
        out.add(Component.translatable("jade.allanex.matter_conduit.channel", channel, channelName(channel)));
        out.add(Component.translatable("jade.allanex.matter_conduit.rate", itemsPerSecond()));
        out.add(Component.translatable("jade.allanex.energy", energy.stored(), energy.capacity()));
    }

    // --- MenuProvider ---

    @Override
    public Component getDisplayName() {
        return getBlockState().getBlock().getName();
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
        if (player instanceof ServerPlayer sp) tender.set(sp);
        return new SlotMenu(AllanexMenus.MATTER_CONDUIT.get(), id, playerInv, worldPosition,
                buffer, data, GuiLayouts.MATTER_CONDUIT);
    }

    // --- GridMember (consumer: grid + local buffer) ---

    @Override public Role gridRole() { return Role.CONSUMER; }

    @Override public EnergyBuffer gridBuffer() { return energy; }

    @Override public int gridMaxOut() { return 0; }

    @Override public int gridMaxIn() { return MAX_IN; }

    @Override public int workDraw() { return lastDraw; }

    @Override public boolean gridValid() { return !isRemoved(); }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Buffer contents drop only on the server side.
        if (!(level instanceof ServerLevel)) return;
        for (int i = 0; i < SLOTS; i++) {
            Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    buffer.getResource(i).toStack(buffer.getAmountAsInt(i)));
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        buffer.serialize(out.child("items"));
        energy.serialize(out.child("energy"));
        out.putString("mode", mode.name());
        out.putInt("channel", channel);
        out.putInt("rr", rr);
        out.putLong("moved", moved);
        out.putBoolean("outside", outside);
        tender.save(out);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        in.child("items").ifPresent(buffer::deserialize);
        in.child("energy").ifPresent(energy::deserialize);
        // Any saved mode other than RECEIVE loads as SEND.
        mode = "RECEIVE".equals(in.getStringOr("mode", "SEND")) ? Mode.RECEIVE : Mode.SEND;
        // The same 0 to 15 clamp as setChannel.
        channel = Math.clamp(in.getIntOr("channel", 0), 0, 15);
        rr = in.getIntOr("rr", 0);
        moved = in.getLongOr("moved", 0);
        // The flag is recomputed on the next server tick anyway.
        outside = in.getBooleanOr("outside", false);
        tender.load(in);
    }

    /** The 9-stack buffer, filled crates refused. */
    private final class Buffer extends ItemStacksResourceHandler {
        Buffer() {
            super(SLOTS);
        }

        @Override
        public boolean isValid(int index, ItemResource resource) {
            // Refuses empty resources and filled crates; the one-item stack exists only for the
            // crate check.
            return !resource.isEmpty() && !CrateBlockEntity.isFilledCrate(resource.toStack(1));
        }

        @Override
        protected void onContentsChanged(int index, ItemStack previousContents) {
            setChanged();
        }
    }

    /** Automation face: SEND accepts (into the send pipeline), RECEIVE exposes/extracts only. */
    private final class Automation implements ResourceHandler<ItemResource> {
        @Override public int size() { return SLOTS; }

        @Override public ItemResource getResource(int i) { return buffer.getResource(i); }

        @Override public long getAmountAsLong(int i) { return buffer.getAmountAsLong(i); }

        @Override public long getCapacityAsLong(int i, ItemResource res) { return buffer.getCapacityAsLong(i, res); }

        @Override
        public boolean isValid(int i, ItemResource res) {
            // Reports validity only in SEND mode, matching what insert accepts.
            return mode == Mode.SEND && buffer.isValid(i, res);
        }

        @Override
        public int insert(int i, ItemResource res, int amt, TransactionContext tx) {
            // Automation can fill only a sender and drain only a receiver.
            return mode == Mode.SEND ? buffer.insert(i, res, amt, tx) : 0;
        }

        @Override
        public int extract(int i, ItemResource res, int amt, TransactionContext tx) {
            return mode == Mode.RECEIVE ? buffer.extract(i, res, amt, tx) : 0;
        }
    }

    /** Insert-only handler senders deliver into: items pass to the inventory on the output face
     *  first; whatever doesn't fit goes into the buffer. */
    private final class Acceptor implements ResourceHandler<ItemResource> {
        /**
         * Shows a single empty slot with unlimited capacity; it stores nothing itself.
         */
        @Override public int size() { return 1; }

        @Override public ItemResource getResource(int i) { return ItemResource.EMPTY; }

        @Override public long getAmountAsLong(int i) { return 0; }

        @Override public long getCapacityAsLong(int i, ItemResource res) { return Integer.MAX_VALUE; }

        /**
         * Buffer.isValid ignores the index, so slot 0 stands for every slot.
         */
        @Override public boolean isValid(int i, ItemResource res) { return buffer.isValid(0, res); }

        @Override
        public int insert(int i, ItemResource res, int amt, TransactionContext tx) {
            return insert(res, amt, tx);
        }

        @Override
        public int insert(ItemResource res, int amt, TransactionContext tx) {
            // Items go to the output inventory first and the rest into the buffer, all inside the
            // caller's transaction, so a rollback undoes both. The return may be less than amt
            // when both are full.
            if (amt <= 0 || !isValid(0, res)) return 0;
            ResourceHandler<ItemResource> to = target();
            int n = to == null ? 0 : to.insert(res, amt, tx);
            if (n < amt) n += buffer.insert(res, amt - n, tx);
            return n;
        }

        @Override
        public int extract(int i, ItemResource res, int amt, TransactionContext tx) {
            return 0;
        }
    }
}
