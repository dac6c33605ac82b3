// Stand-in for the game's render type (net.minecraft.client.renderer.rendertype.RenderType).
package net.minecraft.client.renderer.rendertype;

/** Inert: a named way of drawing (pipeline and textures). */
public final class RenderType {
    private final String name;
    private final RenderSetup setup;

    private RenderType(String name, RenderSetup setup) {
        this.name = name;
        this.setup = setup;
    }

    public static RenderType create(String name, RenderSetup setup) {
        return new RenderType(name, setup);
    }

    @Override
    public String toString() {
        return name + "[" + setup + "]";
    }
}
