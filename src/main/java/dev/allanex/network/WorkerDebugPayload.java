package dev.allanex.network;

import dev.allanex.Allanex;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Server → client: worker debug state as a list of text lines (at most 32), built server-side for the client
 * to print.
 */
public record WorkerDebugPayload(List<String> lines) implements CustomPacketPayload {
    public static final Type<WorkerDebugPayload> TYPE = new Type<>(Allanex.id("worker_debug"));
    /**
     * At most 32 lines are allowed. A longer list fails to encode, so the server must trim before
     * sending.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, WorkerDebugPayload> CODEC = StreamCodec.composite(
            ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(32)), WorkerDebugPayload::lines,
            WorkerDebugPayload::new);

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
