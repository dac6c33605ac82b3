/*
 * Every 40 ticks it scans an 11×11×11 cube for crates, sums item counts and keeps the six largest
 * totals plus the crate count for display. It syncs to the client only when those shown values
 * change. It pushes a full stock report to DomainStockData no more often than the configured
 * interval. Only top and storages are saved; counts live in memory until the next refresh.
 */
package dev.allanex.storage;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.allanex.config.AllanexConfig;
import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.Ticking;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.neoforged.neoforge.transfer.item.ItemResource;

/**
 * Read-out for the crates within 5 blocks: top contents plus totals,
 * rebuilt every 2 s on its own tick, synced to the client.
 */
public class TallyBoardBlockEntity extends AllanexBlockEntity implements Ticking {

    public static final int RADIUS = 5;

    /**
     * The codec stores the item by registry name and the total as a long.
     */
    public record Tally(Item item, long count) {
        public static final Codec<Tally> CODEC = RecordCodecBuilder.create(i -> i.group(
                BuiltInRegistries.ITEM.byNameCodec().fieldOf("item").forGetter(Tally::item),
                Codec.LONG.fieldOf("count").forGetter(Tally::count)
        ).apply(i, Tally::new));
    }

    private List<Tally> top = List.of();
    /**
     * Not saved, so it stays empty after load until the first refresh.
     */
    private Map<Item, Long> counts = Map.of();
    private int storages;
    private long lastPush = Long.MIN_VALUE / 2; // first report goes out at once

    public TallyBoardBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.TALLY_BOARD.get(), pos, state);
    }

    public List<Tally> top() {
        return top;
    }

    public Map<Item, Long> counts() {
        return counts;
    }

    public int storages() {
        return storages;
    }

    @Override
    public void serverTick() {
        // Boards are spread over the 40-tick cycle by their packed position; floorMod keeps the
        // phase in 0–39 even for negative longs.
        if (level.getGameTime() % 40 != Math.floorMod(worldPosition.asLong(), 40)) return;
        refresh();
    }

    /** Scan the volume now. */
    public void refresh() {
        Map<Item, Long> map = new HashMap<>();
        int seen = 0;
        int used = 0;
        // betweenClosed is inclusive, so the cube spans RADIUS blocks on each side.
        for (BlockPos p : BlockPos.betweenClosed(
                worldPosition.offset(-RADIUS, -RADIUS, -RADIUS),
                worldPosition.offset(RADIUS, RADIUS, RADIUS))) {
            if (!(level.getBlockEntity(p) instanceof CrateBlockEntity crate)) continue;
            // seen counts crates; used counts non-empty crate slots, and both feed the stock
            // report.
            seen++;
            for (int i = 0; i < CrateBlockEntity.SLOTS; i++) {
                ItemStack s = crate.slot(i);
                if (!s.isEmpty()) {
                    used++;
                    // Totals are longs so that many full crates of one item cannot overflow.
                    map.merge(s.getItem(), (long) s.getCount(), Long::sum);
                }
            }
        }
        List<Tally> list = new ArrayList<>();
        map.forEach((k, v) -> list.add(new Tally(k, v)));
        // Sorted by descending total; items with equal totals keep HashMap iteration order.
        list.sort((a, b) -> Long.compare(b.count(), a.count()));
        List<Tally> newTop = List.copyOf(list.subList(0, Math.min(6, list.size())));
        counts = map;
        // Sync only when the shown top list or the crate count changed.
        boolean changed = !newTop.equals(top) || seen != storages;
        top = newTop;
        storages = seen;
        if (changed) syncNow();
        // Stock reports are paced by the configured interval.
        if (level instanceof ServerLevel sl
                && sl.getGameTime() - lastPush >= AllanexConfig.STOCK_SYNC_INTERVAL_TICKS.get()) {
            Map<ItemResource, Long> stock = new LinkedHashMap<>();
            map.forEach((k, v) -> stock.put(ItemResource.of(k), v));
            // Capacity is reported as crate slots, e.g. 3 crates give 3 × SLOTS, against the used
            // slot count.
            DomainStockData.get(sl).push(DomainStockData.Kind.TALLY, worldPosition, null, "",
                    stock, used, seen * CrateBlockEntity.SLOTS, sl.getGameTime());
            lastPush = sl.getGameTime();
        }
    }

    @Override
    protected void saveAdditional(ValueOutput out) {
        super.saveAdditional(out);
        // Only the shown values are saved; counts is rebuilt on refresh.
        out.store("top", Tally.CODEC.listOf(), top);
        out.putInt("storages", storages);
    }

    @Override
    protected void loadAdditional(ValueInput in) {
        super.loadAdditional(in);
        // Missing keys load as an empty list and zero crates.
        top = in.read("top", Tally.CODEC.listOf()).orElse(List.of());
        storages = in.getIntOr("storages", 0);
    }
}
