/*
 * Renders the crates held on a rack block entity as fixed-display item models in a single vertical
 * column. extractRenderState copies per-slot presence and item model state, plus the facing,
 * stage, remaining seconds and time, into the render state. submit lays the present slots out from
 * bottom to top and turns each to face the block's front. It lowers the stack according to the
 * stage and shakes the crates at stage 3.
 */
package dev.allanex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.allanex.registry.MachineBlock;
import dev.allanex.storage.RackBlockEntity;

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

/**
 * Draws the rack's crates as their item models, stacked upward in one column per position. The
 * stack sags with {@link RackBlockEntity#stage()}, and at stage 3 the crates shake, harder as
 * {@code clientSecondsLeft()} runs down toward zero.
 */
public class RackRenderer implements BlockEntityRenderer<RackBlockEntity, RackRenderer.State> {
    private final ItemModelResolver items;

    public static class State extends BlockEntityRenderState {
        ItemStackRenderState[] crates = new ItemStackRenderState[0];
        boolean[] present = new boolean[0];
        Direction facing = Direction.NORTH;
        int stage;
        int secondsLeft;
        float time; // game time plus partial tick, drives the shake
    }

    public RackRenderer(BlockEntityRendererProvider.Context dispatcher) {
        this.items = dispatcher.itemModelResolver();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(RackBlockEntity blockEntity, State state, float partialTicks, Vec3 cameraPosition,
            ModelFeatureRenderer.@Nullable CrumblingOverlay breakProgress) {
        BlockEntityRenderer.super.extractRenderState(blockEntity, state, partialTicks, cameraPosition, breakProgress);
        int n = blockEntity.positionCount();
        // The arrays are reallocated only when the slot count changes, so otherwise the
        // ItemStackRenderState objects are reused from frame to frame.
        if (state.crates.length != n) {
            state.crates = new ItemStackRenderState[n];
            state.present = new boolean[n];
        }
        for (int i = 0; i < n; i++) {
            state.present[i] = blockEntity.present(i);
            if (state.crates[i] == null) state.crates[i] = new ItemStackRenderState();
            // Absent slots keep their old model state but are skipped in submit. The seed is the
            // low 32 bits of the packed position plus the slot index.
            if (state.present[i]) {
                // seed from the block position plus the slot index
                items.updateForTopItem(state.crates[i], blockEntity.crate(i), ItemDisplayContext.FIXED, blockEntity.getLevel(), null, (int) blockEntity.getBlockPos().asLong() + i);
            }
        }
        state.facing = MachineBlock.front(blockEntity.getBlockState());
        state.stage = blockEntity.stage();
        state.secondsLeft = blockEntity.clientSecondsLeft();
        // With no level the time is zero, so the shake offsets freeze at their per-slot phase
        // values.
        state.time = blockEntity.getLevel() == null ? 0.0F : blockEntity.getLevel().getGameTime() + partialTicks;
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {
        int n = state.crates.length;
        // The column spans 0.96 of a block, split evenly between the slots; with 4 slots each cell
        // is 0.24 and each crate 0.216. Math.max(1, n) avoids dividing by zero when there are no
        // slots.
        float cell = 0.96F / Math.max(1, n);
        float size = cell * 0.9F;
        // Sag grows with the stage; stage 3 gives 0.1875. At stage 3 the shake ranges from 0.006
        // when 60 or more seconds remain up to 0.026 at zero.
        float sag = state.stage / 16.0F;
        // Stage 3 shakes, growing stronger over the last 60 seconds.
        float shake = state.stage == 3 ? 0.006F + 0.02F * (1.0F - Math.min(60, state.secondsLeft) / 60.0F) : 0.0F;
        for (int i = 0; i < n; i++) {
            if (!state.present[i]) continue;
            poseStack.pushPose();
            // Each crate is centred in its cell above a 0.04 base, then lowered by sag * 0.5 * (i
            // + 1) / n, so higher slots sink more. At stage 2 with 4 slots the top crate drops
            // 0.0625.
            poseStack.translate(0.5, 0.04 + i * cell + size / 2.0F - sag * 0.5 * (i + 1) / n, 0.5);
            poseStack.rotateDegrees(Axis.YP, -state.facing.toYRot());
            if (shake > 0.0F) { // different rates per axis, offset per slot
                poseStack.translate(Math.sin(state.time * 2.7 + i) * shake, 0.0, Math.cos(state.time * 3.1 + i) * shake);
                poseStack.rotateDegrees(Axis.ZP, (float) Math.sin(state.time * 1.9 + i) * shake * 60.0F);
            }
            poseStack.scale(size * 2.0F, size * 2.0F, size * 2.0F);
            state.crates[i].submit(poseStack, collector, state.lightCoords,
                    OverlayTexture.NO_OVERLAY, 0);
            poseStack.popPose();
        }
    }
}
