// Stand-in for the game's neighbour-update orientation (net.minecraft.world.level.redstone.Orientation).
package net.minecraft.world.level.redstone;

import net.minecraft.core.Direction;

/** Which way an update travels: its front and up directions. The level passes null (no orientation). */
public record Orientation(Direction front, Direction up) {
}
