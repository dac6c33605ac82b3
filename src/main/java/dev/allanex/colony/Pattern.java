/*
 * Stores a captured build as a palette of block states plus one bit-packed palette index per cell,
 * alongside wires, typed ports, per-key data tags, a bill of materials and a hash. Builders
 * produce the cells and bits fields with bitsFor and pack, and readers go from coordinates through
 * index and cell to state, so both sides must use the same bits value and axis order. Each pattern
 * is persisted on its own in the server's DataStorage under an id made by fileId, written by store
 * and read by load. Ref is a small summary that items and network packets carry.
 */
package dev.allanex.colony;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.allanex.Allanex;
import dev.allanex.energy.CableTier;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.stream.LongStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.server.MinecraftServer;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;

import org.jspecify.annotations.Nullable;

/** An immutable captured build, persisted per id in the server's DataStorage
 *  ({@link Saved}). Cards only name it through a {@link Ref}. */
public record Pattern(UUID id, String name, UUID author, long created, Vec3i size,
                      List<BlockState> palette, long[] cells, int bits,
                      List<Integer> foreign, List<Integer> parts,
                      Map<String, CompoundTag> data, List<SpanRecord> spans,
                      List<Port> ports, Map<Item, Integer> bom, int hash, String role) {

    /** A wire between two pattern-local endpoints, with its cable tier. */
    public record SpanRecord(BlockPos a, BlockPos b, CableTier tier) {
        /**
         * The tier is written as its lowercase constant name, and decoding upper-cases it and
         * calls valueOf, so the stored string must match a constant name ignoring case.
         */
        public static final Codec<SpanRecord> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("a").forGetter(SpanRecord::a),
                BlockPos.CODEC.fieldOf("b").forGetter(SpanRecord::b),
                Codec.STRING.xmap(s -> CableTier.valueOf(s.toUpperCase(Locale.ROOT)),
                        t -> t.name().toLowerCase(Locale.ROOT)).fieldOf("tier").forGetter(SpanRecord::tier)
        ).apply(i, SpanRecord::new));
    }

    /** Kind of a typed boundary port recorded at capture. */
    public enum PortKind implements StringRepresentable {
        POWER, ITEM_IN, ITEM_OUT;
        public static final Codec<PortKind> CODEC = StringRepresentable.fromEnum(PortKind::values);
        /**
         * Yields strings such as "item_in" for ITEM_IN, which is what PortKind.CODEC reads and
         * writes.
         */
        @Override public String getSerializedName() { return name().toLowerCase(Locale.ROOT); }
    }
    public record Port(BlockPos rel, PortKind kind, Direction dir) {
        public static final Codec<Port> CODEC = RecordCodecBuilder.create(i -> i.group(
                BlockPos.CODEC.fieldOf("rel").forGetter(Port::rel),
                PortKind.CODEC.fieldOf("kind").forGetter(Port::kind),
                Direction.CODEC.fieldOf("dir").forGetter(Port::dir)
        ).apply(i, Port::new));
    }

    /**
     * Codec offers a long stream rather than a long array, so this maps between the two.
     */
    private static final Codec<long[]> LONGS = Codec.LONG_STREAM.xmap(LongStream::toArray, LongStream::of);
    private static final Codec<Vec3i> SIZE = Vec3i.CODEC;
    public static final Codec<Pattern> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("id").forGetter(Pattern::id),
            Codec.STRING.fieldOf("name").forGetter(Pattern::name),
            UUIDUtil.CODEC.fieldOf("author").forGetter(Pattern::author),
            Codec.LONG.fieldOf("created").forGetter(Pattern::created),
            SIZE.fieldOf("size").forGetter(Pattern::size),
            BlockState.CODEC.listOf().fieldOf("palette").forGetter(Pattern::palette),
            LONGS.fieldOf("cells").forGetter(Pattern::cells),
            Codec.INT.fieldOf("bits").forGetter(Pattern::bits),
            Codec.INT.listOf().fieldOf("foreign").forGetter(Pattern::foreign),
            Codec.INT.listOf().fieldOf("parts").forGetter(Pattern::parts),
            Codec.unboundedMap(Codec.STRING, CompoundTag.CODEC).fieldOf("data").forGetter(Pattern::data),
            SpanRecord.CODEC.listOf().fieldOf("spans").forGetter(Pattern::spans),
            Port.CODEC.listOf().fieldOf("ports").forGetter(Pattern::ports),
            Codec.unboundedMap(BuiltInRegistries.ITEM.byNameCodec(), Codec.INT).fieldOf("bom").forGetter(Pattern::bom),
            Codec.INT.fieldOf("hash").forGetter(Pattern::hash),
            Codec.STRING.fieldOf("role").forGetter(Pattern::role)
    ).apply(i, Pattern::new));

    /**
     * The product of the three sides; for example, a size of 3×4×5 gives 60 cells.
     */
    public int volume() { return size.getX() * size.getY() * size.getZ(); }
    /**
     * X varies fastest, then Z, then Y. With a size of (3,4,5), position (1,2,3) gives 1 + 3·(3 +
     * 5·2) = 40. No bounds check is made.
     */
    public int index(int x, int y, int z) { return (x + size.getX() * (z + size.getZ() * y)); }

    /**
     * Each long holds 64/bits whole entries, so no entry spans two words. With bits = 5, per is
     * 12, and cell 30 reads word 2 at shift (30 % 12)·5 = 30 with mask 31. When bits is 0, every
     * cell reads as 0.
     */
    public int cell(int i) {
        if (bits == 0) return 0;
        int per = 64 / bits;
        long word = cells[i / per];
        return (int) ((word >>> ((i % per) * bits)) & ((1L << bits) - 1));
    }

    /**
     * Palette index 0 means empty and gives null, so palette entry 0 is never returned as a state.
     */
    public @Nullable BlockState state(int i) {
        int p = cell(i);
        return p == 0 ? null : palette.get(p);
    }

    /**
     * Scans the whole volume with cell, so the cost grows with size rather than with the block
     * count.
     */
    public int blocks() { int n = 0; for (int i = 0; i < volume(); i++) if (cell(i) != 0) n++; return n; }

    /**
     * The inverse of cell. Each index must fit in bits, because a wider value would spill into its
     * neighbour's slot. The length rounds up; for example, 60 cells at 5 bits (12 per word) need 5
     * longs.
     */
    public static long[] pack(int[] indices, int bits) {
        if (bits == 0) return new long[0];
        int per = 64 / bits;
        long[] out = new long[(indices.length + per - 1) / per];
        for (int i = 0; i < indices.length; i++) out[i / per] |= ((long) indices[i]) << ((i % per) * bits);
        return out;
    }

    /**
     * The fewest bits that hold indices 0 to paletteSize-1. A palette of 5 gives 32 −
     * numberOfLeadingZeros(4) = 3, and a palette of 2 gives 1. A palette of 0 or 1 gives 0, which
     * matches cell's all-zero case.
     */
    public static int bitsFor(int paletteSize) {
        return paletteSize <= 1 ? 0 : 32 - Integer.numberOfLeadingZeros(paletteSize - 1);
    }

    /**
     * Removes the dashes from the UUID so that each pattern gets its own DataStorage entry named
     * pattern_ plus 32 hex digits.
     */
    public static String fileId(UUID id) { return "pattern_" + id.toString().replace("-", ""); }

    /** Durable home for one Pattern in the server's DataStorage. */
    public static final class Saved extends SavedData {
        /**
         * Saved is encoded exactly as the Pattern it wraps.
         */
        public static final Codec<Saved> CODEC = Pattern.CODEC.xmap(Saved::new, s -> s.pattern);
        public final Pattern pattern;
        Saved(Pattern pattern) { this.pattern = pattern; }
    }

    private static SavedDataType<Saved> type(UUID id) {
        return new SavedDataType<>(
                Allanex.id(fileId(id)),
                // Patterns are only written via store(); there is no empty default,
                // so fail loudly if one is ever requested.
                () -> { throw new IllegalStateException("Pattern " + id + " is created by capture only"); },
                Saved.CODEC);
    }

    public static void store(MinecraftServer server, Pattern p) {
        server.getDataStorage().set(type(p.id()), new Saved(p));
    }

    /**
     * Uses get rather than a create-if-absent call because the default supplier throws. A pattern
     * that has never been stored gives null.
     */
    public static @Nullable Pattern load(MinecraftServer server, UUID id) {
        Saved s = server.getDataStorage().get(type(id));
        return s == null ? null : s.pattern;
    }

    /**
     * The blocks count is passed in by the caller rather than read from the pattern.
     */
    public record Ref(UUID id, String name, int sx, int sy, int sz, int blocks, int hash, UUID author) {
        public static final Codec<Ref> CODEC = RecordCodecBuilder.create(i -> i.group(
                UUIDUtil.CODEC.fieldOf("id").forGetter(Ref::id),
                Codec.STRING.fieldOf("name").forGetter(Ref::name),
                Codec.INT.fieldOf("sx").forGetter(Ref::sx),
                Codec.INT.fieldOf("sy").forGetter(Ref::sy),
                Codec.INT.fieldOf("sz").forGetter(Ref::sz),
                Codec.INT.fieldOf("blocks").forGetter(Ref::blocks),
                Codec.INT.fieldOf("hash").forGetter(Ref::hash),
                UUIDUtil.CODEC.fieldOf("author").forGetter(Ref::author)
        ).apply(i, Ref::new));
        /**
         * Network encoding reuses the Codec, so both transports share the same field names.
         */
        public static final StreamCodec<ByteBuf, Ref> STREAM_CODEC = ByteBufCodecs.fromCodec(CODEC);

        public static Ref of(Pattern p, int blocks) {
            return new Ref(p.id(), p.name(), p.size().getX(), p.size().getY(), p.size().getZ(), blocks, p.hash(), p.author());
        }
    }
}
