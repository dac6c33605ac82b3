/*
 * Sends one client a snapshot of four values in a single custom payload: a state byte, a grid
 * energy amount, a reform-ready time and a matter count. The codec fixes the wire order, and
 * type() ties each record to the id held in TYPE.
 */
package dev.allanex.network;

import dev.allanex.Allanex;

import io.netty.buffer.ByteBuf;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** S→C: the aegis power status, grid energy, reform time and matter. */
public record AegisStatusPayload(
        byte state,
        long gridFe,
        long reformReadyAt,
        int matter) implements CustomPacketPayload {

    public static final Type<AegisStatusPayload> TYPE =
            new Type<>(Allanex.id("aegis_status"));

    /**
     * Fields are written and read in exactly this order, so changing it needs a protocol version
     * bump; VAR_LONG and VAR_INT take fewer bytes for small non-negative values.
     */
    public static final StreamCodec<ByteBuf, AegisStatusPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.BYTE, AegisStatusPayload::state,
                    ByteBufCodecs.VAR_LONG, AegisStatusPayload::gridFe,
                    ByteBufCodecs.VAR_LONG, AegisStatusPayload::reformReadyAt,
                    ByteBufCodecs.VAR_INT, AegisStatusPayload::matter,
                    AegisStatusPayload::new);

    // Values of state.
    public static final byte STATE_NONE = 0;
    /**
     * The state constants run 0 to 3; the codec sends state as a raw byte and does not reject
     * other values.
     */
    public static final byte STATE_RED = 1;
    public static final byte STATE_AMBER = 2;
    public static final byte STATE_GREEN = 3;

    /** Empty status. */
    public static final AegisStatusPayload NONE = new AegisStatusPayload(STATE_NONE, 0, 0, 0);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
