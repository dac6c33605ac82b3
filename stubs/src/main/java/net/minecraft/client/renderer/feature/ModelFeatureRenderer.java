// Stand-in for the game's model submission renderer (net.minecraft.client.renderer.feature.ModelFeatureRenderer).
package net.minecraft.client.renderer.feature;

import com.mojang.blaze3d.vertex.PoseStack;

/** Inert: draws submitted models; here only its crumbling overlay description is used. */
public class ModelFeatureRenderer {
    /** The block-breaking cracks over a block entity being mined. */
    public record CrumblingOverlay(int progress, PoseStack.Pose cameraPose) {}
}
