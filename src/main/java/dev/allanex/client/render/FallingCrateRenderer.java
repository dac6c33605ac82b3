/*
 * Renders the falling crate entity as a moving block. The block is lit and seeded at the position
 * of the top of the entity's bounding box. extractRenderState picks a rotation from the entity's
 * mode, its launched flag and its seed. submit applies that rotation around the centre of a block
 * shrunk to 0.875.
 */
package dev.allanex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.allanex.storage.FallingCrateEntity;

import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.FallingBlockRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;

/** Renders the falling crate as a block that tumbles, spins or rides upright depending on its mode. */
public class FallingCrateRenderer extends EntityRenderer<FallingCrateEntity, FallingCrateRenderer.State> {

    public static class State extends FallingBlockRenderState {
        float pitch, roll, spin;
    }

    public FallingCrateRenderer(EntityRendererProvider.Context ctx) {
        super(ctx);
        this.shadowRadius = 0.45f;
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(FallingCrateEntity entity, State state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        BlockPos pos = BlockPos.containing(entity.getX(), entity.getBoundingBox().maxY, entity.getZ());
        // Biome, lighting and the light engine are filled in only when the level is a ClientLevel;
        // otherwise those fields keep their previous values.
        state.movingBlockRenderState.randomSeedPos = pos;
        state.movingBlockRenderState.blockPos = pos;
        state.movingBlockRenderState.blockState = entity.renderState();
        if (entity.level() instanceof ClientLevel cl) {
            state.movingBlockRenderState.biome = cl.getBiome(pos);
            state.movingBlockRenderState.cardinalLighting = cl.cardinalLighting();
            state.movingBlockRenderState.lightEngine = cl.getLightEngine();
        }
        // rail: upright. launched: spin about Y. otherwise: a tumble seeded per entity.
        float t = entity.tickCount + partialTick;
        int seed = entity.seed();
        if (entity.mode() == FallingCrateEntity.Mode.RAIL) {
            state.pitch = 0; state.roll = 0; state.spin = 0;
        } else if (entity.launched()) {
            state.pitch = 0; state.roll = 0; state.spin = t * 18f;
        } else {
            state.spin = 0;
            // Pitch turns at 6 to 13 degrees per tick, taken from the seed's low three bits.
            state.pitch = t * (6 + (seed & 7));
            // Example: seed 75 gives pitch 9°/tick and roll 5°/tick, and because bit 0x40 is set,
            // the roll runs negative.
            state.roll = t * (4 + ((seed >> 3) & 7)) * ((seed & 0x40) == 0 ? 1 : -1);
        }
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector out, CameraRenderState camera) {
        pose.pushPose();
        // The lift is half of 0.875, so the scaled block rotates about its own centre.
        pose.translate(0, 0.4375, 0);   // crate centred on the entity
        pose.rotateDegrees(Axis.YP, state.spin);
        pose.rotateDegrees(Axis.XP, state.pitch);
        pose.rotateDegrees(Axis.ZP, state.roll);
        pose.scale(0.875F, 0.875F, 0.875F);
        // This shift centres the unit block on the origin before the scale and rotations apply to
        // it.
        pose.translate(-0.5, -0.5, -0.5);
        out.submitMovingBlock(pose, state.movingBlockRenderState, state.outlineColor);
        pose.popPose();
        // The parent's submit runs after the pose is restored, so it sees the unrotated pose.
        super.submit(state, pose, out, camera);
    }
}
