// Stand-in for the game's living entity render state (net.minecraft.client.renderer.entity.state.LivingEntityRenderState).
package net.minecraft.client.renderer.entity.state;

public class LivingEntityRenderState extends EntityRenderState {
}
