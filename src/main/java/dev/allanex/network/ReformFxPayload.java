package dev.allanex.network;

import dev.allanex.Allanex;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/**
 * Server → client: a reform effect for {@code playerId}, running from {@code from} to {@code to}, starting at
 * game time {@code start}.
 */
public record ReformFxPayload(int playerId, Vec3 from, Vec3 to, long start) implements CustomPacketPayload {

    public static final Type<ReformFxPayload> TYPE = new Type<>(Allanex.id("reform_fx"));
    /**
     * Fields go on the wire in this order and are read back in the same order, so reordering or
     * inserting a field breaks decoding between mismatched builds. VAR_LONG keeps small game times
     * short.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ReformFxPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.VAR_INT, ReformFxPayload::playerId,
            Vec3.STREAM_CODEC, ReformFxPayload::from,
            Vec3.STREAM_CODEC, ReformFxPayload::to,
            ByteBufCodecs.VAR_LONG, ReformFxPayload::start,
            ReformFxPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
