// Stand-in for the storage behind GeckoLib's render state data (com.geckolib.renderer.base.GeoRenderState); inert.
package com.geckolib.renderer.base;

import com.geckolib.constant.dataticket.DataTicket;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.WeakHashMap;

/** The data of each render state, held as long as the state is; a render pass uses its state's. */
final class GeoRenderData {
    private static final Map<GeoRenderState, Map<DataTicket<?>, Object>> DATA =
            Collections.synchronizedMap(new WeakHashMap<>());

    private GeoRenderData() {}

    static Map<DataTicket<?>, Object> of(GeoRenderState state) {
        GeoRenderState owner = state instanceof RenderPassInfo<?> info ? info.renderState() : state;
        return DATA.computeIfAbsent(owner, s -> Collections.synchronizedMap(new HashMap<>()));
    }
}
