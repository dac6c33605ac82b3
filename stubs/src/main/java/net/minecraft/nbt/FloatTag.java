// Stand-in for the game's float NBT value (net.minecraft.nbt.FloatTag).
package net.minecraft.nbt;

import java.io.DataOutput;
import java.io.IOException;

public record FloatTag(float value) implements NumericTag {
    /**
     * Each call makes a new tag here, while the game returns its shared zero tag for 0.0f.
     */
    public static FloatTag valueOf(float value) { return new FloatTag(value); }

    @Override
    public byte getId() { return TAG_FLOAT; }

    @Override
    public FloatTag copy() { return this; }

    @Override
    public void write(DataOutput out) throws IOException { out.writeFloat(value); }

    @Override
    public Number box() { return value; }

    @Override
    public String toString() { return value + "f"; }
}
