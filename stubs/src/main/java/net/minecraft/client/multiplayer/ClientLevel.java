// Stand-in for the game's client-side level (net.minecraft.client.multiplayer.ClientLevel).
package net.minecraft.client.multiplayer;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.client.renderer.block.BlockAndTintGetter;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.item.crafting.RecipeAccess;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.storage.TagValueInput;
import org.jspecify.annotations.Nullable;

/**
 * The client's level in the single-player stand-in: a client-side view of the integrated
 * server's level, reading the same blocks and entities (what the game's network sync would have
 * copied). Block entities are the client's own copies, made from the server's update tag when
 * first asked for and reloaded from it on each sendBlockUpdated (the game's block entity data
 * packet). Biomes and light are the server level's (inert).
 */
public class ClientLevel extends Level implements BlockAndTintGetter {
    private final Level serverLevel;
    /** Per position: the server's block entity and the client's copy of it. */
    private final Map<BlockPos, Copy> copies = new HashMap<>();

    private record Copy(BlockEntity server, BlockEntity client) {
    }

    public ClientLevel(Level serverLevel) {
        super(serverLevel, true);
        this.serverLevel = serverLevel;
        data.blockUpdates = this::blockUpdated;
    }

    @Override
    public @Nullable BlockEntity getBlockEntity(BlockPos pos) {
        BlockEntity server = super.getBlockEntity(pos);
        Copy copy = copies.get(pos);
        if (copy != null && copy.server() != server) {
            copies.remove(pos);
            copy.client().setRemoved();
            copy = null;
        }
        if (server == null) return null;
        if (copy == null) {
            BlockEntity client = server.getType().create(pos.immutable(), server.getBlockState());
            if (client == null) return null;
            client.setLevel(this);
            load(client, server);
            client.onLoad();
            copy = new Copy(server, client);
            copies.put(pos.immutable(), copy);
        }
        if (copy.client().getBlockState() != server.getBlockState()) copy.client().setBlockState(server.getBlockState());
        return copy.client();
    }

    /** The server sent the block entity's update tag: the client's copy (if made) takes it. */
    private void blockUpdated(BlockPos pos) {
        Copy copy = copies.get(pos);
        if (copy != null && copy.server() == super.getBlockEntity(pos)) load(copy.client(), copy.server());
    }

    private void load(BlockEntity client, BlockEntity server) {
        CompoundTag tag = server.getUpdateTag(registryAccess());
        client.loadWithComponents(TagValueInput.create(ProblemReporter.DISCARDING, registryAccess(), tag));
    }

    /** The recipes the server sent: the server's own. */
    @Override
    public RecipeAccess recipeAccess() {
        return serverLevel.recipeAccess();
    }
}
