// Stand-in for the game's NBT read size/depth limiter (net.minecraft.nbt.NbtAccounter).
package net.minecraft.nbt;

public final class NbtAccounter {
    public static final int DEFAULT_NBT_QUOTA = 2097152;
    private static final int MAX_STACK_DEPTH = 512;

    private final long quota;
    private final int maxDepth;
    private long usage;
    private int depth;

    public NbtAccounter(long quota, int maxDepth) {
        this.quota = quota;
        this.maxDepth = maxDepth;
    }

    public static NbtAccounter create(long quota) { return new NbtAccounter(quota, MAX_STACK_DEPTH); }

    public static NbtAccounter defaultQuota() { return create(DEFAULT_NBT_QUOTA); }

    public static NbtAccounter unlimitedHeap() { return new NbtAccounter(Long.MAX_VALUE, MAX_STACK_DEPTH); }

    public void accountBytes(long bytes) {
        // The game throws NbtAccounterException here and in pushDepth; this stub throws a plain
        // RuntimeException, which catches of that type will miss.
        if (usage + bytes > quota)
            throw new RuntimeException("Tried to read NBT tag that was too big; tried to allocate: " + (usage + bytes) + " bytes where max allowed: " + quota);
        usage += bytes;
    }

    public void pushDepth() {
        if (depth >= maxDepth) throw new RuntimeException("Tried to read NBT tag with too high complexity, depth > " + maxDepth);
        depth++;
    }

    public void popDepth() {
        if (depth <= 0) throw new RuntimeException("NBT-Accounter tried to pop stack-depth at top-level");
        depth--;
    }

}
