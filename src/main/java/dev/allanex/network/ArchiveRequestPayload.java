/*
 * Carries a client's archive withdrawal request to the server. handle forwards it only after three
 * checks, on the sender, the sender's open menu and the block at pos.
 */
package dev.allanex.network;

import dev.allanex.Allanex;
import dev.allanex.registry.SlotMenu;
import dev.allanex.storage.DomainArchiveBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * C -> S: request up to {@code amount} of {@code item} from the archive at
 * {@code pos} for {@code target}. Only handled while the player has that
 * block's menu open; the rest is up to
 * {@link DomainArchiveBlockEntity#request}.
 */
public record ArchiveRequestPayload(
        BlockPos pos,
        ItemStack item,
        int amount,
        int target) implements CustomPacketPayload {

    public static final Type<ArchiveRequestPayload> TYPE =
            new Type<>(Allanex.id("archive_request"));

    /**
     * ItemStack's codec needs registry access, which is why this codec is built over
     * RegistryFriendlyByteBuf.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ArchiveRequestPayload> CODEC =
            StreamCodec.composite(
                    BlockPos.STREAM_CODEC, ArchiveRequestPayload::pos,
                    ItemStack.STREAM_CODEC, ArchiveRequestPayload::item,
                    ByteBufCodecs.VAR_INT, ArchiveRequestPayload::amount,
                    ByteBufCodecs.VAR_INT, ArchiveRequestPayload::target,
                    ArchiveRequestPayload::new);

    public static void handle(ArchiveRequestPayload p, IPayloadContext ctx) {
        // Anything other than a server-side player sender ends handling with no effect.
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        // A request naming a block other than the one whose menu is open is dropped silently.
        if (!(sp.containerMenu instanceof SlotMenu m) || !m.pos.equals(p.pos)) return;
        // If the block was broken or replaced since the menu opened, the request is dropped.
        if (!(sp.level().getBlockEntity(p.pos) instanceof DomainArchiveBlockEntity a)) return;
        // item, amount and target are passed on unchanged; their limits are left to request.
        a.request(sp, p.item, p.amount, p.target);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
