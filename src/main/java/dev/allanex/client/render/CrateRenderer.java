/*
 * Draws the top of a storage crate as four item piles, one per quadrant, each showing the item
 * that holds the most units among that quadrant's slots. extractRenderState fills a reusable State
 * from the block entity, and submit reads only that State. Piles are skipped entirely unless the
 * block above the crate is air. Each quadrant becomes one to four stacked layers, depending on how
 * full its slots are.
 */
package dev.allanex.client.render;

import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.allanex.storage.CrateBlockEntity;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderer;
import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.client.renderer.feature.ModelFeatureRenderer;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

public class CrateRenderer implements BlockEntityRenderer<CrateBlockEntity, CrateRenderer.State> {

    /** Slot ranges of the four quadrants drawn on top of the crate. */
    private static final int[][] GROUPS = {{0, 7}, {7, 14}, {14, 21}, {21, 27}};

    private final ItemModelResolver items;

    public static class State extends BlockEntityRenderState {
        /**
         * Item render states are created lazily on first extraction and then reused on later
         * frames, indexed by quadrant.
         */
        final ItemStackRenderState[] piles = new ItemStackRenderState[4];
        /**
         * Number of layers drawn per quadrant, from 0 to 4; 0 means nothing is drawn there.
         */
        final int[] layers = new int[4];
        boolean visible;
        int light;
    }

    public CrateRenderer(BlockEntityRendererProvider.Context ctx) {
        this.items = ctx.itemModelResolver();
    }

    @Override
    public State createRenderState() {
        return new State();
    }

    @Override
    public void extractRenderState(CrateBlockEntity be, State state, float partialTick, Vec3 cameraPos,
                                    ModelFeatureRenderer.@Nullable CrumblingOverlay crumbling) {
        BlockEntityRenderer.super.extractRenderState(be, state, partialTick, cameraPos, crumbling);
        // A solid block above would hide the piles, so extraction stops early and submit draws
        // nothing.
        state.visible = be.getLevel() != null && be.getLevel().getBlockState(be.getBlockPos().above()).isAir();
        if (!state.visible) return;

        // Light is sampled at the block above, where the piles sit, not inside the crate.
        state.light = LightCoordsUtil.pack(be.getLevel().getBrightness(LightLayer.BLOCK, be.getBlockPos().above()),
                be.getLevel().getBrightness(LightLayer.SKY, be.getBlockPos().above()));

        for (int g = 0; g < 4; g++) {
            // dominant item by count, not one stack
            Map<Item, Integer> count = new HashMap<>();
            int total = 0, max = 0;
            Map<Item, ItemStack> sample = new HashMap<>();
            for (int i = GROUPS[g][0]; i < GROUPS[g][1]; i++) {
                ItemStack st = be.slot(i);
                // An empty slot counts as 64 capacity, so free space lowers the fill ratio.
                max += st.isEmpty() ? 64 : st.getMaxStackSize();
                if (!st.isEmpty()) {
                    total += st.getCount();
                    count.merge(st.getItem(), st.getCount(), Integer::sum);
                    // The first stack of each item in slot order becomes the sample that gets
                    // rendered.
                    sample.putIfAbsent(st.getItem(), st);
                }
            }
            var best = count.entrySet().stream().max(Map.Entry.comparingByValue())
                    .map(e -> sample.get(e.getKey())).orElse(ItemStack.EMPTY);
            // Example: seven empty-ish slots holding 32 of one 64-max item gives 4*32/448 ≈ 0.29,
            // which rounds up to 1 layer; full slots give 4. Any non-empty quadrant shows at least
            // one layer.
            state.layers[g] = total == 0 ? 0 : Math.max(1, Math.min(4, (int) Math.ceil(4.0 * total / max)));
            if (state.piles[g] == null) state.piles[g] = new ItemStackRenderState();
            // The seed combines the crate position with the quadrant, so each quadrant gets a
            // distinct seed.
            items.updateForTopItem(state.piles[g], best, ItemDisplayContext.FIXED, be.getLevel(), null,
                    (int) be.getBlockPos().asLong() + g);
        }
    }

    @Override
    public void submit(State state, PoseStack pose, SubmitNodeCollector out, CameraRenderState camera) {
        if (!state.visible) return;
        for (int g = 0; g < 4; g++) {
            if (state.layers[g] == 0 || state.piles[g] == null || state.piles[g].isEmpty()) continue;
            // Bit g%2 picks the column and g/2 the row, placing pile centres at 0.27 or 0.73 on
            // each axis.
            double cx = 0.27 + (g % 2) * 0.46;
            double cz = 0.27 + (g / 2) * 0.46;
            for (int l = 0; l < state.layers[g]; l++) {
                pose.pushPose();
                pose.translate(cx, 1.02 + l * 0.055, cz);
                // Each layer gets a different turn; for example g=1, l=2 gives (37+106)%360 = 143
                // degrees.
                pose.rotateDegrees(Axis.YP, (g * 37 + l * 53) % 360);
                pose.rotateDegrees(Axis.XP, 90);
                pose.scale(0.38F, 0.38F, 0.38F);
                state.piles[g].submit(pose, out, state.light, OverlayTexture.NO_OVERLAY, 0);
                pose.popPose();
            }
        }
    }
}
