package dev.allanex.equipment;

import dev.allanex.config.AllanexConfig;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.EventTrigger;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Chain-saw felling: breaking a log with a powered chain-saw fells the connected logs up to a config
 * cap, continuing only while the chain-saw holds at least {@link #LOG_COST} J per log. The fell is
 * spread over ticks and walks every log's full 26-neighbour shell, so diagonal trunks or lean logs
 * still fell whole.
 */
public final class TreeFelling {

    /** Joules the chain-saw must hold for each further log. */
    public static final int LOG_COST = 150;

    /**
     * A 64-log tree takes 4 ticks.
     */
    private static final int PER_TICK = 16; // logs felled per server tick

    /**
     * felled is a one-element array so the count can change inside the record; it starts at 1 for
     * the log the player broke.
     */
    private record Job(ServerPlayer player, ServerLevel level, ArrayDeque<BlockPos> queue, int[] felled) {}

    private static final List<Job> JOBS = new ArrayList<>();
    private static boolean busy; // guards against re-entering onBreak for our own destroyBlock calls

    private TreeFelling() {}

    /** Wires felling and the per-tick worker. */
    public static void register() {
        NeoForge.EVENT_BUS.addListener(TreeFelling::onBreak);
        // Jobs advance after each server tick; step() returning true drops the job.
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) ->
                JOBS.removeIf(TreeFelling::step));
    }

    /**
     * Connected logs from {@code start}, capped at {@code limit} (start excluded).
     * Walks the full 26-neighbour shell — faces, edges and corners — so diagonal and slanted trunks
     * fell in one go. Order is deterministic: height, then distance from the start, then position,
     * so callers can rely on it.
     */
    public static List<BlockPos> connectedLogs(ServerLevel level, BlockPos start, int limit) {
        List<BlockPos> out = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> q = new ArrayDeque<>();
        q.add(start);
        seen.add(start);
        // A limit of 0 or less ends the search at once with an empty list.
        while (!q.isEmpty() && out.size() < limit) {
            BlockPos cur = q.poll();
            for (BlockPos n : BlockPos.betweenClosed(cur.offset(-1, -1, -1), cur.offset(1, 1, 1))) {
                if (out.size() >= limit) break; // no growth past the felling cap
                // betweenClosed reuses one mutable position, so it is copied before being stored.
                BlockPos p = n.immutable();
                if (seen.add(p) && level.getBlockState(p).is(BlockTags.LOGS)) {
                    out.add(p);
                    q.add(p);
                }
            }
        }
        // asLong as the last key makes the order total, independent of search order.
        out.sort(Comparator.<BlockPos>comparingInt(BlockPos::getY)
                .thenComparingDouble(p -> p.distSqr(start))
                .thenComparingLong(BlockPos::asLong));
        return out;
    }

    private static void onBreak(BreakBlockEvent e) {
        if (busy || e.isCanceled()) return;
        if (!(e.getPlayer() instanceof ServerPlayer sp) || !(e.getLevel() instanceof ServerLevel level)) return;
        if (sp.isShiftKeyDown() || !e.getState().is(BlockTags.LOGS)) return; // shift = deliberate stop
        ItemStack held = sp.getMainHandItem();
        if (!held.is(AllanexItems.ELECTRIC_CHAINSAW.get()) || PoweredItem.energy(held) <= 0) return;
        List<BlockPos> logs =
                connectedLogs(level, e.getPos(), AllanexConfig.TOOLS_MAX_FELL_LOGS.get() - 1);
        if (!logs.isEmpty()) JOBS.add(new Job(sp, level, new ArrayDeque<>(logs), new int[] {1}));
    }

    /** @return true once the job is finished and should be dropped. */
    private static boolean step(Job job) {
        ServerPlayer sp = job.player;
        // Drop the job once the player is gone or has left the level its positions belong to.
        if (sp.isRemoved() || sp.level() != job.level) return true;
        ItemStack held = sp.getMainHandItem();
        // Set around the breaks so the break events they fire don't start new fells; cleared in
        // finally even if a break throws.
        busy = true;
        try {
            for (int i = 0; i < PER_TICK && !job.queue.isEmpty(); i++) {
                if (!held.is(AllanexItems.ELECTRIC_CHAINSAW.get())
                        || PoweredItem.energy(held) < LOG_COST) {
                    job.queue.clear(); // chain-saw swapped or powered out mid-fell
                    break;
                }
                BlockPos p = job.queue.poll();
                // A position can change between the scan and its turn; non-logs are skipped
                // without counting.
                if (!job.level.getBlockState(p).is(BlockTags.LOGS)) continue;
                if (sp.gameMode.destroyBlock(p)) job.felled[0]++;
            }
        } finally {
            busy = false;
        }
        if (!job.queue.isEmpty()) return false;
        // Also fires after a fell cut short, as long as 64 logs, the first included, came down.
        if (job.felled[0] >= 64) EventTrigger.EQUIPMENT.get().fire(sp, "fell_64");
        return true;
    }
}
