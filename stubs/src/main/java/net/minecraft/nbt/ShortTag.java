// Stand-in for the game's short NBT value (net.minecraft.nbt.ShortTag).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ShortTag(short value) implements NumericTag {
    /**
     * This builds a new record on each call; the game caches small values.
     */
    public static ShortTag valueOf(short value) { return new ShortTag(value); }

    @Override
    public byte getId() { return TAG_SHORT; }

    @Override
    public ShortTag copy() { return this; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeShort(value); }

    @Override
    public Number box() { return value; }

    @Override
    public String toString() { return value + "s"; }
}
