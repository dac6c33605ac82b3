// Stand-in for Anthology's camera shake sync (com.craisinlord.anthology.shake.CameraShakeSync); inert.
package com.craisinlord.anthology.shake;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.phys.Vec3;

public final class CameraShakeSync {
    private CameraShakeSync() {}

    /** Sends a camera shake to the players within the radius; shakes are not shown, so nothing is sent. */
    public static void sendNearby(ServerLevel level, Vec3 pos, float intensity, int durationTicks, float radius) {}
}
