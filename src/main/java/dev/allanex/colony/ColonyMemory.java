/*
 * Records remembered incidents on a colony, with weights that decay by a configured half-life
 * measured on the colony clock. event() either reinforces the matching entry or adds a new one
 * after pruning and, when the list is full, evicting. at() first finds the colony that owns a
 * position, then also writes to the runtime log and the server log. Each change that is kept flags
 * Colonies.changed().
 */
package dev.allanex.colony;

import dev.allanex.Allanex;
import dev.allanex.config.AllanexConfig;
import dev.allanex.registry.AllanexItems;

import java.util.Comparator;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;

/**
 * 殖民地记忆层。
 *
 * 记忆按 (type, key) 去重：同一处反复失败不会刷爆列表，只会累加权重。权重按半衰期
 * 衰减，低于 0.1 的条目在写入新条目前被清除；条目数达到上限时移除当前权重最低的一条。
 */
public final class ColonyMemory {

    /** 每次淬火追加的冷却胶囊补货目标增量。 */
    public static final int QUENCH_COOLANT_STEP = 8;

    private ColonyMemory() {
    }

    public static void event(Colony c, String type, String key, BlockPos pos) {
        // 淬火：首次把冷却胶囊补货目标设为 72，之后每次追加 QUENCH_COOLANT_STEP。
        if (type.equals("quench")) {
            // The merge runs before the memory write, whatever the key. Successive quenches give
            // targets of 72, 80, 88 and so on, with no upper limit.
            c.stockTargets.merge(AllanexItems.COOLANT_CELL.get(), 72,
                (old, n) -> old + QUENCH_COOLANT_STEP);
        }
        double half = AllanexConfig.MEMORY_HALF_LIFE_TICKS.get();
        for (int i = 0; i < c.memories.size(); i++) {
            Colony.Memory m = c.memories.get(i);
            if (m.type().equals(type) && m.key().equals(key)) {
                // The decayed weight plus 1, capped at 5, replaces the entry along with the latest
                // position and timestamp, so decay restarts from the boosted value. For example,
                // 0.5 becomes 1.5, and 4.6 becomes 5.0.
                c.memories.set(i, new Colony.Memory(type, key, pos,
                    Math.min(5.0, m.weightAt(c.clock, half) + 1.0), c.clock));
                Colonies.changed();
                return;
            }
        }
        // Pruning first lets faded entries free space before any live entry is evicted.
        prune(c);
        if (c.memories.size() >= AllanexConfig.MEMORY_MAX_ENTRIES.get()) {
            // 按当前权重（而非写入时权重）移除最低的一条。
            Colony.Memory low = c.memories.stream()
                .min(Comparator.comparingDouble(m -> m.weightAt(c.clock, half))).orElseThrow();
            c.memories.remove(low);
        }
        // New entries start at weight 1.0, stamped with the current colony clock.
        c.memories.add(new Colony.Memory(type, key, pos, 1.0, c.clock));
        Colonies.changed();
    }

    /** 事件层入口：按坐标找到所属殖民地写一条记忆。 */
    public static void at(ServerLevel level, BlockPos pos, String type, String key) {
        // Without a running server there is no registry to search, so nothing is recorded.
        if (Colonies.server() == null) return;
        var c = Colonies.at(level, pos);
        if (c != null) {
            event(c, type, key, pos);
            ColonyRuntime.of(c).log("Failure " + type + " at " + pos.toShortString());
            Allanex.LOG.info("[colony] {} remembers {} ({}) at {}",
                c.name, type, key, pos.toShortString());
        }
    }

    public static void prune(Colony c) {
        double half = AllanexConfig.MEMORY_HALF_LIFE_TICKS.get();
        // Flags a change only when at least one entry fell below 0.1 and was removed.
        if (c.memories.removeIf(m -> m.weightAt(c.clock, half) < 0.1)) {
            Colonies.changed();
        }
    }
}
