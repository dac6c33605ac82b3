package dev.allanex.energy;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.MachineBlock;

import java.util.EnumSet;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The grid's GATE BLOCK — a connector that accepts cables of every tier, but at most two
 * different tiers at once, with a limited number of spans per tier. It does not tap its
 * neighbours.
 */
public class TransformerBlock extends MachineBlock implements GridConnector {

    /** Maximum spans of one tier on a transformer. */
    public static final int SPANS_PER_SIDE = 4;

    public TransformerBlock(BlockBehaviour.Properties props) {
        super(props, AllanexBlockEntities.TRANSFORMER, false);
    }

    @Override public boolean acceptsTier(CableTier tier) { return true; }
    /**
     * Eight spans in total: four for each of the two tiers allowed.
     */
    @Override public int maxSpans() { return SPANS_PER_SIDE * 2; }

    @Override
    public Grid.SpanResult accepts(CableTier tier, List<Span> spans) {
        if (!acceptsTier(tier)) return Grid.SpanResult.WRONG_TIER;
        EnumSet<CableTier> tiers = EnumSet.noneOf(CableTier.class);
        int same = 0;
        for (Span s : spans) {
            tiers.add(s.tier);
            if (s.tier == tier) same++;
        }
        // A tier already present is always allowed. A new tier is refused only when two different
        // tiers are already attached; with one tier present a second is fine.
        if (!tiers.contains(tier) && tiers.size() >= 2)
            return Grid.SpanResult.WRONG_TIER; // at most two tiers per transformer
        // For example, four spans of one tier make that tier full, but a span of another tier can
        // still join.
        return same >= SPANS_PER_SIDE ? Grid.SpanResult.NODE_FULL : Grid.SpanResult.OK;
    }

    /** Cables attach at the centre of the top face. */
    @Override
    public Vec3 attachPoint(BlockPos pos, BlockState state) {
        return Vec3.atCenterOf(pos).add(0, 0.5, 0);
    }

    @Override
    public boolean tapsNeighbours() {
        return false;
    }
}
