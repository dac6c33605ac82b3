/*
 * Sends a colony UI action from a player to the server. The server forwards it to ColonyActions
 * with the sending player attached.
 */
package dev.allanex.network;

import dev.allanex.Allanex;
import dev.allanex.colony.ColonyActions;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** C->S: a colony UI action with up to 8 string arguments. */
public record ColonyActionPayload(UUID colony, String action, List<String> args)
        implements CustomPacketPayload {

    public static final Type<ColonyActionPayload> TYPE =
            new Type<>(Allanex.id("colony_action"));

    /**
     * The list codec fails when a list holds more than 8 strings, on encode and on decode, instead
     * of cutting it short.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ColonyActionPayload> CODEC =
            StreamCodec.composite(
                    UUIDUtil.STREAM_CODEC, ColonyActionPayload::colony,
                    ByteBufCodecs.STRING_UTF8, ColonyActionPayload::action,
                    ByteBufCodecs.STRING_UTF8.apply(ByteBufCodecs.list(8)),
                    ColonyActionPayload::args,
                    ColonyActionPayload::new);

    public static void handle(ColonyActionPayload p, IPayloadContext ctx) {
        // Senders that are not server players are ignored.
        if (ctx.player() instanceof ServerPlayer sp) {
            // Colony, action and args are not checked here; ColonyActions.handle receives them
            // exactly as decoded.
            ColonyActions.handle(sp, p.colony, p.action, p.args);
        }
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
