// Stand-in for the game's byte NBT value (net.minecraft.nbt.ByteTag).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record ByteTag(byte value) implements NumericTag {
    public static final ByteTag ZERO = new ByteTag((byte) 0);
    public static final ByteTag ONE = new ByteTag((byte) 1);

    public static ByteTag valueOf(boolean value) { return value ? ONE : ZERO; }

    /**
     * Each call makes a new tag here, while the game hands out one cached instance per byte value;
     * equal values still compare equal as records.
     */
    public static ByteTag valueOf(byte value) { return new ByteTag(value); }

    @Override
    public byte getId() { return TAG_BYTE; }

    @Override
    public ByteTag copy() { return this; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeByte(value); }

    @Override
    public Number box() { return value; }

    @Override
    public String toString() { return value + "b"; }
}
