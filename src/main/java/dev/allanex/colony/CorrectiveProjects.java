package dev.allanex.colony;

import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.Grid;
import dev.allanex.energy.GridConnector;
import dev.allanex.energy.GridMember;
import dev.allanex.energy.GridNetwork;
import dev.allanex.energy.Span;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.MachineBlock;
import dev.allanex.storage.RackBlock;
import dev.allanex.storage.RackBlockEntity;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.block.state.properties.BlockStateProperties;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;

import org.jspecify.annotations.Nullable;

/**
 * Projects raised from colony memories: a remembered failure becomes a corrective project.
 */
public final class CorrectiveProjects {
    private CorrectiveProjects() {}

    // ---- Fuse boxes ----------------------------------------------------

    /**
     * For the first cable_snap memory still weighing at least 0.75, plans a fuse box that splits
     * the snapped span in two. The result is an ordinary handler Project.
     */
    public static @Nullable Project fuseBox(Colony c, ServerLevel level, String id,
            ColonyTemplate tpl) {
        double half = AllanexConfig.MEMORY_HALF_LIFE_TICKS.get();
        for (Colony.Memory m : c.memories) {
            // Only cable_snap memories that weigh at least 0.75 at the colony's current clock
            // qualify.
            if (!m.type().equals("cable_snap") || m.weightAt(c.clock, half) < 0.75) continue;
            // Keys that cannot be parsed are skipped, not treated as errors.
            long[] ends = ends(m.key());
            if (ends == null) continue;
            Project pr = fuseFor(c, level, id, tpl, BlockPos.of(ends[0]), BlockPos.of(ends[1]));
            if (pr != null) return pr;  // one fuse box per call
        }
        return null;
    }

    /** Memory keys carry the two span ends as packed positions after the first colon, split by a dash. */
    private static long @Nullable [] ends(String key) {
        // The dash search starts at colon + 2 so that a minus sign on the first number is not
        // taken as the separator. Example: "t:-5-7" gives -5 and 7, and "t:5--7" gives 5 and -7.
        int colon = key.indexOf(':');
        int dash = key.indexOf('-', colon + 2);
        if (colon < 0 || dash < 0) return null;
        try {
            return new long[] { Long.parseLong(key.substring(colon + 1, dash)),
                    Long.parseLong(key.substring(dash + 1)) };
        } catch (NumberFormatException e) {
            return null;
        }
    }

    private static @Nullable Project fuseFor(Colony c, ServerLevel level, String id,
            ColonyTemplate tpl, BlockPos a, BlockPos b) {
        // Both ends must still be connectors inside the colony, joined by a span that is not rope.
        if (!Colonies.inside(c, a) || !Colonies.inside(c, b)) return null;
        if (!(level.getBlockState(a).getBlock() instanceof GridConnector ca)
                || !(level.getBlockState(b).getBlock() instanceof GridConnector cb)) return null;
        // A null result means no span joins the two ends any more.
        CableTier tier = spanTier(level, a, b);
        if (tier == null || tier == CableTier.ROPE) return null;
        // Skip if the network already holds a fuse box.
        for (GridNetwork net : Grid.of(level).networks(a.asLong()))
            for (int i = 0; i < net.nodes.size(); i++)
                if (level.getBlockState(BlockPos.of(net.nodes.getLong(i))).is(AllanexBlocks.FUSE_BOX.get()))
                    return null;
        // Put the end nearer a generator first.
        if (generatorDistance(level, b) < generatorDistance(level, a)) {
            BlockPos t = a; a = b; b = t; GridConnector tc = ca; ca = cb; cb = tc;
        }
        // The attach points are taken after the swap, so pa always belongs to a.
        Vec3 pa = ca.attachPoint(a, level.getBlockState(a));
        Vec3 pb = cb.attachPoint(b, level.getBlockState(b));
        BlockPos spot = fuseSpot(c, level, a, b, pa, pb, tier);
        if (spot == null) return null;
        // The fuse box faces across the span.
        Direction face = Direction.getApproximateNearest(b.getX() - a.getX(), 0,
                b.getZ() - a.getZ());
        BlockState fuse = AllanexBlocks.FUSE_BOX.get().defaultBlockState();
        // The box is turned a quarter clockwise from the span direction. A non-horizontal result
        // falls back to NORTH.
        if (fuse.hasProperty(BlockStateProperties.HORIZONTAL_FACING))
            fuse = fuse.setValue(BlockStateProperties.HORIZONTAL_FACING,
                    face.getAxis().isHorizontal() ? face.getClockWise() : Direction.NORTH);
        List<Project.Cell> cells = new ArrayList<>(List.of(
                new Project.Cell(spot.asLong(), fuse)));
        // Two spans through the fuse box replace the direct one.
        List<Project.SpanRec> spans = List.of(
                new Project.SpanRec(a.asLong(), spot.asLong(), tier),
                new Project.SpanRec(spot.asLong(), b.asLong(), tier));
        // List.of is immutable, so a mutable copy of the two new spans is passed.
        Project pr = ProjectFactory.handlerProject(c, level, id, tpl, "fuse_box", spot,
                cells, new ArrayList<>(spans), new long[0]);
        // The direct a-b span goes into cutSpans, because the two spans through the box take its
        // place.
        pr.cutSpans.add(new Project.SpanRec(a.asLong(), b.asLong(), tier));
        return pr;
    }

