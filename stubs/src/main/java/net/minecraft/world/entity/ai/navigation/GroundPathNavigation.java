// Stand-in for the game's walking navigation (net.minecraft.world.entity.ai.navigation.GroundPathNavigation).
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;

/**
 * Walks: a cell is one to stand in when the mob's height is free there and the block below holds
 * it up. From a cell the mob goes to each side on the level, a block up, or down a drop of at
 * most MAX_DROP; on the level also diagonally, past two open sides.
 */
public class GroundPathNavigation extends PathNavigation {
    private static final int MAX_DROP = 3;
    private boolean canOpenDoors;

    public GroundPathNavigation(Mob mob, Level level) {
        super(mob, level);
    }

    public void setCanOpenDoors(boolean canOpenDoors) {
        this.canOpenDoors = canOpenDoors;
    }

    public boolean canOpenDoors() {
        return canOpenDoors;
    }

    @Override
    protected List<Node> neighbours(Node n) {
        List<Node> out = new ArrayList<>(8);
        for (int dx = -1; dx <= 1; dx++) {
            for (int dz = -1; dz <= 1; dz++) {
                int x = n.x + dx, z = n.z + dz;
                if (dx != 0 && dz != 0) {
                    if (canBeAt(x, n.y, z) && fits(x, n.y, n.z) && fits(n.x, n.y, z)) out.add(new Node(x, n.y, z));
                } else if (dx != 0 || dz != 0) {
                    if (canBeAt(x, n.y, z)) {
                        out.add(new Node(x, n.y, z));
                    } else if (canBeAt(x, n.y + 1, z) && fits(n.x, n.y + 1, n.z)) {
                        out.add(new Node(x, n.y + 1, z));
                    } else if (fits(x, n.y, z)) {
                        for (int y = n.y - 1; y >= n.y - MAX_DROP && fits(x, y, z); y--) {
                            if (canBeAt(x, y, z)) {
                                out.add(new Node(x, y, z));
                                break;
                            }
                        }
                    }
                }
            }
        }
        return out;
    }

    @Override
    protected boolean canBeAt(int x, int y, int z) {
        return fits(x, y, z) && held(x, y, z);
    }

    /** Only on the level, over ground all the way. */
    @Override
    protected boolean straight(Node from, Node to) {
        return from.y == to.y && clearLine(from, to, true);
    }
}
