package dev.allanex.colony;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import dev.allanex.Allanex;

import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.stream.LongStream;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.core.Vec3i;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraft.world.level.saveddata.SavedDataType;
import net.minecraft.world.level.storage.LevelResource;
import net.minecraft.world.level.storage.TagValueOutput;
import net.nikdo53.tinymultiblocklib.blockentities.IMultiBlockEntity;

import org.jspecify.annotations.Nullable;

/**
 * A restorable copy of a box of world: the Restoration projector's memory.
 *
 * <p>Air cells and the non-centre parts of multiblocks are stored as the {@code null}
 * palette entry. Block-entity payloads are copied only from this mod's
 * {@link PatternDataHolder} tiles; other block entities' contents are not copied.
 */
public final class Snapshot extends SavedData {

    /** The persisted format version. */
    public static final int VERSION = 1;

    /** How many cells a per-tick build reads; a larger box is read over several ticks. */
    public static final int CELLS_PER_TICK = 8192;

    /**
     * Caches one saved-data type per snapshot id, so every load and store for that id uses the
     * same key.
     */
    private static final Map<UUID, SavedDataType<Snapshot>> TYPES = new ConcurrentHashMap<>();

    private static final Codec<long[]> LONGS =
        Codec.LONG_STREAM.xmap(LongStream::toArray, LongStream::of);

    /**
     * The version is always written as 1. The palette is written without its air entry at index 0,
     * but the bit width counts air.
     */
    private static final Codec<Snapshot> RAW = RecordCodecBuilder.create(i -> i.group(
        Codec.INT.optionalFieldOf("version", 1).forGetter(snap -> 1),
        UUIDUtil.CODEC.fieldOf("id").forGetter(snap -> snap.id),
        BlockPos.CODEC.fieldOf("min").forGetter(snap -> snap.min),
        Vec3i.CODEC.fieldOf("size").forGetter(snap -> snap.size),
        BlockState.CODEC.listOf().fieldOf("palette")
            .forGetter(snap -> snap.palette.subList(1, snap.palette.size())),
        Codec.INT.fieldOf("bits").forGetter(snap -> Pattern.bitsFor(snap.palette.size())),
        LONGS.fieldOf("cells")
            .forGetter(snap -> Pattern.pack(snap.cells, Pattern.bitsFor(snap.palette.size()))),
        Codec.unboundedMap(Codec.STRING, CompoundTag.CODEC).optionalFieldOf("data", Map.of())
            .forGetter(Snapshot::dataByKey),
        Codec.LONG.optionalFieldOf("created", 0L).forGetter(snap -> snap.created)
    ).apply(i, Snapshot::decode));

    /** Rejects a body whose cells do not match its declared box. */
    public static final Codec<Snapshot> CODEC = RAW.validate(snap -> snap.cells.length == snap.volume()
        ? DataResult.success(snap)
        : DataResult.error(() -> "Snapshot " + snap.id
            + " holds " + snap.cells.length + " cells for a box of " + snap.volume()));

    public final UUID id;
    public final BlockPos min;
    public final Vec3i size;
    public final long created;

    /**
     * Index 0 is always null, meaning air. The lookup maps every other state to its palette index.
     */
    private final List<@Nullable BlockState> palette = new ArrayList<>();
    private final Map<BlockState, Integer> lookup = new HashMap<>();
    private final int[] cells;
    /** Per-cell block-entity payloads, by linear index. */
    private final Map<Integer, CompoundTag> data = new LinkedHashMap<>();

    /** A deleted snapshot reads as gone for the lifetime of this object. */
    private boolean deleted;

    private Snapshot(UUID id, BlockPos min, Vec3i size, long created, int[] cells) {
        this.id = id;
        this.min = min.immutable();
        this.size = size;
        this.created = created;
        this.cells = cells;
        // Reserves index 0 for air, so a zero-filled cells array reads as all air.
        palette.add(null);
    }

