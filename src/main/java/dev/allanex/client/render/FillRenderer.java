/*
 * Drives a machine's fill indicator by vertically scaling one named GeckoLib bone. addRenderData
 * clamps the supplied fill fraction to 0..1 and stores it on the render state under a data ticket.
 * adjustModelBonesForRender later reads that value back, with 0 as the default when it is missing,
 * and applies it. The cull margin is the default 0.5.
 */
package dev.allanex.client.render;

import com.geckolib.animatable.GeoAnimatable;
import com.geckolib.constant.dataticket.DataTicket;
import com.geckolib.renderer.base.BoneSnapshots;
import com.geckolib.renderer.base.GeoRenderState;
import com.geckolib.renderer.base.RenderPassInfo;

import dev.allanex.registry.AllanexBlockEntity;

import java.util.function.ToDoubleFunction;

import net.minecraft.client.renderer.blockentity.BlockEntityRendererProvider;
import net.minecraft.client.renderer.blockentity.state.BlockEntityRenderState;

import org.jspecify.annotations.Nullable;

/** A level indicator: the bone named {@code bone} scales to the block's fill fraction each frame. */
public class FillRenderer<T extends AllanexBlockEntity & GeoAnimatable> extends GeoMachineRenderer<T> {

    private static final DataTicket<Float> FILL = DataTicket.create("allanex_level_fill", Float.class);
    private static final float EMPTY = 0.001F;   // an emptied bone, not a removed one

    private final String bone;
    private final ToDoubleFunction<T> fill;

    public FillRenderer(BlockEntityRendererProvider.Context ctx, String id, String bone,
                        ToDoubleFunction<T> fill) {
        // The two-argument parent constructor gives this renderer the default cull margin of 0.5.
        super(ctx, id);
        this.bone = bone;
        this.fill = fill;
    }

    @Override
    public void addRenderData(T be, @Nullable Void related, BlockEntityRenderState state, float partialTick) {
        super.addRenderData(be, related, state, partialTick);
        float v = (float) Math.max(0, Math.min(1, fill.applyAsDouble(be)));
        ((GeoRenderState) state).addGeckolibData(FILL, v);
    }

    @Override
    public void adjustModelBonesForRender(RenderPassInfo info, BoneSnapshots snapshots) {
        super.adjustModelBonesForRender(info, snapshots);
        float v = info.renderState().getOrDefaultGeckolibData(FILL, 0f);
        // Example: a fill of 0.25 sets the Y scale to 0.25, while a fill of 0 or below gives 0.001
        // rather than 0.
        snapshots.ifPresent(bone, b -> b.setScaleY(Math.max(EMPTY, v)));
    }
}
