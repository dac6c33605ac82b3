package dev.allanex.energy;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.MachineBlock;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/**
 * The fuse box: a grid connector that joins up to two spans of the same (non-phase) cable tier.
 *
 * <p>The fuse state itself lives in {@link GridSavedData}, not in this block.
 */
public class FuseBoxBlock extends MachineBlock implements GridConnector {

    public FuseBoxBlock(BlockBehaviour.Properties props) {
        super(props, AllanexBlockEntities.FUSE_BOX, false);
    }

    @Override
    protected Facing facingMode() {
        return Facing.HORIZONTAL;
    }

    @Override
    public boolean acceptsTier(CableTier tier) {
        return tier != CableTier.PHASE;
    }

    @Override
    public int maxSpans() {
        return 2;
    }

    @Override
    public Grid.SpanResult accepts(CableTier tier, List<Span> spans) {
        // All spans on a box share one tier, the tier of the first span, and PHASE is never
        // accepted. Tier is checked before fullness, so a full box offered a mismatched tier
        // reports WRONG_TIER.
        if (!acceptsTier(tier) || !(spans.isEmpty() || spans.get(0).tier == tier)) {
            return Grid.SpanResult.WRONG_TIER;
        }
        // A third span is refused.
        return spans.size() >= maxSpans() ? Grid.SpanResult.NODE_FULL : Grid.SpanResult.OK;
    }

    @Override
    public Vec3 attachPoint(BlockPos pos, BlockState state) {
        return Vec3.atCenterOf(pos).add(0, 0.5, 0); // cables attach at the top of the box
    }

    @Override
    public boolean tapsNeighbours() {
        return false; // it's glue between cables, not a machine
    }
}
