/*
 * Draws the capsules currently inside one tube block. Extraction walks the client-side capsules
 * listed for this position and interpolates each one's progress by partial tick. It keeps only
 * those whose interpolated block is this one, storing an item model, a block-local position and a
 * yaw for each. Submission replays those entries, drawing each item shrunk and turned along its
 * travel direction. It then adds a translucent red cube at the block's centre if any kept capsule
 * has its glow flag set.
 */
package dev.allanex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.allanex.logistics.Capsule;
import dev.allanex.logistics.CapsuleNetworks;
import dev.allanex.logistics.CapsuleTopology;
import dev.allanex.logistics.CapsuleTubeBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class CapsuleTubeRenderer
        implements BlockEntityRenderer<CapsuleTubeBlockEntity, CapsuleTubeRenderer.State> {

    /**
     * Texture sampled by the translucent glow cube drawn in submit.
     */
    private static final Identifier GLOW = Identifier.withDefaultNamespace("textures/block/red_stained_glass.png");

    /**
     * Index i of stacks, at and yaw describes the same capsule, so the three lists are always
     * appended together.
     */
    public static class State extends BlockEntityRenderState {
        final List<ItemStackRenderState> stacks = new ArrayList<>();
        final List<Vec3> at = new ArrayList<>();
        final List<Float> yaw = new ArrayList<>();
        boolean glow;
    }

    /**
     * The glow cube spans LO to HI on every axis: a 0.4-wide cube centred in the block.
     */
    private static final float LO = 0.30F;
    private static final float HI = 0.70F;

    private final ItemModelResolver items;

    public CapsuleTubeRenderer(BlockEntityRendererProvider.Context ctx) {
        this.items = ctx.itemModelResolver();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(CapsuleTubeBlockEntity be, State s, float pt,
            Vec3 cam, ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, s, pt, cam, crumbling);
        // The state object is reused across frames, so its lists and flag are reset before
        // refilling.
        s.stacks.clear();
        s.at.clear();
        s.yaw.clear();
        s.glow = false;
        BlockPos pos = be.getBlockPos();
        long self = pos.asLong();
        for (Capsule c : CapsuleNetworks.clientAt(be.getLevel(), pos)) {
            // Example: prevPos 2.0, pos 3.0 and pt 0.25 give p = 2.25, so occIndex receives 2.
            float p = c.prevPos + (c.pos - c.prevPos) * pt;
            int i = c.occIndex((int) Math.floor(p));
            // A capsule is drawn here only while its interpolated position falls in this block.
            if (c.blocks()[i] != self) continue;
            // The glow flag is OR-ed, so one glowing capsule is enough to draw the cube.
            s.glow |= c.glow;
            ItemStackRenderState r = new ItemStackRenderState();
            items.updateForTopItem(r, c.stack, ItemDisplayContext.FIXED, be.getLevel(), null, c.id);
            s.stacks.add(r);
            // Subtracting the block's corner turns the capsule's world point into the block-local
            // offset the pose stack expects.
            s.at.add(c.point(p).subtract(Vec3.atLowerCornerOf(pos)));
            // Uses the same index i that selected the block; an empty path falls back to NORTH.
            Direction d = c.path.length == 0 ? Direction.NORTH : CapsuleTopology.dir(c.path[i]);
            // Vertical travel gets no yaw. For example, NORTH has a toYRot of 180, giving a yaw of
            // -180; submit adds 90 to that.
            s.yaw.add(d.getAxis().isHorizontal() ? -d.toYRot() : 0F);
        }
    }

    @Override
    public void submit(State s, PoseStack pose, SubmitNodeCollector out, CameraRenderState camera) {
        for (int i = 0; i < s.stacks.size(); i++) {
            Vec3 v = s.at.get(i);
            pose.pushPose();
            pose.translate(v.x, v.y, v.z);
            pose.rotateDegrees(Axis.YP, s.yaw.get(i) + 90F); // item's long axis runs along travel
            pose.scale(0.55F, 0.55F, 0.55F);
            // lightCoords was filled by the super call during extraction.
            s.stacks.get(i).submit(pose, out, s.lightCoords, OverlayTexture.NO_OVERLAY, 0);
            pose.popPose();
        }
        // Drawn once per block with the untransformed pose, after every per-item push has been
        // popped.
        if (s.glow) {
            out.submitCustomGeometry(pose, RenderTypes.entityTranslucent(GLOW), (p, vc) -> box(vc, p));
        }
    }

    /**
     * Emits six quads of four vertices each, and gives each vertex the normal stored as the face's
     * fifth row.
     */
    private static void box(VertexConsumer vc, PoseStack.Pose p) {
        float[][][] faces = {
                // x0,y0,z0 | x1,y1,z1 | x2,y2,z2 | x3,y3,z3 (one face), then its normal
                {{LO,LO,LO},{HI,LO,LO},{HI,LO,HI},{LO,LO,HI},{0,-1,0}}, // bottom
                {{LO,HI,HI},{HI,HI,HI},{HI,HI,LO},{LO,HI,LO},{0,1,0}},  // top
                {{HI,LO,LO},{LO,LO,LO},{LO,HI,LO},{HI,HI,LO},{0,0,-1}}, // north
                {{LO,LO,HI},{HI,LO,HI},{HI,HI,HI},{LO,HI,HI},{0,0,1}},  // south
                {{LO,LO,LO},{LO,LO,HI},{LO,HI,HI},{LO,HI,LO},{-1,0,0}}, // west
                {{HI,LO,HI},{HI,LO,LO},{HI,HI,LO},{HI,HI,HI},{1,0,0}},  // east
        };
        // uv[k] pairs with vertex k of each face, stretching the whole texture over every face.
        float[][] uv = {{0,1},{1,1},{1,0},{0,0}};
        for (float[][] f : faces) {
            for (int k = 0; k < 4; k++) {
                vc.addVertex(p, f[k][0], f[k][1], f[k][2])
                  .setColor(0xB0FF3030)   // ~70% opaque: a see-through tint over the item
                  .setUv(uv[k][0], uv[k][1])
                  .setOverlay(OverlayTexture.NO_OVERLAY)
                  .setLight(15728880)     // full bright
                  .setNormal(p, f[4][0], f[4][1], f[4][2]);
            }
        }
    }
}
