package dev.allanex.network;

import dev.allanex.Allanex;
import dev.allanex.storage.LedgerRequest;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * El estado de un Ledger Terminal: si está enlazado, su aviso, cuántas
 * cargadoras tiene y la fila de peticiones.
 *
 * Servidor → cliente.
 */
public record LedgerStatusPayload(BlockPos pos, boolean linked, String warning,
                                  int loaders, List<LedgerRequest.View> queue)
    implements CustomPacketPayload {
  public static final Type<LedgerStatusPayload> TYPE =
      new Type<>(Allanex.id("ledger_status"));
  /**
   * Wire order is pos, linked, warning, loaders, queue. Loaders is a VarInt, so any count from 0
   * to 127 takes one byte.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, LedgerStatusPayload> CODEC =
      StreamCodec.composite(
          BlockPos.STREAM_CODEC, LedgerStatusPayload::pos,
          ByteBufCodecs.BOOL, LedgerStatusPayload::linked,
          ByteBufCodecs.STRING_UTF8, LedgerStatusPayload::warning,
          ByteBufCodecs.VAR_INT, LedgerStatusPayload::loaders,
          // Tope de 64 peticiones: el decodificador rechaza listas más largas.
          LedgerRequest.View.CODEC.apply(ByteBufCodecs.list(64)),
          LedgerStatusPayload::queue,
          LedgerStatusPayload::new);

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
