// Stand-in for the game's section profiler (net.minecraft.util.profiling.ProfilerFiller); nothing is measured.
package net.minecraft.util.profiling;

public interface ProfilerFiller {
    void push(String name);

    void pop();

    default void popPush(String name) {
        pop();
        push(name);
    }
}
