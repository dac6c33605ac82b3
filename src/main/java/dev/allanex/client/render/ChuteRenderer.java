/*
 * Draws the items sliding down a chute block. Extraction records the block's front direction and
 * jammed flag. It then turns each transit entry into an item model plus a fraction of the segment
 * length, interpolated by partial tick and capped at 1. Submission places each item on a slope
 * turned to face the front, moving linearly from the top end to the bottom end. The first entry is
 * tilted while the chute is stuck.
 */
package dev.allanex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.allanex.logistics.ChuteBlockEntity;
import dev.allanex.logistics.TransitSegment;
import dev.allanex.registry.MachineBlock;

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

public class ChuteRenderer implements BlockEntityRenderer<ChuteBlockEntity, ChuteRenderer.State> {

    public static class State extends BlockEntityRenderState {
        final List<ItemStackRenderState> stacks = new ArrayList<>();
        /**
         * Parallel to stacks; each value is capped at 1 above but not clamped below.
         */
        final List<Float> along = new ArrayList<>();
        Direction facing = Direction.NORTH;
        boolean stuck;
    }

    private final ItemModelResolver items;

    public ChuteRenderer(BlockEntityRendererProvider.Context ctx) {
        this.items = ctx.itemModelResolver();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(ChuteBlockEntity be, State s, float pt,
                                   Vec3 cam, ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, s, pt, cam, crumbling);
        s.facing = MachineBlock.front(be.getBlockState());
        s.stuck = be.stuck();
        // The reused state is cleared so no entries survive from the previous frame.
        s.stacks.clear();
        s.along.clear();
        TransitSegment seg = be.segment();
        for (TransitSegment.Entry e : seg.entries) {
            ItemStackRenderState r = new ItemStackRenderState();
            items.updateForTopItem(r, e.stack, ItemDisplayContext.GROUND, be.getLevel(), null, e.id);
            s.stacks.add(r);
            // Example: prevPos 0.5, pos 1.0 and pt 0.5 give p = 0.75; with a segment length of
            // 1.5, along becomes 0.5.
            float p = e.prevPos + (e.pos - e.prevPos) * pt;
            s.along.add(Math.min(1F, p / seg.length));
        }
    }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector out, CameraRenderState camera) {
        for (int i = 0; i < s.stacks.size(); i++) {
            float t = s.along.get(i);                    // 0 at the top end, 1 at the bottom end
            pose.pushPose();
            // Moving to the block's centre first makes the yaw turn about the block's vertical
            // middle.
            pose.translate(0.5, 0, 0.5);
            // After this yaw, the following translate moves an item from height 0.98 at 0.42
            // toward -Z (t = 0) to height 0.18 at 0.42 toward +Z (t = 1). At t = 0.5 it sits at
            // height 0.58 over the centre.
            pose.rotateDegrees(Axis.YP, -s.facing.toYRot());
            // slide down and forward along the chute's slope
            pose.translate(0, 0.98 - 0.80 * t, -0.42 + 0.84 * t);
            pose.rotateDegrees(Axis.XP, 38.66F);
            // Only the entry at index 0 gets the extra roll; all later items stay aligned with the
            // slope.
            if (i == 0 && s.stuck) {
                pose.rotateDegrees(Axis.ZP, 25F); // tilt the jammed front item
            }
            pose.scale(0.6F, 0.6F, 0.6F);
            s.stacks.get(i).submit(pose, out, s.lightCoords, OverlayTexture.NO_OVERLAY, 0);
            pose.popPose();
        }
    }
}
