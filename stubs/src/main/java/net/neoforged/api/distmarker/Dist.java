// Stand-in for the loader's physical side marker (net.neoforged.api.distmarker.Dist).
package net.neoforged.api.distmarker;

public enum Dist {
    CLIENT,
    DEDICATED_SERVER
}
