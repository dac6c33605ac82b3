// Stand-in for the game's texture coordinate pair (net.minecraft.client.model.geom.builders.UVPair).
package net.minecraft.client.model.geom.builders;

/** A (u, v) pair; packed, u is the high and v the low 32 bits of a long. */
public record UVPair(float u, float v) {
    public static long pack(float u, float v) {
        return (long) Float.floatToIntBits(u) << 32 | Float.floatToIntBits(v) & 0xFFFFFFFFL;
    }

    public static float unpackU(long packed) {
        return Float.intBitsToFloat((int) (packed >>> 32));
    }

    public static float unpackV(long packed) {
        return Float.intBitsToFloat((int) packed);
    }
}
