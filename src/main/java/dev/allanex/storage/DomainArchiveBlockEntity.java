/*
 * Runs a colony terminal that holds no stock of its own and fills item requests by pulling from
 * storages found in the same colony, either into its 27-slot output buffer or into the first
 * matter conduit listening on a chosen channel. Players queue requests through submit or request,
 * and each server tick settles the status, charges idle energy, rescans sources at most every 20
 * ticks and serves up to four queued requests. A static per-level set of loaded positions lets
 * only the earliest-created terminal in a colony run; the others report DUPLICATE and refuse work.
 * Delivery runs inside a root transaction with the delivering flag raised, since that flag is the
 * only time the buffer accepts insertions, while the automation view and the menu can only take
 * items out.
 */
package dev.allanex.storage;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;
import dev.allanex.energy.EnergyBuffer;
import dev.allanex.energy.GridMember;
import dev.allanex.logistics.MatterConduitBlockEntity;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.Ticking;

import java.util.ArrayDeque;

import net.minecraft.core.BlockPos;
import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.neoforged.neoforge.transfer.transaction.TransactionContext;

import org.jspecify.annotations.Nullable;

/**
 * 卷庫終端：本身不存庫存，依請求自同域倉庫（[ArchiveSources]）即時配送到本地輸出緩衝，或交給指定頻道的
 * [MatterConduitBlockEntity]。每送一件耗 [#FE_PER_ITEM] FE，另有每 tick 待機耗能 [#IDLE_FE]。
 */
