// Stand-in for the game's prepare-then-apply reload listener (net.minecraft.server.packs.resources.SimplePreparableReloadListener).
package net.minecraft.server.packs.resources;

import java.util.concurrent.CompletableFuture;
import java.util.concurrent.Executor;
import net.minecraft.util.profiling.InactiveProfiler;
import net.minecraft.util.profiling.ProfilerFiller;

/**
 * Both prepare and apply always get InactiveProfiler, so nothing they profile is recorded.
 */
public abstract class SimplePreparableReloadListener<T> implements PreparableReloadListener {
    @Override
    public final CompletableFuture<Void> reload(SharedState state, Executor backgroundExecutor, PreparationBarrier barrier,
                                                Executor gameExecutor) {
        ResourceManager manager = state.resourceManager();
        return CompletableFuture.supplyAsync(() -> prepare(manager, InactiveProfiler.INSTANCE), backgroundExecutor)
                .thenCompose(barrier::wait)
                .thenAcceptAsync(prepared -> apply(prepared, manager, InactiveProfiler.INSTANCE), gameExecutor);
    }

    protected abstract T prepare(ResourceManager manager, ProfilerFiller profiler);

    protected abstract void apply(T prepared, ResourceManager manager, ProfilerFiller profiler);
}
