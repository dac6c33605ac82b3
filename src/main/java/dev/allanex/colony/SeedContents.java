package dev.allanex.colony;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;
import java.util.UUID;

import net.minecraft.core.UUIDUtil;
import net.minecraft.core.Vec3i;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.resources.Identifier;

/**
 * What a seed contains: its pattern entries with their offsets and
 * rotations, the workers, the charge, the size and the block count.
 *
 * The codec accepts only format version 1.
 */
public record SeedContents(int version, List<Entry> entries, List<Identifier> workers,
                           long charge, Vec3i size, int blocks) {

    /**
     * The codec pins the version to exactly this value.
     */
    public static final int VERSION = 1;

    /** One pattern: its id, its offset and its rotation. */
    public record Entry(UUID pattern, int dx, int dz, int rot) {
        /**
         * The rotation must be 0..3, or decoding fails.
         */
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("pattern").forGetter(Entry::pattern),
            Codec.INT.fieldOf("dx").forGetter(Entry::dx),
            Codec.INT.fieldOf("dz").forGetter(Entry::dz),
            Codec.intRange(0, 3).fieldOf("rot").forGetter(Entry::rot)
        ).apply(i, Entry::new));
    }

    /**
     * Decoding fails for any version other than 1, or for an entry count outside 1..8.
     */
    public static final Codec<SeedContents> CODEC = RecordCodecBuilder.create(i -> i.group(
        Codec.intRange(VERSION, VERSION).fieldOf("version").forGetter(SeedContents::version),
        Entry.CODEC.listOf(1, 8).fieldOf("entries").forGetter(SeedContents::entries),
        Identifier.CODEC.listOf().fieldOf("workers").forGetter(SeedContents::workers),
        Codec.LONG.fieldOf("charge").forGetter(SeedContents::charge),
        Vec3i.CODEC.fieldOf("size").forGetter(SeedContents::size),
        Codec.INT.fieldOf("blocks").forGetter(SeedContents::blocks)
    ).apply(i, SeedContents::new));

    /**
     * The network form reuses the same codec, so the same limits hold on the wire.
     */
    public static final StreamCodec<ByteBuf, SeedContents> STREAM_CODEC =
        ByteBufCodecs.fromCodec(CODEC);

    /** The pattern ids of all entries. */
    public List<UUID> patterns() {
        // Keeps entry order and any duplicate ids.
        return entries.stream().map(Entry::pattern).toList();
    }
}
