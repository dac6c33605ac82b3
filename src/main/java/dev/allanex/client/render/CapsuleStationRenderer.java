/*
 * Re-orients the capsule station model, whose mouth points up, toward the direction stored under
 * DIRECTION_FACING, replacing the base renderer's blockstate rotation.
 */
package dev.allanex.client.render;

import com.geckolib.renderer.base.RenderPassInfo;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.math.Axis;

import dev.allanex.logistics.CapsuleStationBlockEntity;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.core.Direction;

/**
 * Orienta el modelo de la estación de cápsulas hacia su boca, que por
 * defecto mira hacia arriba.
 */
public class CapsuleStationRenderer extends GeoMachineRenderer<CapsuleStationBlockEntity> {
    public CapsuleStationRenderer(BlockEntityRendererProvider.Context ctx) {
        super(ctx, "capsule_station");
    }

    @Override
    protected void tryRotateByBlockstate(RenderPassInfo info, PoseStack pose) {
        // A missing value counts as UP, which needs no rotation.
        Direction mouth = info.getOrDefaultGeckolibData(DIRECTION_FACING, Direction.UP);
        if (mouth == Direction.UP) return;
        // The pose is lifted half a block, rotated and lowered again, so the rotation pivots half
        // a block above the pose origin.
        pose.translate(0, 0.5, 0);
        switch (mouth) {
            case DOWN -> pose.rotateDegrees(Axis.XP, 180);
            // North and south turn about X, and east and west about Z; the default branch handles
            // west.
            case NORTH -> pose.rotateDegrees(Axis.XN, 90);
            case SOUTH -> pose.rotateDegrees(Axis.XP, 90);
            case EAST -> pose.rotateDegrees(Axis.ZN, 90);
            default -> pose.rotateDegrees(Axis.ZP, 90);
        }
        pose.translate(0, -0.5, 0);
    }
}
