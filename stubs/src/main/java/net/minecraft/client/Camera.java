// Stand-in for the game's view camera (net.minecraft.client.Camera).
package net.minecraft.client;

import net.minecraft.world.phys.Vec3;

/** Inert: a camera at the origin looking along +z; nothing is viewed. */
public class Camera {
    private final Vec3 forward = new Vec3(0, 0, 1);
    private final Vec3 up = new Vec3(0, 1, 0);
    private final Vec3 left = new Vec3(1, 0, 0);

    /** The near plane of a view with the given field of view, in degrees. */
    public NearPlane getNearPlane(int fov) {
        double halfHeight = Math.tan(Math.toRadians(fov) / 2.0) * 0.05;
        double halfWidth = halfHeight * 16.0 / 9.0;
        return new NearPlane(forward.scale(0.05), left.scale(halfWidth), up.scale(halfHeight));
    }

    /** The rectangle in front of the camera that the view is projected on. */
    public static final class NearPlane {
        private final Vec3 forward;
        private final Vec3 left;
        private final Vec3 up;

        NearPlane(Vec3 forward, Vec3 left, Vec3 up) {
            this.forward = forward;
            this.left = left;
            this.up = up;
        }

        /** A point of the plane, x and y from -1 to 1 (right and up). */
        public Vec3 getPointOnPlane(float x, float y) {
            return forward.add(up.scale(y)).subtract(left.scale(x));
        }
    }
}
