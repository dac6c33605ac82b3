// Stand-in for GeckoLib's render pass context (com.geckolib.renderer.base.RenderPassInfo); inert.
package com.geckolib.renderer.base;

import com.mojang.blaze3d.vertex.PoseStack;

/** One render pass: the render state being drawn and the pose; its data is the state's. */
public record RenderPassInfo<R extends GeoRenderState>(R renderState, PoseStack poseStack) implements GeoRenderState {
}
