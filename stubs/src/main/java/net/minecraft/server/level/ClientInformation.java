// Stand-in for the game's client settings of a player (net.minecraft.server.level.ClientInformation).
package net.minecraft.server.level;

import net.minecraft.world.entity.HumanoidArm;

/** The settings a client reports: language, view distance and main arm. */
public record ClientInformation(String language, int viewDistance, HumanoidArm mainHand) {
    public static final int MAX_VIEW_DISTANCE = 32;

    public static ClientInformation createDefault() {
        return new ClientInformation("en_us", 2, HumanoidArm.RIGHT);
    }
}
