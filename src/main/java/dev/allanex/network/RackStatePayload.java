/*
 * Carries a rack's stage, its progress in thousandths and its seconds left, from server to client,
 * keyed by the rack's block position.
 */
package dev.allanex.network;

import dev.allanex.Allanex;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Etapa, avance (en tanto por mil) y segundos restantes del rack en `pos`.
 *
 * Servidor → cliente.
 */
public record RackStatePayload(BlockPos pos, int stage, int ratioPermille, int secondsLeft)
    implements CustomPacketPayload {
  public static final Type<RackStatePayload> TYPE =
      new Type<>(Allanex.id("rack_state"));
  /**
   * The three ints travel as VarInts, so a full progress of 1000 takes two bytes, while a negative
   * value takes five.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, RackStatePayload> CODEC =
      StreamCodec.composite(BlockPos.STREAM_CODEC, RackStatePayload::pos,
          ByteBufCodecs.VAR_INT, RackStatePayload::stage,
          ByteBufCodecs.VAR_INT, RackStatePayload::ratioPermille,
          ByteBufCodecs.VAR_INT, RackStatePayload::secondsLeft,
          RackStatePayload::new);

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
