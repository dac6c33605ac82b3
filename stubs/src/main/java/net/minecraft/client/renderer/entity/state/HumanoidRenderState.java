// Stand-in for the game's humanoid render state (net.minecraft.client.renderer.entity.state.HumanoidRenderState).
package net.minecraft.client.renderer.entity.state;

public class HumanoidRenderState extends LivingEntityRenderState {
}
