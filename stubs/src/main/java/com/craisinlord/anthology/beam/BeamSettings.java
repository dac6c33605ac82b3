// Stand-in for Anthology's beam settings (com.craisinlord.anthology.beam.BeamSettings); inert.
package com.craisinlord.anthology.beam;

/**
 * The look and reach of a beam, as the positional values a caller gives (the first is its
 * range in blocks; destroyBlocks says whether it may break blocks). A value the level ignores.
 */
public record BeamSettings(double range, double d1, double d2, int i1, int i2, int i3, float f1, float f2,
                           float f3, float f4, int i4, double d3, float f5, float f6, int i5, float f7,
                           float f8, float f9, boolean destroyBlocks, boolean b2) {
}