    private static @Nullable CableTier spanTier(ServerLevel level, BlockPos a, BlockPos b) {
        for (Span s : Grid.of(level).data().spans.values())
            if (s.joins(a.asLong(), b.asLong())) return s.tier;
        return null;
    }

    /** Squared distance from an end to the nearest generator on its networks; MAX_VALUE if none. */
    private static double generatorDistance(ServerLevel level, BlockPos end) {
        // Squared distances are only compared with each other, so no square root is taken.
        double best = Double.MAX_VALUE;
        for (GridNetwork net : Grid.of(level).networks(end.asLong()))
            for (GridNetwork.Attached m : net.members)
                if (m.member.gridRole() == GridMember.Role.GENERATOR)
                    best = Math.min(best, BlockPos.of(m.node).distSqr(end));
        return best;
    }

    /** A free surface spot 2 to 6 blocks along the span from a, within reach of and in clear line
     * to both attach points. */
    private static @Nullable BlockPos fuseSpot(Colony c, ServerLevel level, BlockPos a, BlockPos b,
            Vec3 pa, Vec3 pb, CableTier tier) {
        double dx = b.getX() - a.getX(), dz = b.getZ() - a.getZ();
        double len = Math.sqrt(dx * dx + dz * dz);
        // The spot must be at least 2 blocks from each end, so a span shorter than 4 has no room.
        if (len < 4.0) return null;
        // Example: len = 7 tries d = 2 to 5, and len = 4 tries only d = 2.
        for (int d = 2; d <= Math.min(6.0, len - 2.0); d++) {
            // The +0.5 steps from block centers. floor turns the point back into a block
            // coordinate.
            int x = (int) Math.floor(a.getX() + 0.5 + dx / len * d);
            int z = (int) Math.floor(a.getZ() + 0.5 + dz / len * d);
            // The heightmap gives the first free y above the surface, ignoring leaves, so the box
            // stands on the ground.
            BlockPos spot = new BlockPos(x, level.getHeight(
                    Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z), z);
            if (!Colonies.inside(c, spot) || !level.getBlockState(spot).canBeReplaced()
                    || !Builds.supported(level, spot)) continue;
            // Both new spans attach at the center of the box's top face.
            Vec3 top = Vec3.atCenterOf(spot).add(0, 0.5, 0);
            // Each new span must stay within the tier's maximum length.
            if (top.distanceTo(pa) > tier.maxSpan || top.distanceTo(pb) > tier.maxSpan) continue;
            if (Grid.chordBlocked(level, top, pa, spot, a)
                    || Grid.chordBlocked(level, top, pb, spot, b)) continue;
            return spot;
        }
        return null;
    }

    // ---- Rack upgrades ----------------------------------------------------

    /**
     * Recent rack_collapse spots (weight at least 0.5) and wood racks filled to at least 0.85 seed
     * a project that replaces a row of racks with steel ones.
     */
    public static @Nullable Project rackUpgrade(Colony c, ServerLevel level, String id,
            ColonyTemplate tpl) {
        double half = AllanexConfig.MEMORY_HALF_LIFE_TICKS.get();
        Set<BlockPos> fallen = new LinkedHashSet<>();
        // The LinkedHashSet removes duplicate spots and keeps memory order. Collapse spots are
        // tried before full wood racks.
        c.memories.stream().filter(m -> m.type().equals("rack_collapse")
                && m.weightAt(c.clock, half) >= 0.5).forEach(m -> fallen.add(m.pos()));
        List<BlockPos> seeds = new ArrayList<>(fallen);
        ColonyRuntime rt = ColonyRuntime.of(c);
        rt.storages.stream()
                .filter(p -> level.getBlockEntity(p) instanceof RackBlockEntity r
                        && level.getBlockState(p).is(AllanexBlocks.WOOD_RACK.get())
                        && r.ratio() >= 0.85)
                .forEach(seeds::add);
        for (BlockPos seed : seeds) {
            Project pr = rackRow(c, level, id, tpl, seed, fallen);
            // The first seed that yields a project wins. The rest wait for a later call.
            if (pr != null) return pr;
        }
        return null;
    }

