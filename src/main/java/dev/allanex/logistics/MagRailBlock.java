/*
 * Keeps magnetic rail blocks shaped to fit the track around them and answers which track blocks
 * join which. Each shape is described by its two ends (a direction plus a raised flag), and
 * rotation, mirroring, survival checks and link finding are all worked out from those ends. On
 * first placement and on neighbour updates, a temporary Track object reads the world, picks a
 * shape from the rails that will accept it, writes the block, and then reshapes the neighbours it
 * now points at. Stations count as track with a fixed straight shape. links and connected answer
 * graph questions from loaded blocks without changing anything.
 */
package dev.allanex.logistics;

import dev.allanex.registry.MachineBlock;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.context.BlockPlaceContext;
import net.minecraft.world.level.BlockGetter;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.LevelReader;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Mirror;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.StateDefinition;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.block.state.properties.EnumProperty;
import net.minecraft.world.level.block.state.properties.RailShape;
import net.minecraft.world.level.redstone.Orientation;
import net.minecraft.world.phys.shapes.CollisionContext;
import net.minecraft.world.phys.shapes.VoxelShape;

import org.jspecify.annotations.Nullable;

/**
 * The rail block. Shapes are straight, ascending or curved. Connections are computed
 * analytically from the shape of each track block.
 */
public class MagRailBlock extends Block {

    /**
     * Uses the standard rail-shape property, so the ten RailShape values are the only possible
     * states and ends() covers each of them.
     */
    public static final EnumProperty<RailShape> SHAPE = BlockStateProperties.RAIL_SHAPE;

    /**
     * Box sizes are in pixels (0 to 16 per block): flat track is 2 pixels high, and sloped track
     * is 8, half a block.
     */
    private static final VoxelShape FLAT = Block.box(0, 0, 0, 16, 2, 16);
    private static final VoxelShape SLOPE = Block.box(0, 0, 0, 16, 8, 16);

    /** One end of a track: a horizontal direction plus whether that end is one block higher. */
    public record End(Direction dir, boolean up) {}

    public MagRailBlock(BlockBehaviour.Properties props) {
        super(props);
        registerDefaultState(stateDefinition.any().setValue(SHAPE, RailShape.NORTH_SOUTH));
    }

    @Override
    protected void createBlockStateDefinition(StateDefinition.Builder<Block, BlockState> builder) {
        builder.add(SHAPE);
    }

    @Override
    protected VoxelShape getShape(BlockState state, BlockGetter level, BlockPos pos, CollisionContext ctx) {
        return state.getValue(SHAPE).isSlope() ? SLOPE : FLAT;
    }

    @Override
    public @Nullable BlockState getStateForPlacement(BlockPlaceContext ctx) {
        // Chooses a straight shape along the placer's facing axis; for example, facing east is the
        // X axis, so EAST_WEST. onPlace then reshapes the rail from its neighbours, using this
        // shape as the fallback.
        return defaultBlockState().setValue(SHAPE,
                ctx.getHorizontalDirection().getAxis() == Direction.Axis.X
                        ? RailShape.EAST_WEST : RailShape.NORTH_SOUTH);
    }

    @Override
    protected boolean canSurvive(BlockState state, LevelReader level, BlockPos pos) {
        if (!level.getBlockState(pos.below()).isFaceSturdy(level, pos.below(), Direction.UP)) return false;
        RailShape s = state.getValue(SHAPE);
        if (!s.isSlope()) return true;
        // Every ascending shape has exactly one raised end, so orElseThrow cannot fail here. For
        // ASCENDING_EAST the raised end is EAST, so the block east of the rail must also have a
        // sturdy top.
        Direction high = ends(s).stream().filter(End::up).findFirst().orElseThrow().dir();
        BlockPos side = pos.relative(high);
        return level.getBlockState(side).isFaceSturdy(level, side, Direction.UP);
    }

    @Override
    protected void onPlace(BlockState state, Level level, BlockPos pos, BlockState oldState, boolean movedByPiston) {
        super.onPlace(state, level, pos, oldState, movedByPiston);
        if (!(level instanceof ServerLevel)) return;
        // Only a newly placed rail (old state was some other block) runs full neighbour-based
        // shaping; a shape change on an existing rail only signals MagRailLine.
        if (!oldState.is(this)) {
            new Track(level, pos, state).place(true, state.getValue(SHAPE));
            MagRailLine.changed();
        } else if (oldState.getValue(SHAPE) != state.getValue(SHAPE)) {
            MagRailLine.changed();
        }
    }

