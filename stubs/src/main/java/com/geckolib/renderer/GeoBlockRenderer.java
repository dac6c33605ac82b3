// Stand-in for GeckoLib's block entity renderer (com.geckolib.renderer.GeoBlockRenderer); inert.
package com.geckolib.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedGeoModel;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Draws a block entity with a GeckoLib model. The render data (the block's facing, and what
 * subclasses add) is recorded on the render state; no model is loaded, so nothing is drawn.
 */
public class GeoBlockRenderer<T extends BlockEntity & GeoAnimatable, R extends BlockEntityRenderState>
        implements BlockEntityRenderer<T, R>, GeoRenderer<T, Void, R> {
    /** The facing of the block, from its block state. */
    public static final DataTicket<Direction> DIRECTION_FACING = DataTicket.create("direction_facing", Direction.class);

    protected final BlockEntityRendererProvider.Context context;
    protected final DefaultedGeoModel<? super T> model;

    public GeoBlockRenderer(BlockEntityRendererProvider.Context context, DefaultedGeoModel<? super T> model) {
        this.context = context;
        this.model = model;
    }

    @SuppressWarnings("unchecked")
    @Override
    public R createRenderState() {
        return (R) new State();
    }

    @Override
    public void extractRenderState(T blockEntity, R state, float partialTick, Vec3 cameraPosition,
                                   ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTick, cameraPosition, breakProgress);
        addRenderData(blockEntity, null, state, partialTick);
    }

    /** Records the block's facing on a GeckoLib render state. */
    @Override
    public void addRenderData(T animatable, @Nullable Void relatedObject, R renderState, float partialTick) {
        BlockState state = animatable.getBlockState();
        if (renderState instanceof GeoRenderState geo) {
            if (state.hasProperty(BlockStateProperties.HORIZONTAL_FACING)) {
                geo.addGeckolibData(DIRECTION_FACING, state.getValue(BlockStateProperties.HORIZONTAL_FACING));
            } else if (state.hasProperty(BlockStateProperties.FACING)) {
                geo.addGeckolibData(DIRECTION_FACING, state.getValue(BlockStateProperties.FACING));
            }
        }
    }

    /** Moves the pose before the model is drawn; the base leaves it. */
    public void adjustRenderPose(RenderPassInfo<?> renderPassInfo) {}

    /** Turns the pose to the block's facing; the base leaves it (no model is drawn). */
    protected void tryRotateByBlockstate(RenderPassInfo<?> renderPassInfo, PoseStack poseStack) {}

    /** Changes bones for this frame; the base changes none. */
    public void adjustModelBonesForRender(RenderPassInfo<?> renderPassInfo, BoneSnapshots snapshots) {}

    /** Draws nothing: the stand-in loads no models. */
    @Override
    public void submit(R state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {}

    /** A block entity render state that carries GeckoLib data. */
    private static final class State extends BlockEntityRenderState implements GeoRenderState {}
}
