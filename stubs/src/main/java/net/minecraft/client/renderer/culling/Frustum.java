// Stand-in for the game's view frustum (net.minecraft.client.renderer.culling.Frustum).
package net.minecraft.client.renderer.culling;

import net.minecraft.world.phys.AABB;

/** Inert: with no view, nothing is culled. */
public class Frustum {
    public boolean isVisible(AABB box) {
        return true;
    }
}
