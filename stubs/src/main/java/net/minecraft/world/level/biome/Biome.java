// Stand-in for the game's biome (net.minecraft.world.level.biome.Biome): inert, biomes don't run here.
package net.minecraft.world.level.biome;

public final class Biome {
    public static final Biome PLAINS = new Biome();

    private Biome() {
    }
}
