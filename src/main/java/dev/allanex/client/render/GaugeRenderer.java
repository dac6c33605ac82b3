/*
 * Turns a machine's needle bone according to a reading. addRenderData clamps the supplied reading
 * to 0..1 and stores it on the render state. adjustModelBonesForRender reads the value back, with
 * 0 as the default, and sets the bone's Z rotation from it. The parent's cull margin is passed in
 * by the caller.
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

/**
 * A dial: the bone named {@code needle} sweeps from the low stop at 0 to the high stop at full
 * scale.
 */
public class GaugeRenderer<T extends AllanexBlockEntity & GeoAnimatable> extends GeoMachineRenderer<T> {

    private static final DataTicket<Float> READING = DataTicket.create("allanex_gauge_reading", Float.class);
    /**
     * The sweep is 120 degrees in radians: the needle's half-range on either side of centre.
     */
    private static final float SWEEP = (float) Math.toRadians(120);

    private final String needle;
    private final ToDoubleFunction<T> reading;

    public GaugeRenderer(BlockEntityRendererProvider.Context ctx, String id, double margin,
                         String needle, ToDoubleFunction<T> reading) {
        super(ctx, id, margin);
        this.needle = needle;
        this.reading = reading;
    }

    @Override
    public void addRenderData(T be, @Nullable Void related, BlockEntityRenderState state, float partialTick) {
        super.addRenderData(be, related, state, partialTick);
        float v = (float) Math.max(0, Math.min(1, reading.applyAsDouble(be)));
        ((GeoRenderState) state).addGeckolibData(READING, v);
    }

    @Override
    public void adjustModelBonesForRender(RenderPassInfo info, BoneSnapshots snapshots) {
        super.adjustModelBonesForRender(info, snapshots);
        float v = info.renderState().getOrDefaultGeckolibData(READING, 0f);
        // A reading of 0 gives +120°, 0.5 gives 0 and 1 gives -120°, so the full travel covers
        // 240°.
        snapshots.ifPresent(needle, b -> b.setRotZ(SWEEP - 2 * SWEEP * v));
    }
}
