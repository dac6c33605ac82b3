package dev.allanex.energy;

import dev.allanex.registry.BigMachineBlock;

import java.util.function.Supplier;

import net.minecraft.core.BlockPos;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;

/** A single block class for every pole; type, height, tier and span limit decide what it is. */
public class PoleBlock extends BigMachineBlock implements GridConnector {
    private final int height;
    private final CableTier tier;
    private final int maxSpans;
    /** Vertical offset of the cable terminal above the centre of the pole's top block. */
    private final double attachUp;

    public PoleBlock(
            BlockBehaviour.Properties props,
            Supplier<? extends BlockEntityType<?>> type,
            int height,
            CableTier tier,
            int maxSpans,
            double attachUp) {
        super(props, type, box(0, 0, 0, 0, height - 1, 0), true);
        this.height = height;
        this.tier = tier;
        this.maxSpans = maxSpans;
        this.attachUp = attachUp;
    }

    public int height() {
        return height;
    }

    public CableTier tier() {
        return tier;
    }

    @Override
    public boolean acceptsTier(CableTier t) {
        // Each pole takes exactly one cable tier.
        return t == tier;
    }

    @Override
    public int maxSpans() {
        return maxSpans;
    }

    @Override
    public Vec3 attachPoint(BlockPos pos, BlockState state) {
        // The terminal sits above the top block; for example, height 3 and attachUp 0.4 give the
        // centre of pos + 2, raised by 0.4.
        return Vec3.atCenterOf(pos.above(height - 1)).add(0, attachUp, 0);
    }
}
