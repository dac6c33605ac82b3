// Stand-in for GeckoLib's held block and item layer (com.geckolib.renderer.layer.builtin.BlockAndItemGeoLayer); inert.
package com.geckolib.renderer.layer.builtin;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.GeoRenderer;
import com.geckolib.renderer.layer.GeoRenderLayer;

import java.util.List;

import net.minecraft.client.renderer.entity.EntityRendererProvider;
import net.minecraft.client.renderer.item.ItemModelResolver;
import net.minecraft.client.renderer.item.ItemStackRenderState;
import net.minecraft.world.item.ItemDisplayContext;

import org.jspecify.annotations.Nullable;

/**
 * Draws items at named bones. Each frame the bones and their items are recorded on the render
 * state under {@link #CONTENTS}.
 */
public abstract class BlockAndItemGeoLayer<T extends GeoAnimatable, O, R extends GeoRenderState>
        extends GeoRenderLayer<T, O, R> {
    @SuppressWarnings({"unchecked", "rawtypes"})
    protected static final DataTicket<List<RenderData>> CONTENTS =
            DataTicket.create("geckolib_block_and_item_contents", (Class) List.class);

    protected final ItemModelResolver itemModelResolver;

    protected BlockAndItemGeoLayer(EntityRendererProvider.Context context, GeoRenderer<T, O, R> renderer) {
        super(renderer);
        this.itemModelResolver = context.getItemModelResolver();
    }

    /** The bones to draw an item at this frame, with their items. */
    protected abstract List<RenderData> getRelevantBones(T animatable, @Nullable O relatedObject, R renderState,
                                                         float partialTick);

    @Override
    public void addRenderData(T animatable, @Nullable O relatedObject, R renderState, float partialTick) {
        renderState.addGeckolibData(CONTENTS, getRelevantBones(animatable, relatedObject, renderState, partialTick));
    }

    /** An item drawn at a bone. */
    public record RenderData(String boneName, ItemDisplayContext displayContext, ItemStackRenderState itemState) {
        public static RenderData item(String boneName, ItemDisplayContext displayContext,
                                      ItemStackRenderState itemState) {
            return new RenderData(boneName, displayContext, itemState);
        }
    }
}
