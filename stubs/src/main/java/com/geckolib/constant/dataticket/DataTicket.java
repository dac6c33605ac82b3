// Stand-in for GeckoLib's render data key (com.geckolib.constant.dataticket.DataTicket); inert.
package com.geckolib.constant.dataticket;

/** A typed key for per-frame data kept on a render state. */
public record DataTicket<D>(String id, Class<? extends D> objectType) {
    public static <D> DataTicket<D> create(String id, Class<? extends D> objectType) {
        return new DataTicket<>(id, objectType);
    }
}
