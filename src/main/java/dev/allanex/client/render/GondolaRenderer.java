/*
 * Carries two swing angles from the gondola entity into each render and adds them to the hanger
 * bone's rotation. addRenderData runs first: it samples clientAlong and clientAcross at the
 * partial tick and stores them under the SWING ticket. adjustModelBonesForRender runs later in the
 * same pass, reads that pair back, converts it to radians and adds it on top of the bone's
 * animated X and Z rotations.
 */
package dev.allanex.client.render;

import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.model.DefaultedEntityGeoModel;
import com.geckolib.renderer.GeoEntityRenderer;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import dev.allanex.Allanex;
import dev.allanex.logistics.GondolaEntity;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;

import org.jspecify.annotations.Nullable;

/**
 * Cosmetic cabin swing: the {@code hanger} bone is rotated by the gondola's client-side swing
 * angles (given in degrees) along and across its travel.
 */
public class GondolaRenderer extends GeoEntityRenderer<GondolaEntity, GondolaRenderer.State> {
    /**
     * Key for the two-element swing array passed from addRenderData to adjustModelBonesForRender;
     * index 0 is the swing along travel and index 1 the swing across it.
     */
    private static final DataTicket<float[]> SWING = DataTicket.create("allanex_gondola_swing", float[].class);

    public static final class State extends EntityRenderState implements GeoRenderState {
    }

    public GondolaRenderer(EntityRendererProvider.Context dispatcher) {
        super(dispatcher, new DefaultedEntityGeoModel<>(Allanex.id("gondola")));
        this.shadowRadius = 0.9F;
    }

    @Override
    public State createRenderState(GondolaEntity entity, @Nullable Void relatedObject) {
        return new State();
    }

    @Override
    public void addRenderData(GondolaEntity animatable, @Nullable Void relatedObject, State renderState, float partialTick) {
        super.addRenderData(animatable, relatedObject, renderState, partialTick);
        renderState.addGeckolibData(SWING, new float[] {
                animatable.clientAlong(partialTick), // swing along travel (degrees)
                animatable.clientAcross(partialTick) // sideways swing (degrees)
        });
    }

    @Override
    public void adjustModelBonesForRender(RenderPassInfo<State> renderPassInfo, BoneSnapshots boneSnapshots) {
        super.adjustModelBonesForRender(renderPassInfo, boneSnapshots);
        // A missing entry yields a zero pair, so the hanger keeps its animated pose unchanged.
        float[] swing = renderPassInfo.renderState().getOrDefaultGeckolibData(SWING, new float[2]);
        boneSnapshots.ifPresent("hanger", bone -> {
            // The swing is added rather than set, so it stacks on any rotation the animation
            // already gave the bone; for example, 10 degrees adds about 0.1745 radians.
            bone.setRotX(bone.getRotX() + (float) Math.toRadians(swing[0]));
            bone.setRotZ(bone.getRotZ() + (float) Math.toRadians(swing[1]));
        });
    }
}
