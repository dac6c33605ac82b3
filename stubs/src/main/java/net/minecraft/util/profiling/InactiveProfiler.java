// Stand-in for the game's no-op profiler (net.minecraft.util.profiling.InactiveProfiler).
package net.minecraft.util.profiling;

public final class InactiveProfiler implements ProfilerFiller {
    public static final InactiveProfiler INSTANCE = new InactiveProfiler();

    private InactiveProfiler() {}

    @Override
    public void push(String name) {}

    @Override
    public void pop() {}
}
