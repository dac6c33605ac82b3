// Stand-in for the loader's view of a controller's tickets (net.neoforged.neoforge.common.world.chunk.TicketHelper).
package net.neoforged.neoforge.common.world.chunk;

import java.util.Collections;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;

/** The tickets one controller holds in one level, by block and by entity owner. */
public final class TicketHelper {
    private final Map<BlockPos, TicketSet> blockTickets;
    private final Map<UUID, TicketSet> entityTickets;

    TicketHelper(Map<BlockPos, TicketSet> blockTickets, Map<UUID, TicketSet> entityTickets) {
        this.blockTickets = blockTickets;
        this.entityTickets = entityTickets;
    }

    public Map<BlockPos, TicketSet> getBlockTickets() {
        return Collections.unmodifiableMap(blockTickets);
    }

    public Map<UUID, TicketSet> getEntityTickets() {
        return Collections.unmodifiableMap(entityTickets);
    }

    public void removeAllTickets(BlockPos owner) {
        blockTickets.remove(owner);
    }

    public void removeAllTickets(UUID owner) {
        entityTickets.remove(owner);
    }
}
