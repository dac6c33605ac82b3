package dev.allanex.colony;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.BlockItem;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.neoforged.neoforge.transfer.ResourceHandler;
import net.neoforged.neoforge.transfer.item.ItemResource;

/** Net reservation: how much of the colony's deposited stock the
 *  construction projects have earmarked, per item. This is an in-memory index
 *  filled from remaining needs — Builds is the authority; this is the
 *  bookkeeping that stops two projects double-spending the same iron.
 *
 *  Fill goods (cobblestone, dirt, overworld stone) reserve a flat
 *  per-project count instead, consumed on placement like ingredients. */
public final class ItemLedger {
    /**
     * Per project, the item counts still earmarked.
     */
    private final Map<UUID, Map<Item, Integer>> reserved = new LinkedHashMap<>();
    private final Map<UUID, Integer> fill = new HashMap<>();

    public static boolean isFill(ItemStack stack) {
        return stack.is(Items.COBBLESTONE)
                || (stack.getItem() instanceof BlockItem bi
                && (bi.getBlock().defaultBlockState().is(BlockTags.DIRT)
                || bi.getBlock().defaultBlockState().is(BlockTags.BASE_STONE_OVERWORLD)));
    }

    public static int stock(ServerLevel level, ColonyRuntime rt, Item item) {
        int n = 0;
        for (BlockPos p : rt.storages) {
            if (level.getBlockEntity(p) instanceof ColonyStorage s) {
                ResourceHandler<ItemResource> h = s.colonyItems();
                // Sums every matching slot across all colony storages, before any reservation.
                for (int i = 0; i < h.size(); i++) if (h.getResource(i).is(item)) n += h.getAmountAsInt(i);
            }
        }
        return n;
    }

    public static int fillStock(ServerLevel level, ColonyRuntime rt) {
        int n = 0;
        for (BlockPos p : rt.storages) {
            if (level.getBlockEntity(p) instanceof ColonyStorage s) {
                ResourceHandler<ItemResource> h = s.colonyItems();
                for (int i = 0; i < h.size(); i++) {
                    int a = h.getAmountAsInt(i);
                    if (a <= 0) continue;
                    // A one-item stack is enough to test the kind. The slot's full amount is
                    // added.
                    if (isFill(h.getResource(i).toStack(1))) n += a;
                }
            }
        }
        return n;
    }

    public int reserved(Item item) {
        int n = 0;
        for (var m : reserved.values()) n += m.getOrDefault(item, 0);
        return n;
    }

    public int reservedFor(UUID project, Item item) {
        return reserved.getOrDefault(project, Map.of()).getOrDefault(item, 0);
    }

    public int available(ServerLevel level, ColonyRuntime rt, Item item) {
        // Negative when reservations exceed what is stored.
        return stock(level, rt, item) - reserved(item);
    }

    /** Reserve the project's remaining ingredients and fill goods; fails
     *  (reserving nothing) if any ingredient or any fill good can't be
     *  fully committed. */
    public boolean reserve(Colony c, ServerLevel level, ColonyRuntime rt, Project p) {
        Map<Item, Integer> need = Builds.remaining(level, p);
        for (var e : need.entrySet()) {
            // The project's own earlier reservation is added back, so re-reserving never competes
            // with itself.
            if (available(level, rt, e.getKey()) + reservedFor(p.id, e.getKey()) < e.getValue()) return false;
        }
        // Fill is reserved only while the project is at phase 2 or earlier.
        int fillNeed = p.phase <= 2 ? ProjectFactory.fillFromStorage(level, p) : 0;
        // The project's own previous fill is left out of the others' total.
        int fillOther = fill.entrySet().stream().filter(en -> !en.getKey().equals(p.id))
                .mapToInt(en -> en.getValue()).sum();
        if (fillStock(level, rt) - fillOther < fillNeed) return false;
        // Replaces any earlier reservation of this project with a copy of the current needs.
        reserved.put(p.id, new LinkedHashMap<>(need));
        fill.put(p.id, fillNeed);
        return true;
    }

    /** Placed blocks consume their reservation. */
    public void consume(UUID project, Item item, int count) {
        Map<Item, Integer> m = reserved.get(project);
        // An item's entry is removed once it reaches zero or below, so reserved() never sums a
        // negative.
        if (m != null) m.computeIfPresent(item, (k, v) -> v - count <= 0 ? null : v - count);
    }

    public void consumeFill(UUID project, int count) {
        // Clamped at zero, and the entry stays until release().
        fill.computeIfPresent(project, (k, v) -> Math.max(0, v - count));
    }

    public void release(UUID project) {
        reserved.remove(project);
        fill.remove(project);
    }

    public void clear() {
        reserved.clear();
        fill.clear();
    }
}
