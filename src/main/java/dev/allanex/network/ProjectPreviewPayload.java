package dev.allanex.network;

import dev.allanex.Allanex;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * La vista previa de un proyecto: los bloques fantasma y los tramos de
 * cable.
 *
 * Servidor → cliente.
 */
public record ProjectPreviewPayload(
    /** El proyecto al que corresponde. */
    UUID projectId,
    /** Color ARGB del proyecto. */
    int argb,
    /** Los bloques fantasma. */
    List<Ghost> entries,
    /** Los tramos de cable. */
    List<SpanLine> spans) implements CustomPacketPayload {
  public static final Type<ProjectPreviewPayload> TYPE =
      new Type<>(Allanex.id("project_preview"));
  /**
   * ARGB goes as a fixed 4-byte int. With the alpha byte set, the value is negative as an int, for
   * example 0xFF00FF00.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, ProjectPreviewPayload> CODEC =
      StreamCodec.composite(
          UUIDUtil.STREAM_CODEC,
          ProjectPreviewPayload::projectId,
          ByteBufCodecs.INT,
          ProjectPreviewPayload::argb,
          Ghost.CODEC.apply(ByteBufCodecs.list()),
          ProjectPreviewPayload::entries,
          SpanLine.CODEC.apply(ByteBufCodecs.list()),
          ProjectPreviewPayload::spans,
          ProjectPreviewPayload::new);

  /**
   * Un bloque fantasma: el long crudo de la posición y el id del estado de bloque.
   */
  public record Ghost(long pos, int stateId) {
    /**
     * pos is the long packed form of a BlockPos, sent as a fixed 8 bytes. The state id is a
     * VarInt.
     */
    public static final StreamCodec<ByteBuf, Ghost> CODEC = StreamCodec.composite(
        ByteBufCodecs.LONG, Ghost::pos,
        ByteBufCodecs.VAR_INT, Ghost::stateId,
        Ghost::new);

    /**
     * Unpacks the long on every call, returning a new BlockPos each time.
     */
    public BlockPos blockPos() {
      return BlockPos.of(pos);
    }
  }

  /** Un tramo: sus dos nodos (long crudo de la posición) y el tier de su cable. */
  public record SpanLine(long a, long b, byte tier) {
    /**
     * Both ends use the same packed-long form as Ghost.pos. The tier travels as a single byte.
     */
    public static final StreamCodec<ByteBuf, SpanLine> CODEC = StreamCodec.composite(
        ByteBufCodecs.LONG, SpanLine::a,
        ByteBufCodecs.LONG, SpanLine::b,
        ByteBufCodecs.BYTE, SpanLine::tier,
        SpanLine::new);
  }

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
