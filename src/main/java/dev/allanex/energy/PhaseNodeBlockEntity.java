/*
 * Block entity for a phase node that counts the phase-tier spans ending at its position in the
 * server's grid data and reports them in its Jade lines. Both counts come from one scan: links()
 * counts every phase span, and blockedLinks() counts only those flagged blocked.
 */
package dev.allanex.energy;

import dev.allanex.registry.AllanexBlockEntities;

import it.unimi.dsi.fastutil.ints.IntArrayList;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/** Node for phase-tier spans; reports its links and how many of them are blocked. */
public class PhaseNodeBlockEntity extends NodeBlockEntity {
    public PhaseNodeBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.PHASE_NODE.get(), pos, state, CableTier.PHASE, PhaseNodeBlock.MAX_LINKS);
    }

    public int links() {
        return spans(false);
    }

    public int blockedLinks() {
        return spans(true);
    }

    /**
     * Grid data is read only on a ServerLevel; anywhere else the count is 0. Ids whose span is
     * missing from the map, or whose tier is not PHASE, are skipped.
     */
    private int spans(boolean blockedOnly) {
        if (level instanceof ServerLevel sl) {
            GridSavedData d = Grid.of(sl).data();
            IntArrayList ids = d.at(worldPosition.asLong());
            int n = 0;
            for (int i = 0; i < ids.size(); i++) {
                Span s = d.spans.get(ids.getInt(i));
                if (s != null && s.tier == CableTier.PHASE && (!blockedOnly || s.blocked)) n++;
            }
            return n;
        }
        return 0;
    }

    @Override
    public void jadeLines(List<Component> out) {
        super.jadeLines(out);
        out.add(Component.translatable("jade.allanex.phase.links", links()));
        // Line of sight reads blocked as soon as one link is blocked; for example, 3 links with 1
        // blocked still shows blocked.
        out.add(Component.translatable("jade.allanex.phase.sight",
                Component.translatable(blockedLinks() > 0 ? "jade.allanex.phase.blocked" : "jade.allanex.phase.ok")));
    }
}
