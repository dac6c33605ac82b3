package dev.allanex.network;

import dev.allanex.Allanex;
import dev.allanex.energy.CableTier;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * La lectura del multímetro sobre una red de cable.
 *
 * Servidor → cliente.
 */
public record MultimeterReadingPayload(
    /** El nodo al que se refiere la lectura. */
    BlockPos node,
    /** Si el nodo forma parte de una red. */
    boolean connected,
    /** Id de la red. */
    int networkId,
    CableTier tier,
    /** Tamaño del conjunto. */
    int nodes,
    /** Tramos del conjunto. */
    int spans,
    /** Generación de la red. */
    float generation,
    /** Demanda de la red. */
    float demand,
    float phi,
    /** Pérdidas de la red. */
    float loss,
    /** Energía almacenada. */
    long stored,
    long capacity,
    float rho,
    boolean lagging,
    /** Las líneas (tramos) de la red. */
    List<Line> lines) implements CustomPacketPayload {
  public static final Type<MultimeterReadingPayload> TYPE =
      new Type<>(Allanex.id("multimeter_reading"));

  /** Un tramo de la red, resumido para la lectura. */
  public record Line(int id, float length, float flow, float load, float wear, float heat, float temp, boolean tree, boolean slip) {
    /**
     * Fixed layout per line: an int, six floats and two booleans, so 4 + 24 + 2 = 30 bytes. Decode
     * must read in exactly the order encode writes.
     */
    public static final StreamCodec<ByteBuf, Line> CODEC = new StreamCodec<>() {
      @Override
      public Line decode(ByteBuf b) {
        // Java evaluates constructor arguments left to right, so the reads happen in field order.
        return new Line(b.readInt(), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(), b.readFloat(), b.readBoolean(), b.readBoolean());
      }

      @Override
      public void encode(ByteBuf b, Line l) {
        b.writeInt(l.id).writeFloat(l.length).writeFloat(l.flow).writeFloat(l.load).writeFloat(l.wear).writeFloat(l.heat).writeFloat(l.temp).writeBoolean(l.tree).writeBoolean(l.slip);
      }
    };
  }

  /**
   * Hand-written codec: decode and encode must list the fields in the same order and with the same
   * widths. Adding a field means changing both methods together.
   */
  public static final StreamCodec<RegistryFriendlyByteBuf, MultimeterReadingPayload> CODEC = new StreamCodec<>() {
    @Override
    public MultimeterReadingPayload decode(RegistryFriendlyByteBuf b) {
      BlockPos node = BlockPos.STREAM_CODEC.decode(b);
      boolean connected = b.readBoolean();
      // The network id is a fixed 4-byte int, not a VarInt; encode writes it with writeInt to
      // match.
      int id = b.readInt();
      CableTier tier = CableTier.STREAM_CODEC.decode(b);
      int nodes = b.readInt();
      int spans = b.readInt();
      float gen = b.readFloat();
      float dem = b.readFloat();
      float phi = b.readFloat();
      float loss = b.readFloat();
      long stored = b.readLong();
      long cap = b.readLong();
      float rho = b.readFloat();
      boolean lag = b.readBoolean();
      // The lines list is read last, after all fixed-size fields, with its length prefix first.
      List<Line> lines = Line.CODEC.apply(ByteBufCodecs.list()).decode(b);
      return new MultimeterReadingPayload(node, connected, id, tier, nodes, spans, gen, dem, phi, loss, stored, cap, rho, lag, lines);
    }

    @Override
    public void encode(RegistryFriendlyByteBuf b, MultimeterReadingPayload p) {
      BlockPos.STREAM_CODEC.encode(b, p.node);
      b.writeBoolean(p.connected);
      b.writeInt(p.networkId);
      CableTier.STREAM_CODEC.encode(b, p.tier);
      b.writeInt(p.nodes).writeInt(p.spans);
      b.writeFloat(p.generation).writeFloat(p.demand).writeFloat(p.phi).writeFloat(p.loss);
      b.writeLong(p.stored).writeLong(p.capacity);
      b.writeFloat(p.rho).writeBoolean(p.lagging);
      Line.CODEC.apply(ByteBufCodecs.list()).encode(b, p.lines);
    }
  };

  @Override
  public Type<? extends CustomPacketPayload> type() {
    return TYPE;
  }
}
