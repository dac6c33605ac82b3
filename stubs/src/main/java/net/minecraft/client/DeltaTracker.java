// Stand-in for the game's frame timing (net.minecraft.client.DeltaTracker).
package net.minecraft.client;

/** The part of a tick that has passed when a frame is drawn. */
public interface DeltaTracker {
    DeltaTracker ZERO = ignored -> 0.0f;

    float getGameTimeDeltaPartialTick(boolean runsNormally);
}
