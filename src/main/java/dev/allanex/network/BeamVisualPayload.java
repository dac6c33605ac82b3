package dev.allanex.network;

import dev.allanex.Allanex;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/**
 * S→C: one-shot beam visual from → to, lasting {@code ticks}, drawn in the
 * style given by {@code kind}.
 */
public record BeamVisualPayload(
        int ownerId,
        Vec3 from,
        Vec3 to,
        int ticks,
        int color,
        /** Render style (see KIND_*). */
        byte kind,
        float width) implements CustomPacketPayload {

    public static final Type<BeamVisualPayload> TYPE =
            new Type<>(Allanex.id("beam_visual"));

    /** The lance beam. */
    public static final byte KIND_LANCE = 0;
    /** The disassembler's beam. */
    public static final byte KIND_DISASSEMBLER = 1;
    /** Phase-in channel beam. */
    public static final byte KIND_PHASE = 2;
    /** Rail beam. */
    public static final byte KIND_RAIL = 3;
    /** Stream beam. */
    public static final byte KIND_STREAM = 4;
    /** Restore beam. */
    public static final byte KIND_RESTORE = 5;

    /**
     * Field order is the wire order. Color uses a fixed INT because ARGB values with alpha set are
     * negative, and VAR_INT would spend five bytes on them.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, BeamVisualPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, BeamVisualPayload::ownerId,
                    Vec3.STREAM_CODEC, BeamVisualPayload::from,
                    Vec3.STREAM_CODEC, BeamVisualPayload::to,
                    ByteBufCodecs.VAR_INT, BeamVisualPayload::ticks,
                    ByteBufCodecs.INT, BeamVisualPayload::color,
                    ByteBufCodecs.BYTE, BeamVisualPayload::kind,
                    ByteBufCodecs.FLOAT, BeamVisualPayload::width,
                    BeamVisualPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
