package dev.allanex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Axis;

import dev.allanex.Allanex;
import dev.allanex.config.AllanexConfig;
import dev.allanex.logistics.BeltBlock;
import dev.allanex.logistics.BeltBlockEntity;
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
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Los ítems viajan visiblemente por la cinta: cada {@link TransitSegment.Entry}
 * se rinde en su fracción de avance, interpolada entre ticks mientras la
 * cinta tiene energía.
 */
public class BeltRenderer implements BlockEntityRenderer<BeltBlockEntity, BeltRenderer.State> {
    /**
     * stacks and along are parallel lists, where index i in one matches index i in the other. Both
     * are cleared and refilled on every extraction.
     */
    public static class State extends BlockEntityRenderState {
        final List<ItemStackRenderState> stacks = new ArrayList<>();
        final List<Float> along = new ArrayList<>(); // 0..1
        Direction facing = Direction.NORTH;
        BeltBlock.Slope slope = BeltBlock.Slope.FLAT;
        boolean jammed;
        boolean running;
        float scroll; // fracción 0..1 del ciclo de scroll del material de superficie
    }

    /** Textura de la franja de atasco. */
    private static final Identifier STRIPE =
        Identifier.withDefaultNamespace("textures/block/red_concrete.png");
    /** Superficie de la cinta: una placa plana en movimiento. */
    private static final Identifier SURFACE = Allanex.id("textures/block/belt_top.png");
    /** Altura de los ítems sobre la cinta plana. */
    private static final float TOP = 0.32f;
    /** Altura base de los ítems en rampa. */
    private static final float RAMP = 0.14f;
    /** Altura de la superficie en el centro de la pieza, plana y en rampa. */
    private static final float FLAT_SURFACE = 0.3165f;
    private static final float RAMP_SURFACE = 0.64500004f;

    private final ItemModelResolver items;

    public BeltRenderer(BlockEntityRendererProvider.Context ctx) {
        this.items = ctx.itemModelResolver();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(BeltBlockEntity be, State state, float pt,
                                   Vec3 cam, ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, state, pt, cam, crumbling);
        state.facing = MachineBlock.front(be.getBlockState());
        state.slope = be.getBlockState().getValue(BeltBlock.SLOPE);
        state.jammed = be.jammed();
        // Scroll is recomputed only while running. Otherwise it keeps its last value, but the
        // surface is not drawn.
        state.running = be.powered() && !be.jammed() && be.getLevel() != null;
        if (state.running) {
            // La superficie fluye al ritmo de la cinta según la configuración,
            // no en un ciclo fijo: así la textura y los ítems van pegados.
            double t = (be.getLevel().getGameTime() + pt) * AllanexConfig.BELT_SPEED_PU.get() / 1000.0;
            // Keeps only the fraction in [0, 1). Example: game time 10, pt 0.5 and speed 25 give
            // 10.5 * 25 / 1000 = 0.2625.
            state.scroll = (float) (t - Math.floor(t));
        }

        state.stacks.clear();
        state.along.clear();
        TransitSegment seg = be.segment();
        for (TransitSegment.Entry e : seg.entries) {
            ItemStackRenderState r = new ItemStackRenderState();
            items.updateForTopItem(r, e.stack, ItemDisplayContext.GROUND, be.getLevel(), null, e.id);
            state.stacks.add(r);

            // Con energía se interpola entre las dos últimas posiciones
            // (pt va de 0 a 1 entre ticks).
            float p = be.powered() ? e.prevPos + (e.pos - e.prevPos) * pt : e.pos;
            // Normalised by the segment length and capped at 1, so an item never draws past the
            // exit. There is no lower cap, and the length is assumed positive.
            state.along.add(Math.min(1f, p / seg.length));
        }
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector out,
                       CameraRenderState camera) {
        // En rampa los ítems se inclinan con la pieza.
        float tilt = state.slope == BeltBlock.Slope.UP ? -45f
                : state.slope == BeltBlock.Slope.DOWN ? 45f : 0f;

        for (int i = 0; i < state.stacks.size(); i++) {
            float t = state.along.get(i);
            // On a ramp the height changes by one block over the run. At t = 0.5 both UP and DOWN
            // give 0.64, close to RAMP_SURFACE at the centre.
            float y = switch (state.slope) {
                case UP -> RAMP + t;
                case DOWN -> 1f + RAMP - t;
                default -> TOP;
            };
            pose.pushPose();
            // The rotation by facing must pivot on the block centre, so the pose moves there
            // first.
            pose.translate(0.5, 0.0, 0.5);
            // Se orienta con el rumbo y después avanza por el segmento en local
            // (0 = entrada, 1 = salida).
            pose.rotateDegrees(Axis.YP, -state.facing.toYRot());
            // -0.5 + t maps t from 0..1 to local z from -0.5..0.5. The 0.02 lift keeps items above
            // the surface quad.
            pose.translate(0.0, y + 0.02, -0.5 + t);
            // 90 degrees lays the item flat, and the tilt adds the ±45 degree ramp slant.
            pose.rotateDegrees(Axis.XP, 90f + tilt);
            pose.scale(0.45f, 0.45f, 0.45f);
            state.stacks.get(i).submit(pose, out, state.lightCoords, OverlayTexture.NO_OVERLAY, 0);
            pose.popPose();
        }

        if (state.running) {
            // La placa de la superficie, desplazada según el scroll.
            pose.pushPose();
            pose.translate(0.5, 0.0, 0.5);
            pose.rotateDegrees(Axis.YP, -state.facing.toYRot());
            out.submitCustomGeometry(pose, RenderTypes.entityCutout(SURFACE),
                (PoseStack.Pose p, VertexConsumer vc) ->
                    surface(vc, p, state.slope, state.scroll, state.lightCoords));
            pose.popPose();
        }

        if (state.jammed) {
            pose.pushPose();
            pose.translate(0.5, 0.0, 0.5);
            pose.rotateDegrees(Axis.YP, -state.facing.toYRot());
            // The stripe sits near the local z = 0.5 end, so its height is the item height at t =
            // 1 on each slope.
            out.submitCustomGeometry(pose, RenderTypes.entityCutout(STRIPE), (p, vc) ->
                stripe(vc, p, state.slope == BeltBlock.Slope.UP ? 1f + RAMP : state.slope == BeltBlock.Slope.DOWN ? RAMP : TOP));
            pose.popPose();
        }
    }