    @Override
    protected void affectNeighborsAfterRemoval(BlockState state, ServerLevel level, BlockPos pos, boolean movedByPiston) {
        super.affectNeighborsAfterRemoval(state, level, pos, movedByPiston);
        MagRailLine.changed();
    }

    @Override
    protected void neighborChanged(BlockState state, Level level, BlockPos pos, Block neighbor,
                                   @Nullable Orientation orientation, boolean movedByPiston) {
        if (!(level instanceof ServerLevel)) return;
        // destroyBlock with true drops the rail as an item once its support is gone.
        if (!canSurvive(state, level, pos)) {
            level.destroyBlock(pos, true);
            return;
        }
        // Pruning drops the ends whose neighbour does not point back; fewer than two left means
        // this rail has a free end to reshape. A fresh Track is built so place starts from the
        // unpruned end list.
        Track t = new Track(level, pos, state);
        t.removeSoftConnections();
        if (t.connections.size() < 2) {
            new Track(level, pos, state).place(false, state.getValue(SHAPE));
        }
    }

    @Override
    protected BlockState rotate(BlockState state, Rotation rotation) {
        RailShape s = state.getValue(SHAPE);
        // Rotation turns each end's direction and keeps its raised flag, then looks up the
        // matching shape. For example, ASCENDING_EAST (west low, east high) rotated clockwise 90
        // gives north low, south high, which is ASCENDING_SOUTH.
        List<End> e = ends(s);
        return state.setValue(SHAPE, shapeOf(
                new End(rotation.rotate(e.get(0).dir()), e.get(0).up()),
                new End(rotation.rotate(e.get(1).dir()), e.get(1).up())));
    }

    @Override
    protected BlockState mirror(BlockState state, Mirror mirror) {
        RailShape s = state.getValue(SHAPE);
        // Same approach as rotate; a mirror that swaps east and west turns SOUTH_EAST into
        // SOUTH_WEST, and the raised flag stays on its end.
        List<End> e = ends(s);
        return state.setValue(SHAPE, shapeOf(
                new End(mirror.mirror(e.get(0).dir()), e.get(0).up()),
                new End(mirror.mirror(e.get(1).dir()), e.get(1).up())));
    }

    /** The two ends a shape joins. */
    public static List<End> ends(RailShape s) {
        // The up flag marks the end one block higher: ASCENDING_NORTH climbs toward the north. End
        // order carries no meaning, because shapeOf matches ends with contains.
        return switch (s) {
            case NORTH_SOUTH -> List.of(new End(Direction.NORTH, false), new End(Direction.SOUTH, false));
            case EAST_WEST -> List.of(new End(Direction.WEST, false), new End(Direction.EAST, false));
            case ASCENDING_EAST -> List.of(new End(Direction.WEST, false), new End(Direction.EAST, true));
            case ASCENDING_WEST -> List.of(new End(Direction.WEST, true), new End(Direction.EAST, false));
            case ASCENDING_NORTH -> List.of(new End(Direction.NORTH, true), new End(Direction.SOUTH, false));
            case ASCENDING_SOUTH -> List.of(new End(Direction.NORTH, false), new End(Direction.SOUTH, true));
            case SOUTH_EAST -> List.of(new End(Direction.EAST, false), new End(Direction.SOUTH, false));
            case SOUTH_WEST -> List.of(new End(Direction.WEST, false), new End(Direction.SOUTH, false));
            case NORTH_WEST -> List.of(new End(Direction.WEST, false), new End(Direction.NORTH, false));
            case NORTH_EAST -> List.of(new End(Direction.EAST, false), new End(Direction.NORTH, false));
        };
    }

    /** The shape joining two ends (used after rotate/mirror). */
    public static RailShape shapeOf(End a, End b) {
        // Scans all ten shapes; each pair of distinct ends belongs to at most one shape, so the
        // first match is the only one. Pairs no shape has, such as two raised ends or two ends on
        // the same side, reach the throw.
        for (RailShape s : RailShape.values()) {
            List<End> e = ends(s);
            if (e.contains(a) && e.contains(b)) return s;
        }
        throw new IllegalArgumentException("No rail shape joins " + a + " and " + b);
    }

