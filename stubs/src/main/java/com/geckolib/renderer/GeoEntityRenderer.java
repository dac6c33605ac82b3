// Stand-in for GeckoLib's entity renderer (com.geckolib.renderer.GeoEntityRenderer); inert.
package com.geckolib.renderer;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.model.DefaultedGeoModel;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.base.RenderPassInfo;
import com.geckolib.renderer.layer.GeoRenderLayer;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.renderer.entity.EntityRenderer;
import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.entity.state.EntityRenderState;
import net.minecraft.world.entity.Entity;

import org.jspecify.annotations.Nullable;

/**
 * Draws an entity with a GeckoLib model. Its layers and scale are kept and the render data of the
 * renderer and its layers is recorded on the render state; no model is loaded, so nothing is drawn.
 */
public class GeoEntityRenderer<T extends Entity & GeoAnimatable, R extends EntityRenderState & GeoRenderState>
        extends EntityRenderer<T, R> implements GeoRenderer<T, Void, R> {
    protected final DefaultedGeoModel<? super T> model;
    protected final List<GeoRenderLayer<T, Void, R>> renderLayers = new ArrayList<>();
    protected float scale = 1;

    public GeoEntityRenderer(EntityRendererProvider.Context context, DefaultedGeoModel<? super T> model) {
        super(context);
        this.model = model;
    }

    public GeoEntityRenderer<T, R> withRenderLayer(GeoRenderLayer<T, Void, R> renderLayer) {
        renderLayers.add(renderLayer);
        return this;
    }

    public GeoEntityRenderer<T, R> withScale(float scale) {
        this.scale = scale;
        return this;
    }

    @Override
    public R createRenderState() {
        return createRenderState(null, null);
    }

    /** A new render state for the entity; the base one is a plain entity state with GeckoLib data. */
    @SuppressWarnings("unchecked")
    public R createRenderState(@Nullable T animatable, @Nullable Void relatedObject) {
        return (R) new State();
    }

    @Override
    public void extractRenderState(T entity, R state, float partialTick) {
        super.extractRenderState(entity, state, partialTick);
        addRenderData(entity, null, state, partialTick);
    }

    /** Records the render data of each layer. */
    @Override
    public void addRenderData(T animatable, @Nullable Void relatedObject, R renderState, float partialTick) {
        for (GeoRenderLayer<T, Void, R> layer : renderLayers) {
            layer.addRenderData(animatable, relatedObject, renderState, partialTick);
        }
    }

    /** Changes bones for this frame; the base changes none. */
    public void adjustModelBonesForRender(RenderPassInfo<R> renderPassInfo, BoneSnapshots snapshots) {}

    /** An entity render state that carries GeckoLib data. */
    private static final class State extends EntityRenderState implements GeoRenderState {}
}
