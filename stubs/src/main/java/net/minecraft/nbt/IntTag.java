// Stand-in for the game's int NBT value (net.minecraft.nbt.IntTag).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record IntTag(int value) implements NumericTag {
    /**
     * Each call makes a new tag here, while the game reuses cached tags for values from -128 to
     * 1024.
     */
    public static IntTag valueOf(int value) { return new IntTag(value); }

    @Override
    public byte getId() { return TAG_INT; }

    @Override
    public IntTag copy() { return this; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeInt(value); }

    @Override
    public Number box() { return value; }

    @Override
    public String toString() { return value + ""; }
}