    /** Whether this state is part of the logistics track network (rail or station). */
    public static boolean isTrack(BlockState s) {
        return s.getBlock() instanceof MagRailBlock || s.getBlock() instanceof MagRailStationBlock;
    }

    /** A station is straight along its facing axis (never a slope). */
    public static RailShape stationShape(BlockState s) {
        // A station facing east or west lies along X and gets EAST_WEST; any other facing gives
        // NORTH_SOUTH.
        return MachineBlock.front(s).getAxis() == Direction.Axis.X ? RailShape.EAST_WEST : RailShape.NORTH_SOUTH;
    }

    /** Effective shape of any track state. */
    public static RailShape shape(BlockState s) {
        // Stations take their shape from their facing rather than from SHAPE.
        return s.getBlock() instanceof MagRailStationBlock ? stationShape(s) : s.getValue(SHAPE);
    }

    /**
     * An edge to a neighbouring track block. {@code unloaded} means the end continues into a
     * chunk that is not loaded ({@code pos} is the analytic target there).
     */
    public record Link(BlockPos pos, boolean unloaded) {}

    /**
     * Finds the neighbour at each end by checking the exit position and the blocks one above and
     * one below it, and keeps it only if it connects back.
     */
    public static List<Link> links(Level level, BlockPos pos) {
        // Returns at most one link per end, so zero to two in total, and an empty list for
        // non-track blocks.
        List<Link> out = new ArrayList<>(2);
        BlockState st = level.getBlockState(pos);
        if (!isTrack(st)) return out;
        for (End e : ends(shape(st))) {
            // The exit is raised on the high end. For ASCENDING_EAST at (0,64,0), the east exit is
            // (1,65,0), and candidates (1,65,0), (1,66,0) and (1,64,0) are tried in that order.
            BlockPos exit = pos.relative(e.dir()).above(e.up() ? 1 : 0);
            boolean unloaded = false;
            BlockPos found = null;
            for (BlockPos q : List.of(exit, exit.above(), exit.below())) {
                // A missing rail breaks the link; only an unloaded chunk yields a stand-in link.
                if (!level.isLoaded(q)) { unloaded = true; continue; }
                BlockState qs = level.getBlockState(q);
                if (isTrack(qs) && connectsBack(q, qs, pos)) { found = q; break; }
            }
            // A loaded reciprocal match always wins, even if an earlier candidate was unloaded. If
            // nothing loaded matches and some candidate was unloaded, the link points at the exit
            // with unloaded set; otherwise this end has no link.
            if (found != null) out.add(new Link(found, false));
            else if (unloaded) out.add(new Link(exit, true));
        }
        return out;
    }

    /** Does the loaded track block {@code q} (with state {@code qs}) join {@code target}? */
    public static boolean connectsBack(BlockPos q, BlockState qs, BlockPos target) {
        // Compares only X and Z, so height is not checked here. For a NORTH_SOUTH block at
        // (0,64,0), the target (0,65,-1) matches through its north end, and callers limit the Y
        // gap themselves.
        for (End f : ends(shape(qs))) {
            BlockPos b = q.relative(f.dir());
            if (b.getX() == target.getX() && b.getZ() == target.getZ()) return true;
        }
        return false;
    }

    /** True only when both blocks are loaded and genuinely joined (reciprocal), within same +/-1 band. */
    public static boolean connected(Level level, BlockPos a, BlockPos b) {
        if (!level.isLoaded(a) || !level.isLoaded(b)) return false;
        BlockState sa = level.getBlockState(a), sb = level.getBlockState(b);
        // Requires a Y difference of at most 1 and each block pointing at the other, so a one-way
        // end does not count.
        return isTrack(sa) && isTrack(sb) && Math.abs(a.getY() - b.getY()) <= 1
                && connectsBack(a, sa, b) && connectsBack(b, sb, a);
    }

    /** Connect the rails at a station's ends into the network. */
    static void attachStation(Level level, BlockPos station, BlockState state) {
        Track s = new Track(level, station, state);
        for (BlockPos c : List.copyOf(s.connections)) {
            // getRail looks at the end position and one block above and below it, covering slopes
            // on either side.
            Track r = s.getRail(c);
            // Only plain rails are reshaped; a missing rail or another station is left alone.
            if (r == null || r.station) continue;
            // Pruning first frees ends that point at nothing, so canConnectTo sees a free end.
            r.removeSoftConnections();
            if (r.canConnectTo(s)) r.connectTo(s);
        }
    }

