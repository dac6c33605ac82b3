package dev.allanex.equipment;

import dev.allanex.config.AllanexConfig;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.tags.TagKey;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.state.BlockState;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

/**
 * Ore-vein mining: break one block of an ore and every connected block of the same ore breaks too.
 * Triggers when the broken block carries a common {@code c:ores/*} tag and the held tool is a
 * Vantite Excavator in vein mode with enough energy. Flood-fills the 26-neighbourhood, capped by
 * {@code TOOLS_MAX_VEIN_BLOCKS}.
 */
public final class VeinMining {

    private static boolean busy; // guards against re-entering onBreak for our own destroyBlock calls

    private VeinMining() {}

    public static void register() {
        NeoForge.EVENT_BUS.addListener(VeinMining::onBreak);
    }

    /** Ore tags the broken block carries — any tag under {@code c:ores/}. */
    public static List<TagKey<Block>> oreTags(BlockState state) {
        // Keeps every common ore tag, so any block sharing one of them, e.g. c:ores/iron, joins
        // the vein.
        return state.typeHolder()
                .tags()
                .filter(t -> t.location().getNamespace().equals("c") && t.location().getPath().startsWith("ores/"))
                .toList();
    }

    /**
     * Blocks connected to {@code start} that carry one of {@code tags} and that {@code tool} can
     * harvest for drops, nearest first, capped.
     */
    public static List<BlockPos> vein(ServerLevel level, BlockPos start, List<TagKey<Block>> tags,
                                      ItemStack tool, int limit) {
        List<BlockPos> found = new ArrayList<>();
        Set<BlockPos> seen = new HashSet<>();
        ArrayDeque<BlockPos> queue = new ArrayDeque<>();
        queue.add(start);
        seen.add(start);
        while (!queue.isEmpty() && found.size() < limit) {
            BlockPos cur = queue.poll();
            for (BlockPos n : BlockPos.betweenClosed(cur.offset(-1, -1, -1), cur.offset(1, 1, 1))) {
                if (found.size() >= limit) break;
                BlockPos p = n.immutable();
                if (seen.add(p) && sameVein(level.getBlockState(p), tags, tool)) {
                    found.add(p);
                    queue.add(p);
                }
            }
        }
        // Nearest first, so when the charge runs low mid-vein the blocks closest to the broken one
        // are the ones taken.
        found.sort(Comparator.<BlockPos>comparingDouble(p -> p.distSqr(start))
                .thenComparingLong(BlockPos::asLong));
        return found;
    }

    private static boolean sameVein(BlockState state, List<TagKey<Block>> tags, ItemStack tool) {
        if (state.isAir() || !tool.isCorrectToolForDrops(state)) return false; // air or unharvestable blocks end the vein
        for (TagKey<Block> t : tags) if (state.is(t)) return true;
        return false;
    }

    private static void onBreak(BreakBlockEvent e) {
        if (busy || e.isCanceled()) return;
        if (!(e.getPlayer() instanceof ServerPlayer sp) || !(e.getLevel() instanceof ServerLevel level)) return;
        ItemStack held = sp.getMainHandItem();
        if (!(held.getItem() instanceof VantiteExcavatorItem) || !VantiteExcavatorItem.vein(held)) return;
        if (PoweredItem.energy(held) < VantiteExcavatorItem.VEIN_COST) return; // can't afford one vein block
        List<TagKey<Block>> tags = oreTags(e.getState());
        if (tags.isEmpty()) return; // not an ore — normal single-block break
        // The broken block itself counts toward the cap; the clamp makes a cap of 0 search
        // nothing.
        int limit = Math.max(0, AllanexConfig.TOOLS_MAX_VEIN_BLOCKS.get() - 1);
        List<BlockPos> blocks = vein(level, e.getPos(), tags, held, limit);
        // Set around the breaks so the break events they fire don't start a nested vein; cleared
        // in finally even if a break throws.
        busy = true;
        try {
            // Tool swap is detected by stack identity: any other stack object in the main hand,
            // even an equal one, ends the vein.
            for (BlockPos p : blocks) {
                // stop once the tool is swapped or the charge drops below two vein blocks' worth
                if (sp.getMainHandItem() != held
                        || PoweredItem.energy(held) < 2 * VantiteExcavatorItem.VEIN_COST) break;
                sp.gameMode.destroyBlock(p);
            }
        } finally {
            busy = false;
        }
    }
}
