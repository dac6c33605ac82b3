/*
 * Serialises one restoration field. CODEC maps the record to named fields plus a version number.
 * LIST keeps each element as a raw Dynamic until it is parsed, so one bad entry is logged and
 * dropped rather than failing the whole list. contains tests a position against the box.
 */
package dev.allanex.colony;

import com.mojang.serialization.Codec;
import com.mojang.serialization.Dynamic;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.allanex.Allanex;

import java.util.List;
import java.util.Optional;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.nbt.NbtOps;

/**
 * A restoration field as stored in a colony: where its projector stands, the id of its
 * snapshot, and the guarded box given by inclusive corners.
 */
public record RestorationField(BlockPos projectorPos, UUID snapshot, BlockPos min, BlockPos max) {

    /**
     * CODEC always writes this value; on decode it defaults to this when absent, and the
     * constructor lambda then ignores it.
     */
    public static final int VERSION = 1;

    /**
     * LIST encodes through NbtOps with getOrThrow, so an encode error from this codec throws
     * instead of being skipped like a decode error.
     */
    public static final Codec<RestorationField> CODEC = RecordCodecBuilder.create(i -> i.group(
            Codec.INT.optionalFieldOf("version", VERSION).forGetter(f -> VERSION),
            BlockPos.CODEC.fieldOf("projector_pos").forGetter(RestorationField::projectorPos),
            UUIDUtil.CODEC.fieldOf("snapshot").forGetter(RestorationField::snapshot),
            BlockPos.CODEC.fieldOf("min").forGetter(RestorationField::min),
            BlockPos.CODEC.fieldOf("max").forGetter(RestorationField::max))
            .apply(i, (version, pos, snapshot, min, max) ->
                    new RestorationField(pos, snapshot, min, max)));

    /** Decodes element by element, logging and skipping elements that fail to parse. */
    public static final Codec<List<RestorationField>> LIST = Codec.PASSTHROUGH.listOf().xmap(
            list -> list.stream()
                    .map(d -> CODEC.parse(d).resultOrPartial(e ->
                            Allanex.LOG.error("Skipping a restoration field that does not parse: {}", e)))
                    .flatMap(Optional::stream)
                    .toList(),
            list -> list.stream()
                    .<Dynamic<?>>map(f -> new Dynamic<>(NbtOps.INSTANCE,
                            CODEC.encodeStart(NbtOps.INSTANCE, f).getOrThrow()))
                    .toList());

    /**
     * Both corners are inclusive, so min (0,0,0) and max (2,2,2) cover a 3x3x3 box, and min equal
     * to max covers one block.
     */
    public boolean contains(BlockPos p) {
        // If min exceeds max on any axis, no position passes that axis's test and the box contains
        // nothing.
        return p.getX() >= min.getX() && p.getX() <= max.getX()
                && p.getY() >= min.getY() && p.getY() <= max.getY()
                && p.getZ() >= min.getZ() && p.getZ() <= max.getZ();
    }
}
