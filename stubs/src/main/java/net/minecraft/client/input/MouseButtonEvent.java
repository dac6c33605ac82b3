// Stand-in for the game's mouse button event (net.minecraft.client.input.MouseButtonEvent).
package net.minecraft.client.input;

/** A mouse button press at a GUI position; button 0 is the left one, 1 the right one. */
public record MouseButtonEvent(double x, double y, int button) {}
