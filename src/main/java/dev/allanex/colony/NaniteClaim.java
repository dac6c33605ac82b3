package dev.allanex.colony;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.core.UUIDUtil;
import net.minecraft.util.StringRepresentable;

/**
 * One terrain work order: a box between two claim markers that the engine carves layer by layer from the top down,
 * keeping a cursor. With terrace on, each layer below {@code refY} is inset on every side by one block per two
 * levels, as far as the box allows while staying at least 4 wide, and the cursor serpentines each layer one cell at
 * a time. The work is finished once {@code cursor_y < min_y}.
 *
 * <p>Lives on the {@link Colony} it was issued against. The terrace toggle is frozen at creation.
 */
public final class NaniteClaim {
    /** What a claim is doing; mutually exclusive. */
    public enum State implements StringRepresentable {
        /**
         * The lowercase constant names are what gets saved, so renaming a constant orphans claims
         * already stored under the old name.
         */
        RUN, WAIT_CHUNK, WAIT_BUFFER, WAIT_FE, PAUSED, DONE;

        public static final Codec<State> CODEC = StringRepresentable.fromEnum(State::values);

        @Override public String getSerializedName() {
            return name().toLowerCase(Locale.ROOT);
        }
    }

    /**
     * The fields must stay in constructor parameter order. Missing optional fields fall back to
     * terrace on, cursor index 0, RUN, started 0 and ended -1.
     */
    public static final Codec<NaniteClaim> CODEC = RecordCodecBuilder.create(i -> i.group(
            UUIDUtil.CODEC.fieldOf("id").forGetter(c -> c.id),
            BlockPos.CODEC.fieldOf("hive_pos").forGetter(c -> c.hivePos),
            BlockPos.CODEC.fieldOf("min").forGetter(c -> c.min),
            BlockPos.CODEC.fieldOf("max").forGetter(c -> c.max),
            Codec.INT.fieldOf("ref_y").forGetter(c -> c.refY),
            Codec.BOOL.optionalFieldOf("terrace", true).forGetter(c -> c.terrace),
            Codec.INT.fieldOf("cursor_y").forGetter(c -> c.cursorY),
            Codec.INT.optionalFieldOf("cursor_i", 0).forGetter(c -> c.cursorI),
            State.CODEC.optionalFieldOf("state", State.RUN).forGetter(c -> c.state),
            Codec.LONG.optionalFieldOf("started", 0L).forGetter(c -> c.started),
            Codec.LONG.optionalFieldOf("ended", -1L).forGetter(c -> c.ended),
            BlockPos.CODEC.listOf().optionalFieldOf("kept", List.of()).forGetter(c -> c.kept),
            UUIDUtil.CODEC.listOf().optionalFieldOf("swarms", List.of()).forGetter(c -> c.swarms)
    ).apply(i, NaniteClaim::new));

    /** Unique id of the claim. */
    public final UUID id;
    public final BlockPos hivePos;
    public final BlockPos min, max;
    /** The reference level: the lower marker's y; terrace insets grow below it. */
    public final int refY;
    /** The Terrace toggle, frozen at creation: carve as a shrinking-rectangle pyramid, or as one flat plane. */
    public final boolean terrace;
    /** The cursor's resume point: the unprocessed frontier is cell {@code cursorI} of layer {@code cursorY}. */
    public int cursorY, cursorI;
    public State state;
    public final long started;
    /** Game time the claim reached {@code DONE}, or -1 while it runs. */
    public long ended;
    /** Positions the engine kept in place. */
    public final List<BlockPos> kept = new ArrayList<>();
    /** Ids of this claim's live swarms. */
    public final List<UUID> swarms = new ArrayList<>();

    /**
     * Decoded lists are copied into this claim's own ArrayLists, so kept and swarms stay mutable
     * whatever list the codec hands over.
     */
    private NaniteClaim(UUID id, BlockPos hivePos, BlockPos min, BlockPos max, int refY, boolean terrace,
                        int cursorY, int cursorI, State state, long started, long ended,
                        List<BlockPos> kept, List<UUID> swarms) {
        this.id = id;
        this.hivePos = hivePos;
        this.min = min;
        this.max = max;
        this.refY = refY;
        this.terrace = terrace;
        this.cursorY = cursorY;
        this.cursorI = cursorI;
        this.state = state;
        this.started = started;
        this.ended = ended;
        this.kept.addAll(kept);
        this.swarms.addAll(swarms);
    }

    /** A fresh claim with the cursor at the top layer. */
    public static NaniteClaim create(BlockPos hive, BlockPos min, BlockPos max, int refY, boolean terrace, long now) {
        // Positions are made immutable so a caller's mutable position can't later move the box.
        // Work begins at cell 0 of the top layer.
        return new NaniteClaim(UUID.randomUUID(), hive.immutable(), min.immutable(), max.immutable(),
                refY, terrace, max.getY(), 0, State.RUN, now, -1L, List.of(), List.of());
    }

