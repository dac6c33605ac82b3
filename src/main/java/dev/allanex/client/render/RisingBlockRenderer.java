/*
 * Draws a rising block entity's block state through the vanilla moving-block path. The block is
 * placed at its target position, so lighting, biome tint and model randomness come from there. In
 * RISE mode the block stays full size and is raised by 3 minus the entity's depth. In any other
 * mode it is not raised but is scaled by the entity's progress.
 */
package dev.allanex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.allanex.colony.RisingBlockEntity;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.FallingBlockRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.level.block.RenderShape;

/**
 * Reuses the vanilla moving-block submission to draw a {@link RisingBlockEntity}: in rise mode
 * the block is lifted by its depth, otherwise it is scaled by its progress.
 */
public class RisingBlockRenderer extends EntityRenderer<RisingBlockEntity, RisingBlockRenderer.State> {
    public static class State extends FallingBlockRenderState {
        float scale, lift;
        boolean visible;
    }

    public RisingBlockRenderer(EntityRendererProvider.Context dispatcher) {
        super(dispatcher);
        this.shadowRadius = 0.0F;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(RisingBlockEntity entity, State state, float partialTicks) {
        super.extractRenderState(entity, state, partialTicks);
        // Seeding from the target picks the same model variant as a block at that position would
        // get.
        state.movingBlockRenderState.randomSeedPos = entity.target();
        state.movingBlockRenderState.blockPos = entity.target();
        state.movingBlockRenderState.blockState = entity.blockState();
        // Biome and lighting are filled in only when the entity is in a client level.
        if (entity.level() instanceof ClientLevel level) {
            state.movingBlockRenderState.biome = level.getBiome(entity.target());
            state.movingBlockRenderState.cardinalLighting = level.cardinalLighting();
            state.movingBlockRenderState.lightEngine = level.getLightEngine();
        }
        boolean rising = entity.mode() == RisingBlockEntity.Mode.RISE;
        float scale = rising ? 1.0F : entity.progress(partialTicks);
        state.scale = scale;
        state.lift = rising ? 3.0F - entity.depth(partialTicks) : 0.0F;
        // Only MODEL-shaped states are drawn, and scales of 0.01 or less are hidden. For example,
        // in rise mode at depth 1 the block sits 2 blocks up at full size.
        state.visible = entity.blockState().getRenderShape() == RenderShape.MODEL && scale > 0.01F;
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector nodeCollector, CameraRenderState camera) {
        if (state.visible) {
            poseStack.pushPose();
            // The lift is applied first, then the scale, and the -0.5 shift centres the block
            // horizontally, so it shrinks toward its bottom centre rather than toward a corner.
            poseStack.translate(0.0F, state.lift, 0.0F);
            poseStack.scale(state.scale, state.scale, state.scale);
            poseStack.translate(-0.5, 0.0, -0.5);
            nodeCollector.submitMovingBlock(poseStack, state.movingBlockRenderState, state.outlineColor);
            poseStack.popPose();
        }
        super.submit(state, poseStack, nodeCollector, camera);
    }
}
