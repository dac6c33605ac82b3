// Stand-in for the loader's ticket validation callback (net.neoforged.neoforge.common.world.chunk.LoadingValidationCallback).
package net.neoforged.neoforge.common.world.chunk;

import net.minecraft.server.level.ServerLevel;

/** Told of a level's saved tickets when it loads, to drop the ones no longer wanted. */
@FunctionalInterface
public interface LoadingValidationCallback {
    void validateTickets(ServerLevel level, TicketHelper ticketHelper);
}
