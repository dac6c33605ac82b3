/*
 * Carries a new Depot site name from a client. The server applies it only if the sender has the
 * menu for that block open and the block is still a Depot.
 */
package dev.allanex.network;

import dev.allanex.Allanex;
import dev.allanex.registry.SlotMenu;
import dev.allanex.storage.DepotBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C -> S: set a Depot's site name (at most 32 characters on the wire). Only
 * handled while the player has that block's menu open; the name is stripped
 * of surrounding whitespace.
 */
public record DepotNamePayload(
        BlockPos pos,
        String name) implements CustomPacketPayload {

    public static final Type<DepotNamePayload> TYPE =
            new Type<>(Allanex.id("depot_name"));

    /**
     * A name longer than NAME_LENGTH makes encoding or decoding fail instead of being cut, and the
     * limit is checked before stripping.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, DepotNamePayload> CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, DepotNamePayload::pos,
                    ByteBufCodecs.stringUtf8(DepotBlockEntity.NAME_LENGTH), DepotNamePayload::name,
                    DepotNamePayload::new);

    public static void handle(DepotNamePayload p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        // A name sent for any block other than the one whose menu is open is dropped silently.
        if (!(sp.containerMenu instanceof SlotMenu m) || !m.pos.equals(p.pos)) return;
        if (!(sp.level().getBlockEntity(p.pos) instanceof DepotBlockEntity d)) return;
        // Stripping happens after decoding, so "  Dock  " is 8 characters on the wire and is
        // stored as "Dock". A blank name is passed on as an empty string.
        d.setSiteName(p.name.strip());
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
