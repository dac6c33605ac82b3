// Stand-in for the game's structured save-data reader (net.minecraft.world.level.storage.ValueInput).
package net.minecraft.world.level.storage;

import com.mojang.serialization.Codec;
import java.util.Optional;
import net.minecraft.core.HolderLookup;

/**
 * A subset of the game's ValueInput: getByteOr and getShortOr, for instance, are absent.
 */
public interface ValueInput {
    <T> Optional<T> read(String name, Codec<T> codec);

    Optional<ValueInput> child(String name);

    ValueInputList childrenListOrEmpty(String name);

    boolean getBooleanOr(String name, boolean dflt);

    int getIntOr(String name, int dflt);

    long getLongOr(String name, long dflt);

    float getFloatOr(String name, float dflt);

    double getDoubleOr(String name, double dflt);

    Optional<String> getString(String name);

    String getStringOr(String name, String dflt);

    Optional<int[]> getIntArray(String name);

    HolderLookup.Provider lookup();

    interface ValueInputList extends Iterable<ValueInput> {
        boolean isEmpty();
    }
}
