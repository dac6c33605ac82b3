// Stand-in for the game's mob navigation (net.minecraft.world.entity.ai.navigation.PathNavigation).
package net.minecraft.world.entity.ai.navigation;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.PriorityQueue;
import net.minecraft.core.BlockPos;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.pathfinder.Node;
import net.minecraft.world.level.pathfinder.Path;
import net.minecraft.world.phys.Vec3;
import org.jspecify.annotations.Nullable;

/**
 * Moves a mob along a path by steering its move control. A path is searched over the block grid
 * (A*, through the cells the walking or flying navigation lets the mob move between, at most
 * NODE_BUDGET cells looked at); it leads to the target or, when the search can't get there, to
 * the cell nearest to it that it found. Straight stretches are then walked as one.
 */
public abstract class PathNavigation {
    /** The most cells one search takes from its open list. */
    private static final int NODE_BUDGET = 2048;
    /**
     * How much more the distance still to go weighs than the way already come: the search heads
     * for the target rather than trying every way of the same length (the path may come out a
     * little longer than the shortest, which the straight stretches make up for).
     */
    private static final double GREED = 1.5;
    protected final Mob mob;
    protected final Level level;
    protected @Nullable Path path;
    protected double speedModifier;
    private @Nullable BlockPos targetPos;
    private int reachRange;
    private boolean canFloat;

    public PathNavigation(Mob mob, Level level) {
        this.mob = mob;
        this.level = level;
    }

    public void setCanFloat(boolean canFloat) {
        this.canFloat = canFloat;
    }

    public boolean canFloat() {
        return canFloat;
    }

    public @Nullable Path createPath(double x, double y, double z, int reach) {
        return createPath(BlockPos.containing(x, y, z), reach);
    }

    public @Nullable Path createPath(Entity entity, int reach) {
        return createPath(entity.blockPosition(), reach);
    }

    /** A path towards the target; null when the target is not a place to be. */
    public @Nullable Path createPath(BlockPos target, int reach) {
        if (!level.isInWorldBounds(target)) return null;
        targetPos = target.immutable();
        reachRange = reach;
        return search(targetPos, reach);
    }

    private record Open(Node node, double cost, double estimate) {}

    /**
     * A* from the mob's cell. It stops on the target, or, when the mob can't be there, at a cell
     * within one block of it (if reach allows); failing that, the path leads to the cell nearest
     * the target the budget let it find, and reaches the target only if that cell is within reach.
     */
    private Path search(BlockPos target, int reach) {
        int close = canBeAt(target.getX(), target.getY(), target.getZ()) ? 0 : Math.min(reach, 1);
        Node start = here();
        Map<Node, Double> cost = new HashMap<>();
        Map<Node, Node> from = new HashMap<>();
        // Of equal estimates, the one furthest along first: open ground then takes no detours.
        PriorityQueue<Open> open = new PriorityQueue<>(Comparator.comparingDouble(Open::estimate)
                .thenComparing(Comparator.comparingDouble(Open::cost).reversed()));
        cost.put(start, 0.0);
        open.add(new Open(start, 0.0, distance(start, target)));
        Node best = start;
        for (int looked = 0; !open.isEmpty() && looked < NODE_BUDGET; looked++) {
            Open o = open.poll();
            Node n = o.node();
            if (o.cost() > cost.get(n)) continue;
            if (distance(n, target) < distance(best, target)) best = n;
            if (n.asBlockPos().distManhattan(target) <= close) {
                best = n;
                break;
            }
            for (Node next : neighbours(n)) {
                double c = o.cost() + distance(n, next);
                Double known = cost.get(next);
                if (known != null && known <= c) continue;
                cost.put(next, c);
                from.put(next, n);
                open.add(new Open(next, c, c + GREED * distance(next, target)));
            }
        }
        // The nodes where the way turns, then straight stretches: from each kept node on to the
        // farthest turn the mob can go straight to.
        List<Node> nodes = new ArrayList<>();
        for (Node n = best; n != null; n = from.get(n)) {
            Node after = nodes.isEmpty() ? null : nodes.get(nodes.size() - 1);
            Node before = from.get(n);
            if (after == null || before == null || n.x - before.x != after.x - n.x || n.y - before.y != after.y - n.y
                    || n.z - before.z != after.z - n.z) nodes.add(n);
        }
        Collections.reverse(nodes);
        List<Node> kept = new ArrayList<>(List.of(start));
        for (int i = 0; i < nodes.size() - 1; ) {
            int j = i + 1;
            while (j + 1 < nodes.size() && straight(nodes.get(i), nodes.get(j + 1))) j++;
            kept.add(nodes.get(j));
            i = j;
        }
        return new Path(kept, target, best.asBlockPos().distManhattan(target) <= reach);
    }

    private double distance(Node a, BlockPos b) {
        return at(a).distanceTo(Vec3.atBottomCenterOf(b));
    }

    private double distance(Node a, Node b) {
        return at(a).distanceTo(at(b));
    }

    /** How many blocks across the mob's box takes: its width, rounded up. */
    private int across() {
        return Math.max(1, Mth.ceil(mob.getBbWidth()));
    }

