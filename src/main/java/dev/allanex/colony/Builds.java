package dev.allanex.colony;

import dev.allanex.energy.CableTier;
import dev.allanex.energy.Grid;
import dev.allanex.energy.Span;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.AllanexTags;

import java.util.LinkedHashMap;
import java.util.Map;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.nikdo53.tinymultiblocklib.block.BaseMultiblock;

/** Shared membership tests for designed projects: what counts as placed and
 *  strung, and what a project still needs. */
public final class Builds {

    private Builds() {}

    /** Placed = the planned block stands at its cell. For a multiblock the cell
     *  only counts when the block there is the multiblock's CENTER. */
    public static boolean placed(ServerLevel level, Project.Cell cell) {
        BlockState now = level.getBlockState(BlockPos.of(cell.pos()));
        // Every part of a multiblock is the same block, so without the CENTER test each part cell
        // would count as placed.
        if (cell.state().getBlock() instanceof BaseMultiblock) {
            return now.is(cell.state().getBlock())
                && Boolean.TRUE.equals(now.getValue(BaseMultiblock.CENTER));
        }
        return now.is(cell.state().getBlock());
    }

    /** Strung = some span already joins the two cable vertices. */
    public static boolean strung(ServerLevel level, long a, long b) {
        // Only spans indexed at vertex a are checked. Ids with no stored span are skipped.
        for (int id : Grid.of(level).data().at(a)) {
            Span s = Grid.of(level).data().spans.get(id);
            if (s != null && s.joins(a, b)) return true;
        }
        return false;
    }

    /** A position is supported when the block below it is not air, or a
     *  horizontal neighbour is solid. */
    public static boolean supported(ServerLevel level, BlockPos pos) {
        // Any non-air block below counts, even replaceable ones such as grass, unlike the sideways
        // check.
        if (!level.getBlockState(pos.below()).isAir()) return true;
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockState n = level.getBlockState(pos.relative(d));
            // Replaceable neighbours such as grass give no support.
            if (!n.isAir() && !n.canBeReplaced()) return true;
        }
        return false;
    }

    /** Air, replaceable blocks and blocks tagged worker-replaceable may be built over. */
    public static boolean replaceable(BlockState st) {
        return st.isAir() || st.canBeReplaced() || st.is(AllanexTags.WORKER_REPLACEABLE);
    }

    /** The item a planned block is taken from: an outpost core comes from an
     *  outpost seed, everything else from its own item. */
    public static Item itemFor(BlockState state) {
        return state.is(AllanexBlocks.OUTPOST_CORE.get())
            ? AllanexItems.OUTPOST_SEED.get()
            : state.getBlock().asItem();
    }

    /** Items still needed to finish a project: one per unplaced cell, plus cable
     *  for each unstrung span that is not a phase span. */
    public static Map<Item, Integer> remaining(ServerLevel level, Project p) {
        // LinkedHashMap keeps items in the order they are first needed.
        Map<Item, Integer> need = new LinkedHashMap<>();
        for (Project.Cell cell : p.cells) {
            // Each unplaced cell adds one item, so two missing cells of one block need 2.
            if (!placed(level, cell)) need.merge(itemFor(cell.state()), 1, Integer::sum);
        }
        for (Project.SpanRec s : p.spans) {
            // Phase spans never ask for cable, strung or not.
            if (!strung(level, s.a(), s.b()) && s.tier() != CableTier.PHASE) {
                // The cost comes from the straight-line length between the vertices. For example,
                // ends 3 and 4 apart give 5.
                need.merge(Grid.cableItem(s.tier()),
                    s.tier().itemCost(Math.sqrt(BlockPos.of(s.a()).distSqr(BlockPos.of(s.b())))),
                    Integer::sum);
            }
        }
        return need;
    }
}
