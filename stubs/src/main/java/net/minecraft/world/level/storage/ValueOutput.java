// Stand-in for the game's structured save-data writer (net.minecraft.world.level.storage.ValueOutput).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;

/**
 * A subset of the game's ValueOutput: putByte and putShort are absent.
 */
public interface ValueOutput {
    <T> void store(String name, Codec<T> codec, T value);

    void putBoolean(String name, boolean v);

    void putInt(String name, int v);

    void putLong(String name, long v);

    void putFloat(String name, float v);

    void putDouble(String name, double v);

    void putString(String name, String v);

    void putIntArray(String name, int[] v);

    ValueOutput child(String name);

    ValueOutputList childrenList(String name);

    interface ValueOutputList {
        ValueOutput addChild();

        boolean isEmpty();
    }
}
