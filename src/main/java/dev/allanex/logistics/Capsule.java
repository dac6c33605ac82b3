package dev.allanex.logistics;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * One item travelling through the capsule tubes. {@code start} is the block it set out from, {@code path} the
 * direction codes of each step, and {@code pos} the progress along the path in fixed-point units of 1000 per block
 * (block {@code i} centred at {@code 1000 i}).
 */
public final class Capsule {
    /**
     * Block i spans [1000i - 500, 1000i + 500).
     */
    public static final int BLOCK = 1000;
    public static final int HALF = BLOCK / 2;

    public final int id;
    /** The carried stack. */
    public final ItemStack stack;
    public long start;
    /**
     * Assigning start or path directly leaves the cached blocks stale; route() clears them.
     */
    public byte[] path;
    /** Progress along the path, {@code BLOCK} units per block. */
    public int pos;
    public int prevPos;
    public long origin;
    public long target;
    public boolean returning;
    public boolean clogged;
    public int wait;
    public int dist;
    /**
     * Neither saved nor copied by withId.
     */
    public boolean glow;
    /** Cached block list (start + one per step); rebuilt only when the route changes. */
    private long @Nullable [] blocks;

    public Capsule(int id, ItemStack stack, long start, byte[] path, int pos, long origin, long target) {
        this.id = id;
        this.stack = stack;
        this.origin = origin;
        this.target = target;
        route(start, path, pos);
    }

    /** A copy of this capsule under a new id. */
    public Capsule withId(int newId) {
        // The stack object is shared with the copy; glow and prevPos are not carried over.
        Capsule c = new Capsule(newId, stack, start, path, pos, origin, target);
        c.returning = returning;
        c.clogged = clogged;
        c.wait = wait;
        c.dist = dist;
        return c;
    }

    /** Replaces the route and sets the progress to {@code newPos}. */
    public void route(long newStart, byte[] newPath, int newPos) {
        this.start = newStart;
        this.path = newPath;
        this.pos = newPos;
        // prevPos matches the new progress so nothing interpolates from the old route.
        this.prevPos = newPos;
        this.blocks = null;
    }

    /** The blocks along the route (index 0 = start, index i = after step i), built once per route. */
    public long[] blocks() {
        if (blocks == null) {
            long[] b = new long[path.length + 1];
            BlockPos p = BlockPos.of(start);
            b[0] = start;
            for (int i = 0; i < path.length; i++) {
                p = p.relative(CapsuleTopology.dir(path[i]));
                b[i + 1] = p.asLong();
            }
            blocks = b;
        }
        return blocks;
    }

    /** The progress at the end of the path (the half block before the last block's centre). */
    public int end() {
        // For example, 3 steps give 3*1000 - 500 = 2500, the boundary between block 2 and the last
        // block 3. An empty path ends at 0, and atEnd() is never true for it.
        return path.length == 0 ? 0 : path.length * BLOCK - HALF;
    }

    public boolean atEnd() { return path.length > 0 && pos >= end(); }

    /** The block index at progress p. */
    public int blockIndex(int p) {
        // Rounds to the nearest block centre, kept within 0..path.length. For example, 1499 gives
        // 1, 1500 gives 2 and -600 gives 0.
        return Math.clamp(Math.floorDiv(p + HALF, BLOCK), 0, path.length);
    }

    /** The block occupied at progress p, never past the second-to-last block of the list. */
    public int occIndex(int p) {
        // With 3 steps, progress 2500 gives block 2, not 3; an empty path gives 0.
        return Math.min(blockIndex(p), Math.max(0, path.length - 1));
    }

    public long currentBlock() { return blocks()[occIndex(pos)]; }

    /** The world position at continuous progress p. */
    public Vec3 point(float p) {
        long[] b = blocks();
        int j = blockIndex((int) Math.floor(p));
        // f is the fraction through block j, 0 at its entry edge and 0.5 at the centre. For
        // example, p = 1200 gives j = 1 and f = 0.7, which is 0.2 of a block past block 1's centre
        // along path[1].
        float f = (p + HALF - j * BLOCK) / BLOCK;
        Vec3 c = Vec3.atCenterOf(BlockPos.of(b[j]));
        if (path.length == 0) return c;
        if (f < 0.5F) {
            // Before the centre the point lies back along the incoming step; block 0 uses the
            // first step.
            Direction in = CapsuleTopology.dir(path[Math.max(0, j - 1)]);
            return c.add(Vec3.atLowerCornerOf(in.getUnitVec3i()).scale(f - 0.5F));
        }
        // The last block has no outgoing step and stays at its centre.
        return j < path.length
                ? c.add(Vec3.atLowerCornerOf(CapsuleTopology.dir(path[j]).getUnitVec3i()).scale(f - 0.5F)) : c;
    }

    public void save(ValueOutput out) {
        int[] p = new int[path.length];
        for (int i = 0; i < p.length; i++) p[i] = path[i];
        out.putInt("id", id);
        out.store("stack", ItemStack.CODEC, stack);
        out.putLong("start", start);
        out.putIntArray("path", p);
        out.putInt("pos", pos);
        out.putLong("origin", origin);
        out.putLong("target", target);
        out.putBoolean("ret", returning);
        out.putBoolean("clog", clogged);
        out.putInt("wait", wait);
        out.putInt("dist", dist);
    }

    /** Null when the stack is empty or the path holds an invalid direction code. */
    public static @Nullable Capsule load(ValueInput in) {
        ItemStack stack = in.read("stack", ItemStack.CODEC).orElse(ItemStack.EMPTY);
        int[] p = in.getIntArray("path").orElse(new int[0]);
        // Only codes 0 to 5 are accepted, so the narrowing to byte below keeps every value.
        for (int i = 0; i < p.length; i++) if (p[i] < 0 || p[i] > 5) return null;
        if (stack.isEmpty()) return null;
        byte[] path = new byte[p.length];
        for (int i = 0; i < p.length; i++) path[i] = (byte) p[i];
        // Missing fields fall back to 0 or false.
        Capsule c = new Capsule(in.getIntOr("id", 0), stack, in.getLongOr("start", 0L), path, in.getIntOr("pos", 0),
                in.getLongOr("origin", 0L), in.getLongOr("target", 0L));
        c.returning = in.getBooleanOr("ret", false);
        c.clogged = in.getBooleanOr("clog", false);
        c.wait = in.getIntOr("wait", 0);
        c.dist = in.getIntOr("dist", 0);
        return c;
    }
}
