// Stand-in for the loader's chunks forced by one owner (net.neoforged.neoforge.common.world.chunk.TicketSet).
package net.neoforged.neoforge.common.world.chunk;

import it.unimi.dsi.fastutil.longs.LongSet;

/** The packed chunk positions one owner forces, without and with ticking. */
public record TicketSet(LongSet nonTicking, LongSet ticking) {
    public boolean isEmpty() {
        return nonTicking.isEmpty() && ticking.isEmpty();
    }
}
