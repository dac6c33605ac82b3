// Stand-in for the game's falling block render state (net.minecraft.client.renderer.entity.state.FallingBlockRenderState).
package net.minecraft.client.renderer.entity.state;

import net.minecraft.client.renderer.block.MovingBlockRenderState;

public class FallingBlockRenderState extends EntityRenderState {
    public final MovingBlockRenderState movingBlockRenderState = new MovingBlockRenderState();
}
