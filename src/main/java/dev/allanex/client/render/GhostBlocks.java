package dev.allanex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.model.geom.builders.UVPair;
import net.minecraft.client.renderer.Sheets;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.RenderShape;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.client.event.SubmitCustomGeometryEvent;

import org.joml.Vector3fc;

/**
 * Faint, tintable ghost blocks, grouped by an opaque owner key so separate users never clobber
 * each other's overlays.
 *
 * <p>A {@code MODEL}-shaped state draws the {@link BakedQuad}s of its {@link BlockStateModelPart}s;
 * any other render shape falls back to a tinted, slightly inset cube textured with the model's
 * particle sprite. Opacity fades with camera distance.
 */
public final class GhostBlocks {
    /** group owner → (packed position → ghost). */
    private static final Map<Object, Map<Long, Ghost>> GROUPS = new HashMap<>();

    /**
     * The trailing null also fetches each part's quads that have no cull face. Without it, those
     * quads would not be drawn.
     */
    private static final Direction[] FACES_AND_NULL = {
        Direction.DOWN, Direction.UP, Direction.NORTH, Direction.SOUTH, Direction.WEST, Direction.EAST, null,
    };

    /** {@code life} is a mutable tick budget, decremented in place each {@link #tick}. */
    private record Ghost(BlockPos pos, BlockState state, int argb, int fadeMax, int fadeStart, int[] life) {}

    private GhostBlocks() {}

    /**
     * Adds (or replaces) a ghost for {@code group}. Replacing resets its lifetime. {@code argb}'s own
     * alpha is the full opacity; it fades linearly to zero between {@code fadeStart}, where fading
     * begins, and {@code fadeMax}, where it disappears.
     *
     * @throws IllegalArgumentException if {@code fadeStart} is not below {@code fadeMax}
     */
    public static void add(Object group, BlockPos pos, BlockState state, int lifetimeTicks, int argb, int fadeMax,
            int fadeStart) {
        // Equal values are rejected too: the fade ramp in submit divides by fadeMax - fadeStart.
        if (fadeStart >= fadeMax) throw new IllegalArgumentException("fadeStart " + fadeStart + " must be below fadeMax " + fadeMax);
        // Keyed by packed position, so a second add at the same position in the same group
        // replaces the first. The position is stored immutable so a mutable BlockPos passed in
        // cannot move the ghost later.
        GROUPS.computeIfAbsent(group, g -> new HashMap<>())
                .put(pos.asLong(), new Ghost(pos.immutable(), state, argb, fadeMax, fadeStart, new int[] {lifetimeTicks}));
    }

    public static void clear(Object group) {
        GROUPS.remove(group);
    }

    /** Live ghosts in {@code group}. */
    public static int count(Object group) {
        Map<Long, Ghost> m = GROUPS.get(group);
        return m == null ? 0 : m.size();
    }

    /** Counts lifetimes down and prunes finished ghosts and emptied groups. */
    public static void tick() {
        Iterator<Map<Long, Ghost>> git = GROUPS.values().iterator();
        while (git.hasNext()) {
            Map<Long, Ghost> m = git.next();
            // Decrement happens before the test. A lifetime of 0 (or less) is pruned on the first
            // tick; a lifetime of 3 survives three ticks and goes on the fourth.
            m.values().removeIf(g -> --g.life[0] < 0);
            // Emptied groups are dropped so the isEmpty check in submit can return early and count
            // reports 0.
            if (m.isEmpty()) git.remove();
        }
    }

