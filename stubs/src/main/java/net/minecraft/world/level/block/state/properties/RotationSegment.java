// Stand-in for the game's 16-step rotation helper (net.minecraft.world.level.block.state.properties.RotationSegment).
package net.minecraft.world.level.block.state.properties;

import net.minecraft.core.Direction;

public class RotationSegment {
    private RotationSegment() {}

    /** The 0..15 segment of a yaw in degrees (0 = south, 4 = west, 8 = north, 12 = east). */
    public static int convertToSegment(float degrees) {
        return Math.floorMod(Math.round(degrees / 22.5F), 16);
    }

    public static int convertToSegment(Direction direction) {
        return convertToSegment(direction.toYRot());
    }
}
