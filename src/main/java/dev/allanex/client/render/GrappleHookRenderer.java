/*
 * Renders a grapple hook as a square sprite that always faces the camera. When the owner is a
 * player, it also draws a straight tube from the hook to that player's hand. extractRenderState
 * stores the hand position as an offset from the hook's interpolated position, so submit can draw
 * the line from the entity origin without world coordinates. handPos uses a view-space point for
 * the local player in first person and a body-relative estimate for everyone else. The culling box
 * is widened to include the owner, so the line can still be drawn when only the player end is on
 * screen.
 */
package dev.allanex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import dev.allanex.Allanex;
import dev.allanex.equipment.GrappleHookEntity;
import dev.allanex.equipment.GrappleLauncherItem;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.resources.Identifier;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.HumanoidArm;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * The grapple hook: a camera-facing hook billboard plus one straight line from the owning
 * player's hand to the hook, drawn with the {@link ClientSpans} tube mesher.
 */
public class GrappleHookRenderer extends EntityRenderer<GrappleHookEntity, GrappleHookRenderer.State> {
    private static final Identifier HOOK = Allanex.id("textures/entity/grapple_hook.png");
    private static final Identifier LINE = Allanex.id("textures/entity/cable/gondola_cable.png");
    private static final float SIZE = 0.5F; // block units
    private static final float LINE_THICKNESS = 0.05F;

    public static class State extends EntityRenderState {
        Vec3 hand; // hand minus hook (entity space); null when the owner is not a player
    }

    public GrappleHookRenderer(EntityRendererProvider.Context dispatcher) {
        super(dispatcher);
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    protected AABB getBoundingBoxForCulling(GrappleHookEntity entity, float partialTicks) {
        AABB box = entity.getBoundingBox().inflate(0.5);
        // Merging in the owner's box keeps the hook from being culled while only the player end of
        // the line is in view.
        return entity.getOwner() instanceof Player owner ? box.minmax(owner.getBoundingBox()) : box;
    }

    @Override
    public void extractRenderState(GrappleHookEntity entity, State state, float ticks) {
        super.extractRenderState(entity, state, ticks);
        state.hand = entity.getOwner() instanceof Player owner
                ? handPos(owner, ticks).subtract(entity.getPosition(ticks))
                : null;
    }

    /** Approximate position of the arm holding the launcher, or the first-person hand position when
     *  the owner is the local player in a first-person view. */
    private Vec3 handPos(Player owner, float ticks) {
        // The main arm is used when the launcher is in the main hand; otherwise the launcher is
        // assumed to be in the off hand, which is the opposite arm.
        HumanoidArm arm = owner.getMainHandItem().getItem() instanceof GrappleLauncherItem
                ? owner.getMainArm()
                : owner.getMainArm().getOpposite();
        int side = arm == HumanoidArm.RIGHT ? 1 : -1;

        if (this.entityRenderDispatcher.options.getCameraType().isFirstPerson()
                && owner == Minecraft.getInstance().player) {
            int fov = this.entityRenderDispatcher.options.fov().get();
            // The point lies to the chosen side of the near plane, slightly below centre, and is
            // scaled by 960/fov. At fov 70, for example, that is about 13.7 times, which pushes
            // the point outward from the eye along the view.
            Vec3 view = this.entityRenderDispatcher.camera.getNearPlane(fov).getPointOnPlane(side * 0.525F, -0.1F)
                    .scale(960.0 / fov);
            return owner.getEyePosition(ticks).add(view);
        }

        // Body yaw is interpolated rather than head yaw, so the estimate follows the torso; the
        // right and forward offsets are rotated by this angle.
        float yaw = Mth.lerp(ticks, owner.yBodyRotO, owner.yBodyRot) * Mth.DEG_TO_RAD;
        double sin = Mth.sin(yaw);
        double cos = Mth.cos(yaw);
        double scale = owner.getScale();
        // Right of the body is (-cos, -sin) at yRot 0 (south); shoulder height tracks the eye.
        double right = side * 0.35 * scale;
        double forward = 0.8 * scale;
        // Crouching drops the point a further fixed 0.1875 blocks; the other offsets all scale
        // with the player's size.
        double down = (owner.isCrouching() ? -0.1875 : 0.0) - 0.45 * scale;
        return owner.getEyePosition(ticks).add(-cos * right - sin * forward, down, -sin * right + cos * forward);
    }

    @Override
    public void submit(State state, PoseStack poseStack, SubmitNodeCollector nodeCollector, CameraRenderState camera) {
        int light = state.lightCoords;

        poseStack.pushPose();
        // The camera orientation turns the unit quad to face the viewer, and scaling by SIZE makes
        // it half a block wide.
        poseStack.rotate(camera.orientation);
        poseStack.scale(SIZE, SIZE, SIZE);
        nodeCollector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(HOOK),
                (pose, consumer) -> {
                    vertex(consumer, pose, -0.5F, -0.5F, 0.0F, 1.0F, light);
                    vertex(consumer, pose, 0.5F, -0.5F, 1.0F, 1.0F, light);
                    vertex(consumer, pose, 0.5F, 0.5F, 1.0F, 0.0F, light);
                    vertex(consumer, pose, -0.5F, 0.5F, 0.0F, 0.0F, light);
                });
        poseStack.popPose();

        // hand is null when the owner is not a player, so no line is drawn. Otherwise the tube
        // runs from the hook at the origin to the stored hand offset, lit with the hook's light.
        if (state.hand != null) {
            Vec3[] points = {Vec3.ZERO, state.hand};
            nodeCollector.submitCustomGeometry(poseStack, RenderTypes.entityCutout(LINE),
                    (pose, consumer) -> ClientSpans.tube(
                            consumer, pose, points, LINE_THICKNESS, -1, light, 0.0));
        }
        super.submit(state, poseStack, nodeCollector, camera);
    }

    private static void vertex(VertexConsumer consumer, PoseStack.Pose pose, float x, float y, float u, float v, int light) {
        consumer.addVertex(pose, x, y, 0.0F)
                .setColor(-1)
                .setUv(u, v)
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, 0.0F, 1.0F, 0.0F);
    }
}