    /** Per-side inset of the layer at height y — one block per two levels below the reference level, or none. */
    public int inset(int y) { return terrace && y < refY ? (refY - y) / 2 : 0; }
    /** The layer rectangle at height y: [x0, x1, z0, z1], centred by symmetric inset. */
    public int[] rect(int y) {
        // With refY 70, layer y 60 and w 10, the inset is 5 but the cap is (10 - 4) / 2 = 3,
        // leaving a 4-wide layer. Boxes 5 or fewer wide get a cap of 0, so they are never inset.
        int w = max.getX() - min.getX() + 1, d = max.getZ() - min.getZ() + 1;
        // The cap keeps the layer at least 4 wide wherever the box itself is.
        int ix = Math.min(inset(y), Math.max(0, (w - 4) / 2));
        int iz = Math.min(inset(y), Math.max(0, (d - 4) / 2));
        return new int[]{min.getX() + ix, max.getX() - ix, min.getZ() + iz, max.getZ() - iz};
    }
    /**
     * Always at least 1, because the cap never shrinks a side below the box's own width.
     */
    public int area(int y) { int[] r = rect(y); return (r[1] - r[0] + 1) * (r[3] - r[2] + 1); }

    /** Is this block inside the shape? */
    public boolean inShape(BlockPos p) {
        // Only the box's height range is tested here; horizontal bounds come from the layer
        // rectangle.
        if (p.getY() < min.getY() || p.getY() > max.getY()) return false;
        int[] r = rect(p.getY());
        return p.getX() >= r[0] && p.getX() <= r[1] && p.getZ() >= r[2] && p.getZ() <= r[3];
    }

    /** The cell at index {@code i} of layer {@code y}: serpentine from the low corner, one row per z. */
    public BlockPos cell(int y, int i) {
        int[] r = rect(y);
        // In a 4-wide layer, i = 5 gives row 1, col 1. Odd rows run from the high x end, so this
        // is x = r[1] - 1. An index at or past area(y) lands beyond r[3].
        int w = r[1] - r[0] + 1, row = i / w, col = i % w;
        return new BlockPos(row % 2 == 0 ? r[0] + col : r[1] - col, y, r[2] + row);
    }
    /** The index of a cell on its layer — its rank in the same serpentine. */
    public int index(BlockPos p) {
        int[] r = rect(p.getY());
        int w = r[1] - r[0] + 1, row = p.getZ() - r[2];
        // This is the inverse of cell() only for positions inside the layer rectangle.
        return row * w + (row % 2 == 0 ? p.getX() - r[0] : r[1] - p.getX());
    }

    /** Has the engine's cursor passed this block? */
    public boolean processed(BlockPos p) {
        // Layers are carved top-down, so every layer above the cursor layer is finished.
        return state == State.DONE || p.getY() > cursorY || (p.getY() == cursorY && index(p) < cursorI);
    }

    /** The order is exhausted: every layer down to min.y is finished. */
    public boolean exhausted() { return cursorY < min.getY(); }

    /** Advance the cursor past finished layers to the next real cell (or exhaustion). */
    public void normalize() {
        // Since every area is at least 1, each pass drops exactly one layer. An exhausted cursor
        // rests at min.y - 1 with index 0.
        while (cursorY >= min.getY() && cursorI >= area(cursorY)) { cursorY--; cursorI = 0; }
    }

    /** Layer count for the progress display. */
    public int layers() { return max.getY() - min.getY() + 1; }
    /** The 1-based layer currently being worked (top = 1). */
    public int layer() { return max.getY() - cursorY + 1; }
    /** Cells in the whole shape. */
    public long totalCells() {
        // The sum is kept in a long so a large box can't overflow int.
        long n = 0;
        for (int y = min.getY(); y <= max.getY(); y++) n += area(y);
        return n;
    }
    /** Cells the cursor has already passed. */
    public long doneCells() {
        long n = 0;
        // This sums the finished layers above the cursor, stopping at min.y when the cursor is
        // exhausted. The partial index is added only while the cursor is still on a real layer.
        for (int y = max.getY(); y > Math.max(cursorY, min.getY() - 1); y--) n += area(y);
        return n + (cursorY >= min.getY() ? cursorI : 0);
    }
    /** Completed percentage for display: {@code DONE}, or an empty shape, reads as 100. */
    public int percent() {
        long total = totalCells();
        // Integer division rounds down, so the figure reads below 100 until the last cell is
        // passed, unless the state is DONE.
        return state == State.DONE || total == 0 ? 100 : (int) (doneCells() * 100 / total);
    }

    /** Does the box spanned by a and b overlap this claim's box? */
    public boolean intersects(BlockPos a, BlockPos b) {
        // Inclusive interval overlap on each axis. The a and b arguments may come in either order.
        return Math.max(min.getX(), Math.min(a.getX(), b.getX())) <= Math.min(max.getX(), Math.max(a.getX(), b.getX()))
            && Math.max(min.getY(), Math.min(a.getY(), b.getY())) <= Math.min(max.getY(), Math.max(a.getY(), b.getY()))
            && Math.max(min.getZ(), Math.min(a.getZ(), b.getZ())) <= Math.min(max.getZ(), Math.max(a.getZ(), b.getZ()));
    }
    /**
     * This tests the whole box, including terrace insets that inShape excludes.
     */
    public boolean contains(BlockPos p) {
        return p.getX() >= min.getX() && p.getX() <= max.getX()
            && p.getY() >= min.getY() && p.getY() <= max.getY()
            && p.getZ() >= min.getZ() && p.getZ() <= max.getZ();
    }
}
