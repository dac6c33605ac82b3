// Stand-in for the game's load/save problem collector (net.minecraft.util.ProblemReporter).
package net.minecraft.util;

public interface ProblemReporter {
    /** Drops every problem. */
    ProblemReporter DISCARDING = new ProblemReporter() {
        @Override
        public ProblemReporter forChild(PathElement child) { return this; }

        @Override
        public void report(Problem problem) {}
    };

    ProblemReporter forChild(PathElement child);

    void report(Problem problem);

    @FunctionalInterface
    interface PathElement {
        String get();
    }

    @FunctionalInterface
    interface Problem {
        String description();
    }
}
