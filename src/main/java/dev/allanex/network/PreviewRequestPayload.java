/*
 * Asks the server for the preview of one colony project, or of none. The handler turns an empty
 * Optional into null and passes it, together with the sending server player, to
 * ColonyPreview.answer.
 */
package dev.allanex.network;

import dev.allanex.Allanex;
import dev.allanex.colony.ColonyPreview;

import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.server.level.ServerPlayer;
import net.neoforged.neoforge.network.handling.IPayloadContext;

/**
 * El operario pide la vista previa de un proyecto de colonia, o de ninguno
 * si no lleva id.
 *
 * Cliente → servidor.
 */
public record PreviewRequestPayload(Optional<UUID> projectId) implements CustomPacketPayload {
  public static final Type<PreviewRequestPayload> TYPE =
      new Type<>(Allanex.id("preview_request"));
  /**
   * The optional codec writes a presence flag before the UUID, so a request with no project id
   * costs a single byte.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, PreviewRequestPayload> CODEC =
      StreamCodec.composite(
          ByteBufCodecs.optional(UUIDUtil.STREAM_CODEC),
          PreviewRequestPayload::projectId,
          PreviewRequestPayload::new);

  public static void handle(PreviewRequestPayload payload, IPayloadContext ctx) {
    if (ctx.player() instanceof ServerPlayer sp) {
      // A missing id reaches answer as null, meaning the player asked for no project.
      ColonyPreview.answer(sp, payload.projectId.orElse(null));
    }
  }

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
