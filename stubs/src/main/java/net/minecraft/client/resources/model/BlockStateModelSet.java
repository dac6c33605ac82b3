// Stand-in for the game's block state to model map (net.minecraft.client.resources.model.BlockStateModelSet).
package net.minecraft.client.resources.model;

import java.util.List;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.client.renderer.block.dispatch.BlockStateModel;
import net.minecraft.client.renderer.block.dispatch.BlockStateModelPart;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.util.RandomSource;
import net.minecraft.world.level.block.state.BlockState;

/** Inert: every state maps to the missing model, which has no parts and the whole atlas as particle. */
public class BlockStateModelSet {
    private static final Material MISSING = new Material(Identifier.withDefaultNamespace("textures/atlas/blocks.png"),
            Identifier.withDefaultNamespace("missingno"), new TextureAtlasSprite(0f, 1f, 0f, 1f));
    private static final BlockStateModel MISSING_MODEL = new BlockStateModel() {
        @Override
        public void collectParts(BlockAndTintGetter level, BlockPos pos, BlockState state, RandomSource random,
                                 List<BlockStateModelPart> parts) {}

        @Override
        public Material particleMaterial(BlockAndTintGetter level, BlockPos pos, BlockState state) {
            return MISSING;
        }
    };

    public BlockStateModel get(BlockState state) {
        return MISSING_MODEL;
    }
}
