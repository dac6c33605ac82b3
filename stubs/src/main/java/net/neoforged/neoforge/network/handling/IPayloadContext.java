// Stand-in for the loader's payload handling context (net.neoforged.neoforge.network.handling.IPayloadContext).
package net.neoforged.neoforge.network.handling;

import java.util.concurrent.CompletableFuture;

import net.minecraft.world.entity.player.Player;

/** Where a payload arrived: the player (the sender on the server, the receiving player on the client). */
public interface IPayloadContext {
    Player player();

    /** Runs work on the main thread; handlers already run there, so it runs at once. */
    CompletableFuture<Void> enqueueWork(Runnable task);
}
