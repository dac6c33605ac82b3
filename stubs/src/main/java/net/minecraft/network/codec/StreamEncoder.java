// Stand-in for the game's stream encoder (net.minecraft.network.codec.StreamEncoder).
package net.minecraft.network.codec;

@FunctionalInterface
public interface StreamEncoder<O, T> {
    void encode(O buffer, T value);
}
