/*
 * Syncs cable spans to the client as one list in which each entry is either a removal, carrying
 * only its id, or a full span with endpoints, tier, heat, load, temp and an active flag. The entry
 * codec is written by hand on a plain ByteBuf with fixed-width fields, and the payload codec wraps
 * it in a list codec and casts it to the registry-aware buffer type that payload registration
 * expects.
 */
package dev.allanex.network;

import dev.allanex.Allanex;
import dev.allanex.energy.CableTier;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.world.phys.Vec3;

/**
 * Span list: endpoints, tier and state per span, keyed by id. A per‑entry {@code remove} flag lets a single
 * packet carry both adds and removes; a removed entry carries only its id.
 */
public record SpanListPayload(List<Entry> entries) implements CustomPacketPayload {
    public record Entry(int id, boolean remove,
                        Vec3 a, Vec3 b, CableTier tier,
                        float heat, float load, float temp, boolean active) {
        /**
         * Wire layout: int id, boolean remove, then only for kept spans six doubles for the
         * endpoints, the tier through its own codec, three floats and a boolean. A kept entry
         * takes 66 bytes plus the tier's bytes; a removal takes 5.
         */
        public static final StreamCodec<ByteBuf, Entry> CODEC = new StreamCodec<>() {
            @Override public Entry decode(ByteBuf b) {
                int id = b.readInt();
                boolean remove = b.readBoolean();
                // Only id and flag were written for a removal, so every other field is filled with
                // zero vectors, the ROPE tier and zeros; a reader must check remove before using
                // them.
                if (remove) return new Entry(id, true, Vec3.ZERO, Vec3.ZERO, CableTier.ROPE, 0, 0, 0, false);
                Vec3 a = new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
                // The local is named c because b already names the buffer; it becomes the entry's
                // endpoint b.
                Vec3 c = new Vec3(b.readDouble(), b.readDouble(), b.readDouble());
                CableTier t = CableTier.STREAM_CODEC.decode(b);
                // Java evaluates arguments left to right, so the three floats are read as heat,
                // load and temp, matching the order encode writes them.
                return new Entry(id, false, a, c, t, b.readFloat(), b.readFloat(), b.readFloat(), b.readBoolean());
            }
            @Override public void encode(ByteBuf b, Entry e) {
                b.writeInt(e.id); b.writeBoolean(e.remove);
                // Returning here keeps encode in step with decode, which stops reading after the
                // flag for a removal.
                if (e.remove) return;
                b.writeDouble(e.a.x).writeDouble(e.a.y).writeDouble(e.a.z);
                b.writeDouble(e.b.x).writeDouble(e.b.y).writeDouble(e.b.z);
                CableTier.STREAM_CODEC.encode(b, e.tier);
                b.writeFloat(e.heat).writeFloat(e.load).writeFloat(e.temp);
                b.writeBoolean(e.active);
            }
        };
    }

    public static final Type<SpanListPayload> TYPE = new Type<>(Allanex.id("span_list"));
    /**
     * The list codec is given no size cap, and cast is needed because Entry.CODEC works on a plain
     * ByteBuf.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SpanListPayload> CODEC = Entry.CODEC
            .apply(ByteBufCodecs.list())
            .map(SpanListPayload::new, SpanListPayload::entries)
            .cast();

    @Override public Type<? extends CustomPacketPayload> type() { return TYPE; }
}
