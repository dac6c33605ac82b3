// Stand-in for the game's long NBT value (net.minecraft.nbt.LongTag).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

/**
 * Unlike the game's class, adds nothing beyond the NBT interfaces.
 */
public record LongTag(long value) implements NumericTag {
    /**
     * Always allocates, unlike the game, which caches small values.
     */
    public static LongTag valueOf(long value) { return new LongTag(value); }

    @Override
    public byte getId() { return TAG_LONG; }

    @Override
    public LongTag copy() { return this; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeLong(value); }

    @Override
    public Number box() { return value; }

    @Override
    public String toString() { return value + "L"; }
}
