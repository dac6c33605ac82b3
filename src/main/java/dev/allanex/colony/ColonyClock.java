package dev.allanex.colony;

import dev.allanex.config.AllanexConfig;

import net.minecraft.server.level.ServerLevel;

/**
 * The colony clock and daily budget.
 *
 * <p>The clock accumulates elapsed overworld time (at most one day per tick). Each new day
 * rolls the budget: a fresh allowance plus a capped carry-over. Spending may push the balance
 * negative, down to one day's budget.
 */
public final class ColonyClock {
    public static final long DAY = 24000L;

    private ColonyClock() {}

    public static void tick(Colony colony, ServerLevel level) {
        long now = level.getOverworldClockTime();
        if (colony.lastClock < 0) {
            colony.lastClock = now;
            rollDay(colony);
            return;
        }
        long delta = Math.min(DAY, Math.max(0, now - colony.lastClock));
        colony.lastClock = now;
        if (delta > 0) {
            colony.clock += delta;
            rollDay(colony);
        }
    }

    /** Advances the colony clock by the given number of ticks. */
    public static void skip(Colony colony, long ticks) {
        colony.clock += Math.max(0, ticks);
        rollDay(colony);
        Colonies.changed();
    }

    public static long day(Colony colony) {
        return Math.floorDiv(colony.clock, DAY);
    }

    private static void rollDay(Colony colony) {
        long day = day(colony);
        if (day == colony.budgetDay) return;
        double daily = ColonyTiers.dailyBudget(colony.tier);
        double fresh = daily * AllanexConfig.COLONY_BUDGET_MULTIPLIER.get();
        if (colony.budgetDay >= 0) fresh += Math.min(colony.budgetRemaining, 0.5 * daily); // carry, capped
        colony.budgetRemaining = fresh;
        colony.budgetDay = day;
        Colonies.changed();
    }

    public static void spend(Colony colony, double cost) {
        double floor = -ColonyTiers.dailyBudget(colony.tier);        // at most one day's budget in debt
        colony.budgetRemaining = Math.max(floor, colony.budgetRemaining - cost);
        Colonies.changed();
    }

    /** Whether a project may start without player approval: the remaining budget must cover its
     *  cost, or, for a project larger than one day's budget, at least a full day's budget must remain. */
    public static boolean canAutoStart(Colony colony, double cost) {
        double daily = ColonyTiers.dailyBudget(colony.tier);         // not scaled by the config multiplier
        if (colony.budgetRemaining < 0) return false;               // in the red: never auto-start
        return colony.budgetRemaining >= cost
                || (cost > daily && colony.budgetRemaining >= daily);
    }
}
