// Stand-in for Anthology's beam render types (com.craisinlord.anthology.beam.client.BeamRenderTypes); inert.
package com.craisinlord.anthology.beam.client;

import net.minecraft.client.renderer.rendertype.RenderType;
import net.minecraft.client.renderer.rendertype.RenderTypes;
import net.minecraft.resources.Identifier;

public final class BeamRenderTypes {
    private BeamRenderTypes() {}

    /** A see-through render type of the beam texture. */
    public static RenderType beam(Identifier texture) {
        return RenderTypes.entityTranslucent(texture);
    }
}
