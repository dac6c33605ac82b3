/*
 * Chooses rack positions for crate moves tied to a ledger terminal, returning reservations that
 * name a rack pos and a position index. storeCrate prefers a position whose crate can take more of
 * the terminal's first input, then any position with an empty slot, then falls back to the
 * terminal itself. The caller's taken predicate skips positions already claimed. freePosition
 * finds the empty position nearest a point and is also used by storeCrate to check whether the
 * terminal's crate can be placed.
 */
package dev.allanex.storage;

import java.util.List;
import java.util.function.BiPredicate;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.transfer.item.ItemResource;
import net.neoforged.neoforge.transfer.item.ItemStacksResourceHandler;

import org.jspecify.annotations.Nullable;

final class RackSearch {
    private RackSearch() {}

    /**
     * Where a store crate goes: a present, untaken position holding the
     * terminal's first input with room first, else the first one with an
     * empty slot.
     */
    static LedgerRequest.@Nullable Reservation storeCrate(ServerLevel sl, List<BlockPos> racks,
                                                          BiPredicate<BlockPos, Integer> taken, BlockPos terminal) {
        // Without a ledger terminal at that pos there is nothing to store, so the result is null.
        if (!(sl.getBlockEntity(terminal) instanceof LedgerTerminalBlockEntity term)) return null;
        ItemStack first = term.firstInput();
        LedgerRequest.Reservation spare = null;
        for (BlockPos p : racks) {
            if (!(sl.getBlockEntity(p) instanceof RackBlockEntity rack)) continue;
            for (int i = 0; i < rack.positionCount(); i++) {
                // Skips positions with no crate or already reserved by another request.
                if (!rack.present(i) || taken.test(p, i)) continue;
                ItemStacksResourceHandler handler = rack.position(i);
                boolean free = false;
                // The first slot holding the first input below its max stack size wins at once,
                // e.g. 63 of an item that stacks to 64.
                for (int slot = 0; slot < handler.size(); slot++) {
                    int amount = handler.getAmountAsInt(slot);
                    if (amount == 0) free = true;
                    else if (!first.isEmpty()
                            && handler.getResource(slot).equals(ItemResource.of(first))
                            && amount < first.getMaxStackSize()) {
                        return new LedgerRequest.Reservation(p, i, 0);
                    }
                }
                // Only the first position with an empty slot is kept, in rack-list order.
                if (free && spare == null) spare = new LedgerRequest.Reservation(p, i, 0);
            }
        }
        if (spare != null) return spare;
        // Otherwise the terminal's own crate, if a rack position is free for it.
        return !term.crateSlot().isEmpty() && freePosition(sl, racks, terminal) != null
                ? new LedgerRequest.Reservation(terminal, -1, 0) : null;
    }

    /** The empty rack position nearest to the given pos. */
    static LedgerRequest.@Nullable Reservation freePosition(ServerLevel sl, List<BlockPos> racks, BlockPos near) {
        LedgerRequest.Reservation best = null;
        for (BlockPos p : racks) {
            if (!(sl.getBlockEntity(p) instanceof RackBlockEntity rack)) continue;
            for (int i = 0; i < rack.positionCount(); i++) {
                // Distance is measured to the rack's block pos, so all positions of one rack tie;
                // the strict < keeps the first empty index of the nearest rack, and earlier racks
                // win ties.
                if (!rack.present(i) && (best == null || p.distSqr(near) < best.rack().distSqr(near))) {
                    best = new LedgerRequest.Reservation(p, i, 0);
                }
            }
        }
        return best;
    }
}
