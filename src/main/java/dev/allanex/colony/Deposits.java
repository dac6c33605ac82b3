package dev.allanex.colony;

import dev.allanex.Allanex;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;

import org.jspecify.annotations.Nullable;

/** Ore deposits a colony has found. */
public final class Deposits {
    private Deposits() {}

    /** Records a found deposit. A report of the same ore within 8 blocks of a known deposit
     * updates that deposit's estimate instead of adding another. Returns true for a new deposit. */
    public static boolean report(Colony c, ServerLevel level, BlockPos outcrop, String ore,
            int estCount) {
        for (int i = 0; i < c.deposits.size(); i++) {
            Colony.Deposit d = c.deposits.get(i);
            // distSqr is the full 3D distance, so exactly 8 blocks away (64) still matches.
            if (!d.ore().equals(ore) || d.pos().distSqr(outcrop) > 64.0) continue;
            // The estimate is rewritten, and the change marked, only when the count differs.
            if (d.estCount() != estCount) {
                c.deposits.set(i, d.withCount(estCount));
                Colonies.changed();
            }
            // A matching report returns false even when it updated the estimate.
            return false;
        }
        // A new deposit gets a random id and records the clock at which it was found.
        c.deposits.add(new Colony.Deposit(UUID.randomUUID(), ore, outcrop.immutable(), estCount,
                c.clock, Optional.empty()));
        Colonies.changed();
        Allanex.LOG.info("[colony] {} found a {} deposit at {} (about {} ore blocks)", c.name, ore,
                outcrop.toShortString(), estCount);
        ColonyRuntime.of(c).log("Deposit found: " + ore + " at " + outcrop.toShortString());
        return true;
    }

    /** Horizontal distance to a position from the colony's Core or its nearest outpost. */
    public static double distance(Colony c, BlockPos pos) {
        // Only x and z count. The height of the Core, outpost or deposit is ignored.
        double best = Math.sqrt(sq(c.corePos, pos));
        for (Colony.Outpost o : c.outposts) best = Math.min(best, Math.sqrt(sq(o.corePos, pos)));
        return best;
    }

    private static double sq(BlockPos a, BlockPos b) {
        double dx = a.getX() - b.getX(), dz = a.getZ() - b.getZ();
        return dx * dx + dz * dz;
    }

    public static Colony.@Nullable Deposit byId(Colony c, UUID id) {
        for (Colony.Deposit d : c.deposits) if (d.id().equals(id)) return d;
        return null;
    }

    /** Lowers a deposit's estimate by the mined block count, never below zero. */
    public static void mine(Colony c, UUID id, int blocks) {
        for (int i = 0; i < c.deposits.size(); i++) {
            Colony.Deposit d = c.deposits.get(i);
            if (!d.id().equals(id)) continue;
            // Example: an estimate of 5 after mining 8 becomes 0. An unknown id changes nothing.
            c.deposits.set(i, d.withCount(Math.max(0, d.estCount() - blocks)));
            Colonies.changed();
            return;
        }
    }
}
