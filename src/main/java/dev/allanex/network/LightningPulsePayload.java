package dev.allanex.network;

import dev.allanex.Allanex;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Los impulsos del relámpago por sus tramos de cable, con la velocidad
 * común a todos.
 *
 * Servidor → cliente.
 */
public record LightningPulsePayload(List<Entry> spans, float speed) implements CustomPacketPayload {
  /**
   * Speed is sent once per packet, so every pulse in one batch moves at the same rate.
   */
  public static final Type<LightningPulsePayload> TYPE = new Type<>(Allanex.id("lightning_pulse"));

  /** Un impulso: el id de su tramo, el tick en que arranca y si sale del
   *  extremo A. */
  public record Entry(int spanId, long startTick, boolean fromA) {
    /**
     * VarInt and VarLong keep small span ids and tick counts short. A larger tick count takes more
     * bytes but decodes the same.
     */
    static final StreamCodec<RegistryFriendlyByteBuf, Entry> CODEC = StreamCodec.composite(
        ByteBufCodecs.VAR_INT, Entry::spanId,
        ByteBufCodecs.VAR_LONG, Entry::startTick,
        ByteBufCodecs.BOOL, Entry::fromA,
        Entry::new);
  }

  // Tope 512: el decodificador rechaza listas más largas, no las trunca.
  public static final StreamCodec<RegistryFriendlyByteBuf, LightningPulsePayload> CODEC = StreamCodec.composite(
      Entry.CODEC.apply(ByteBufCodecs.list(512)), LightningPulsePayload::spans,
      ByteBufCodecs.FLOAT, LightningPulsePayload::speed,
      LightningPulsePayload::new);

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
