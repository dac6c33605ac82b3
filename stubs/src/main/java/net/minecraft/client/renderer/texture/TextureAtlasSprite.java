// Stand-in for the game's sprite on a texture atlas (net.minecraft.client.renderer.texture.TextureAtlasSprite).
package net.minecraft.client.renderer.texture;

/** A rectangle of an atlas, as texture coordinates. */
public class TextureAtlasSprite {
    private final float u0;
    private final float u1;
    private final float v0;
    private final float v1;

    public TextureAtlasSprite(float u0, float u1, float v0, float v1) {
        this.u0 = u0;
        this.u1 = u1;
        this.v0 = v0;
        this.v1 = v1;
    }

    public float getU0() {
        return u0;
    }

    public float getU1() {
        return u1;
    }

    public float getV0() {
        return v0;
    }

    public float getV1() {
        return v1;
    }
}
