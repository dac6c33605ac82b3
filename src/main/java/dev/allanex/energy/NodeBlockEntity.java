package dev.allanex.energy;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.JadeInfo;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockState;

/**
 * A tiered grid node with a small injection pool sized from its cable tier's rating,
 * and a limit on how many spans may attach to it.
 */
public class NodeBlockEntity extends AllanexBlockEntity implements JadeInfo, GridInjector {
    private final CableTier tier;
    private final int maxSpans;
    private final EnergyBuffer pool;

    protected NodeBlockEntity(BlockEntityType<?> type, BlockPos pos, BlockState state,
                              CableTier tier, int maxSpans) {
        super(type, pos, state);
        this.tier = tier;
        this.maxSpans = maxSpans;
        // Capacity is 20 times the tier's rating, input is 4 times, and output is 0. For example,
        // a rating of 100 gives a 2000 pool taking 400 at a time.
        this.pool = new EnergyBuffer(tier.rated * 20, tier.rated * 4, 0, () -> {});
    }

    public static NodeBlockEntity wallInsulator(BlockPos pos, BlockState state) {
        // An insulated-tier node that allows at most two spans.
        return new NodeBlockEntity(AllanexBlockEntities.WALL_INSULATOR.get(), pos, state,
                CableTier.INSULATED, 2);
    }

    public EnergyBuffer pool() { return pool; }

    // --- Grid: the pool is emptied into the grid on each take ---

    @Override
    public int takeInjected(int max) {
        int got = pool.drain(max);
        // Nothing carries into the next take, and a take of 0 simply empties the pool.
        pool.drain(pool.stored()); // discard whatever is left — no hoarding
        return got;
    }

    // --- Jade ---

    @Override
    public String jadeGroup() { return "power"; }

    @Override
    public void jadeLines(List<Component> out) {
        // The cast requires a server level and throws on a client level.
        Grid.nodeLines((ServerLevel) level, worldPosition, tier, maxSpans, out);
    }
}
