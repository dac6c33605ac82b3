package dev.allanex.network;

import dev.allanex.Allanex;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * El catálogo de valores de materia del servidor, en JSON.
 *
 * Servidor → cliente.
 */
public record MatterValuesPayload(String json) implements CustomPacketPayload {
  public static final Type<MatterValuesPayload> TYPE =
      new Type<>(Allanex.id("matter_values"));
  /**
   * 1 << 20 = 1,048,576 characters. A longer catalogue fails on encode and is rejected on decode.
   */
  private static final int MAX_JSON_LENGTH = 1 << 20; // 1Mi caracteres
  // El tope acota la longitud máxima que el decodificador aceptará.
  public static final StreamCodec<RegistryFriendlyByteBuf, MatterValuesPayload> CODEC =
      StreamCodec.composite(
          ByteBufCodecs.stringUtf8(MAX_JSON_LENGTH),
          MatterValuesPayload::json,
          MatterValuesPayload::new);

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
