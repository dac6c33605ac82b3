// Stand-in for the loader's payload registry and in-process transport (net.neoforged.neoforge.network.registration.NetworkRegistry).
package net.neoforged.neoforge.network.registration;

import io.netty.buffer.Unpooled;

import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Supplier;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.network.handling.IPayloadContext;
import net.neoforged.neoforge.network.handling.IPayloadHandler;

import org.jspecify.annotations.Nullable;

/**
 * The registered payloads (codec per channel and direction, server handlers from
 * RegisterPayloadHandlersEvent, client handlers from RegisterClientPayloadHandlersEvent) and the
 * in-process wire: a send encodes the payload with its STREAM_CODEC into a fresh buffer, decodes
 * it again and hands the copy to the other side's handler. Without a client (dedicated host) the
 * client handlers are absent and clientbound payloads stop after the round trip.
 */
public final class NetworkRegistry {
    private record Channel(StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, boolean toClient,
                           @Nullable IPayloadHandler<?> serverHandler) {}

    private static final Map<Identifier, Channel> CHANNELS = new ConcurrentHashMap<>();
    private static final Map<Identifier, IPayloadHandler<?>> CLIENT_HANDLERS = new ConcurrentHashMap<>();
    private static volatile @Nullable Supplier<@Nullable ServerPlayer> localPlayer;

    private NetworkRegistry() {}

    static void register(Identifier id, StreamCodec<? super RegistryFriendlyByteBuf, ?> codec, boolean toClient,
                         @Nullable IPayloadHandler<?> serverHandler) {
        if (CHANNELS.putIfAbsent(id, new Channel(codec, toClient, serverHandler)) != null) {
            throw new IllegalStateException("Payload " + id + " registered twice");
        }
    }

    /** Records a client-side handler (RegisterClientPayloadHandlersEvent). */
    public static void registerClientHandler(Identifier id, IPayloadHandler<?> handler) {
        if (CLIENT_HANDLERS.putIfAbsent(id, handler) != null) throw new IllegalStateException("Client handler for " + id + " registered twice");
    }

    /** The single-player client's player as the server sees it; set by the host's client, null without one. */
    public static void setLocalPlayer(@Nullable Supplier<@Nullable ServerPlayer> player) {
        localPlayer = player;
    }

    /** Sends a clientbound payload to player's client. */
    public static void sendToClient(ServerPlayer player, CustomPacketPayload payload) {
        Channel channel = channel(payload, true);
        CustomPacketPayload copy = roundTrip(channel, payload, player);
        IPayloadHandler<?> handler = CLIENT_HANDLERS.get(payload.type().id());
        // Only the local client's player has a connection (a fake player has none).
        Supplier<@Nullable ServerPlayer> local = localPlayer;
        if (handler != null && local != null && local.get() == player) deliver(handler, copy, player);
    }

    /** Sends a serverbound payload from the local client's player. */
    public static void sendToServer(CustomPacketPayload payload) {
        Channel channel = channel(payload, false);
        Supplier<@Nullable ServerPlayer> local = localPlayer;
        ServerPlayer sender = local == null ? null : local.get();
        if (sender == null) throw new IllegalStateException("No client connection to send " + payload.type().id() + " on");
        CustomPacketPayload copy = roundTrip(channel, payload, sender);
        if (channel.serverHandler() != null) deliver(channel.serverHandler(), copy, sender);
    }

    private static Channel channel(CustomPacketPayload payload, boolean toClient) {
        Channel channel = CHANNELS.get(payload.type().id());
        if (channel == null || channel.toClient() != toClient) {
            throw new IllegalStateException("Payload " + payload.type().id() + " is not registered to be sent "
                    + (toClient ? "to clients" : "to the server"));
        }
        return channel;
    }

    @SuppressWarnings("unchecked")
    private static CustomPacketPayload roundTrip(Channel channel, CustomPacketPayload payload, ServerPlayer player) {
        StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                (StreamCodec<? super RegistryFriendlyByteBuf, CustomPacketPayload>) channel.codec();
        RegistryFriendlyByteBuf buf = new RegistryFriendlyByteBuf(Unpooled.buffer(), player.registryAccess());
        try {
            codec.encode(buf, payload);
            CustomPacketPayload copy = codec.decode(buf);
            if (buf.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + payload.type().id() + " left " + buf.readableBytes() + " bytes unread");
            }
            return copy;
        } finally {
            buf.release();
        }
    }

    @SuppressWarnings("unchecked")
    private static void deliver(IPayloadHandler<?> handler, CustomPacketPayload payload, Player player) {
        ((IPayloadHandler<CustomPacketPayload>) handler).handle(payload, new Context(player));
    }

    private record Context(Player player) implements IPayloadContext {
        @Override
        public CompletableFuture<Void> enqueueWork(Runnable task) {
            try {
                task.run();
                return CompletableFuture.completedFuture(null);
            } catch (RuntimeException e) {
                return CompletableFuture.failedFuture(e);
            }
        }
    }
}