    /**
     * Rail-shape auto-connection logic used when track is placed or its neighbours change.
     * Stations take part as fixed straight pieces whose shape is never changed.
     */
    static final class Track {
        private final Level level;
        private final BlockPos pos;
        /**
         * Replaced whenever connectTo or place picks a new shape.
         */
        private BlockState state;
        private final boolean station;
        /**
         * Expected neighbour positions taken from the shape. Pruning may replace or remove
         * entries, and connectTo appends to the list.
         */
        private final List<BlockPos> connections = new ArrayList<>();

        Track(Level level, BlockPos pos, BlockState state) {
            this.level = level;
            this.pos = pos;
            this.state = state;
            this.station = state.getBlock() instanceof MagRailStationBlock;
            // Connections come from the shape alone and are not checked against the world until
            // removeSoftConnections runs.
            updateConnections(shape(state));
        }

        private void updateConnections(RailShape shape) {
            connections.clear();
            for (End e : ends(shape)) connections.add(pos.relative(e.dir()).above(e.up() ? 1 : 0));
        }

        /**
         * Unloaded positions count as no track.
         */
        private boolean trackAt(BlockPos p) { return level.isLoaded(p) && isTrack(level.getBlockState(p)); }

        private @Nullable Track getRail(BlockPos p) {
            // The first track found among p, above p and below p wins, and it is read with its
            // current world state.
            for (BlockPos q : List.of(p, p.above(), p.below())) {
                if (trackAt(q)) return new Track(level, q, level.getBlockState(q));
            }
            return null;
        }

        /** Drop connections the neighbour doesn't return and snap the rest to its actual position. */
        private void removeSoftConnections() {
            // Station ends are fixed, so they are never pruned.
            if (station) return;
            for (int i = 0; i < connections.size(); i++) {
                Track t = getRail(connections.get(i));
                // The kept entry is replaced by the neighbour's real position, which may differ by
                // one in Y. The i-- after a removal keeps the next entry from being skipped.
                if (t != null && t.connectsTo(this)) connections.set(i, t.pos);
                else connections.remove(i--);
            }
        }

        private boolean connectsTo(Track other) { return hasConnection(other.pos); }

        private boolean hasConnection(BlockPos p) {
            for (BlockPos c : connections) {
                // Matches on X and Z only, so a neighbour one block higher or lower still counts.
                if (c.getX() == p.getX() && c.getZ() == p.getZ()) return true;
            }
            return false;
        }

        /** Whether this track already joins {@code other} or still has a free end. */
        private boolean canConnectTo(Track other) {
            // A station accepts only what its fixed shape already points at. A rail accepts if it
            // already joins other, or if it does not hold exactly two connections, meaning it has
            // a free end after pruning.
            return station ? hasConnection(other.pos) : connectsTo(other) || connections.size() != 2;
        }

        private void connectTo(Track other) {
            if (station) return;
            connections.add(other.pos);
            // The new shape is read off which of the four horizontal neighbours now appear among
            // the connections.
            BlockPos n = pos.north(), s = pos.south(), w = pos.west(), e = pos.east();
            boolean bn = hasConnection(n), bs = hasConnection(s), bw = hasConnection(w), be = hasConnection(e);
            RailShape shape = null;
            // Straight shapes come first, and east or west overrides north or south. A corner then
            // replaces them only when exactly its two sides are present: south and east alone give
            // SOUTH_EAST, while north, east and west stay EAST_WEST.
            if (bn || bs) shape = RailShape.NORTH_SOUTH;
            if (bw || be) shape = RailShape.EAST_WEST;
            if (bs && be && !bn && !bw) shape = RailShape.SOUTH_EAST;
            if (bs && bw && !bn && !be) shape = RailShape.SOUTH_WEST;
            if (bn && bw && !bs && !be) shape = RailShape.NORTH_WEST;
            if (bn && be && !bs && !bw) shape = RailShape.NORTH_EAST;
            shape = slope(shape == null ? RailShape.NORTH_SOUTH : shape, n, s, w, e);
            state = state.setValue(SHAPE, shape);
            // UPDATE_ALL notifies neighbours and clients.
            level.setBlock(pos, state, Block.UPDATE_ALL);
        }

