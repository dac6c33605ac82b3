/*
 * Times colony subsystems over a fixed window and keeps particle domain borders alive. start()
 * clears the totals, stores the requester and sets a deadline 200 server ticks ahead. add() sums
 * nanoseconds and call counts per name, and a post-tick listener registered by register() sends
 * one report once the deadline passes. The same listener redraws queued borders, which are checked
 * against level game time rather than the server tick count.
 */
package dev.allanex.command;

import dev.allanex.Allanex;
import dev.allanex.colony.Colonies;
import dev.allanex.colony.Colony;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

import org.jspecify.annotations.Nullable;

/// Subsystem timers: after [#start], accumulate time per subsystem for 200 server
/// ticks, then report the means. Also redraws requested domain borders.
public final class ColonyProfiler {
    private static final Map<String, long[]> TIMES = new LinkedHashMap<>(); // name -> {ns, count}
    /**
     * Null means no profiling session is running; report() resets it so each session reports once.
     */
    private static @Nullable CommandSourceStack source;
    /**
     * The deadline is counted in server ticks, the same clock the listener reads.
     */
    private static long until;

    /**
     * The until field is in level game time, unlike the profiler deadline.
     */
    private record Border(ServerLevel level, Colony colony, long until) {}
    private static final List<Border> BORDERS = new ArrayList<>();

    private ColonyProfiler() {
    }

    public static void register() {
        NeoForge.EVENT_BUS.addListener((ServerTickEvent.Post e) -> {
            long now = e.getServer().getTickCount();
            // Particle domain borders (`/colony domain show`), redrawn every half
            // second along each side of ±half-size from the core.
            BORDERS.removeIf(b -> {
                // Drawing happens inside the removal test, so an expiring border still gets a
                // final redraw on a tick divisible by 10.
                if (now % 10 == 0) ColonyCommand.border(b.level, b.colony);
                return b.level.getGameTime() >= b.until;
            });
            if (source == null || now < until) return;
            report();
        });
    }

    public static void start(CommandSourceStack src) {
        // Starting again drops earlier totals, replaces the requester and pushes the deadline 200
        // ticks out.
        TIMES.clear();
        source = src;
        until = src.getServer().getTickCount() + 200;
    }

    public static boolean active() {
        return source != null;
    }

    public static void add(String subsystem, long nanos) {
        // Totals are kept as {nanoseconds, calls}.
        long[] t = TIMES.computeIfAbsent(subsystem, k -> new long[2]);
        t[0] += nanos;
        t[1]++;
    }

    public static void showDomain(ServerLevel level, Colony c, int ticks) {
        BORDERS.add(new Border(level, c, level.getGameTime() + ticks));
    }

    private static void report() {
        CommandSourceStack src = source;
        source = null;
        src.sendSuccess(() -> Component.literal("[profile] 200 ticks, "
                + Colonies.registry().all().size() + " colonies"), false);
        // worker.* entries are per-worker-tick means; everything else per tick.
        for (var e : TIMES.entrySet()) {
            boolean worker = e.getKey().startsWith("worker.");
            // Worker entries divide by their call count, with a floor of 1; others divide by 200.
            // For example, 50,000,000 ns gives 0.25 ms per tick.
            double meanMs = e.getValue()[0] / 1.0e6 / (worker ? Math.max(1L, e.getValue()[1]) : 200.0);
            String line = String.format(Locale.ROOT,
                    "[profile] %s: %.4f ms per %s (%d calls)", e.getKey(), meanMs,
                    worker ? "worker tick" : "tick", e.getValue()[1]);
            src.sendSuccess(() -> Component.literal(line), false);
            Allanex.LOG.info(line);
        }
    }
}
