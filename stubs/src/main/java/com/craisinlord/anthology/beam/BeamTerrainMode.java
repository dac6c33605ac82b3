// Stand-in for Anthology's beam terrain mode (com.craisinlord.anthology.beam.BeamTerrainMode); inert.
package com.craisinlord.anthology.beam;

/** What a beam does to the blocks it passes: nothing, or destroy them. */
public enum BeamTerrainMode {
    NONE,
    DESTROY
}