        /** Raise a straight shape toward a track block one level up. */
        private RailShape slope(RailShape shape, BlockPos n, BlockPos s, BlockPos w, BlockPos e) {
            // Only straight shapes can rise. The later check wins, so with track above both ends,
            // NORTH_SOUTH becomes ASCENDING_SOUTH. For example, a rail at (0,64,0) with track at
            // (0,65,1) becomes ASCENDING_SOUTH.
            if (shape == RailShape.NORTH_SOUTH) {
                if (trackAt(n.above())) shape = RailShape.ASCENDING_NORTH;
                if (trackAt(s.above())) shape = RailShape.ASCENDING_SOUTH;
            }
            if (shape == RailShape.EAST_WEST) {
                if (trackAt(e.above())) shape = RailShape.ASCENDING_EAST;
                if (trackAt(w.above())) shape = RailShape.ASCENDING_WEST;
            }
            return shape;
        }

        /** A neighbour counts as joined only if it would accept a connection to this track. */
        private boolean hasNeighborRail(BlockPos p) {
            // The neighbour is pruned first so that its stale ends do not hide a free end; a
            // station counts only if its fixed shape points here.
            Track t = getRail(p);
            if (t == null) return false;
            t.removeSoftConnections();
            return t.canConnectTo(this);
        }

        /** Place/reform this rail. {@code first} guarantees the block is (re)written once. */
        void place(boolean first, RailShape fallback) {
            if (station) return;
            BlockPos n = pos.north(), s = pos.south(), w = pos.west(), e = pos.east();
            boolean bn = hasNeighborRail(n), bs = hasNeighborRail(s), bw = hasNeighborRail(w), be = hasNeighborRail(e);
            boolean ns = bn || bs, ew = bw || be;
            // An exclusive corner beats a straight shape. For example, rails only to the north and
            // east give NORTH_EAST.
            RailShape shape = null;
            if (ns && !ew) shape = RailShape.NORTH_SOUTH;
            if (ew && !ns) shape = RailShape.EAST_WEST;
            boolean se = bs && be, sw = bs && bw, ne = bn && be, nw = bn && bw;
            if (se && !bn && !bw) shape = RailShape.SOUTH_EAST;
            if (sw && !bn && !be) shape = RailShape.SOUTH_WEST;
            if (nw && !bs && !be) shape = RailShape.NORTH_WEST;
            if (ne && !bs && !bw) shape = RailShape.NORTH_EAST;
            // Still null means both axes are involved with three or more sides, or no side at all.
            // With both axes the fallback is used first, then corners override in the order NW,
            // NE, SW, SE, so the last one that holds wins: north, south and east give SOUTH_EAST,
            // and all four sides also give SOUTH_EAST.
            if (shape == null) {
                if (ns && ew) shape = fallback; else if (ns) shape = RailShape.NORTH_SOUTH; else if (ew) shape = RailShape.EAST_WEST;
                if (nw) shape = RailShape.NORTH_WEST;
                if (ne) shape = RailShape.NORTH_EAST;
                if (sw) shape = RailShape.SOUTH_WEST;
                if (se) shape = RailShape.SOUTH_EAST;
            }
            // With no accepting neighbours, the fallback shape is kept; in onPlace that is the
            // placement shape.
            shape = slope(shape == null ? fallback : shape, n, s, w, e);
            // Recomputing from the final shape makes the loop below visit the neighbours the new
            // shape points at.
            updateConnections(shape);
            state = state.setValue(SHAPE, shape);
            // Block states are shared instances, so != compares values. Writing only on change
            // lets the neighbour updates this write causes settle instead of rewriting unchanged
            // rails.
            if (first || level.getBlockState(pos) != state) {
                // Flags 1 (notify neighbours) and 2 (send to clients) together make 3, the same
                // value as UPDATE_ALL.
                level.setBlock(pos, state, 2 | 1);
                for (BlockPos c : List.copyOf(connections)) {
                    Track t = getRail(c);
                    if (t != null) {
                        // Each neighbour at the new ends is pruned and then, if it will accept,
                        // reshaped toward this rail through connectTo.
                        t.removeSoftConnections();
                        if (t.canConnectTo(this)) t.connectTo(this);
                    }
                }
            }
        }
    }
}