    /** Rebuildable in place: a wood rack, or a collapsed spot that is now free or holds a crate. */
    private static boolean rebuildable(ServerLevel level, BlockPos p, Set<BlockPos> fallen) {
        BlockState st = level.getBlockState(p);
        // && binds tighter than ||. A wood rack always qualifies; a fallen spot qualifies only if
        // free or holding a crate.
        return st.is(AllanexBlocks.WOOD_RACK.get())
                || fallen.contains(p) && (st.canBeReplaced() || st.is(AllanexBlocks.CRATE.get()));
    }

    /** The row along whichever axis holds the most rebuildable racks; facing taken from a standing
     * rack, else away from the wall behind the row's first spot. */
    private static @Nullable Project rackRow(Colony c, ServerLevel level, String id,
            ColonyTemplate tpl, BlockPos seed, Set<BlockPos> fallen) {
        List<BlockPos> row = new ArrayList<>();
        Direction facing = null;
        // Scans 17 spots through the seed on each axis. A later axis wins only with strictly more
        // rebuildable spots, so a tie keeps EAST.
        for (Direction along : List.of(Direction.EAST, Direction.SOUTH)) {
            List<BlockPos> line = new ArrayList<>();
            Direction f = null;
            for (int k = -8; k <= 8; k++) {
                BlockPos p = seed.relative(along, k);
                BlockState st = level.getBlockState(p);
                // Any rack, steel included, joins the line and gives its front as the facing; the
                // last one found wins. Spots in between need not be contiguous.
                if (st.getBlock() instanceof RackBlock) {
                    line.add(p.immutable());
                    f = MachineBlock.front(st);
                } else if (rebuildable(level, p, fallen)) {
                    line.add(p.immutable());
                }
            }
            if (line.stream().filter(p -> rebuildable(level, p, fallen)).count()
                    > row.stream().filter(p -> rebuildable(level, p, fallen)).count()) {
                row = line;
                facing = f != null ? f : awayFromWall(level, line.get(0));
            }
        }
        // The row stays empty when neither axis has a rebuildable spot.
        if (row.isEmpty() || facing == null) return null;
        BlockState steel = AllanexBlocks.STEEL_RACK.get().defaultBlockState();
        if (steel.hasProperty(BlockStateProperties.HORIZONTAL_FACING))
            steel = steel.setValue(BlockStateProperties.HORIZONTAL_FACING, facing);
        List<Project.Cell> cells = new ArrayList<>();
        List<Long> cuts = new ArrayList<>();
        for (BlockPos p : row) {
            BlockState st = level.getBlockState(p);
            // Crates count as wood here, so they are cut as well.
            boolean wood = st.is(AllanexBlocks.WOOD_RACK.get()) || st.is(AllanexBlocks.CRATE.get());
            // Steel racks and spots outside the colony are left as they are.
            if (!rebuildable(level, p, fallen) || !Colonies.inside(c, p)) continue;
            // A prop beam goes under any rack with nothing beneath it.
            BlockPos below = p.below();
            if (level.getBlockState(below).canBeReplaced())
                cells.add(new Project.Cell(below.asLong(),
                        AllanexBlocks.PROP_BEAM.get().defaultBlockState()));
            // Free fallen spots need no cut. Only an existing wood rack or crate is removed.
            if (wood) cuts.add(p.asLong());
            cells.add(new Project.Cell(p.asLong(), steel));
        }
        if (cells.isEmpty()) return null;
        // The row's first spot anchors the project even if that spot was skipped.
        return ProjectFactory.handlerProject(c, level, id, tpl, "rack_upgrade", row.get(0), cells,
                new ArrayList<>(), cuts.stream().mapToLong(Long::longValue).toArray());
    }

    private static Direction awayFromWall(ServerLevel level, BlockPos p) {
        // Picks the first side where both the block behind and the one above it show a sturdy face
        // toward p. The rack then faces away from them.
        for (Direction d : Direction.Plane.HORIZONTAL) {
            BlockPos back = p.relative(d);
            if (level.getBlockState(back).isFaceSturdy(level, back, d.getOpposite())
                    && level.getBlockState(back.above()).isFaceSturdy(level, back.above(), d.getOpposite()))
                return d.getOpposite();
        }
        return Direction.NORTH;
    }
}