    private static Snapshot decode(int version, UUID id, BlockPos min, Vec3i size,
                                   List<BlockState> states, int bits, long[] packed,
                                   Map<String, CompoundTag> data, long created) {
        int volume = size.getX() * size.getY() * size.getZ();
        int[] cells = new int[volume];
        // Each long holds 64 / bits values, low bits first, and no value is split across two
        // longs. For example, bits 5 gives 12 per long with 4 bits unused, so 100 cells need 9
        // longs.
        int perLong = bits == 0 ? 0 : 64 / bits;
        // With bits 0 no longs are read and every cell stays 0, which is air.
        if (bits > 0 && (long) packed.length * perLong < volume) {
            cells = new int[0]; // an empty snapshot fails the codec's volume check
        } else if (bits > 0) {
            for (int i = 0; i < volume; i++) {
                // The shift amount is (i % perLong) * bits, because * binds tighter than >>> and
                // >>> binds tighter than &.
                cells[i] = (int) (packed[i / perLong] >>> (i % perLong) * bits
                                  & ((1L << bits) - 1));
            }
        }
        Snapshot s = new Snapshot(id, min, size, created, cells);
        states.forEach(s::paletteIndex); // re-derives the air-less palette, same order
        // Keys are decimal cell indices, as written by dataByKey. A non-numeric key throws
        // NumberFormatException.
        data.forEach((k, v) -> s.data.put(Integer.parseInt(k), v));
        return s;
    }

    /**
     * The codec's map keys are strings, so indices are written as decimal text.
     */
    private Map<String, CompoundTag> dataByKey() {
        Map<String, CompoundTag> out = new LinkedHashMap<>();
        data.forEach((k, v) -> out.put(Integer.toString(k), v));
        return out;
    }

    private int paletteIndex(BlockState state) {
        return lookup.computeIfAbsent(state, k -> {
            palette.add(k);
            return palette.size() - 1;
        });
    }

    public int volume() {
        return size.getX() * size.getY() * size.getZ();
    }

    public BlockPos max() {
        return min.offset(size.getX() - 1, size.getY() - 1, size.getZ() - 1);
    }

    /** The linear index of a position inside the box, or {@code -1} outside it. */
    public int index(BlockPos p) {
        int x = p.getX() - min.getX(), y = p.getY() - min.getY(), z = p.getZ() - min.getZ();
        if (x < 0 || y < 0 || z < 0 || x >= size.getX() || y >= size.getY() || z >= size.getZ()) {
            return -1;
        }
        // x varies fastest, then z, then y. For size (4, 3, 5), the offset (1, 2, 3) gives 1 + 4 *
        // (3 + 5 * 2) = 53.
        return x + size.getX() * (z + size.getZ() * y);
    }

    public BlockPos pos(int i) {
        int sx = size.getX(), sz = size.getZ();
        // Inverse of index: 53 gives x 53 % 4 = 1, y 53 / 20 = 2 and z 13 % 5 = 3.
        return min.offset(i % sx, i / (sx * sz), (i / sx) % sz);
    }

    /** The recorded state; {@code null} for air. */
    public @Nullable BlockState state(int i) {
        return palette.get(cells[i]);
    }

    /** The recorded block-entity payload, or {@code null} when the cell had none. */
    public @Nullable CompoundTag data(int i) {
        return data.get(i);
    }

    public int paletteSize() {
        return palette.size();
    }

    public boolean deleted() {
        return deleted;
    }

    /**
     * Re-reads the cell at {@code p} from the world into the snapshot; ignored outside the
     * box or once deleted. Marks the snapshot dirty.
     */
    public void accept(ServerLevel level, BlockPos p) {
        int i = index(p);
        if (i < 0 || deleted) return;
        Cell c = read(level, p);
        // The palette only grows. A state no longer used by any cell keeps its entry.
        cells[i] = c.state == null ? 0 : paletteIndex(c.state);
        if (c.data == null) {
            data.remove(i);
        } else {
            data.put(i, c.data);
        }
        setDirty();
    }

    /** One cell as a snapshot holds it: the block, and a block entity's persistent payload
     *  (absent for anything but a {@link PatternDataHolder}). */
    record Cell(@Nullable BlockState state, @Nullable CompoundTag data) {}

    /** Reads one cell from the world. A non-centre part of a multi-block structure reads
     *  as empty with no payload. */
    static Cell read(ServerLevel level, BlockPos p) {
        BlockState st = level.getBlockState(p);
        BlockEntity be = level.getBlockEntity(p);
        // Only the centre of a multiblock is kept, so restoring places the structure once from its
        // centre.
        if (be instanceof IMultiBlockEntity mb && !mb.isCenter()) return new Cell(null, null);
        CompoundTag tag = null;
        if (be instanceof PatternDataHolder holder) {
            Identifier type = BuiltInRegistries.BLOCK_ENTITY_TYPE.getKey(be.getType());
            // Only our own block entities.
            if (type != null && type.getNamespace().equals("allanex")) {
                TagValueOutput out = TagValueOutput.createWithContext(
                    ProblemReporter.DISCARDING, level.registryAccess());
                holder.writePatternData(out);
                tag = out.buildResult();
            }
        }
        return new Cell(st, tag);
    }

