/*
 * Storage block that keeps a fixed set of slots and publishes its stock to the shared
 * DomainStockData ledger. Inventory changes set dirty, and serverTick pushes when dirty and the
 * configured interval has passed, or after HEARTBEAT ticks regardless. Every 20 ticks, offset by
 * position, it serves the ledger's open transfer orders that source here. Each order moves items
 * into the first adjacent station or launcher found, inside a transaction so insert and extract
 * succeed together. Removing the block drops its items and deletes its ledger entry.
 */
package dev.allanex.storage;

import dev.allanex.Allanex;
import dev.allanex.colony.ColonySensors;
import dev.allanex.colony.ColonyStorage;
import dev.allanex.config.AllanexConfig;
import dev.allanex.logistics.CableCarStationBlockEntity;
import dev.allanex.logistics.CapsuleStationBlockEntity;
import dev.allanex.logistics.CrateLauncherBlockEntity;
import dev.allanex.logistics.MagRailStationBlockEntity;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.AllanexMenus;
import dev.allanex.registry.GuiLayouts;
import dev.allanex.registry.JadeInfo;
import dev.allanex.registry.SlotMenu;
import dev.allanex.registry.Ticking;

import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.Containers;
import net.minecraft.world.MenuProvider;
import net.minecraft.world.entity.player.Inventory;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.inventory.AbstractContainerMenu;
import net.minecraft.world.inventory.SimpleContainerData;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.ResourceHandlerUtil;
import net.neoforged.neoforge.transfer.StacksResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;
import net.neoforged.neoforge.transfer.transaction.Transaction;
import net.nikdo53.tinymultiblocklib.blockentities.IMultiBlockEntity;

import org.jspecify.annotations.Nullable;

/**
 * Depot: externally-automatable storage that knows itself and the outposts: every
 * {@link #push(ServerLevel)} it files its name and its slice of the stock ({@link DomainStockData})
 * so colony screens can show the domain's stock per site. Every 20 ticks it also serves the open
 * {@link TransferOrder}s that source on it, shuttling items into an adjacent transport station or launcher.
 */
