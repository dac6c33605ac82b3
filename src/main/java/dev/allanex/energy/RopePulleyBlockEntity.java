package dev.allanex.energy;

import dev.allanex.registry.AllanexBlockEntities;
import dev.allanex.registry.AllanexBlockEntity;
import dev.allanex.registry.JadeInfo;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;

/** The rope pulley's block entity: a rope grid node that hands its buffered energy
 * to the grid. */
public class RopePulleyBlockEntity extends AllanexBlockEntity implements GridInjector, JadeInfo {

    /** Holds twenty ticks of rope-rated flow. */
    private final EnergyBuffer pool = new EnergyBuffer(CableTier.ROPE.rated * 20, CableTier.ROPE.rated, 0, () -> {});

    public RopePulleyBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.ROPE_PULLEY.get(), pos, state);
    }

    public EnergyBuffer pool() {
        return pool;
    }

    @Override
    public String jadeGroup() {
        return "power";
    }

    @Override
    public void jadeLines(List<Component> out) {
        Grid.nodeLines((ServerLevel) level, worldPosition, CableTier.ROPE, 4, out);
    }

    @Override
    public int takeInjected(int max) {
        // Hand over up to max; whatever remains in the pool is discarded.
        int got = pool.drain(max);
        // Emptying the rest stops energy from carrying over between calls. Example: with 300
        // stored and max 100, it returns 100 and 200 are lost.
        pool.drain(pool.stored());
        return got;
    }
}
