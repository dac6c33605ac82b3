package dev.allanex.network;

import dev.allanex.Allanex;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Las posiciones de bloque de la burbuja de nanitas.
 *
 * Servidor → cliente.
 */
public record NaniteBubblePayload(List<BlockPos> positions) implements CustomPacketPayload {
  /**
   * Each BlockPos travels as one packed long, so a full packet of 1024 positions is 1024 × 8 =
   * 8192 bytes plus the length prefix.
   */
  public static final Type<NaniteBubblePayload> TYPE = new Type<>(Allanex.id("nanite_bubble"));
  /**
   * Como mucho 1024 posiciones por paquete; el decodificador rechaza
   * listas más largas.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, NaniteBubblePayload> CODEC = StreamCodec.composite(
      BlockPos.STREAM_CODEC.apply(ByteBufCodecs.list(1024)), NaniteBubblePayload::positions,
      NaniteBubblePayload::new);

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
