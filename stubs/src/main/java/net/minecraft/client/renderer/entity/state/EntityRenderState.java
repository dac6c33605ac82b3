// Stand-in for the game's entity render state (net.minecraft.client.renderer.entity.state.EntityRenderState).
package net.minecraft.client.renderer.entity.state;

/** What an entity is drawn from, copied out of it once per frame. */
public class EntityRenderState {
    public double x;
    public double y;
    public double z;
    public int lightCoords = 0xF000F0;
    public int outlineColor;
}
