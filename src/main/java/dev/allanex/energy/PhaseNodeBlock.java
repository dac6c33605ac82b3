/*
 * Defines the phase node block, a grid connector that accepts only phase-tier spans, at most
 * MAX_LINKS of them, and attaches cables at the block's centre.
 */
package dev.allanex.energy;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.MachineBlock;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** The phase node: terminates phase-tier spans. */
public class PhaseNodeBlock extends MachineBlock implements GridConnector {
    /**
     * Shared with PhaseNodeBlockEntity, which passes it to its node base class as the span limit.
     */
    public static final int MAX_LINKS = 4;

    public PhaseNodeBlock(BlockBehaviour.Properties props) {
        super(props, AllanexBlockEntities.PHASE_NODE, false);
    }

    @Override
    public boolean acceptsTier(CableTier tier) {
        return tier == CableTier.PHASE;
    }

    @Override
    public int maxSpans() {
        return MAX_LINKS;
    }

    @Override
    public Vec3 attachPoint(BlockPos pos, BlockState state) {
        return Vec3.atCenterOf(pos);
    }
}
