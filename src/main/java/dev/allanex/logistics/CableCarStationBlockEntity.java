/*
 * Block entity for a multiblock cable car station that holds input and output item slots, a
 * two-slot parts store and an energy buffer. A wrench click stores a LinkStart component on the
 * wrench. A second click on another station calls link, which checks both stations and writes the
 * partner and the shared anchors into both multiblock centers. Only the station whose position has
 * the smaller asLong keeps a CableLine and ticks it each server tick. The partner reads the
 * owner's line through ownerLine. The line is broken when the partner stops pointing back or when
 * the center is removed, and save/load rebuilds it only on the owner.
 */
package dev.allanex.logistics;

import com.geckolib.animatable.GeoBlockEntity;
import com.geckolib.animatable.instance.AnimatableInstanceCache;
import com.geckolib.animatable.manager.AnimatableManager;
import com.geckolib.animation.AnimationController;
import com.geckolib.animation.RawAnimation;
import com.geckolib.util.GeckoLibUtil;

import dev.allanex.Allanex;
import dev.allanex.colony.Colony;
import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.EnergyBuffer;
import dev.allanex.energy.GridMember;
import dev.allanex.energy.WrenchItem;
import dev.allanex.energy.Wrenchable;
import dev.allanex.processing.MachineInventory;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.Ticking;
import dev.allanex.storage.CrateBlockEntity;

import java.util.List;
import java.util.Locale;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.GlobalPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.Containers;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.ContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.nikdo53.tinymultiblocklib.block.BaseMultiblock;

import org.jspecify.annotations.Nullable;

/**
 * Станция канатной дороги: мультиблок, связывается ключом с другой станцией.
 * Линию (CableLine) держит и тикает только станция-владелец.
 */
