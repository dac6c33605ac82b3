/*
 * A GeckoLib renderer that turns the crate launcher model toward its current target. addRenderData
 * turns the horizontal offset to the target into a yaw angle stored in the render state. The
 * rotation hook then uses that angle in place of the blockstate facing, and falls back to the
 * facing when no target exists.
 */
package dev.allanex.client.render;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.allanex.logistics.CrateLauncherBlockEntity;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;
import net.minecraft.core.BlockPos;

import org.jspecify.annotations.Nullable;

/** Lanciatore che ruota verso il target (gancio GeckoLib). */
public class CrateLauncherRenderer extends GeoMachineRenderer<CrateLauncherBlockEntity> {
    private static final DataTicket<Float> AIM_YAW = DataTicket.create("allanex_launcher_aim", Float.class);

    public CrateLauncherRenderer(BlockEntityRendererProvider.Context ctx) {
        super(ctx, "crate_launcher", 1.0);
    }

    @Override
    public void addRenderData(CrateLauncherBlockEntity be, @Nullable Void related, BlockEntityRenderState state,
                              float partialTick) {
        super.addRenderData(be, related, state, partialTick);
        BlockPos t = be.target();
        float yaw = Float.NaN; // NaN = nessun target → solo il facing del blockstate
        if (t != null) {
            double dx = t.getX() - be.getBlockPos().getX();
            double dz = t.getZ() - be.getBlockPos().getZ();
            // Only X and Z offsets count. A target straight at negative Z gives atan2(0, 5) = 0
            // degrees, and one at +X gives -90 degrees.
            yaw = (float) Math.toDegrees(Math.atan2(-dx, -dz));
        }
        ((GeoRenderState) state).addGeckolibData(AIM_YAW, yaw);
    }

    @Override
    protected void tryRotateByBlockstate(RenderPassInfo info, PoseStack pose) {
        // Reads NaN when nothing was stored, which leads to the blockstate rotation below.
        float yaw = info.getOrDefaultGeckolibData(AIM_YAW, Float.NaN);
        if (Float.isNaN(yaw)) {
            super.tryRotateByBlockstate(info, pose);
            return;
        }
        // Replaces the blockstate facing rotation entirely rather than adding to it.
        pose.rotateDegrees(Axis.YP, yaw); // al posto dello yaw del blockstate: ruota sull'asse verticale
    }
}