    /** The key and file id of a snapshot. */
    public static String fileId(UUID id) {
        return "snapshot_" + id.toString().replace("-", "");
    }

    private static SavedDataType<Snapshot> type(UUID id) {
        // The default factory throws, so the data storage never creates an empty snapshot for this
        // id.
        return TYPES.computeIfAbsent(id, k -> new SavedDataType<>(
            Allanex.id(fileId(k)),
            () -> { throw new IllegalStateException(
                "Snapshot " + k + " is created by a Restoration projector only"); },
            CODEC));
    }

    /** The snapshot, or {@code null} when there is none or it was deleted. */
    public static @Nullable Snapshot load(MinecraftServer server, UUID id) {
        Snapshot s = server.getDataStorage().get(type(id));
        // A deleted object can stay cached in the data storage, so the flag hides it from later
        // loads.
        return s == null || s.deleted ? null : s;
    }

    /** Files a snapshot and marks it dirty. */
    public static void store(MinecraftServer server, Snapshot s) {
        server.getDataStorage().set(type(s.id), s);
        s.setDirty();
    }

    /**
     * Deletes a snapshot: memory emptied, the dirty flag cleared (a queued save becomes a
     * no-op), and the file removed from disk. A no-op for an unknown id.
     */
    public static void delete(MinecraftServer server, UUID id) {
        Snapshot s = server.getDataStorage().get(type(id));
        if (s != null) {
            s.deleted = true;
            s.data.clear();
            // The memory is emptied before the file is removed. An I/O failure below leaves the
            // snapshot deleted in memory.
            s.setDirty(false);
        }
        Path file = server.getWorldPath(LevelResource.DATA)
            .resolve("allanex").resolve(fileId(id) + ".dat");
        try {
            Files.deleteIfExists(file);
        } catch (IOException e) {
            throw new IllegalStateException("Cannot delete the snapshot file " + file, e);
        }
        Allanex.LOG.info("[restore] snapshot {} deleted", id);
    }

    /**
     * A snapshot under construction: the chunks must be loaded, so the read runs in slices
     * over several calls.
     */
    public static final class Builder {
        private final Snapshot target;
        private int cursor;

        public Builder(UUID id, BlockPos min, Vec3i size, long now) {
            // Starts zero-filled, so cells not yet read count as air.
            target = new Snapshot(id, min, size, now, new int[size.getX() * size.getY() * size.getZ()]);
        }

        public int cursor() {
            return cursor;
        }

        public int volume() {
            return target.volume();
        }

        public BlockPos min() {
            return target.min;
        }

        /**
         * Reads cells until {@code budget} is spent. Returns true once the box is complete.
         * If a target chunk is unloaded the read stops at that cell and returns false — the
         * caller waits for the chunk and calls again.
         */
        public boolean step(ServerLevel level, int budget) {
            // Never reads past the box. A budget of zero or less reads nothing.
            int end = Math.min(target.volume(), cursor + budget);
            while (cursor < end) {
                BlockPos p = target.pos(cursor);
                // The cursor stays on this cell, so the next call resumes here and keeps the cells
                // already read.
                if (!level.isLoaded(p)) return false;
                Cell c = read(level, p);
                target.cells[cursor] = c.state == null ? 0 : target.paletteIndex(c.state);
                // Payloads are only added, since a fresh builder has none to remove.
                if (c.data != null) target.data.put(cursor, c.data);
                cursor++;
            }
            // A box of 20000 cells at 8192 per call finishes on the third call, after 8192 and
            // 16384 cells.
            return cursor >= target.volume();
        }

        /** The finished snapshot. Fails if the read is not complete. */
        public Snapshot build() {
            if (cursor < target.volume()) {
                throw new IllegalStateException("Snapshot " + target.id
                    + " is not finished: " + cursor + " of " + target.volume() + " cells read");
            }
            return target;
        }
    }
}
