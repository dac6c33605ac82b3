// Stand-in for the game's level state of a frame (net.minecraft.client.renderer.state.level.LevelRenderState).
package net.minecraft.client.renderer.state.level;

/** What a frame of the level is drawn from. */
public class LevelRenderState {
    public final CameraRenderState cameraRenderState = new CameraRenderState();
}
