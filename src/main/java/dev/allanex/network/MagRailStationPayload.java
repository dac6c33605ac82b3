package dev.allanex.network;

import dev.allanex.Allanex;
import dev.allanex.logistics.MagRailStationBlockEntity;
import dev.allanex.logistics.MagRailStationMenu;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * Los ajustes de la cara de la estación: cómo se llama y a dónde va.
 *
 * Cliente → servidor. Solo se atiende si el jugador tiene abierto el menú
 * de esa estación.
 */
public record MagRailStationPayload(BlockPos pos, String name, String destination)
    implements CustomPacketPayload {
  public static final Type<MagRailStationPayload> TYPE =
      new Type<>(Allanex.id("mag_rail_station"));
  /**
   * stringUtf8(16) also checks on encode: a name or destination longer than 16 characters fails
   * when sending, so it must be cut before the packet is built.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, MagRailStationPayload> CODEC =
      StreamCodec.composite(
          BlockPos.STREAM_CODEC, MagRailStationPayload::pos,
          // Nombre y destino acotados a 16 caracteres por el decodificador.
          ByteBufCodecs.stringUtf8(MagRailStationBlockEntity.NAME_LENGTH), MagRailStationPayload::name,
          ByteBufCodecs.stringUtf8(MagRailStationBlockEntity.NAME_LENGTH), MagRailStationPayload::destination,
          MagRailStationPayload::new);

  public static void handle(MagRailStationPayload payload, IPayloadContext ctx) {
    if (!(ctx.player() instanceof ServerPlayer sp)) return;
    // The open menu must be the station menu for this same position; otherwise the settings are
    // dropped.
    if (!(sp.containerMenu instanceof MagRailStationMenu m) || !m.pos.equals(payload.pos)) {
      return;
    }
    // If the block at pos is no longer a station, nothing is applied.
    if (sp.level().getBlockEntity(payload.pos) instanceof MagRailStationBlockEntity s) {
      s.setSettings(payload.name, payload.destination, sp);
    }
  }

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
