package dev.allanex.logistics;

import dev.allanex.config.AllanexConfig;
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
 * Tube block entity that reports, through Jade, the tube, station and capsule counts of the
 * network this tube belongs to, and that network's state.
 */
public class CapsuleTubeBlockEntity extends AllanexBlockEntity implements JadeInfo {
    //topology flooded from this tube when no live network contains it; rebuilt when the epoch
    //changes or the last flood was incomplete
    private CapsuleTopology view = CapsuleTopology.EMPTY;
    /**
     * Epoch the cached view was flooded at. -1 means no flood yet.
     */
    private int viewEpoch = -1;

    public CapsuleTubeBlockEntity(BlockPos pos, BlockState state) {
        super(AllanexBlockEntities.CAPSULE_TUBE.get(), pos, state);
    }

    @Override
    public String jadeGroup() {
        return "logistics";
    }

    @Override
    public void jadeLines(List<Component> out) {
        // A live network is asked first. Its counts include capsules, which a bare flood cannot
        // know.
        CapsuleNetwork net = CapsuleNetworks.containing(level, worldPosition.asLong());
        final CapsuleTopology t;
        final int capsules;
        final CapsuleNetwork.State state;
        if (net != null) {
            t = net.topology();
            capsules = net.size();
            state = net.state();
        } else {
            int e = CapsuleNetworks.epoch(level);
            // An incomplete view is flooded again on every query, because chunks may have loaded
            // since.
            if (e != viewEpoch || view.incomplete) {
                viewEpoch = e;
                view = CapsuleTopology.flood(level, worldPosition, AllanexConfig.TUBE_MAX_NETWORK_TUBES.get());
            }
            t = view;
            capsules = 0;
            //no live network: report what the flood alone can tell
            state = t.tooLarge ? CapsuleNetwork.State.TOO_LARGE
                    : t.incomplete ? CapsuleNetwork.State.PAUSED
                    : t.stations.isEmpty() ? CapsuleNetwork.State.NO_STATION
                    : CapsuleNetwork.State.PAUSED;
        }
        out.add(Component.translatable("jade.allanex.capsule_tube",
                t.tubes.size(), t.stations.size(), capsules,
                Component.translatable(state.key())));
    }

    @Override
    public void preRemoveSideEffects(BlockPos pos, BlockState state) {
        super.preRemoveSideEffects(pos, state);
        //drop the tube from its network and bump the epoch so cached views flood again
        if (level instanceof ServerLevel sl) {
            CapsuleNetworks.tubeRemoved(sl, pos);
            // Bumped after the removal, so views flooded from now on no longer see this tube.
            CapsuleNetworks.bump(sl);
        }
    }
}