    /** Draws every group onto the translucent atlas pass, faded by camera distance. */
    public static void submit(SubmitCustomGeometryEvent event) {
        if (GROUPS.isEmpty()) return;
        Minecraft mc = Minecraft.getInstance();
        Vec3 cam = event.getLevelRenderState().cameraRenderState.pos;

        // Collect the non-air ghosts inside their fade range up front.
        List<Ghost> visible = new ArrayList<>();
        for (Map<Long, Ghost> m : GROUPS.values()) {
            for (Ghost g : m.values()) {
                // Distance runs from the camera to the block's centre, not its corner.
                double dist = Math.sqrt(g.pos.distToCenterSqr(cam));
                // At or beyond fadeMax the alpha would be 0, so those ghosts are not queued at
                // all.
                if (dist < g.fadeMax && !g.state.isAir()) visible.add(g);
            }
        }
        if (visible.isEmpty()) return;

        PoseStack ps = event.getPoseStack();
        ps.pushPose();
        // Ghost vertices are emitted in world coordinates, so the pose is shifted to be
        // camera-relative.
        ps.translate(-cam.x, -cam.y, -cam.z);
        RandomSource random = RandomSource.create();
        List<BlockStateModelPart> parts = new ArrayList<>();
        event.getSubmitNodeCollector().submitCustomGeometry(ps, Sheets.translucentBlockItemSheet(), (pose, vc) -> {
            for (Ghost g : visible) {
                // Example: fadeStart 8, fadeMax 16, dist 12 gives fade 0.5, so an alpha of 200
                // becomes 100.
                double dist = Math.sqrt(g.pos.distToCenterSqr(cam));
                // 1.0 up to fadeStart, then a straight ramp down to 0.0 at fadeMax.
                float fade = dist <= g.fadeStart ? 1.0F : (float) (1.0 - (dist - g.fadeStart) / (g.fadeMax - g.fadeStart));
                // Clamped to 0..255 so rounding at the range edges cannot spill into other colour
                // bits.
                int a = Math.max(0, Math.min(255, (int) (((g.argb >>> 24) & 0xFF) * fade)));
                BlockStateModel model = mc.getModelManager().getBlockStateModelSet().get(g.state);
                if (g.state.getRenderShape() != RenderShape.MODEL) {
                    // No baked quads to draw: a tinted cube on the particle material instead.
                    cube(vc, pose, g.pos, model.particleMaterial(BlockAndTintGetter.EMPTY, g.pos, g.state).sprite(), g.argb, a);
                    continue;
                }
                // Reseeded per ghost so randomised models pick the same parts every frame instead
                // of flickering between variants.
                random.setSeed(42L);
                // The list is reused across ghosts and collectParts appends to it, so it must be
                // emptied first.
                parts.clear();
                // Parts are collected at BlockPos.ZERO, so quad positions are block-local; emit
                // adds the ghost's position.
                model.collectParts(BlockAndTintGetter.EMPTY, BlockPos.ZERO, g.state, random, parts);
                for (BlockStateModelPart part : parts) {
                    for (Direction d : FACES_AND_NULL) {
                        for (BakedQuad q : part.getQuads(d)) emit(vc, pose, q, g.pos, g.argb, a);
                    }
                }
            }
        });
        ps.popPose();
    }

    /** Unit cube inset by 0.06 on each side, so its faces are not coplanar with a real block there. */
    private static void cube(VertexConsumer vc, PoseStack.Pose pose, BlockPos pos, TextureAtlasSprite sprite, int argb, int alpha) {
        // Inset 0.06 on both sides: 0.06 + 0.88 + 0.06 = 1 block.
        float x = pos.getX() + 0.06F, y = pos.getY() + 0.06F, z = pos.getZ() + 0.06F, s = 0.88F;
        for (Direction d : Direction.values()) {
            float[][] c = faceCorners(d, x, y, z, s);
            // uv[i] pairs with corner c[i]: V1 on the two bottom corners, V0 on the two top ones.
            float[][] uv = {{sprite.getU0(), sprite.getV1()}, {sprite.getU1(), sprite.getV1()}, {sprite.getU1(), sprite.getV0()}, {sprite.getU0(), sprite.getV0()}};
            for (int i = 0; i < 4; i++)
                vc.addVertex(pose, c[i][0], c[i][1], c[i][2])
                        .setColor((argb >> 16) & 0xFF, (argb >> 8) & 0xFF, argb & 0xFF, alpha)
                        .setUv(uv[i][0], uv[i][1])
                        .setOverlay(OverlayTexture.NO_OVERLAY)
                        .setLight(0xF000F0)
                        .setNormal(pose, d.getStepX(), d.getStepY(), d.getStepZ());
        }
    }

    private static float[][] faceCorners(Direction d, float x, float y, float z, float s) {
        return switch (d) {
            case DOWN -> new float[][] {{x, y, z + s}, {x + s, y, z + s}, {x + s, y, z}, {x, y, z}};
            case UP -> new float[][] {{x, y + s, z}, {x + s, y + s, z}, {x + s, y + s, z + s}, {x, y + s, z + s}};
            case NORTH -> new float[][] {{x + s, y, z}, {x, y, z}, {x, y + s, z}, {x + s, y + s, z}};
            case SOUTH -> new float[][] {{x, y, z + s}, {x + s, y, z + s}, {x + s, y + s, z + s}, {x, y + s, z + s}};
            case WEST -> new float[][] {{x, y, z}, {x, y, z + s}, {x, y + s, z + s}, {x, y + s, z}};
            case EAST -> new float[][] {{x + s, y, z + s}, {x + s, y, z}, {x + s, y + s, z}, {x + s, y + s, z + s}};
        };
    }

    private static void emit(VertexConsumer vc, PoseStack.Pose pose, BakedQuad q, BlockPos pos, int argb, int alpha) {
        // The normal comes from the quad's face direction.
        Direction n = q.direction();
        int r = (argb >> 16) & 0xFF, g = (argb >> 8) & 0xFF, b = argb & 0xFF;
        for (int i = 0; i < 4; i++) {
            Vector3fc p = q.position(i);
            long uv = q.packedUV(i);
            // Light 0xF000F0 is full block and sky light, so ghosts look equally bright in
            // darkness.
            vc.addVertex(pose, pos.getX() + p.x(), pos.getY() + p.y(), pos.getZ() + p.z())
                    .setColor(r, g, b, alpha)
                    .setUv(UVPair.unpackU(uv), UVPair.unpackV(uv))
                    .setOverlay(OverlayTexture.NO_OVERLAY)
                    .setLight(0xF000F0)
                    .setNormal(pose, n.getStepX(), n.getStepY(), n.getStepZ());
        }
    }
}
