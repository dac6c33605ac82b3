/*
 * Draws a board block's leading item totals as icons with short counts on the block's front face.
 * Extraction reads the front direction from the block state, samples block and sky light from the
 * neighbouring position in that direction, and rebuilds two index-matched lists (item icon states
 * and formatted counts) from the block entity's top entries. Submission then centres the pose,
 * turns it to the front face and lays entries out in two columns, pairing icon i with count i.
 */
package dev.allanex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.allanex.storage.TallyBoardBlockEntity;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/** Paints the board's top item totals, each as an icon with a compact count,
 *  flat against its front face, lit by the light in front of that face. */
public class TallyBoardRenderer implements BlockEntityRenderer<TallyBoardBlockEntity, TallyBoardRenderer.State> {

    private final ItemModelResolver items;
    private final Font font;

    public static class State extends BlockEntityRenderState {
        final List<net.minecraft.client.renderer.item.ItemStackRenderState> icons = new ArrayList<>();
        final List<String> counts = new ArrayList<>();
        Direction facing = Direction.NORTH;
        int light;
    }

    public TallyBoardRenderer(BlockEntityRendererProvider.Context ctx) {
        this.items = ctx.itemModelResolver();
        this.font = ctx.font();
    }

    @Override public State createRenderState() { return new State(); }

    @Override public void extractRenderState(TallyBoardBlockEntity be, State s, float pt,
            Vec3 cam, ModelFeatureRenderer.@Nullable CrumblingOverlay cb) {
        BlockEntityRenderer.super.extractRenderState(be, s, pt, cam, cb);
        s.facing = dev.allanex.registry.MachineBlock.front(be.getBlockState());
        s.light = net.minecraft.util.LightCoordsUtil.pack(
                be.getLevel().getBrightness(net.minecraft.world.level.LightLayer.BLOCK, be.getBlockPos().relative(s.facing)),
                be.getLevel().getBrightness(net.minecraft.world.level.LightLayer.SKY, be.getBlockPos().relative(s.facing)));
        // The lists are final and refilled on every extraction, so they are cleared first;
        // otherwise entries from an earlier extraction into this state would pile up.
        s.icons.clear();
        s.counts.clear();
        int i = 0;
        for (TallyBoardBlockEntity.Tally t : be.top()) {
            var icon = new net.minecraft.client.renderer.item.ItemStackRenderState();
            // The running index goes in as the last argument, so each entry gets its own value.
            items.updateForTopItem(icon, new ItemStack(t.item()), ItemDisplayContext.GUI,
                    be.getLevel(), null, i++);
            s.icons.add(icon);
            // Formatted once here rather than every frame in submit().
            s.counts.add(format(t.count()));
        }
    }

    /** Compact count: 999 → "999", 15000 → "15.0k", 2300000 → "2.3M" */
    private static String format(long n) {
        if (n >= 1_000_000) return String.format(java.util.Locale.ROOT, "%.1fM", n / 1e6);
        // Values below 10,000 print exactly (9999 gives "9999"); from 10,000 they print with one
        // decimal, so 15000 / 1e3 = 15.0 gives "15.0k".
        if (n >= 10_000) return String.format(java.util.Locale.ROOT, "%.1fk", n / 1e3);
        return Long.toString(n);
    }

    @Override public void submit(State s, PoseStack pose, SubmitNodeCollector out, CameraRenderState cam) {
        pose.pushPose();
        pose.translate(0.5, 0.5, 0.5);
        // Negating the facing's yaw turns the pose so local +z points out through the front face,
        // making the later z offsets move toward the viewer.
        pose.rotateDegrees(Axis.YP, -s.facing.toYRot());
        pose.translate(0, 0, 0.502); // just proud of the front quad — no z-fight with the panel
        for (int i = 0; i < s.icons.size(); i++) {
            // Entries fill left, then right, then drop a row; for i = 3, col = 1 and row = 1,
            // giving x = 0.04, y = 0.0, and each further row sits 0.27 lower.
            float col = i % 2, row = i / 2;
            float x = col == 0 ? -0.36f : 0.04f, y = 0.27f - row * 0.27f; // two entries per line
            pose.pushPose();
            // Shifting by 0.07, half the 0.14 icon scale, keeps the icon inside its column.
            pose.translate(x + 0.07, y, 0.002);
            // The 0.01 z scale flattens the item model against the face.
            pose.scale(0.14f, 0.14f, 0.01f);
            s.icons.get(i).submit(pose, out, s.light, OverlayTexture.NO_OVERLAY, 0);
            pose.popPose();
            pose.pushPose();
            pose.translate(x + 0.16, y + 0.035, 0.004); // text beside the icon, y flipped for glyphs
            // The y scale is negative because glyph coordinates grow downward.
            pose.scale(0.0085f, -0.0085f, 0.0085f);
            out.submitText(pose, 0, 0,
                    net.minecraft.network.chat.Component.literal(s.counts.get(i)).getVisualOrderText(),
                    false, net.minecraft.client.gui.Font.DisplayMode.POLYGON_OFFSET,
                    s.light, 0xFFF2F2E6, 0, 0);
            pose.popPose();
        }
        pose.popPose();
    }
}
