// Stand-in for GeckoLib's render state data (com.geckolib.renderer.base.GeoRenderState); inert.
package com.geckolib.renderer.base;

import com.geckolib.constant.dataticket.DataTicket;

import org.jspecify.annotations.Nullable;

/** A render state that carries GeckoLib's per-frame data, keyed by {@link DataTicket}. */
public interface GeoRenderState {
    default <D> void addGeckolibData(DataTicket<D> dataTicket, @Nullable D data) {
        GeoRenderData.of(this).put(dataTicket, data);
    }

    default boolean hasGeckolibData(DataTicket<?> dataTicket) {
        return GeoRenderData.of(this).containsKey(dataTicket);
    }

    @SuppressWarnings("unchecked")
    default <D> @Nullable D getGeckolibData(DataTicket<D> dataTicket) {
        return (D) GeoRenderData.of(this).get(dataTicket);
    }

    default <D> D getOrDefaultGeckolibData(DataTicket<D> dataTicket, D defaultValue) {
        D data = getGeckolibData(dataTicket);
        return data == null ? defaultValue : data;
    }
}