public class DomainArchiveBlockEntity extends AllanexBlockEntity
    implements Ticking, JadeInfo, MenuProvider, GridMember, GeoBlockEntity {

    public static final int SLOTS = 27;
    /**
     * The ordinal is sent to the client as data slot 4, so reordering the constants changes what
     * the client reads, while saving uses the name, so a renamed constant loads as OUTSIDE.
     */
    public enum Status { ACTIVE, DUPLICATE, OUTSIDE, NO_POWER }

    // ===================== 維運（待機）=====================
    public static final int IDLE_FE = 256;

    // ===================== 每筆請求（作業）=====================
    /** 每次送達件數上限。 */
    public static final int MAX_REQUEST = 1728;

    // ===================== 能容 / 速率 =====================
    public static final int FE_PER_ITEM = 16;
    /**
     * At 16 FE per item a full buffer pays for 3200 items, but MAX_REQUEST still caps a single
     * request at 1728; at 256 FE per tick it also covers 200 idle ticks.
     */
    public static final int CAPACITY = 51200;
    public static final int MAX_IN = 16384;
    /** 目標通道：送進本地輸出緩衝。 */
    public static final int TO_BUFFER = -1;

    // ===================== 佇列上限（與請求量無關）=====================
    public static final int QUEUE = 64;

    /** Geo 動畫：啟用時跑、否則待機迴圈（僅描述 controller 行為，幾何/動畫由資產提供）。 */
    private static final com.geckolib.animation.RawAnimation RUN =
        com.geckolib.animation.RawAnimation.begin().thenLoop("animation.domain_archive.run");
    private static final com.geckolib.animation.RawAnimation IDLE =
        com.geckolib.animation.RawAnimation.begin().thenLoop("animation.domain_archive.idle");

    /**
     * The GeckoLib per-instance animation state, returned by getAnimatableInstanceCache.
     */
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /** 一筆待處理請求：物品樣本 + 件數 + 目標通道。 */
    private record Request(@Nullable ServerPlayer player, ItemStack item, int amount, int target) {}

    private final Buffer buffer = new Buffer();
    private final EnergyBuffer energy = new EnergyBuffer(CAPACITY, MAX_IN, 0, this::setChanged);
    private final ResourceHandler<ItemResource> automation = new Automation();
    /**
     * FIFO queue of requests, bounded by QUEUE in submit and drained four at a time by serverTick.
     */
    private final ArrayDeque<Request> pending = new ArrayDeque<>();

    private ArchiveSources.Scan scan = ArchiveSources.Scan.EMPTY;
    /**
     * Half of Long.MIN_VALUE keeps now - scannedAt from overflowing while still being at least 20,
     * so the first active tick always rescans; serve resets it to force a rescan after each
     * delivery.
     */
    private long scannedAt = Long.MIN_VALUE / 2;
    /**
     * Zero means not yet assigned; primary compares this value to pick the driving terminal, and
     * it is saved so the order survives reloads.
     */
    private long created;
    /** 目前運作狀態，供 Jade/介面顯示。 */
    private Status status = Status.OUTSIDE;
    /**
     * Per-tick totals, reset at the start of serverTick and added to by the idle charge and by
     * each served request.
     */
    private int lastFe;
    private int lastMoved;
    /** 配送視窗旗標：buffer 的 isValid 僅在 deliver 期間放行，防玩家/漏斗把雜物塞進去鎖死卷庫。 */
    private boolean delivering;
    /** 客戶端快照：矩陣剩餘配額 + 帳本（伺服器隨 sync 推送）。 */
    private long viewFree;
    private java.util.List<MatterBank.Withdrawal> viewLog = java.util.List.of();
    /**
     * Menu data slots 0 and 1 are unused and read as 0 through the default branch.
     */
    private final net.minecraft.world.inventory.ContainerData data = new net.minecraft.world.inventory.ContainerData() {
        public int get(int i) { return switch (i) {
            case 2 -> energy.stored();
            case 3 -> energy.capacity();
            case 4 -> status.ordinal();
            case 5 -> scan.sources().size();
            case 6 -> pending.size();
            case 7 -> lastFe;
            default -> 0;
        }; }
        // Values only flow from server to client, so writes from the menu are ignored.
        public void set(int i, int v) { /* server-driven */ }
        public int getCount() { return 8; }
    };

    public DomainArchiveBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.DOMAIN_ARCHIVE.get(), pos, state);
    }

    public ItemStacksResourceHandler buffer() { return buffer; }
    public ResourceHandler<ItemResource> automation() { return automation; }
    public EnergyBuffer energy() { return energy; }
    public Status status() { return status; }
    public int sources() { return scan.sources().size(); }
    public int pendingRequests() { return pending.size(); }
    public int lastFe() { return lastFe; }
    public int lastMoved() { return lastMoved; }
    public long viewFree() { return viewFree; }
    public java.util.List<MatterBank.Withdrawal> viewLog() { return viewLog; }
    public java.util.Map<ItemResource, long[]> stock() { return scan.stock(); }

    /** 庫存檢視快照。 */
    public dev.allanex.network.StockViewPayload stockView() {
        var out = new java.util.ArrayList<dev.allanex.network.StockViewPayload.Stock>();
        // Each stock entry becomes one sample stack of count 1 plus the two numbers stored for it
        // in the scan.
        scan.stock().forEach((k, v) -> out.add(new dev.allanex.network.StockViewPayload.Stock(
            k.toStack(1), v[0], v[1])));
        return new dev.allanex.network.StockViewPayload(worldPosition, out);
    }

    /**
     * 各世界已載入的卷庫位置。同域只由「建立最早（同時則位置序最小）」的那顆驅動，其餘視為重複；
     * 於 [#onLoad] 登記、[#setRemoved] 登出，由 [#primary] 判定。
     */
    private static final java.util.Map<Level, java.util.Set<BlockPos>> LIVE = new java.util.WeakHashMap<>();

    @Override
    public void onLoad() {
        super.onLoad();
        if (level instanceof ServerLevel sl) {
            // Assigned only once, and at least 1, so a terminal loaded at game time 0 still counts
            // as set and is not reassigned on its next load.
            if (created == 0) created = Math.max(1, sl.getGameTime());
            // The position is stored in immutable form because it is used as a set key.
            LIVE.computeIfAbsent(sl, k -> new java.util.HashSet<>()).add(worldPosition.immutable());
        }
    }

    @Override
    public void setRemoved() {
        super.setRemoved();
        if (level instanceof ServerLevel sl) {
            java.util.Set<BlockPos> s = LIVE.get(sl);
            if (s != null) s.remove(worldPosition);
        }
    }

    /** 本顆是否該驅動：域內沒有建立較早（序較小）者。 */
    private boolean primary(ServerLevel sl, Colony c) {
        // Iterates a copy of the live set, so the set may change during the loop without breaking
        // the iteration.
        for (BlockPos p : java.util.List.copyOf(LIVE.getOrDefault(sl, java.util.Set.of()))) {
            if (p.equals(worldPosition) || !sl.isLoaded(p)) continue;
            if (!(sl.getBlockEntity(p) instanceof DomainArchiveBlockEntity o)) continue;
            if (o.isRemoved() || Colonies.at(sl, p) != c) continue;
            // The earlier creation time wins, and on a tie the smaller packed position wins; for
            // example, two terminals both created at tick 500 are ordered by BlockPos.asLong.
            if (o.created < created || (o.created == created && p.asLong() < worldPosition.asLong())) return false;
        }
        return true;
    }

    /**
     * 提出一筆請求；回傳 null 表示已收件，否則回傳拒絕原因的 lang key。佇列滿時<b>明確拒絕</b>而非靜默丟棄。
     */
    public @Nullable String submit(@Nullable ServerPlayer player, ItemStack item, int amount, int target) {
        // The status name is lowercased into the lang key, so DUPLICATE becomes
        // "message.allanex.domain_archive.duplicate".
        if (status != Status.ACTIVE) return "message.allanex.domain_archive." + status.name().toLowerCase(java.util.Locale.ROOT);
        // Valid targets run from -1 (the local buffer) up to channel 15; anything else is refused
        // with the same key as an empty item.
        if (item.isEmpty() || target < TO_BUFFER || target > 15)
            return "message.allanex.domain_archive.none_available";
        if (pending.size() >= QUEUE) return "message.allanex.domain_archive.queue_full";
        // Only a single-count copy is kept as the item sample; the raw amount is clamped later in
        // serve.
        pending.addLast(new Request(player, item.copyWithCount(1), amount, target));
        return null;
    }

    /**
     * Convenience wrapper for player requests that turns a refusal key into a chat message to the
     * same player.
     */
    public void request(ServerPlayer player, ItemStack item, int amount, int target) {
        String refusal = submit(player, item, amount, target);
        if (refusal != null) player.sendSystemMessage(Component.translatable(refusal));
    }

    @Override
    public void serverTick() {
        ServerLevel sl = serverLevel();
        long now = sl.getGameTime();
        lastFe = 0; lastMoved = 0;

        // With no colony server, the terminal counts as outside any colony.
        Colony c = (Colonies.server() == null) ? null : Colonies.at(sl, worldPosition);
        Status next;
        if (c == null) next = Status.OUTSIDE;
        else if (!primary(sl, c)) next = Status.DUPLICATE;
        else if (energy.stored() < IDLE_FE) next = Status.NO_POWER;
        else { energy.drain(IDLE_FE); lastFe = IDLE_FE; next = Status.ACTIVE; }
        // Clients are synced immediately only when the status actually changes, not on every tick.
        if (next != status) { status = next; syncNow(); }

        if (status != Status.ACTIVE) {
            // Anything queued while not active is returned to its players at once, and the cached
            // scan is dropped so stock and the source count read as empty.
            refuseAll("message.allanex.domain_archive." + status.name().toLowerCase(java.util.Locale.ROOT));
            scan = ArchiveSources.Scan.EMPTY;
        } else {
            if (now - scannedAt >= 20) { scan = ArchiveSources.scan(sl, c); scannedAt = now; }
            // 每 tick 最多處理 4 筆請求；其餘保留於佇列。
            for (int i = 0; i < 4 && !pending.isEmpty(); i++) serve(sl, c, pending.pollFirst());
        }
        // 帳本/配額每 tick 查一次，變動才推客戶端。
        long free = (c == null) ? 0 : MatterBank.available(sl, c);
        // The bank quota and log are read on every tick, even when inactive, and both fall back to
        // empty when there is no colony.
        java.util.List<MatterBank.Withdrawal> log = (c == null) ? java.util.List.of() : MatterBank.log(c);
        // Only a changed quota or log triggers a sync, throttled to at most once per 20 ticks.
        if (free != viewFree || !log.equals(viewLog)) { viewFree = free; viewLog = log; syncThrottled(20); }
        flushSync(20);
    }

    /** 狀態異常時把掛著的請求明確退回並告知原因。 */
    private void refuseAll(String key) {
        while (!pending.isEmpty()) {
            Request r = pending.pollFirst();
            if (r.player() != null) r.player().sendSystemMessage(Component.translatable(key));
        }
    }

    private void serve(ServerLevel sl, Colony c, Request r) {
        // The amount is clamped to at least 1, at most MAX_REQUEST, and at most what stored energy
        // pays for; for example, a request for 5000 with 8000 FE stored gives min(1728, 5000,
        // 8000/16 = 500) = 500.
        int amount = Math.min(Math.min(MAX_REQUEST, Math.max(1, r.amount())), energy.stored() / FE_PER_ITEM);
        if (amount <= 0) { tell(r, Component.translatable("message.allanex.domain_archive.no_power")); return; }

        @Nullable MatterConduitBlockEntity conduit = null;
        // For the buffer target, both the effect position and the skipped position stay at the
        // terminal itself.
        BlockPos at = worldPosition, skip = worldPosition;
        ResourceHandler<ItemResource> target;
        if (r.target() == TO_BUFFER) {
            target = buffer;
        } else {
            java.util.List<MatterConduitBlockEntity> rx = MatterConduitBlockEntity.receivers(sl, c, r.target());
            if (rx.isEmpty()) { tell(r, Component.translatable("message.allanex.domain_archive.no_conduit",
                MatterConduitBlockEntity.channelName(r.target()))); return; }
            // Only the first receiver on the channel gets the delivery.
            conduit = rx.getFirst();
            target = conduit.acceptor();
            at = conduit.getBlockPos();
            // The block the conduit outputs into is passed to deliver as skip.
            skip = at.relative(conduit.outputFace());
        }

        java.util.List<BlockPos> from = new java.util.ArrayList<>();
        int moved; delivering = true;
        // The transaction is always committed once deliver returns, and the finally block lowers
        // the delivering flag even if deliver throws, so the buffer cannot stay open to insertion.
        try (Transaction tx = Transaction.openRoot()) {
            moved = ArchiveSources.deliver(sl, scan.sources(), ItemResource.of(r.item()), amount, target, skip, from, tx);
            tx.commit();
        } finally { delivering = false; }
        // Sources were just drained, so the cached stock is stale; this forces a rescan on the
        // next active tick.
        scannedAt = Long.MIN_VALUE / 2;
        if (moved <= 0) { tell(r, Component.translatable("message.allanex.domain_archive.none_available")); return; }

        // Energy is charged only for items actually moved, for example 500 items cost 8000 FE.
        energy.drain(moved * FE_PER_ITEM); lastFe += moved * FE_PER_ITEM; lastMoved += moved;
        if (conduit != null) conduit.received(moved);
        // Particles appear at every source listed in from, then at the terminal or the receiving
        // conduit.
        for (BlockPos p : from) burst(sl, p);
        burst(sl, at);
        sl.playSound(null, worldPosition, dev.allanex.registry.AllanexSounds.of("archive_deliver"), net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, 1.6f);
        if (conduit != null) sl.playSound(null, at, dev.allanex.registry.AllanexSounds.of("archive_deliver"),
            net.minecraft.sounds.SoundSource.BLOCKS, 0.6f, 1.6f);
        tell(r, Component.translatable("message.allanex.domain_archive.delivered", moved, r.item().getHoverName()));
        setChanged();
    }

    private static void tell(Request r, Component msg) {
        if (r.player() != null) r.player().sendSystemMessage(msg);
    }

    private static void burst(ServerLevel sl, BlockPos p) {
        Vec3 c = Vec3.atCenterOf(p);
        sl.sendParticles(ParticleTypes.REVERSE_PORTAL, c.x, c.y, c.z, 24, 0.4, 0.4, 0.4, 0.06);
    }

    // ===================== 介面 =====================

    @Override public String jadeGroup() { return "logistics"; }

    @Override
    public void jadeLines(java.util.List<Component> out) {
        // The status line is shown only when the terminal is not active.
        if (status != Status.ACTIVE)
            out.add(Component.translatable("jade.allanex.domain_archive.status." + status.name().toLowerCase(java.util.Locale.ROOT)).withStyle(net.minecraft.ChatFormatting.RED));
        out.add(Component.translatable("jade.allanex.domain_archive.sources", scan.sources().size(), lastFe));
        out.add(Component.translatable("jade.allanex.energy", energy.stored(), energy.capacity()));
    }

    @Override
    public Component getDisplayName() { return getBlockState().getBlock().getName(); }

    @Override
    public net.minecraft.world.inventory.AbstractContainerMenu createMenu(int containerId, net.minecraft.world.entity.player.Inventory playerInv, net.minecraft.world.entity.player.Player player) {
        // The menu is given the raw buffer and the data slots, so the buffer's isValid rule also
        // blocks players from inserting.
        return new dev.allanex.registry.SlotMenu(dev.allanex.registry.AllanexMenus.DOMAIN_ARCHIVE.get(), containerId,
            playerInv, worldPosition, buffer, data, dev.allanex.registry.GuiLayouts.DOMAIN_ARCHIVE);
    }

    // ===================== Geo 動畫 =====================

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // Switches between the run and idle loops based on whether the status is ACTIVE, with a
        // 10-tick transition.
        controllers.add(new AnimationController<>("main", 10, test ->
            test.setAndContinue(((DomainArchiveBlockEntity) test.animatable()).status() == Status.ACTIVE ? RUN : IDLE)));
    }

    @Override public AnimatableInstanceCache getAnimatableInstanceCache() { return cache; }

    // ===================== GridMember：純消耗端 =====================

    @Override public GridMember.Role gridRole() { return GridMember.Role.CONSUMER; }
    @Override public EnergyBuffer gridBuffer() { return energy; }
    @Override public int gridMaxOut() { return 0; }
    @Override public int gridMaxIn() { return MAX_IN; }
    /**
     * Reports at least the idle draw, or this tick's larger total when requests were served.
     */
    @Override public int workDraw() { return Math.max(IDLE_FE, lastFe); }
    @Override public boolean gridValid() { return !isRemoved(); }

    @Override
    public void preRemoveSideEffects(BlockPos pos, net.minecraft.world.level.block.state.BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // On the server, every buffer slot is dropped as an item stack at the block centre before
        // the block is removed.
        if (level instanceof ServerLevel) {
            for (int i = 0; i < SLOTS; i++)
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    buffer.getResource(i).toStack(buffer.getAmountAsInt(i)));
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        buffer.serialize(out.child("items"));
        energy.serialize(out.child("energy"));
        out.putLong("created", created);
        // Status and the bank snapshot are saved too, so a reloaded terminal shows its last known
        // state before its first tick.
        out.putString("status", status.name());
        out.putLong("view_free", viewFree);
        out.store("view_log", MatterBank.Withdrawal.CODEC.listOf(), viewLog);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        in.child("items").ifPresent(buffer::deserialize);
        in.child("energy").ifPresent(energy::deserialize);
        created = in.getLongOr("created", 0);
        String s = in.getStringOr("status", Status.OUTSIDE.name());
        // The saved name is matched against the enum constants; an unknown or missing name falls
        // back to OUTSIDE.
        status = java.util.Arrays.stream(Status.values()).filter(v -> v.name().equals(s)).findFirst().orElse(Status.OUTSIDE);
        viewFree = in.getLongOr("view_free", 0);
        viewLog = in.read("view_log", MatterBank.Withdrawal.CODEC.listOf()).orElse(java.util.List.of());
    }

    /** 輸出緩衝（玩家 GUI + 自動化皆可「取」）。<b>插入僅配送路徑有效</b>：配送中以
     * `delivering` 放行，閒置鎖死，免得漏斗等把雜物塞滿欄位。 */
    private final class Buffer extends ItemStacksResourceHandler {
        Buffer() { super(SLOTS); }
        @Override public boolean isValid(int index, ItemResource resource) {
            // Insertion is allowed only while serve has the delivering flag raised, and never for
            // an empty resource.
            return delivering && !resource.isEmpty();
        }
        @Override protected void onContentsChanged(int index, ItemStack previousContents) { setChanged(); }
    }

    /** 自動化面只暴露抽取（與玩家一致）：插入一律拒絕。 */
    private final class Automation implements ResourceHandler<ItemResource> {
        @Override public int size() { return SLOTS; }
        @Override public ItemResource getResource(int index) { return buffer.getResource(index); }
        @Override public long getAmountAsLong(int index) { return buffer.getAmountAsLong(index); }
        @Override public long getCapacityAsLong(int index, ItemResource resource) { return buffer.getCapacityAsLong(index, resource); }
        /**
         * Reports every slot as invalid and inserts nothing, so pipes and hoppers can only pull
         * from the terminal.
         */
        @Override public boolean isValid(int index, ItemResource resource) { return false; }
        @Override public int insert(int index, ItemResource resource, int amount, TransactionContext tx) { return 0; }
        @Override public int extract(int index, ItemResource resource, int amount, TransactionContext tx) {
            return buffer.extract(index, resource, amount, tx);
        }
    }

}
