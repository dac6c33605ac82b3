// Stand-in for the game's numeric NBT value (net.minecraft.nbt.NumericTag).
package net.minecraft.nbt;

import java.util.Optional;

public interface NumericTag extends Tag {
    Number box();

    @Override
    default Optional<Number> asNumber() { return Optional.of(box()); }
}
