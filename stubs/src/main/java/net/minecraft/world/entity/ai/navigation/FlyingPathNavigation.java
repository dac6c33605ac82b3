// Stand-in for the game's flying navigation (net.minecraft.world.entity.ai.navigation.FlyingPathNavigation).
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;

/**
 * Flies through free cells: from a cell up, down, to each side, and diagonally on the level past
 * two open sides; a node counts as reached in three dimensions.
 */
public class FlyingPathNavigation extends PathNavigation {
    public FlyingPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    @Override
    protected List<Node> neighbours(Node n) {
        // At most ten moves, none diagonal up or down, unlike the game's flying node evaluator.
        List<Node> out = new ArrayList<>(10);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                if (dx == 0 && dz == 0) continue;
                if (fits(n.x + dx, n.y, n.z + dz) && (dx == 0 || dz == 0
                        || fits(n.x + dx, n.y, n.z) && fits(n.x, n.y, n.z + dz))) out.add(new Node(n.x + dx, n.y, n.z + dz));
            }
        }
        if (fits(n.x, n.y + 1, n.z)) out.add(new Node(n.x, n.y + 1, n.z));
        if (fits(n.x, n.y - 1, n.z)) out.add(new Node(n.x, n.y - 1, n.z));
        return out;
    }

    @Override
    protected boolean canBeAt(int x, int y, int z) {
        return fits(x, y, z);
    }

    @Override
    protected boolean straight(Node from, Node to) {
        return clearLine(from, to, false);
    }

    @Override
    public void tick() {
        // The game also runs stuck detection while following a path; this stub has none.
        if (isDone()) return;
        if (blocked()) recomputePath();
        if (isDone()) return;
        net.minecraft.world.phys.Vec3 node = at(path.getNextNode());
        if (mob.position().distanceToSqr(node) < Math.max(0.5, mob.getBbWidth() / 2.0)) {
            path.advance();
            if (path.isDone()) {
                stop();
                return;
            }
            node = at(path.getNextNode());
        }
        mob.getMoveControl().setWantedPosition(node.x, node.y, node.z, speedModifier);
    }
}
