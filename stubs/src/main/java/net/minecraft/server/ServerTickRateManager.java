// Stand-in for the game's server tick rate control (net.minecraft.server.ServerTickRateManager): rate and sprinting.
package net.minecraft.server;

public class ServerTickRateManager {
    private float tickrate = 20.0f;
    private long remainingSprintTicks;

    public float tickrate() {
        return tickrate;
    }

    /** Nanoseconds between ticks at the current rate. */
    public long nanosecondsPerTick() {
        return (long) (1_000_000_000L / tickrate);
    }

    /** Ticks as fast as possible for that many ticks; answers whether a sprint was already running. */
    public boolean requestGameToSprint(int ticks) {
        boolean was = remainingSprintTicks > 0;
        remainingSprintTicks = ticks;
        return was;
    }

    /** Ends a sprint; answers whether one was running. */
    public boolean stopSprinting() {
        boolean was = remainingSprintTicks > 0;
        remainingSprintTicks = 0;
        return was;
    }

    public boolean isSprinting() {
        return remainingSprintTicks > 0;
    }

    /** Counts one sprinted tick (the server calls this each tick). */
    public void tickSprint() {
        if (remainingSprintTicks > 0) remainingSprintTicks--;
    }
}
