// Stand-in for the game's rotation axes (com.mojang.math.Axis).
package com.mojang.math;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/** A unit axis giving rotations about itself. */
@FunctionalInterface
public interface Axis {
    Axis XN = of(new Vector3f(-1, 0, 0));
    Axis XP = of(new Vector3f(1, 0, 0));
    Axis YN = of(new Vector3f(0, -1, 0));
    Axis YP = of(new Vector3f(0, 1, 0));
    Axis ZN = of(new Vector3f(0, 0, -1));
    Axis ZP = of(new Vector3f(0, 0, 1));

    static Axis of(Vector3f axis) {
        return radians -> new Quaternionf().rotationAxis(radians, axis);
    }

    Quaternionf rotation(float radians);

    default Quaternionf rotationDegrees(float degrees) {
        return rotation((float) Math.toRadians(degrees));
    }
}
