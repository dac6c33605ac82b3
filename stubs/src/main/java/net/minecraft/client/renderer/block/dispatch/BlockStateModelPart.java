// Stand-in for the game's piece of a block model (net.minecraft.client.renderer.block.dispatch.BlockStateModelPart).
package net.minecraft.client.renderer.block.dispatch;

import java.util.List;

import net.minecraft.client.resources.model.geometry.BakedQuad;
import net.minecraft.core.Direction;

import org.jspecify.annotations.Nullable;

public interface BlockStateModelPart {
    /** The quads facing a side, or (null) the ones not culled by any side. */
    List<BakedQuad> getQuads(@Nullable Direction side);
}