public class CableCarStationBlockEntity extends AllanexBlockEntity implements Ticking, GridMember, JadeInfo,
        MenuProvider, GeoBlockEntity, Wrenchable, Colony.DeliveryTarget {

    /**
     * SLOTS sets both the input and the output slot counts of the inventory. MIN_LENGTH and
     * MAX_HEIGHT bound a link: its horizontal length must be at least 16 blocks and its vertical
     * drop at most 48. CAPACITY sizes the energy buffer.
     */
    public static final int SLOTS = 27, CAPACITY = 6400, MIN_LENGTH = 16, MAX_HEIGHT = 48;

    /**
     * link reports the first failed check in this order: NOT_STATION, SAME, LINKED, TOO_SHORT,
     * TOO_LONG, TOO_STEEP, BLOCKED.
     */
    public enum Result { OK, SAME, NOT_STATION, LINKED, TOO_SHORT, TOO_LONG, TOO_STEEP, BLOCKED }
    /**
     * For LINKED, blocked holds the existing partner; for BLOCKED, the first obstructing position.
     * length is the horizontal length, except for TOO_STEEP, where it is the height difference,
     * and it is 0 for the first three failures.
     */
    public record Link(Result result, @Nullable BlockPos blocked, double length) {}

    /**
     * registerControllers picks between these two looping animations from the running flag.
     */
    private static final RawAnimation SPIN = RawAnimation.begin().thenLoop("animation.cable_car_station.wheel_spin");
    private static final RawAnimation IDLE = RawAnimation.begin().thenLoop("animation.cable_car_station.idle");
    private final AnimatableInstanceCache cache = GeckoLibUtil.createInstanceCache(this);

    /**
     * Input slots are 0..SLOTS-1 and output slots run from SLOTS to inv.size(). Filled crates are
     * rejected by the filter, and every change marks the block entity dirty.
     */
    private final MachineInventory inv = new MachineInventory(SLOTS, SLOTS,
            s -> !CrateBlockEntity.isFilledCrate(s), this::setChanged);
    /** Детали для сборки гондол: стальные плиты и железные цепи. */
    private final ItemStacksResourceHandler parts = new ItemStacksResourceHandler(2) {
        // Only steel plates and iron chains are accepted, so colony deliveries and the parts
        // returned by retire cannot fill these slots with anything else.
        @Override public boolean isValid(int i, ItemResource r) {
            return r.is(AllanexItems.STEEL_PLATE.get()) || r.is(Items.IRON_CHAIN);
        }

        // Marks the block entity dirty so the parts are saved.
        @Override protected void onContentsChanged(int i, ItemStack was) { setChanged(); }
    };
    /**
     * Accepts up to 256 per tick, matching gridMaxIn, and gives nothing out.
     */
    private final EnergyBuffer energy = new EnergyBuffer(CAPACITY, 256, 0, this::setChanged);
    /**
     * Records the player who linked the station; award is forwarded to it.
     */
    private final LinkerRef linker = new LinkerRef();

    /**
     * link sets partner on both stations; anchorA and anchorB are the same pair on both. line is
     * non-null only on the owner, and running is pushed to the client by setRunning.
     */
    private @Nullable BlockPos partner;
    private @Nullable Vec3 anchorA, anchorB;
    private @Nullable CableLine line;
    private boolean running;

    /**
     * Данные экрана. 0 = target, 1 = maxCount, 2 = count, 3 = chord (blocks),
     * 4 = state ordinal, 5 = max swing (× 10), 6 = energy stored, 7 = capacity, 8 = linked ? 1 : 0.
     */
    private final ContainerData data = new ContainerData() {
        // Values come from ownerLine, so the partner's screen shows the owner's line. With no
        // reachable line, every line field reads 0 and the state reads PAUSED. Example for index
        // 5: a maxSwing of 3.46 gives round(34.6) = 35.
        @Override public int get(int i) {
            CableLine l = ownerLine();
            return switch (i) {
                case 0 -> l == null ? 0 : l.target();
                case 1 -> l == null ? 0 : l.maxCount();
                case 2 -> l == null ? 0 : l.count();
                case 3 -> l == null ? 0 : (int) Math.round(l.geometry().chord);
                case 4 -> l == null ? CableLine.State.PAUSED.ordinal() : l.state().ordinal();
                case 5 -> l == null ? 0 : (int) Math.round(l.maxSwing() * 10);
                case 6 -> energy.stored();
                case 7 -> energy.capacity();
                default -> partner == null ? 0 : 1;
            };
        }

        // Writes from the client are ignored; the screen changes the target only through button.
        @Override
        public void set(int i, int v) {
        }

        @Override
        public int getCount() {
            // Nine values, indices 0..8; the default branch of get serves index 8.
            return 9;
        }
    };

    public CableCarStationBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.CABLE_CAR_STATION.get(), pos, state);
    }

    public MachineInventory inventory() {
        return inv;
    }

    public ItemStacksResourceHandler parts() {
        return parts;
    }

    /** Колония доставляет сюда детали. */
    @Override
    public ResourceHandler<ItemResource> deliveryHandler() {
        return parts;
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

    public @Nullable BlockPos partner() {
        return partner;
    }

    /** Владелец выбирается детерминированно: станция с меньшим asLong. */
    public boolean isOwner() {
        // Unlinked stations are never owners. The comparison is strict and the two positions
        // differ, so exactly one of a linked pair is owner. Example: asLong values 100 and 250
        // make the station at 100 the owner.
        return partner != null && worldPosition.asLong() < partner.asLong();
    }

    public @Nullable CableGeometry geometry() {
        // A new CableGeometry is built on each call from the stored anchors; it is null until
        // linked.
        return anchorA == null || anchorB == null ? null : new CableGeometry(anchorA, anchorB);
    }

    /** Своя линия; есть только у владельца. */
    public @Nullable CableLine line() {
        return line;
    }

    public @Nullable CableLine ownerLine() {
        // The owner returns its own line. The partner looks up the owner only when that position
        // is loaded and the block entity there is a station; otherwise it returns null.
        if (line != null || partner == null || level == null) return line;
        return level.isLoaded(partner) && level.getBlockEntity(partner) instanceof CableCarStationBlockEntity o
                ? o.line : null;
    }

    public boolean running() {
        return running;
    }

    /** Меняет флаг работы и сразу синхронизирует клиента. */
    void setRunning(boolean running) {
        // Syncs only when the flag actually changes, so repeated calls with the same value send
        // nothing.
        if (this.running != running) {
            this.running = running;
            syncNow();
        }
    }

    /** Пусты ли входные слоты. */
    public boolean inputEmpty() {
        // Checks only the input slots 0..SLOTS-1; output contents do not count.
        for (int i = 0; i < SLOTS; i++) if (!inv.get(i).isEmpty()) return false;
        return true;
    }

    /** Все позиции мультиблока станции. */
    public Set<BlockPos> footprint() {
        // Assumes the block is a BaseMultiblock; the cast fails for any other block.
        return ((BaseMultiblock) getBlockState().getBlock()).getMultiblockShape(
                level, worldPosition, getBlockState()).getGlobalPositions();
    }

    /**
     * Sums the free space for proto across the output slots. An empty slot counts as one full
     * stack of proto's maximum size, and a matching slot counts its remaining space. Example: with
     * a maximum stack of 64, one empty slot plus one slot holding 40 of the item gives 64 + 24 =
     * 88.
     */
    private int outputRoom(ItemStack proto) {
        int room = 0;
        for (int i = SLOTS; i < inv.size(); i++) {
            ItemStack cur = inv.get(i);
            if (cur.isEmpty()) room += proto.getMaxStackSize();
            else if (ItemStack.isSameItemSameComponents(cur, proto))
                room += cur.getMaxStackSize() - cur.getCount();
        }
        return room;
    }

    /** Разгрузить гондолу в выходные слоты, сколько влезет; остаток остаётся в гондоле. */
    void unload(GondolaEntity g) {
        // Room is recomputed for each cargo slot because earlier moves fill the outputs. Example:
        // 100 items against a room of 88 moves 88 and leaves 12 in the gondola. The cargo resource
        // is cleared only when the slot empties completely.
        ItemStacksResourceHandler cargo = g.cargo();
        for (int s = 0; s < cargo.size(); s++) {
            int amt = cargo.getAmountAsInt(s);
            if (amt == 0) continue;
            ItemResource res = cargo.getResource(s);
            int n = Math.min(amt, outputRoom(res.toStack(1)));
            if (n <= 0) continue;
            inv.addOutputs(List.of(res.toStack(n)));
            cargo.set(s, n == amt ? ItemResource.EMPTY : res, amt - n);
        }
    }

    /** Загрузить гондолу товаром из входных слотов станции. */
    void load(GondolaEntity g) {
        // Each input stack is offered to the gondola cargo in its own committed root transaction.
        // insertStacking returns how many items went in, and only that many are removed, so any
        // remainder stays in the input slot.
        for (int i = 0; i < SLOTS; i++) {
            ItemStack s = inv.get(i);
            if (s.isEmpty()) continue;
            int n;
            try (Transaction tx = Transaction.openRoot()) {
                n = ResourceHandlerUtil.insertStacking(g.cargo(), ItemResource.of(s), s.getCount(), tx);
                tx.commit();
            }
            if (n > 0) inv.shrink(i, n);
        }
    }

    /** Забрать детали на одну гондолу — 4 плиты и 2 цепи, только если есть всё сразу. */
    boolean takeParts() {
        // The first pass totals both kinds across every slot, so nothing is removed unless 4
        // plates and 2 chains are all present. Example: 10 plates and 1 chain returns false with
        // both slots untouched. The second pass then takes from each slot until the needs reach
        // zero.
        int plates = 0, chains = 0;
        for (int s = 0; s < parts.size(); s++) {
            plates += parts.getResource(s).is(AllanexItems.STEEL_PLATE.get()) ? parts.getAmountAsInt(s) : 0;
            chains += parts.getResource(s).is(Items.IRON_CHAIN) ? parts.getAmountAsInt(s) : 0;
        }
        int needPlates = 4, needChains = 2;
        if (plates < needPlates || chains < needChains) return false;
        for (int s = 0; s < parts.size(); s++) {
            ItemResource r = parts.getResource(s);
            int amt = parts.getAmountAsInt(s);
            int take = r.is(AllanexItems.STEEL_PLATE.get()) ? Math.min(amt, needPlates)
                    : r.is(Items.IRON_CHAIN) ? Math.min(amt, needChains) : 0;
            if (r.is(AllanexItems.STEEL_PLATE.get())) needPlates -= take;
            else needChains -= take;
            if (take > 0) parts.set(s, amt == take ? ItemResource.EMPTY : r, amt - take);
        }
        return true;
    }

    /** Снять гондолу: разгрузить, вернуть детали в слоты деталей (лишнее выпадает), убрать. */
    boolean retire(ServerLevel sl, GondolaEntity g) {
        // Cargo that does not fit the outputs keeps the gondola alive, and the method returns
        // false so the caller can try again later. After that, the gondola's parts go back into
        // the parts slots, any overflow is dropped above the station, and the entity is discarded.
        unload(g);
        if (!g.emptyCargo()) return false; // выхода нет — ждём
        for (ItemStack p : GondolaEntity.parts()) {
            int n;
            try (Transaction tx = Transaction.openRoot()) {
                n = ResourceHandlerUtil.insertStacking(parts, ItemResource.of(p), p.getCount(), tx);
                tx.commit();
            }
            if (n < p.getCount())
                Containers.dropItemStack(sl, worldPosition.getX() + 0.5, worldPosition.getY() + 1,
                        worldPosition.getZ() + 0.5, p.copyWithCount(p.getCount() - n));
        }
        g.discard();
        return true;
    }

    /**
     * Forwards the award to the recorded linking player.
     */
    void award(ServerLevel sl, Vec3 at, String path) {
        linker.award(sl, at, path);
    }

    /** Запоминает игрока, связавшего станцию. */
    public void setLinker(ServerPlayer p) {
        // Marks the block entity dirty so the saved linker data includes the player.
        linker.set(p);
        setChanged();
    }

    /** Проверяет две станции и, если не simulate, связывает их общей геометрией и линией. */
    public static Link link(ServerLevel sl, BlockPos first, BlockPos second, boolean simulate) {
        // Both positions are resolved to their multiblock centers, so a click on any part of the
        // footprint works. The owner is chosen by the same asLong rule as isOwner, and its anchor
        // becomes geo.a. With simulate, only the result is returned and nothing is written.
        if (!(sl.getBlockEntity(first) instanceof CableCarStationBlockEntity fa)
                || !(sl.getBlockEntity(second) instanceof CableCarStationBlockEntity fb))
            return new Link(Result.NOT_STATION, null, 0);
        CableCarStationBlockEntity a = fa.center(), b = fb.center();
        if (a == b) return new Link(Result.SAME, null, 0);
        if (a.partner != null || b.partner != null) {
            BlockPos taken = a.partner != null ? a.partner : b.partner;
            return new Link(Result.LINKED, taken, 0);
        }
        CableCarStationBlockEntity own = a.worldPosition.asLong() < b.worldPosition.asLong() ? a : b;
        CableCarStationBlockEntity other = own == a ? b : a;
        CableGeometry geo = new CableGeometry(CableGeometry.anchor(own.footprint()),
                CableGeometry.anchor(other.footprint()));
        // Measures horizontal length, so a long but steep cable is limited separately by the
        // TOO_STEEP check below.
        if (geo.horizontal < MIN_LENGTH)
            return new Link(Result.TOO_SHORT, null, geo.horizontal);
        if (geo.horizontal > AllanexConfig.CABLE_CAR_MAX_LENGTH.get())
            return new Link(Result.TOO_LONG, null, geo.horizontal);
        if (Math.abs(geo.b.y - geo.a.y) > MAX_HEIGHT)
            return new Link(Result.TOO_STEEP, null, Math.abs(geo.b.y - geo.a.y));
        BlockPos blocked = geo.firstBlocked(sl, s -> s.is(AllanexBlocks.CABLE_CAR_STATION.get()));
        if (blocked != null) return new Link(Result.BLOCKED, blocked, geo.horizontal);
        // Both centers receive the same anchors and each other's position, and are synced at once.
        // Only the owner gets a new line, which is then registered.
        if (!simulate) {
            for (CableCarStationBlockEntity s : List.of(own, other)) {
                s.partner = (s == own ? other : own).worldPosition;
                s.anchorA = geo.a;
                s.anchorB = geo.b;
                s.syncNow();
            }
            own.line = new CableLine(own, geo);
            own.line.register(sl);
            Allanex.LOG.info("[cable car] linked {} and {}: {} blocks",
                    own.worldPosition.toShortString(), other.worldPosition.toShortString(),
                    String.format(Locale.ROOT, "%.1f", geo.horizontal));
        }
        return new Link(Result.OK, null, geo.horizontal);
    }

    /**
     * Falls back to this when the station is already the center, has no level, or the center
     * position holds no station.
     */
    private CableCarStationBlockEntity center() {
        return isCenter() || level == null ? this
                : level.getBlockEntity(getCenter()) instanceof CableCarStationBlockEntity c ? c : this;
    }

    @Override
    public InteractionResult wrench(ServerPlayer player) {
        // Link state lives only on the center, so a click on any other footprint part is passed on
        // to it.
        CableCarStationBlockEntity c = center();
        if (c != this) return c.wrench(player);
        // The main-hand stack is used if it is a wrench, otherwise the offhand stack.
        ItemStack stack = player.getMainHandItem().getItem() instanceof WrenchItem
                ? player.getMainHandItem() : player.getOffhandItem();
        ServerLevel sl = serverLevel();
        long now = sl.getGameTime();
        AllanexComponents.LinkStart start = stack.get(AllanexComponents.LINK_START.get());
        // Completes a link only when the stored start is in this dimension, is at most 600 game
        // ticks old, belongs to a different station, and that station still exists. A stale or
        // invalid start falls through and may be replaced below.
        if (start != null && start.node().dimension().equals(sl.dimension())
                && now - start.time() <= 600 && !start.node().pos().equals(worldPosition)
                && sl.getBlockEntity(start.node().pos()) instanceof CableCarStationBlockEntity) {
            // The start is removed before linking, so a failed attempt must begin again with a
            // fresh first click.
            stack.remove(AllanexComponents.LINK_START.get());
            Link l = link(sl, start.node().pos(), worldPosition, false);
            player.sendSystemMessage(message(l));
            // On success, both stations record the player who linked them.
            if (l.result() == Result.OK) {
                setLinker(player);
                if (sl.getBlockEntity(start.node().pos()) instanceof CableCarStationBlockEntity first)
                    first.setLinker(player);
                return InteractionResult.SUCCESS;
            }
            return InteractionResult.FAIL;
        }
        // A station that is already linked refuses to become a new first point.
        if (partner != null) {
            player.sendSystemMessage(Component.translatable("message.allanex.cable_car.linked_already",
                    partner.getX(), partner.getY(), partner.getZ()));
            return InteractionResult.FAIL;
        }
        // Stores this center as the first point together with the current game time, which the age
        // check above reads.
        stack.set(AllanexComponents.LINK_START.get(),
                new AllanexComponents.LinkStart(GlobalPos.of(sl.dimension(), worldPosition), Direction.UP, now));
        player.sendOverlayMessage(Component.translatable("message.allanex.cable_car.first"));
        return InteractionResult.SUCCESS;
    }

    /**
     * For LINKED and BLOCKED, blocked() is read without a null check; link fills it for both of
     * those results.
     */
    public static Component message(Link l) {
        String len = String.format(Locale.ROOT, "%.1f", l.length());
        return switch (l.result()) {
            case OK -> Component.translatable("message.allanex.cable_car.linked", len);
            case SAME -> Component.translatable("message.allanex.cable_car.same");
            case NOT_STATION -> Component.translatable("message.allanex.cable_car.not_station");
            case LINKED -> Component.translatable("message.allanex.cable_car.linked_already",
                    l.blocked().getX(), l.blocked().getY(), l.blocked().getZ());
            // The too-short message also receives the configured maximum length as an argument.
            case TOO_SHORT -> Component.translatable("message.allanex.cable_car.too_short",
                    len, AllanexConfig.CABLE_CAR_MAX_LENGTH.get());
            case TOO_LONG -> Component.translatable("message.allanex.cable_car.too_long",
                    len, AllanexConfig.CABLE_CAR_MAX_LENGTH.get());
            case TOO_STEEP -> Component.translatable("message.allanex.cable_car.too_steep", len);
            case BLOCKED -> Component.translatable("message.allanex.cable_car.blocked",
                    l.blocked().getX(), l.blocked().getY(), l.blocked().getZ());
        };
    }

    // --- кнопки с экрана станции ---------------------------------------------

    /** 2/3 — уменьшить/увеличить целевое число гондол на линии. */
    public boolean button(int id) {
        // Only ids 2 and 3 are handled: 3 adds one to the target and 2 subtracts one. Because it
        // goes through ownerLine, the partner's screen changes the owner's line.
        CableLine l = ownerLine();
        if (l == null || id < 2 || id > 3) return false;
        l.setTarget(l.target() + (id == 3 ? 1 : -1));
        return true;
    }

    // --- обрыв линии ---------------------------------------------------------

    private void clearLink() {
        // Unregisters this station's own line, resets every piece of link state and the linker,
        // and syncs the client.
        if (line != null && level != null) line.unregister(level);
        partner = null;
        anchorA = anchorB = null;
        line = null;
        running = false;
        linker.clear();
        syncNow();
    }

    /**
     * The partner counts only if it is loaded and points back at this station. The line is taken
     * from this station or from that partner, its gondolas are detached, and then both stations
     * are cleared.
     */
    private void breakLine(ServerLevel sl) {
        if (partner == null) return;
        CableCarStationBlockEntity other = sl.isLoaded(partner)
                && sl.getBlockEntity(partner) instanceof CableCarStationBlockEntity o
                && worldPosition.equals(o.partner) ? o : null;
        CableLine l = line != null ? line : other == null ? null : other.line;
        if (l != null) l.detachAll(sl);
        Allanex.LOG.info("[cable car] line {} - {} broke", worldPosition.toShortString(),
                partner.toShortString());
        if (other != null) other.clearLink();
        clearLink();
    }

    // --- Ticking -------------------------------------------------------------

    @Override
    public void serverTick() {
        // Only the owner with a line does any work. An unloaded partner pauses the line. A partner
        // that is gone or points elsewhere breaks the line. Otherwise the line ticks with the
        // partner.
        if (partner == null || !isOwner() || line == null) return;
        ServerLevel sl = serverLevel();
        if (!sl.isLoaded(partner)) { // партнёр не загружен — линия на паузе
            line.pause(sl);
            return;
        }
        if (!(sl.getBlockEntity(partner) instanceof CableCarStationBlockEntity o)
                || !worldPosition.equals(o.partner)) {
            breakLine(sl);
            return;
        }
        line.tick(sl, o);
    }

    @Override
    public void setRemoved() {
        // Unregisters the line without clearing the link, so partner, anchors and line survive in
        // saved data, for example across a chunk unload.
        if (line != null && level != null) line.unregister(level);
        super.setRemoved();
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        // Acts only on the server and only on the center. It drops copies of every inventory and
        // parts slot, then breaks the line for both stations.
        if (level instanceof ServerLevel sl && isCenter()) {
            for (int i = 0; i < inv.size(); i++)
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                        inv.get(i).copy());
            for (int i = 0; i < parts.size(); i++)
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                        parts.getResource(i).toStack(parts.getAmountAsInt(i)));
            breakLine(sl); // линия умрёт со станцией
        }
    }

    // --- GridMember ----------------------------------------------------------

    @Override
    public GridMember.Role gridRole() {
        return GridMember.Role.CONSUMER;
    }

    @Override
    public EnergyBuffer gridBuffer() {
        return energy;
    }

    @Override
    public int gridMaxIn() {
        // Stops accepting energy once the buffer has no room.
        return energy.room() > 0 ? 256 : 0;
    }

    @Override
    public int gridMaxOut() {
        return 0;
    }

    /** Потребление только пока линия работает. */
    @Override
    public int workDraw() {
        // Draws CableLine.FE_PER_TICK only while running is set; otherwise the draw is 0.
        return running ? CableLine.FE_PER_TICK : 0;
    }

    @Override
    public boolean gridValid() {
        // The station stays in the grid until the block entity is removed.
        return !isRemoved();
    }

    // --- Jade ----------------------------------------------------------------

    @Override
    public String jadeGroup() {
        return "logistics";
    }

    @Override
    public void jadeLines(List<Component> out) {
        // Linked with no reachable line shows the paused state. Otherwise it shows the chord and
        // gondola count, then either the obstruction position or the state, then the swing.
        CableLine l = ownerLine();
        if (partner == null) {
            out.add(Component.translatable("jade.allanex.cable_car.unlinked"));
            return;
        }
        if (l == null) {
            out.add(Component.translatable("jade.allanex.cable_car.state",
                    Component.translatable(CableLine.State.PAUSED.key())));
            return;
        }
        out.add(Component.translatable("jade.allanex.cable_car.line",
                Math.round(l.geometry().chord), l.count()));
        BlockPos o = l.obstruction();
        out.add(l.state() == CableLine.State.OBSTRUCTED && o != null
                ? Component.translatable("jade.allanex.cable_car.obstructed",
                o.getX(), o.getY(), o.getZ())
                : Component.translatable("jade.allanex.cable_car.state",
                Component.translatable(l.state().key())));
        out.add(Component.translatable("jade.allanex.cable_car.swing",
                Math.round(l.maxSwing())));
    }

    @Override
    public float jadeProgress() {
        CableLine l = ownerLine();
        // Swing is scaled against 60 and capped at 1; -1 means there is nothing to show. Example:
        // a maxSwing of 30 gives 0.5.
        return l == null ? -1 : (float) Math.min(1.0, l.maxSwing() / 60.0);
    }

    // --- меню / гео ----------------------------------------------------------

    @Override
    public Component getDisplayName() {
        return getBlockState().getBlock().getName();
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
        return new CableCarStationMenu(id, playerInv, this);
    }

    @Override
    public void registerControllers(AnimatableManager.ControllerRegistrar controllers) {
        // The wheel controller reads the running flag, which setRunning syncs to the client, and
        // uses SPIN while running and IDLE otherwise, with a transition length of 4.
        controllers.add(new AnimationController<>("wheel", 4,
                test -> test.setAndContinue(((CableCarStationBlockEntity) test.animatable()).running
                        ? SPIN : IDLE)));
    }

    @Override
    public AnimatableInstanceCache getAnimatableInstanceCache() {
        return cache;
    }

    // --- NBT -----------------------------------------------------------------

    @Override
    protected void saveAdditional(ValueOutput out) {
        // The partner and anchors are written only when all three are present. Only the owner
        // writes a line child.
        super.saveAdditional(out);
        inv.serialize(out.child("inv"));
        parts.serialize(out.child("parts"));
        energy.serialize(out.child("energy"));
        linker.save(out);
        out.putBoolean("running", running);
        if (partner != null && anchorA != null && anchorB != null) {
            out.store("partner", BlockPos.CODEC, partner);
            out.store("anchorA", Vec3.CODEC, anchorA);
            out.store("anchorB", Vec3.CODEC, anchorB);
        }
        if (line != null) line.save(out.child("line"));
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        // After reading, the line is dropped unless this station is the owner with full geometry.
        // An existing line object is kept and given the new geometry instead of being replaced,
        // and then the saved line data is applied to it.
        super.loadAdditional(in);
        in.child("inv").ifPresent(inv::deserialize);
        in.child("parts").ifPresent(parts::deserialize);
        in.child("energy").ifPresent(energy::deserialize);
        linker.load(in);
        running = in.getBooleanOr("running", false);
        partner = in.read("partner", BlockPos.CODEC).orElse(null);
        anchorA = in.read("anchorA", Vec3.CODEC).orElse(null);
        anchorB = in.read("anchorB", Vec3.CODEC).orElse(null);
        CableGeometry geo = geometry();
        if (partner == null || geo == null || !isOwner()) {
            line = null; // партнёру своя линия не нужна
            return;
        }
        if (line == null) line = new CableLine(this, geo);
        else line.setGeometry(geo);
        in.child("line").ifPresent(line::load);
    }
}
