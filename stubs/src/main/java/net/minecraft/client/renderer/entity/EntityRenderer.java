// Stand-in for the game's entity renderer (net.minecraft.client.renderer.entity.EntityRenderer).
package net.minecraft.client.renderer.entity;

import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.client.renderer.state.level.CameraRenderState;
import net.minecraft.core.BlockPos;
import net.minecraft.util.LightCoordsUtil;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.LightLayer;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/** Draws an entity in two steps: extract a render state from it, then submit from that state. */
public abstract class EntityRenderer<T extends Entity, S extends EntityRenderState> {
    protected final EntityRenderDispatcher entityRenderDispatcher;
    protected float shadowRadius;

    protected EntityRenderer(EntityRendererProvider.Context context) {
        this.entityRenderDispatcher = context.getEntityRenderDispatcher();
    }

    public abstract S createRenderState();

    /** Copies the interpolated position and the light into the render state. */
    public void extractRenderState(T entity, S state, float partialTick) {
        Vec3 pos = entity.getPosition(partialTick);
        state.x = pos.x;
        state.y = pos.y;
        state.z = pos.z;
        BlockPos at = BlockPos.containing(entity.getEyePosition(partialTick));
        state.lightCoords = LightCoordsUtil.pack(entity.level().getBrightness(LightLayer.BLOCK, at),
                entity.level().getBrightness(LightLayer.SKY, at));
    }

    /** The base part draws nothing of its own (name tags and shadows are not drawn here). */
    public void submit(S state, PoseStack poseStack, SubmitNodeCollector collector, CameraRenderState camera) {}

    /** The box that must be in view for the entity to be drawn. */
    protected AABB getBoundingBoxForCulling(T entity, float partialTick) {
        return entity.getBoundingBox().inflate(0.5);
    }
}
