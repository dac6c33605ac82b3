// Stand-in for the game's baked model face (net.minecraft.client.resources.model.geometry.BakedQuad).
package net.minecraft.client.resources.model.geometry;

import net.minecraft.core.Direction;

import org.joml.Vector3fc;

/** Four vertices (positions and packed texture coordinates) facing a direction. */
public record BakedQuad(Vector3fc[] positions, long[] packedUVs, Direction direction) {
    public Vector3fc position(int vertex) {
        return positions[vertex];
    }

    public long packedUV(int vertex) {
        return packedUVs[vertex];
    }
}
