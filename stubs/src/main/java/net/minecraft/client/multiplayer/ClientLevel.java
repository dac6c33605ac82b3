// Stand-in for the game's client-side level (net.minecraft.client.multiplayer.ClientLevel).
package net.minecraft.client.multiplayer;

import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.world.item.crafting.RecipeAccess;
import net.minecraft.world.level.Level;

/**
 * The client's level in the single-player stand-in: a client-side view of the integrated
 * server's level, reading the same blocks, block entities and entities (what the game's network
 * sync would have copied). Biomes and light are the server level's (inert).
 */
public class ClientLevel extends Level implements BlockAndTintGetter {
    private final Level serverLevel;

    public ClientLevel(Level serverLevel) {
        super(serverLevel, true);
        this.serverLevel = serverLevel;
    }

    /** The recipes the server sent: the server's own. */
    @Override
    public RecipeAccess recipeAccess() {
        return serverLevel.recipeAccess();
    }
}
