// Stand-in for the game's chunk generator (net.minecraft.world.level.chunk.ChunkGenerator); world generation is inert.
package net.minecraft.world.level.chunk;

public abstract class ChunkGenerator {
}
