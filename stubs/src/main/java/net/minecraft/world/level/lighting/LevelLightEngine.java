// Stand-in for the game's light engine (net.minecraft.world.level.lighting.LevelLightEngine): inert, light is not computed here.
package net.minecraft.world.level.lighting;

public final class LevelLightEngine {
    public static final LevelLightEngine INERT = new LevelLightEngine();

    private LevelLightEngine() {
    }
}
