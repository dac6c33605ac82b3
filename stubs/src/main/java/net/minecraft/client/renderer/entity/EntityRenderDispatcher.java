// Stand-in for the game's entity render dispatcher (net.minecraft.client.renderer.entity.EntityRenderDispatcher).
package net.minecraft.client.renderer.entity;

import net.minecraft.client.Camera;
import net.minecraft.client.Options;

/** Inert: the view settings that entity renderers read. */
public class EntityRenderDispatcher {
    public final Options options;
    public final Camera camera = new Camera();

    public EntityRenderDispatcher(Options options) {
        this.options = options;
    }
}
