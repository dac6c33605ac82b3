/*
 * Carries a client's request for `amount` of one item from the Ledger Terminal at `pos`. On the
 * server, the handler checks the sender, the open menu and the block entity in turn, and passes
 * the request to the terminal only if all three checks succeed.
 */
package dev.allanex.network;

import dev.allanex.Allanex;
import dev.allanex.registry.SlotMenu;
import dev.allanex.storage.LedgerTerminalBlockEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Una petición del operario desde el Ledger Terminal: `amount` de `item`.
 *
 * Cliente → servidor. Solo se atiende si el jugador tiene abierto el menú
 * de ese terminal.
 */
public record LedgerRequestPayload(BlockPos pos, ItemStack item, int amount)
    implements CustomPacketPayload {
  public static final Type<LedgerRequestPayload> TYPE =
      new Type<>(Allanex.id("ledger_request"));
  /**
   * Fields go on the wire as position, item, then a VarInt amount. `ItemStack.STREAM_CODEC`,
   * unlike the OPTIONAL variant, does not accept an empty stack.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, LedgerRequestPayload> CODEC =
      StreamCodec.composite(
          BlockPos.STREAM_CODEC, LedgerRequestPayload::pos,
          ItemStack.STREAM_CODEC, LedgerRequestPayload::item,
          ByteBufCodecs.VAR_INT, LedgerRequestPayload::amount,
          LedgerRequestPayload::new);

  public static void handle(LedgerRequestPayload payload, IPayloadContext ctx) {
    if (!(ctx.player() instanceof ServerPlayer sp)) return;
    // The position the client sends only counts when it matches the SlotMenu the player has open;
    // any other menu or position drops the packet.
    if (!(sp.containerMenu instanceof SlotMenu m) || !m.pos.equals(payload.pos)) return;
    if (sp.level().getBlockEntity(payload.pos) instanceof LedgerTerminalBlockEntity t) {
      t.request(sp, payload.item, payload.amount);
    }
  }

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
