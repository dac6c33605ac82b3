// Stand-in for the game's shape combination operator (net.minecraft.world.phys.shapes.BooleanOp).
package net.minecraft.world.phys.shapes;

/**
 * Six of the game's sixteen operators only.
 */
public interface BooleanOp {
    BooleanOp FALSE = (a, b) -> false;
    BooleanOp OR = (a, b) -> a || b;
    BooleanOp AND = (a, b) -> a && b;
    BooleanOp ONLY_FIRST = (a, b) -> a && !b;
    BooleanOp ONLY_SECOND = (a, b) -> b && !a;
    BooleanOp NOT_SAME = (a, b) -> a != b;

    boolean apply(boolean first, boolean second);
}