    /**
     * Where the mob's feet are at a node: the centre of the node's cell when the mob is an odd
     * number of blocks across, the cell's corner when even, so a two-block-wide body fits a
     * two-block-wide way.
     */
    protected Vec3 at(Node n) {
        double off = across() % 2 == 1 ? 0.5 : 0.0;
        return new Vec3(n.x + off, n.y, n.z + off);
    }

    /** The node the mob is at. */
    protected Node here() {
        double off = across() % 2 == 1 ? 0.5 : 0.0;
        return new Node(Mth.floor(mob.getX() + 0.5 - off), Mth.floor(mob.getY()), Mth.floor(mob.getZ() + 0.5 - off));
    }

    /** Whether the mob can be at the cell (stand there, or hover). */
    protected abstract boolean canBeAt(int x, int y, int z);

    /** The cells the mob can get to from a cell in one step. */
    protected abstract List<Node> neighbours(Node from);

    /** Whether the mob can go in a straight line from one cell to another. */
    protected abstract boolean straight(Node from, Node to);

    /** Whether the mob's box fits with its feet at the node: no block it collides with, no fluid. */
    protected boolean fits(int x, int y, int z) {
        int lo = -across() / 2;
        for (int dx = lo; dx < lo + across(); dx++) {
            for (int dz = lo; dz < lo + across(); dz++) {
                if (!free(x + dx, y, z + dz)) return false;
            }
        }
        return true;
    }

    /** Whether the column of the mob's height from the cell up is free of solid blocks and fluids. */
    private boolean free(int x, int y, int z) {
        for (int i = 0; i < Mth.ceil(mob.getBbHeight()); i++) {
            BlockPos p = new BlockPos(x, y + i, z);
            if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty() || !level.getFluidState(p).isEmpty()) {
                return false;
            }
        }
        return true;
    }

    /** Whether a block under the mob's box at the node holds it up. */
    protected boolean held(int x, int y, int z) {
        int lo = -across() / 2;
        for (int dx = lo; dx < lo + across(); dx++) {
            for (int dz = lo; dz < lo + across(); dz++) {
                BlockPos p = new BlockPos(x + dx, y - 1, z + dz);
                if (!level.getBlockState(p).getCollisionShape(level, p).isEmpty()) return true;
            }
        }
        return false;
    }

    /**
     * Whether the mob's box fits all along the line between two nodes, and, for a walker, whether
     * the ground holds it up all the way.
     */
    protected boolean clearLine(Node from, Node to, boolean onGround) {
        Vec3 a = at(from);
        Vec3 b = at(to);
        double half = mob.getBbWidth() / 2.0;
        int steps = Mth.ceil(a.distanceTo(b) * 2.0);
        for (int s = 0; s <= steps; s++) {
            Vec3 p = a.lerp(b, (double) s / steps);
            int y = Mth.floor(p.y);
            for (int x = Mth.floor(p.x - half); x <= Mth.floor(p.x + half - 1.0E-3); x++) {
                for (int z = Mth.floor(p.z - half); z <= Mth.floor(p.z + half - 1.0E-3); z++) {
                    if (!free(x, y, z)) return false;
                }
            }
            BlockPos under = BlockPos.containing(p.x, y - 1, p.z);
            if (onGround && level.getBlockState(under).getCollisionShape(level, under).isEmpty()) return false;
        }
        return true;
    }

    public boolean moveTo(double x, double y, double z, double speed) {
        return moveTo(createPath(x, y, z, 1), speed);
    }

    public boolean moveTo(double x, double y, double z, int reach, double speed) {
        return moveTo(createPath(x, y, z, reach), speed);
    }

    public boolean moveTo(Entity entity, double speed) {
        return moveTo(createPath(entity, 1), speed);
    }

    public boolean moveTo(@Nullable Path path, double speed) {
        if (path == null) {
            this.path = null;
            return false;
        }
        this.path = path;
        this.speedModifier = speed;
        if (path.isDone()) {
            this.path = null;
            return false;
        }
        return true;
    }

    public @Nullable Path getPath() {
        return path;
    }

    public void recomputePath() {
        if (targetPos != null && path != null) moveTo(createPath(targetPos, reachRange), speedModifier);
    }

    /**
     * Steers towards the next node; a node counts as reached within half a block sideways. A node
     * that a block now fills is walked around: the path is searched again.
     */
    public void tick() {
        if (isDone()) return;
        if (blocked()) recomputePath();
        if (isDone()) return;
        Vec3 node = at(path.getNextNode());
        double dx = node.x - mob.getX();
        double dz = node.z - mob.getZ();
        double dy = node.y - mob.getY();
        double reach = Math.max(0.5, mob.getBbWidth() / 2.0);
        if (dx * dx + dz * dz < reach * reach && Math.abs(dy) < 1.0 + mob.maxUpStep()) {
            path.advance();
            if (path.isDone()) {
                stop();
                return;
            }
            node = at(path.getNextNode());
        }
        mob.getMoveControl().setWantedPosition(node.x, node.y, node.z, speedModifier);
    }

    /** Whether the next node, away from where the mob stands, no longer has room for it. */
    protected boolean blocked() {
        Node next = path.getNextNode();
        return !next.equals(here()) && !fits(next.x, next.y, next.z);
    }

    public boolean isDone() {
        return path == null || path.isDone();
    }

    public boolean isInProgress() {
        return !isDone();
    }

    public void stop() {
        path = null;
    }

}
