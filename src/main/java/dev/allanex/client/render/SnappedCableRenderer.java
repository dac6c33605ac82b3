package dev.allanex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;

import dev.allanex.energy.CableTier;
import dev.allanex.energy.SnappedCableEntity;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.world.phys.AABB;

/** Snapped cables as segmented tubes running from the anchor to the entity's
 *  position. */
public class SnappedCableRenderer extends EntityRenderer<SnappedCableEntity, SnappedCableRenderer.State> {

    /** Cull box spanning anchor and entity, widened by the entity's half-extent
     *  bound (see SnappedCableEntity.half()) so a long cable is not culled early;
     *  the +0.5 covers the tube cross-section. */
    @Override
    protected AABB getBoundingBoxForCulling(SnappedCableEntity e, float pt) {
        // The points are relative to this position, so the cull box is built in world space from
        // anchor and position directly rather than from the points.
        return new AABB(e.anchor(), e.position()).inflate(e.half() + 0.5);
    }

    /** Render state carries the tube relative to the entity origin, plus the
     *  light sampled from the world in extractRenderState. */
    public static class State extends EntityRenderState {
        /**
         * Points are relative to the entity origin. The empty default draws nothing until
         * extraction has filled at least two points.
         */
        net.minecraft.world.phys.Vec3[] points = new net.minecraft.world.phys.Vec3[0];
        CableTier tier = CableTier.ROPE;
    }

    public SnappedCableRenderer(EntityRendererProvider.Context ctx) { super(ctx); }

    @Override public State createRenderState() { return new State(); }

    @Override public void extractRenderState(SnappedCableEntity e, State s, float pt) {
        super.extractRenderState(e, s, pt);
        s.tier = e.tier();
        // This is the interpolated position, so relative points still line up with the pose origin
        // on partial ticks.
        net.minecraft.world.phys.Vec3 origin = e.getPosition(pt); // render origin == PoseStack origin
        if (e.chain[0] == null) { // no chain: straight anchor→position
            net.minecraft.world.phys.Vec3 a = e.anchor().subtract(origin);
            s.points = new net.minecraft.world.phys.Vec3[]{a, net.minecraft.world.phys.Vec3.ZERO};
        } else { // lerped chain; the last point is pinned to the entity position
            s.points = new net.minecraft.world.phys.Vec3[e.chain.length];
            for (int i = 0; i < e.chain.length; i++) {
                net.minecraft.world.phys.Vec3 p = e.chainOld[i].lerp(e.chain[i], pt);
                // The last point always becomes Vec3.ZERO, which ends the tube exactly at the
                // entity.
                s.points[i] = (i == e.chain.length - 1 ? origin : p).subtract(origin);
            }
            s.points[0] = e.anchor().subtract(origin); // anchor exact: no taper off the block
        }
        // Sample world light along the curve; the brightest block and sky values win.
        int block = 0, sky = 0;
        // Points are relative, so the origin is added back to find the world block each one sits
        // in.
        for (net.minecraft.world.phys.Vec3 p : s.points) {
            net.minecraft.core.BlockPos lp = net.minecraft.core.BlockPos.containing(origin.add(p));
            block = Math.max(block, e.level().getBrightness(net.minecraft.world.level.LightLayer.BLOCK, lp));
            sky = Math.max(sky, e.level().getBrightness(net.minecraft.world.level.LightLayer.SKY, lp));
        }
        s.lightCoords = net.minecraft.util.LightCoordsUtil.pack(block, sky);
    }

    @Override public void submit(State s, PoseStack pose, SubmitNodeCollector out, CameraRenderState cam) {
        super.submit(s, pose, out, cam);
        RenderType rt = RenderTypes.entityCutout(ClientSpans.texture(s.tier));
        // These locals hold the points and light that the geometry callback draws with.
        net.minecraft.world.phys.Vec3[] pts = s.points;
        int light = s.lightCoords;
        out.submitCustomGeometry(pose, rt, (p, vc) ->
                ClientSpans.tube(vc, p, pts, s.tier.thickness, -1, light, 0));
    }
}
