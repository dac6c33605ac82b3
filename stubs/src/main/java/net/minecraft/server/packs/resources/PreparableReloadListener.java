// Stand-in for the game's two-phase data reload listener (net.minecraft.server.packs.resources.PreparableReloadListener).
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;

public interface PreparableReloadListener {
    /**
     * Prepares on the background executor, waits at the barrier (until every listener prepared), then
     * applies on the game executor.
     */
    CompletableFuture<Void> reload(SharedState state, Executor backgroundExecutor, PreparationBarrier barrier,
                                   Executor gameExecutor);

    /** What a reload shares with its listeners. */
    final class SharedState {
        private final ResourceManager resourceManager;

        public SharedState(ResourceManager resourceManager) {
            this.resourceManager = resourceManager;
        }

        public ResourceManager resourceManager() {
            return resourceManager;
        }
    }

    @FunctionalInterface
    interface PreparationBarrier {
        <T> CompletableFuture<T> wait(T preparations);
    }
}
