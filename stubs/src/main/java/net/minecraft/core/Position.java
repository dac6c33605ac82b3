// Stand-in for the game's double-precision position view (net.minecraft.core.Position).
package net.minecraft.core;

public interface Position {
    double x();

    double y();

    double z();
}
