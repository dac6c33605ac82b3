// Stand-in for the game's camera state of a frame (net.minecraft.client.renderer.state.level.CameraRenderState).
package net.minecraft.client.renderer.state.level;

import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.world.phys.Vec3;

import org.joml.Quaternionf;

/** Where the camera is and where it looks for one frame. */
public class CameraRenderState {
    public Vec3 pos = Vec3.ZERO;
    public Quaternionf orientation = new Quaternionf();
    public Frustum cullFrustum = new Frustum();
}
