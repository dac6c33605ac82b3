/*
 * Draws the item stacks travelling through a filter block's transit segment. Every frame,
 * extraction rebuilds two parallel lists: one of item render states and one of interpolated
 * progress along the segment. submit walks both lists by the same index and places each stack
 * along the block's facing axis.
 */
package dev.allanex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.allanex.logistics.FilterBlockEntity;
import dev.allanex.logistics.TransitSegment;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Renders the stacks moving through the filter's transit segment. */
public class FilterRenderer implements BlockEntityRenderer<FilterBlockEntity, FilterRenderer.State> {

    private final ItemModelResolver items;

    public static class State extends BlockEntityRenderState {
        final List<ItemStackRenderState> stacks = new ArrayList<>();
        final List<Float> along = new ArrayList<>();   // 0..1 along the segment
        Direction facing = Direction.NORTH;
    }

    public FilterRenderer(BlockEntityRendererProvider.Context ctx) {
        this.items = ctx.itemModelResolver();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(FilterBlockEntity be, State state, float partialTick, Vec3 cameraPos,
                                    ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPos, crumbling);
        state.facing = be.facing();
        // Both lists are cleared each frame so their indices stay aligned, one entry per segment
        // entry.
        state.stacks.clear();
        state.along.clear();
        TransitSegment seg = be.segment();
        for (TransitSegment.Entry e : seg.entries) {
            // A fresh item render state is made for every entry on every frame, seeded with the
            // entry's id.
            ItemStackRenderState r = new ItemStackRenderState();
            items.updateForTopItem(r, e.stack, ItemDisplayContext.GROUND, be.getLevel(), null, e.id);
            state.stacks.add(r);
            float p = e.prevPos + (e.pos - e.prevPos) * partialTick;
            // Example: prevPos 2, pos 4, a partial tick of 0.5 and length 8 give p = 3, which is
            // 0.375 along the segment. Values are capped at 1 but not floored.
            state.along.add(Math.min(1.0F, p / seg.length));
        }
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector out, CameraRenderState camera) {
        for (int i = 0; i < state.stacks.size(); i++) {
            pose.pushPose();
            pose.translate(0.5, 0.0, 0.5);
            pose.rotateDegrees(Axis.YP, -state.facing.toYRot());   // align local Z with the block's facing
            // Progress from 0 to 1 maps to local Z from -0.5 to +0.5, one block edge to the other,
            // at height 0.65; for example 0.375 lands at -0.125.
            pose.translate(0.0, 0.65, -0.5 + state.along.get(i));
            // The 90 degree turn about X lays the item flat.
            pose.rotateDegrees(Axis.XP, 90);
            pose.scale(0.45F, 0.45F, 0.45F);
            state.stacks.get(i).submit(pose, out, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
            pose.popPose();
        }
    }
}
