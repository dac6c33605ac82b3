// Stand-in for the game's navigation path (net.minecraft.world.level.pathfinder.Path): nodes walked in order.
package net.minecraft.world.level.pathfinder;

import java.util.List;
import net.minecraft.core.BlockPos;
import org.jspecify.annotations.Nullable;

public class Path {
    private final List<Node> nodes;
    private final BlockPos target;
    private final boolean reached;
    private int nextNodeIndex;

    public Path(List<Node> nodes, BlockPos target, boolean reached) {
        // Copies the list unmodifiably, unlike the game's Path, which keeps the caller's list
        // itself.
        this.nodes = List.copyOf(nodes);
        this.target = target;
        this.reached = reached;
    }

    public @Nullable Node getEndNode() {
        return nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
    }

    public Node getNextNode() {
        return nodes.get(nextNodeIndex);
    }

    public BlockPos getNextNodePos() {
        return getNextNode().asBlockPos();
    }

    public void advance() {
        nextNodeIndex++;
    }

    public boolean isDone() {
        return nextNodeIndex >= nodes.size();
    }

    public BlockPos getTarget() {
        return target;
    }

    /** Whether the path ends within the reach asked of its target. */
    public boolean canReach() {
        return reached;
    }

}
