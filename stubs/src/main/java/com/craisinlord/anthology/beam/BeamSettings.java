// Stand-in for Anthology's beam settings (com.craisinlord.anthology.beam.BeamSettings).
package com.craisinlord.anthology.beam;

/**
 * The look and reach of a beam, as the positional values a caller gives. The controller reads the
 * range, the terrain radius, the per-tick block budget, the resistance limit, destroyBlocks and
 * keepBlockEntities; the other values (the lance's timings, widths and knockback) shape only how
 * the beam looks, which is inert here, and keep the generic names of what they hold.
 */
public record BeamSettings(double range, double d1, double d2, int durationTicks, int travelTicks, int cooldownTicks,
                           float pathRadius, float impactRadius, float f3, float knockback, int i4, double d3, float f5,
                           float terrainRadius, int maxTerrainMutations, float f7, float f8,
                           float maxTerrainResistance, boolean destroyBlocks, boolean keepBlockEntities) {
}
