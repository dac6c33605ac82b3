package dev.allanex.command;

import dev.allanex.Allanex;
import dev.allanex.logistics.MagRailLine;
import dev.allanex.storage.MatterBank;

import java.util.Arrays;
import java.util.Locale;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.network.chat.Component;
import net.neoforged.bus.api.EventPriority;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.server.ServerStoppedEvent;
import net.neoforged.neoforge.event.tick.ServerTickEvent;

/**
 * Server time spent per tick by each Allanex system. Per-tick buckets are
 * collected via {@link #add} and kept in a 200-tick ring so the report shows
 * an average and the worst tick rather than a single sample.
 */
public final class SystemProfiler {
    /**
     * Each constant owns one bucket, indexed by its ordinal. The label is what the report prints.
     */
    public enum Part {
        GRID("grid"), WORKERS("workers"), COLONY("colony planner and jobs"),
        NANITES("nanites"), RESTORATION("restoration"), SEED("seed unpack"),
        LOGISTICS("logistics");

        private final String label;

        Part(String label) {
            this.label = label;
        }
    }

    /**
     * The array is cached because values() returns a new copy on every call.
     */
    private static final Part[] PARTS = Part.values();
    private static final int WINDOW = 200;

    private static final long[] CURRENT = new long[PARTS.length];
    private static final long[][] RING = new long[PARTS.length][WINDOW];

    /** Classes in the mag-rail or matter-bank packages count as logistics. */
    private static final ClassValue<Boolean> LOGISTICS = new ClassValue<>() {
        @Override
        protected Boolean computeValue(Class<?> type) {
            String pkg = type.getPackageName();
            return pkg.equals(MagRailLine.class.getPackageName())
                    || pkg.equals(MatterBank.class.getPackageName());
        }
    };

    private static int head;
    private static int filled;

    private SystemProfiler() {}

    /**
     * Rolls the current buckets into the ring once per server tick, at the
     * lowest priority, and clears everything when the server stops.
     */
    public static void register() {
        // Rolling at the start of each tick makes one ring slot hold everything added since the
        // previous roll, which is one whole tick.
        NeoForge.EVENT_BUS.addListener(EventPriority.LOWEST, (ServerTickEvent.Pre e) -> roll());
        // The fields are static and outlive a server in the same JVM. Clearing them on stop keeps
        // the next server's report free of old ticks.
        NeoForge.EVENT_BUS.addListener((ServerStoppedEvent e) -> reset());
    }

    /** Close a timing window: bucket += now − {@code t0}. Hot-path safe. */
    public static void add(Part part, long t0) {
        // t0 must come from System.nanoTime(). Several windows for one part within a tick add up.
        CURRENT[part.ordinal()] += System.nanoTime() - t0;
    }

    /** Whether the given block entity belongs to a logistics package. */
    public static boolean logistics(Object blockEntity) {
        return LOGISTICS.get(blockEntity.getClass());
    }

    private static void roll() {
        for (int i = 0; i < PARTS.length; i++) {
            RING[i][head] = CURRENT[i];
            CURRENT[i] = 0L;
        }
        // head wraps at 200, so the oldest slot is overwritten next.
        head = (head + 1) % WINDOW;
        filled = Math.min(WINDOW, filled + 1);
    }

    private static void reset() {
        Arrays.fill(CURRENT, 0L);
        for (long[] ring : RING) Arrays.fill(ring, 0L);
        head = 0;
        filled = 0;
    }

    /**
     * `/allanex profile`: avg (and worst) ms per tick over the filled ring,
     * every system, then the total.
     */
    static int report(CommandSourceStack src) {
        int n = filled;
        if (n == 0) {
            line(src, "no server tick measured yet");
            return 0;
        }
        line(src, "Allanex server time per tick over the last " + n + " ticks");
        long[] total = new long[n];
        for (int i = 0; i < PARTS.length; i++) {
            long sum = 0L;
            long max = 0L;
            // Until the ring is full, roll has written only slots 0..filled−1, so 0..n−1 covers
            // exactly the recorded ticks. Once it is full, slot order does not matter for sum and
            // max.
            for (int j = 0; j < n; j++) {
                long t = RING[i][j];
                sum += t;
                max = Math.max(max, t);
                // total[j] is all systems in one tick. The total's max is therefore the worst
                // whole tick, not the sum of per-system maxima.
                total[j] += t;
            }
            line(src, stats(PARTS[i].label, sum, max, n));
        }
        line(src, stats("total", Arrays.stream(total).sum(), Arrays.stream(total).max().orElse(0L), n));
        // The command result is the number of ticks averaged, and 0 when none have been measured.
        return n;
    }

    private static String stats(String label, long sum, long max, int n) {
        // Converts nanoseconds to ms. For example, a sum of 3,000,000 ns over 200 ticks gives an
        // average of 0.015 ms.
        return String.format(Locale.ROOT, "%s: avg %.3f ms, max %.3f ms", label, sum / 1e6 / n, max / 1e6);
    }

    /** Sends the line to the command source and writes it to the log. */
    private static void line(CommandSourceStack src, String text) {
        src.sendSuccess(() -> Component.literal("[profile] " + text), false);
        Allanex.LOG.info("[profile] {}", text);
    }
}
