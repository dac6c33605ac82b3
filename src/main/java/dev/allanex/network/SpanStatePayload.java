/*
 * Sends a compact roster of span states in which each entry is eight bytes: a four-byte id, one
 * byte each for heat, load and temp, and one flag byte. The bytes are stored raw, and the client
 * turns them into fractions with the Entry accessors, reading the bytes as unsigned. The list
 * codec has no size cap and is cast to the registry-aware buffer type like the other payloads.
 */
package dev.allanex.network;

import dev.allanex.Allanex;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/**
 * Roster of span states, keyed by stable id.
 *
 * <p>Heat and temp travel as unsigned bytes 0..255 and load as 0..100; {@code heatF()}, {@code loadF()} and
 * {@code tempF()} scale them to 0..1. Flags byte: bit 0 slip, bit 1 active.
 */
public record SpanStatePayload(List<Entry> entries) implements CustomPacketPayload {
    public record Entry(int id, byte heat, byte load, byte temp, boolean slip, boolean active) {
        public static final StreamCodec<ByteBuf, Entry> CODEC = new StreamCodec<>() {
            @Override public Entry decode(ByteBuf b) {
                int id = b.readInt(); byte h = b.readByte(); byte l = b.readByte(); byte t = b.readByte();
                // The flag byte is read signed, but only bits 0 and 1 are tested, so the sign does
                // not matter.
                int flags = b.readByte();
                return new Entry(id, h, l, t, (flags & 0x01) != 0, (flags & 0x02) != 0);
            }
            @Override public void encode(ByteBuf b, Entry e) {
                b.writeInt(e.id).writeByte(e.heat).writeByte(e.load).writeByte(e.temp);
                // Packs the flags into one byte: slip false with active true writes 0x02, and both
                // true writes 0x03.
                b.writeByte((e.slip ? 0x01 : 0) | (e.active ? 0x02 : 0));
            }
        };

        /**
         * Masking with 0xff undoes Java's signed byte: a stored 255 reads as -1 and gives 1.0, and
         * a stored 128 reads as -128 and gives 128/255, about 0.502.
         */
        public float heatF() { return (heat & 0xff) / 255f; }
        /**
         * Load is divided by 100 rather than 255, so a byte of 100 gives 1.0, and larger bytes
         * give more than 1, for example 200 gives 2.0.
         */
        public float loadF() { return (load & 0xff) / 100f; }
        public float tempF() { return (temp & 0xff) / 255f; }
    }

    public static final Type<SpanStatePayload> TYPE = new Type<>(Allanex.id("span_state"));
    public static final StreamCodec<RegistryFriendlyByteBuf, SpanStatePayload> CODEC = Entry.CODEC
            .apply(ByteBufCodecs.list())
            .map(SpanStatePayload::new, SpanStatePayload::entries)
            .cast();

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