    /** Superficie de la cinta: un quad por banda (la rampa guarda su pendiente). */
    private static void surface(VertexConsumer vc, PoseStack.Pose pose,
                                BeltBlock.Slope slope, float scroll, int light) {
        // The surface is split into two bands so the texture wraps. With scroll 0.25, band 0..0.75
        // shows v 0.25..1 and band 0.75..1 shows v 0..0.25.
        piece(vc, pose, slope, 0f, 1f - scroll, scroll, 1f, light);
        // At scroll 0 the second band would have zero size, so it is skipped.
        if (scroll > 0f) piece(vc, pose, slope, 1f - scroll, 1f, 0f, scroll, light);
    }

    private static void piece(VertexConsumer vc, PoseStack.Pose pose,
                              BeltBlock.Slope slope, float from, float to, float v0, float v1, int light) {
        // La superficie inclinada necesita su propia normal.
        float k = slope == BeltBlock.Slope.UP ? 1f : slope == BeltBlock.Slope.DOWN ? -1f : 0f;
        float base = k == 0f ? FLAT_SURFACE : RAMP_SURFACE;
        float zf = 0.5f - from;
        float zb = 0.5f - to;
        // The height follows y = base + k * z. For UP, the edge at z = 0.5 sits half a block above
        // the centre height.
        float yf = base + k * zf;
        float yb = base + k * zb;
        // The normal (0, ny, -k*ny) is unit length and perpendicular to the slope direction (0, k,
        // 1). For k = 1, ny is about 0.707.
        float ny = (float) (1 / Math.sqrt(1 + k * k));

        for (float[] q : new float[][] {
                {-0.5f, yb, zb, 0f, v1},
                {-0.5f, yf, zf, 0f, v0},
                {0.5f, yf, zf, 1f, v0},
                {0.5f, yb, zb, 1f, v1}}) {
            vc.addVertex(pose, q[0], q[1], q[2])
                .setColor(-1)
                .setUv(q[3], q[4])
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(light)
                .setNormal(pose, 0f, ny, -k * ny);
        }
    }

    /** Franja roja de atasco sobre la cinta. */
    private static void stripe(VertexConsumer vc, PoseStack.Pose pose, float y) {
        // A small lift keeps the stripe above the surface it marks.
        y += 0.012f;
        int color = 0xFFFF3030;
        float[][] quad = new float[][] {
            {-0.5f, y, 0.36f}, {-0.5f, y, 0.48f}, {0.5f, y, 0.48f}, {0.5f, y, 0.36f}
        };
        float[][] uv = {{0f, 0f}, {0f, 1f}, {1f, 1f}, {1f, 0f}};
        for (int k = 0; k < 4; k++) {
            vc.addVertex(pose, quad[k][0], quad[k][1], quad[k][2])
                .setColor(color)
                .setUv(uv[k][0], uv[k][1])
                .setOverlay(OverlayTexture.NO_OVERLAY)
                .setLight(0xF000F0)
                .setNormal(pose, 0f, 1f, 0f);
        }
    }
}
