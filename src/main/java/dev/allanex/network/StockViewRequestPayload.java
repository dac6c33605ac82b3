/*
 * Lets the client ask for a stock view, and on the server answers only for the block whose menu
 * the player has open. The reply depends on the block entity: a Ledger Terminal gets its own stock
 * plus the domain site view for the requested page, a Domain Archive gets its own stock only, and
 * a Depot gets an empty stock list with the site view. A failed check or any other block entity
 * gets no reply.
 */
package dev.allanex.network;

import dev.allanex.Allanex;
import dev.allanex.registry.SlotMenu;
import dev.allanex.storage.DepotBlockEntity;
import dev.allanex.storage.DomainArchiveBlockEntity;
import dev.allanex.storage.DomainStockData;
import dev.allanex.storage.LedgerTerminalBlockEntity;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/** Client → server: ask for the stock view of a Ledger Terminal, Domain Archive or Depot. A menu may only
 *  request about its own block. {@code page} selects a page of the site rows in the view. */
public record StockViewRequestPayload(BlockPos pos, int page) implements CustomPacketPayload {
    /**
     * Asks for page 0.
     */
    public StockViewRequestPayload(BlockPos pos) { this(pos, 0); }
    public static final Type<StockViewRequestPayload> TYPE = new Type<>(Allanex.id("stock_view_request"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StockViewRequestPayload> CODEC = StreamCodec.composite(
            BlockPos.STREAM_CODEC, StockViewRequestPayload::pos,
            ByteBufCodecs.VAR_INT, StockViewRequestPayload::page,
            StockViewRequestPayload::new);

    public static void handle(StockViewRequestPayload p, IPayloadContext ctx) {
        if (!(ctx.player() instanceof ServerPlayer sp)) return;
        // Without this check a client could ask about any loaded position; the menu's pos must
        // equal the requested one.
        if (!(sp.containerMenu instanceof SlotMenu m) || !m.pos.equals(p.pos)) return;
        BlockEntity be = sp.level().getBlockEntity(p.pos);
        // The instanceof chain picks one reply; a block entity matching none of the three types is
        // ignored.
        if (be instanceof LedgerTerminalBlockEntity t)
            AllanexNetwork.toPlayer(sp,
                    t.stockView().withSites(DomainStockData.view(sp.level().getServer(), p.page)));
        else if (be instanceof DomainArchiveBlockEntity a)
            AllanexNetwork.toPlayer(sp, a.stockView());
        else if (be instanceof DepotBlockEntity)
            AllanexNetwork.toPlayer(sp,
                    new StockViewPayload(p.pos, List.of(),
                            DomainStockData.view(sp.level().getServer(), p.page)));
    }

    /**
     * TYPE identifies this payload to the network layer.
     */
    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