public class DepotBlockEntity extends AllanexBlockEntity implements Ticking, JadeInfo,
        MenuProvider, ColonyStorage, ColonySensors.Member {
    public static final int SLOTS = 54;
    /** Re-push cadence even when nothing changed. */
    public static final int HEARTBEAT = 600;
    public static final int NAME_LENGTH = 32;

    /** Depots hold single loads — filled crates are refused. */
    private final ItemStacksResourceHandler items = new ItemStacksResourceHandler(SLOTS) {
        // Refuses any resource whose one-item stack counts as a filled crate, so crates holding
        // items cannot be stored here.
        @Override
        public boolean isValid(int index, ItemResource resource) {
            return !CrateBlockEntity.isFilledCrate(resource.toStack(1));
        }

        @Override
        protected void onContentsChanged(int index, ItemStack previousContents) {
            dirty = true;
            DepotBlockEntity.this.setChanged();
        }
    };

    private String siteName = "";
    private boolean dirty = true;
    /**
     * Half of Long.MIN_VALUE makes now - lastPush exceed HEARTBEAT on the first tick without
     * overflowing, so a new depot pushes at once.
     */
    private long lastPush = Long.MIN_VALUE / 2;

    public DepotBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.DEPOT.get(), pos, state);
    }

    public ItemStacksResourceHandler items() {
        return items;
    }

    @Override
    public ResourceHandler<ItemResource> colonyItems() {
        return items;
    }

    @Override
    public Set<ColonySensors.Kind> colonyKinds() {
        return Set.of(ColonySensors.Kind.STORAGE);
    }

    public String siteName() {
        return siteName;
    }

    public void setSiteName(String name) {
        // Names longer than NAME_LENGTH are cut to the first 32 characters; dirty makes the new
        // name reach the ledger on a later push.
        siteName = name.length() > NAME_LENGTH ? name.substring(0, NAME_LENGTH) : name;
        dirty = true;
        syncNow();
    }

    public int usedSlots() {
        int n = 0;
        for (int i = 0; i < SLOTS; i++) {
            n += items.getAmountAsInt(i) > 0 ? 1 : 0;
        }
        return n;
    }

    /** This depot's slice of the stock: resource → amount summed across slots. */
    public Map<ItemResource, Long> stock() {
        // Slots holding the same resource are summed, e.g. 64 and 10 give 74. LinkedHashMap keeps
        // the order in which resources first appear by slot.
        Map<ItemResource, Long> out = new LinkedHashMap<>();
        for (int i = 0; i < SLOTS; i++) {
            int n = items.getAmountAsInt(i);
            if (n > 0) {
                out.merge(items.getResource(i), (long) n, Long::sum);
            }
        }
        return out;
    }

    /** File name + stock in the domain ledger. */
    public void push(ServerLevel sl) {
        DomainStockData data = DomainStockData.get(sl);
        DomainStockData.Outpost o = data.outpostNear(worldPosition);
        // The depot's own name wins; otherwise the nearby outpost's name; with neither, an empty
        // name is filed.
        String name = siteName.isEmpty() ? (o == null ? "" : o.name()) : siteName;
        data.push(DomainStockData.Kind.DEPOT, worldPosition, o == null ? null : o.core(), name,
            stock(), usedSlots(), SLOTS, sl.getGameTime());
        lastPush = sl.getGameTime();
        dirty = false;
    }

    /** The transport loading surface adjacent to this depot, if any (station / launcher). */
    private @Nullable ResourceHandler<ItemResource> sender(ServerLevel sl, Direction d) {
        BlockPos n = worldPosition.relative(d);
        BlockEntity be = sl.getBlockEntity(n);
        // A neighbour that is a non-centre part of a multiblock is resolved to its centre block
        // entity, which holds the items.
        if (be instanceof IMultiBlockEntity m && !m.isCenter()) {
            be = sl.getBlockEntity(m.getCenter());
        }
        if (be instanceof CableCarStationBlockEntity s) {
            return s.items();
        }
        if (be instanceof CrateLauncherBlockEntity l) {
            return l.items();
        }
        if (be instanceof CapsuleStationBlockEntity c) {
            // The capsule station is asked for the handler on its face that touches this depot.
            return c.items(d.getOpposite());
        }
        if (be instanceof MagRailStationBlockEntity m) {
            return m.items();
        }
        return null;
    }

    /** Serve every open order sourced here through an adjacent loading surface. */
    private void serveOrders(ServerLevel sl) {
        DomainStockData data = DomainStockData.get(sl);
        for (TransferOrder o : data.openOrdersFrom(worldPosition)) {
            ResourceHandler<ItemResource> out = null;
            // Faces are tried in Direction.values() order, and the first one with a loading
            // surface is used.
            for (Direction d : Direction.values()) {
                out = sender(sl, d);
                if (out != null) {
                    break;
                }
            }
            if (out == null) {
                // Skips the update when the order is already WAITING for this reason, so the
                // ledger is not rewritten each cycle.
                if (o.status() != TransferOrder.Status.WAITING || !o.reason().equals("no_transport")) {
                    data.update(o, 0, TransferOrder.Status.WAITING, "no_transport");
                }
                continue;
            }
            ItemResource res = ItemResource.of(o.item);
            long have = stock().getOrDefault(res, 0L);
            if (have <= 0) {
                // Nothing on hand ends the order as PARTIAL if some items already left, else as
                // FAILED.
                data.update(o, 0, o.moved() > 0 ? TransferOrder.Status.PARTIAL : TransferOrder.Status.FAILED,
                    "none_available");
                continue;
            }
            // Capped by both what is still owed and what is held. Example: count 100 with 30 moved
            // and 50 held gives min(70, 50) = 50.
            int want = (int) Math.min(o.count - o.moved(), have);
            int moved;
            try (Transaction tx = Transaction.openRoot()) {
                // Inserts into the target first, then extracts the same amount from this depot.
                // The transaction commits only if the full amount came out. Otherwise it closes
                // uncommitted, both steps are undone, and moved is reset to 0.
                moved = ResourceHandlerUtil.insertStacking(out, res, want, tx);
                if (moved > 0 && items.extract(res, moved, tx) == moved) {
                    tx.commit();
                } else {
                    moved = 0;
                }
            }
            if (moved > 0) {
                // The order is DONE once the total moved reaches its count; otherwise it stays
                // MOVING with the new amount added.
                boolean done = o.moved() + moved >= o.count;
                data.update(o, moved, done ? TransferOrder.Status.DONE : TransferOrder.Status.MOVING, "");
                if (done) {
                    Allanex.LOG.info("[sites] transfer order {} done: {} items left {}", o.id, o.count,
                        worldPosition.toShortString());
                }
            }
        }
    }

    @Override
    public void serverTick() {
        ServerLevel sl = serverLevel();
        long now = sl.getGameTime();
        // && binds tighter than ||: a dirty depot waits at least the configured interval since its
        // last push, while a clean one still re-pushes every HEARTBEAT ticks.
        if (dirty && now - lastPush >= AllanexConfig.STOCK_SYNC_INTERVAL_TICKS.get()
            || now - lastPush >= HEARTBEAT) {
            push(sl);
        }
        // Adding the packed position spreads depots over different ticks of the 20-tick cycle, so
        // they do not all serve orders on the same tick.
        if ((now + worldPosition.asLong()) % 20 == 0) {
            serveOrders(sl);
        }
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        if (level instanceof ServerLevel sl) {
            // Every slot's contents are dropped at the block centre before the ledger entry for
            // this position is removed.
            for (int i = 0; i < SLOTS; i++) {
                Containers.dropItemStack(level, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5,
                    items.getResource(i).toStack(items.getAmountAsInt(i)));
            }
            DomainStockData.get(sl).remove(pos);
        }
    }

    @Override
    public String jadeGroup() {
        return "logistics";
    }

    @Override
    public void jadeLines(List<Component> out) {
        out.add(Component.translatable("jade.allanex.fill", usedSlots(), SLOTS));
        if (level instanceof ServerLevel sl) {
            DomainStockData.Outpost o = DomainStockData.get(sl).outpostNear(worldPosition);
            // Shows either the main-site line or the core coordinates of the outpost this depot
            // sits near.
            out.add(o == null
                ? Component.translatable("jade.allanex.depot.main")
                : Component.translatable("jade.allanex.depot.outpost",
                o.core().getX(), o.core().getY(), o.core().getZ()));
        }
    }

    @Override
    public Component getDisplayName() {
        return siteName.isEmpty() ? getBlockState().getBlock().getName()
            : Component.literal(siteName);
    }

    @Override
    public AbstractContainerMenu createMenu(int id, Inventory playerInv, Player player) {
        // The menu works on the live item handler and syncs no extra data values.
        return new SlotMenu(AllanexMenus.DEPOT.get(), id, playerInv, worldPosition, items,
            new SimpleContainerData(0), GuiLayouts.DEPOT);
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        items.serialize(out.child("items"));
        out.putString("siteName", siteName);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        in.child("items").ifPresent(items::deserialize);
        siteName = in.getStringOr("siteName", "");
        // Forces a push after loading so the ledger reflects the restored stock and name.
        dirty = true;
    }
}
