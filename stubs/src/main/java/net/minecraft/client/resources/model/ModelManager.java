// Stand-in for the game's baked model holder (net.minecraft.client.resources.model.ModelManager).
package net.minecraft.client.resources.model;

/** Inert: no models are loaded, so every block state has the empty model. */
public class ModelManager {
    private final BlockStateModelSet blockStateModelSet = new BlockStateModelSet();

    public BlockStateModelSet getBlockStateModelSet() {
        return blockStateModelSet;
    }
}
