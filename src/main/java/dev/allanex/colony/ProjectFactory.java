/*
 * Turns colony templates into proposed Project records that are ready to be ranked and built.
 * Site-based projects come from a placed plan plus a site search result, which may add a link to
 * the grid. Handler templates are routed through a switch, and each handler scans the live world
 * for spots to fill, returning null when it finds none. Every path builds the project with create
 * and then calls finish, which fills in the bill of materials, cost, urgency and priority. Public
 * helpers later check a proposed site against the current world.
 */
package dev.allanex.colony;

import dev.allanex.Allanex;
import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.BoilerBlockEntity;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.Grid;
import dev.allanex.energy.GridConnector;
import dev.allanex.energy.GridNetwork;
import dev.allanex.energy.Lightning;
import dev.allanex.energy.LightningArresterBlock;
import dev.allanex.energy.PoleBlock;
import dev.allanex.energy.PressureValveBlock;
import dev.allanex.energy.RopePulleyBlock;
import dev.allanex.energy.Span;
import dev.allanex.energy.TransformerBlock;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.storage.RackBlock;

import it.unimi.dsi.fastutil.longs.LongOpenHashSet;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.levelgen.Heightmap;
import net.nikdo53.tinymultiblocklib.block.BaseMultiblock;

import org.jspecify.annotations.Nullable;

/**
 * Builds proposed projects: placed plans from site search results,
 * handler-specific projects, and single-cell upgrades in place. Handlers
 * return null when there is nothing to propose.
 */
public final class ProjectFactory {
    /**
     * Only static methods are exposed; the private constructor blocks instantiation.
     */
    private ProjectFactory() {}

    /** Builds a project from a site search result using the template's plan. */
    public static Project fromSite(Colony c, ServerLevel level, String tplId, ColonyTemplate tpl,
                                   SiteSearch.Result site) {
        // A template routed here must name a plan; if it has none, orElseThrow throws
        // NoSuchElementException.
        Identifier planId = tpl.plan().orElseThrow();
        return fromSite(c, level, tplId, tpl, ColonyPlans.plan(planId), site);
    }

    /** Builds a project from a site search result for the given plan. */
    static Project fromSite(Colony c, ServerLevel level, String tplId, ColonyTemplate tpl,
                            ColonyPlans.Plan plan, SiteSearch.Result site) {
        // Placing the plan applies the site's origin and rotation, and the placed cells and spans
        // are then copied into project records as packed longs.
        ColonyPlans.Placed placed = ColonyPlans.place(
            plan, site.origin(), site.rotation());
        List<Project.Cell> cells = new ArrayList<>();
        for (ColonyPlans.Cell cell : placed.cells()) {
            cells.add(new Project.Cell(cell.rel().asLong(), cell.state()));
        }
        java.util.List<Project.SpanRec> spans = new java.util.ArrayList<>();
        for (ColonyPlans.SpanSpec sp : placed.spans()) {
            spans.add(new Project.SpanRec(sp.a().asLong(), sp.b().asLong(), sp.tier()));
        }
        // A grid link is built only when the site found a node to connect to and the plan has a
        // port; otherwise the project carries only the plan's own spans.
        if (site.connectNode() != null && placed.port().isPresent()) {
            BlockPos port = placed.port().get();
            CableTier tier = site.linkTier();
            if (site.bridge() != null) {
                // A transformer bridges the port's tier to the link tier.
                cells.add(new Project.Cell(site.bridge().asLong(),
                    AllanexBlocks.TRANSFORMER.get().defaultBlockState()));
                // The port-to-bridge leg keeps the port's tier, and the bridge-to-node leg uses
                // the link tier.
                spans.add(new Project.SpanRec(port.asLong(), site.bridge().asLong(), site.portTier()));
                spans.add(new Project.SpanRec(site.bridge().asLong(), site.connectNode().asLong(), tier));
            } else if (site.relay() != null) {
                BlockPos relay = site.relay();
                // A rope relay is a pulley standing on two fence posts.
                if (tier == CableTier.ROPE) {
                    cells.add(new Project.Cell(relay.below(2).asLong(), Blocks.OAK_FENCE.defaultBlockState()));
                    cells.add(new Project.Cell(relay.below().asLong(), Blocks.OAK_FENCE.defaultBlockState()));
                    cells.add(new Project.Cell(relay.asLong(), AllanexBlocks.ROPE_PULLEY.get().defaultBlockState()));
                } else {
                    // The relay takes the link tier: a wooden pole takes copper only.
                    BlockState pole = SpanUpgrade.connectorFor(tier);
                    // connectorFor may give null for a tier that has no matching connector, and in
                    // that case a wooden pole is used.
                    cells.add(new Project.Cell(relay.asLong(), pole != null ? pole : AllanexBlocks.WOODEN_POLE.get().defaultBlockState()));
                }
                spans.add(new Project.SpanRec(port.asLong(), relay.asLong(), tier));
                spans.add(new Project.SpanRec(relay.asLong(), site.connectNode().asLong(), tier));
            } else {
                // With no bridge or relay, one span runs straight from the port to the node.
                spans.add(new Project.SpanRec(port.asLong(), site.connectNode().asLong(), tier));
            }
        }
        // A remembered boiler burst adds an extra pressure valve.
        if (tplId.equals("boiler_engine")
            && Planner.signal(c, level, "mem.boiler_burst") >= 0.5) {
            // Unlike the valve handler's 0.1 threshold, a burst memory here must reach 0.5.
            extraValve(level, placed, cells);
        }
        // From tier 3, a remembered rack collapse swaps wooden racks for steel ones.
        if (c.tier >= 3 && Planner.signal(c, level, "mem.rack_collapse") >= 0.5) {
            // withPropertiesOf carries the wooden rack's shared state properties over to the steel
            // rack, so orientation survives the swap.
            cells.replaceAll(cell -> cell.state().is(AllanexBlocks.WOOD_RACK.get())
                ? new Project.Cell(cell.pos(), AllanexBlocks.STEEL_RACK.get()
                    .withPropertiesOf(cell.state()))
                : cell);
        }
        // Bottom course first, then by packed position.
        cells.sort(Comparator.comparingInt((Project.Cell cl) -> BlockPos.of(cl.pos()).getY())
            .thenComparingLong(Project.Cell::pos));
        // finish runs after floor, cuts and fills are set, because its cost includes
        // p.levelingEdits().
        Project p = create(c, level, tplId, tpl, plan.id(),
            site.origin(), site.rotation(), cells, spans, site.score());
        p.floor = site.floor();
        p.cuts = site.cuts();
        p.fills = site.fills();
        p.anchor = placed.anchor().asLong();
        p.commission = plan.commission();
        // Long.MIN_VALUE marks a plan with no port or no sign.
        p.port = placed.port().map(BlockPos::asLong).orElse(Long.MIN_VALUE);
        p.signPos = placed.sign().map(BlockPos::asLong).orElse(Long.MIN_VALUE);
        finish(c, level, tplId, tpl, p);
        return p;
    }

    /**
     * Adds at most one valve: the first boiler top in cell order that no planned cell already
     * occupies gets it. The loop iterates over a copy because it appends to cells.
     */
    private static void extraValve(ServerLevel level, ColonyPlans.Placed placed,
                                   List<Project.Cell> cells) {
        for (Project.Cell cell : List.copyOf(cells)) {
            if (!cell.state().is(AllanexBlocks.BOILER.get())) continue;
            BlockPos center = BlockPos.of(cell.pos());
            for (BlockPos top : BoilerBlockEntity.tops(level, center, cell.state())) {
                if (cells.stream().noneMatch(x -> x.pos() == top.asLong())) {
                    cells.add(new Project.Cell(top.asLong(),
                        AllanexBlocks.PRESSURE_VALVE.get().defaultBlockState()));
                    return;
                }
            }
        }
    }

    /** Dispatches to the template's handler. Null = nothing to propose.
     *  Unknown handlers fail loudly. */
    public static @Nullable Project fromHandler(Colony c, ServerLevel level, String tplId, ColonyTemplate tpl) {
        // A template routed here must name a handler; if it has none, orElseThrow throws.
        String handler = tpl.handler().orElseThrow();
        return switch (handler) {
            case "parallel_span" -> parallelSpan(c, level, tplId, tpl);
            case "span_upgrade" -> SpanUpgrade.propose(c, level, tplId, tpl);
            case "arrester" -> arresters(c, level, tplId, tpl);
            case "valve" -> valves(c, level, tplId, tpl);
            case "fuse_box" -> CorrectiveProjects.fuseBox(c, level, tplId, tpl);
            case "rack_upgrade" -> CorrectiveProjects.rackUpgrade(c, level, tplId, tpl);
            case "connect_line" -> LineDuplication.propose(c, level, tplId, tpl);
            case "outpost" -> OutpostProjects.outpost(c, level, tplId, tpl);
            case "hv_link" -> OutpostProjects.hvLink(c, level, tplId, tpl);
            case "cable_car" -> OutpostProjects.cableCar(c, level, tplId, tpl);
            case "replicator" -> Replication.propose(c, level, tplId, tpl);
            // An unknown handler name is a configuration error, so it throws instead of returning
            // null.
            default -> throw new IllegalStateException("Colony template " + tplId
                + " names handler '" + handler + "', which this tier does not provide");
        };
    }

    /** Arresters above the connectors of networks hit by a remembered
     *  lightning surge, only where the spot is inside the colony and free. */
    private static @Nullable Project arresters(Colony c, ServerLevel level, String tplId,
                                               ColonyTemplate tpl) {
        // A memory counts only while its decayed weight at the colony clock is at least 0.1, using
        // the configured half-life.
        double half = AllanexConfig.MEMORY_HALF_LIFE_TICKS.get();
        List<Colony.Memory> surges = c.memories.stream()
            .filter(m -> m.type().equals("lightning_surge")
                && m.weightAt(c.clock, half) >= 0.1)
            .toList();
        List<Project.Cell> cells = new ArrayList<>();
        // All networks in the level are scanned, not only the colony's; the inside check below
        // limits placement to the colony.
        for (GridNetwork net : Grid.of(level).networks()) {
            if (!surged(net, surges)) continue;
            for (int i = 0; i < net.nodes.size(); i++) {
                BlockPos node = BlockPos.of(net.nodes.getLong(i));
                // The candidate spot is the block just above whatever Lightning.top reports for
                // that node.
                BlockPos spot = Lightning.top(level, node).above();
                // Only connector nodes get arresters, and a spot that already holds one is
                // skipped, so rerunning the handler does not propose it again.
                if (level.getBlockState(node).getBlock() instanceof GridConnector
                    && Colonies.inside(c, spot)
                    && level.getBlockState(spot).canBeReplaced()
                    && !level.getBlockState(spot).is(AllanexBlocks.LIGHTNING_ARRESTER.get())) {
                    cells.add(new Project.Cell(spot.asLong(),
                        AllanexBlocks.LIGHTNING_ARRESTER.get().defaultBlockState()));
                }
            }
        }
        // inPlace returns null when no spot qualified.
        return inPlace(c, level, tplId, tpl, "lightning_arrester", cells);
    }

    /**
     * A network is surged when a memory's key equals its id as text, or when any of its nodes lies
     * within 16 blocks of the memory position. For example, a node at (0,64,0) and a memory at
     * (10,64,12) give a squared distance of 100+144=244, which is at most 256, so the network is
     * surged.
     */
    private static boolean surged(GridNetwork net, List<Colony.Memory> surges) {
        for (Colony.Memory m : surges) {
            if (m.key().equals(String.valueOf(net.id))) return true;
            for (int i = 0; i < net.nodes.size(); i++) {
                if (BlockPos.of(net.nodes.getLong(i)).distSqr(m.pos()) <= 256.0) return true;
            }
        }
        return false;
    }

    /** Pressure valves on boiler tops: two when a boiler burst is remembered, otherwise one. */
    private static @Nullable Project valves(Colony c, ServerLevel level, String tplId,
                                            ColonyTemplate tpl) {
        // Two valves are wanted when the burst signal is at least 0.1, and one otherwise.
        int want = Planner.signal(c, level, "mem.boiler_burst") >= 0.1 ? 2 : 1;
        List<Project.Cell> cells = new ArrayList<>();
        int h = ColonyTiers.domainHalf(c.tier);
        // Shifting right by 4 turns block coordinates into chunk coordinates, flooring for
        // negatives too. For example, core x=100 with h=40 covers chunk x from 60>>4=3 to
        // 140>>4=8.
        for (int cx = (c.corePos.getX() - h) >> 4; cx <= (c.corePos.getX() + h) >> 4; cx++) {
            for (int cz = (c.corePos.getZ() - h) >> 4; cz <= (c.corePos.getZ() + h) >> 4; cz++) {
                // getChunkNow gives null for chunks that are not loaded, and those are skipped, so
                // boilers in them get no valves this pass.
                LevelChunk chunk = level.getChunkSource().getChunkNow(cx, cz);
                if (chunk == null) continue;
                for (BlockEntity be : chunk.getBlockEntities().values()) {
                    if (!(be instanceof BoilerBlockEntity b)) continue;
                    // Only the boiler's center block entity is used, so each multiblock boiler is
                    // counted once.
                    if (!b.isCenter() || !Colonies.inside(c, be.getBlockPos())) continue;
                    List<BlockPos> tops = BoilerBlockEntity.tops(level, be.getBlockPos(),
                        be.getBlockState());
                    // Valves already on the tops count toward the target, so a boiler that already
                    // has enough gets no new cells.
                    int have = (int) tops.stream().filter(t -> level.getBlockState(t)
                        .is(AllanexBlocks.PRESSURE_VALVE.get())).count();
                    for (BlockPos t : tops) {
                        if (have >= want) break;
                        if (level.getBlockState(t).canBeReplaced()) {
                            cells.add(new Project.Cell(t.asLong(),
                                AllanexBlocks.PRESSURE_VALVE.get().defaultBlockState()));
                            have++;
                        }
                    }
                }
            }
        }
        return inPlace(c, level, tplId, tpl, "pressure_valve", cells);
    }

    /**
     * Builds a single-location project with no spans. After sorting, the lowest cell becomes
     * origin and anchor, and the floor is the layer below it.
     */
    private static @Nullable Project inPlace(Colony c, ServerLevel level, String tplId,
                                             ColonyTemplate tpl, String plan, List<Project.Cell> cells) {
        if (cells.isEmpty()) return null;
        cells.sort(Comparator.comparingInt((Project.Cell cl) -> BlockPos.of(cl.pos()).getY())
            .thenComparingLong(Project.Cell::pos));
        BlockPos origin = BlockPos.of(cells.get(0).pos());
        // In-place projects use a fixed site score of 1.0 and no rotation.
        Project p = create(c, level, tplId, tpl, Allanex.id(plan), origin, Rotation.NONE, cells, List.of(), 1.0);
        p.anchor = origin.asLong();
        p.commission = "none";
        p.floor = origin.getY() - 1;
        finish(c, level, tplId, tpl, p);
        return p;
    }

    /** Handler-built project in world coordinates; cells are sorted bottom-up first. */
    static Project handlerProject(Colony c, ServerLevel level, String tplId, ColonyTemplate tpl, String plan, BlockPos origin, List<Project.Cell> cells, List<Project.SpanRec> spans, long[] cuts) {
        // Sorts the caller's list in place before handing it on.
        cells.sort(Comparator.comparingInt((Project.Cell cl) -> BlockPos.of(cl.pos()).getY())
            .thenComparingLong(Project.Cell::pos));
        return orderedProject(c, level, tplId, tpl, plan, origin, cells, spans, cuts);
    }

    /** Builds a project from cells that are already in build order. */
    static Project orderedProject(Colony c, ServerLevel level, String tplId,
                                  ColonyTemplate tpl, String plan, BlockPos origin,
                                  List<Project.Cell> cells, List<Project.SpanRec> spans,
                                  long[] cuts) {
        // Cell order is kept exactly as given; callers that need bottom-up order use
        // handlerProject.
        Project p = create(c, level, tplId, tpl, Allanex.id(plan), origin, Rotation.NONE,
            cells, spans, 1.0);
        p.anchor = origin.asLong();
        p.commission = "none";
        p.floor = origin.getY() - 1;
        p.cuts = cuts;
        finish(c, level, tplId, tpl, p);
        return p;
    }

    /** A second rope beside the first hot rope span that has room for one. */
    private static @Nullable Project parallelSpan(Colony c, ServerLevel level, String tplId,
                                                  ColonyTemplate tpl) {
        // Hot spans are tried in runtime order, and the first rope span that can take a parallel
        // line wins.
        ColonyRuntime rt = ColonyRuntime.of(c);
        for (int spanId : rt.hotSpans) {
            // The span id may no longer exist in grid data, which gives null and skips it.
            Span s = Grid.of(level).data().spans.get(spanId);
            if (s == null || s.tier != CableTier.ROPE) continue;
            Project p = parallel(c, level, tplId, tpl, s);
            if (p != null) return p;
        }
        return null;
    }

    private static @Nullable Project parallel(Colony c, ServerLevel level, String tplId,
                                              ColonyTemplate tpl, Span s) {
        BlockPos a = s.posA(), b = s.posB();
        int dx = Integer.signum(b.getX() - a.getX());
        int dz = Integer.signum(b.getZ() - a.getZ());
        // The offset is perpendicular to the span's dominant axis. For example, a=(0,70,0) and
        // b=(10,70,3) run mostly along X, so z+1 is tried first and then z-1.
        for (int[] side : Math.abs(b.getX() - a.getX()) >= Math.abs(b.getZ() - a.getZ())
            ? new int[][]{{0, 1}, {0, -1}} : new int[][]{{1, 0}, {-1, 0}}) {
            BlockPos pa = a.offset(side[0], 0, side[1]);
            BlockPos pb = b.offset(side[0], 0, side[1]);
            List<Project.Cell> cells = new ArrayList<>();
            // Both end columns must fit. A half-filled list from a failed side is dropped because
            // each side starts a fresh list.
            if (column(c, level, pa, cells) && column(c, level, pb, cells)) {
                // Existing end → new pulley → new pulley → existing end.
                List<Project.SpanRec> spans = List.of(
                    new Project.SpanRec(a.asLong(), pa.asLong(), CableTier.ROPE),
                    new Project.SpanRec(pa.asLong(), pb.asLong(), CableTier.ROPE),
                    new Project.SpanRec(pb.asLong(), b.asLong(), CableTier.ROPE));
                cells.sort(Comparator.comparingInt((Project.Cell cl) -> BlockPos.of(cl.pos()).getY())
                    .thenComparingLong(Project.Cell::pos));
                // The new near pulley is the project's origin and anchor, and the floor is set one
                // block below it.
                Project p = create(c, level, tplId, tpl, Allanex.id("parallel_span"),
                    pa, Rotation.NONE, cells, spans, 1.0);
                p.anchor = pa.asLong();
                p.commission = "none";
                p.floor = pa.getY() - 1;
                finish(c, level, tplId, tpl, p);
                return p;
            }
        }
        return null;
    }

    /** A fence line under a pulley, down to the local ground (at most six blocks). */
    private static boolean column(Colony c, ServerLevel level, BlockPos pulley, List<Project.Cell> cells) {
        // The pulley spot itself must be inside the colony and replaceable.
        if (!Colonies.inside(c, pulley) || !level.getBlockState(pulley).canBeReplaced()) return false;
        // The heightmap gives the first Y above the topmost motion-blocking, non-leaf block, so
        // the fences start on that block.
        int ground = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES,
            pulley.getX(), pulley.getZ());
        // The pulley may be at most 6 above ground and not below it. For example, pulley y=70 with
        // ground 66 gets fences at 66 to 69. When the pulley is at ground level, no fences are
        // needed.
        if (pulley.getY() < ground || pulley.getY() - ground > 6) return false;
        for (int y = ground; y < pulley.getY(); y++) {
            BlockPos p = new BlockPos(pulley.getX(), y, pulley.getZ());
            // Any solid block in the column rejects this side. Fences already appended stay in the
            // list, but the caller discards it.
            if (!level.getBlockState(p).canBeReplaced()) return false;
            cells.add(new Project.Cell(p.asLong(), Blocks.OAK_FENCE.defaultBlockState()));
        }
        cells.add(new Project.Cell(pulley.asLong(), AllanexBlocks.ROPE_PULLEY.get().defaultBlockState()));
        return true;
    }

    // ===== shared assembly ==================================================

    private static Project create(Colony c, ServerLevel level, String tplId, ColonyTemplate tpl,
                                  Identifier plan, BlockPos origin, Rotation rot,
                                  List<Project.Cell> cells, List<Project.SpanRec> spans, double score) {
        // The reason argument is the template's named signal times its scale.
        ColonyTemplate.ReasonSpec rs = tpl.reason();
        double arg = Planner.signal(c, level, rs.signal()) * rs.scale();
        // The new project starts as PROPOSED, with a random id and its creation time taken from
        // the colony clock.
        Project p = new Project(UUID.randomUUID(), Allanex.id(tplId), plan,
            origin, rot, Project.State.PROPOSED,
            new Project.Reason(rs.key(), List.of(arg)),
            c.clock, 0L, false, 0.0, 0.0, score, Map.of(), 1, 0);
        // The project's own cell and span lists receive the built lists.
        p.cells.addAll(cells);
        p.spans.addAll(spans);
        return p;
    }

    private static void finish(Colony c, ServerLevel level, String tplId, ColonyTemplate tpl,
                               Project p) {
        // LinkedHashMap keeps the bill of materials in the order items first appear.
        Map<Item, Integer> bom = new LinkedHashMap<>();
        double w = 0;
        int connectors = 0;
        for (Project.Cell cell : p.cells) {
            BlockState st = cell.state();
            bom.merge(Builds.itemFor(st), 1, Integer::sum);
            // Build weight per cell: 8 for a multiblock, 4 for another block-entity block, and 1
            // for a plain block.
            if (st.getBlock() instanceof BaseMultiblock) w += 8;
            else if (st.hasBlockEntity()) w += 4;
            else w += 1;
            // Only rope pulleys count as connectors for the cost term.
            if (st.is(AllanexBlocks.ROPE_PULLEY.get())) connectors++;
        }
        double spanLength = 0.0;
        for (Project.SpanRec s : p.spans) {
            // Span length is the straight-line distance between its ends, which also sets that
            // span's cable item cost.
            double len = Math.sqrt(BlockPos.of(s.a()).distSqr(BlockPos.of(s.b())));
            spanLength += len;
            // PHASE spans add length to the cost but no cable item.
            if (s.tier() != CableTier.PHASE) {
                bom.merge(Grid.cableItem(s.tier()), s.tier().itemCost(len), Integer::sum);
            }
        }
        p.bom.clear();
        p.bom.putAll(bom);
        // For example, a weight of 18, 4 leveling edits, 20 blocks of span and 2 pulleys give
        // 18+1+10+4=33.
        p.cost = w + 0.25 * p.levelingEdits() + 0.5 * spanLength + 2 * connectors;
        p.fromMemory = Planner.params(c, tplId).memoryWeight() > 0.0;
        p.urgency = Planner.urgency(c, level, tplId, tpl);
        // Priority is computed last because it receives the project, whose cost and urgency are
        // set by then.
        p.priority = Planner.priority(c, tplId, tpl, p);
    }

    /** Number of fills not covered by cuts that currently yield fill items. */
    public static int fillFromStorage(ServerLevel level, Project p) {
        // Fills that usable cuts cannot supply must come from storage, clamped at zero. For
        // example, 10 fills against 7 fill-yielding cuts gives 3.
        return Math.max(0, p.fills.length - usableCuts(level, p));
    }

    /** Counts cut positions whose current block is a fill item. */
    private static int usableCuts(ServerLevel level, Project p) {
        int n = 0;
        for (long cut : p.cuts) {
            // The live world is read, so the count changes as cut blocks are dug or replaced.
            BlockState st = level.getBlockState(BlockPos.of(cut));
            if (ItemLedger.isFill(st.getBlock().asItem().getDefaultInstance())) n++;
        }
        return n;
    }

    /** True if every cell already holds its planned state, is replaceable,
     *  or is one of the project's cuts. */
    public static boolean siteStillFree(Colony c, ServerLevel l, Project p) {
        // The cuts go into a hash set for fast lookups inside the cell loop.
        LongOpenHashSet cuts = new LongOpenHashSet(p.cuts);
        for (Project.Cell cell : p.cells) {
            BlockPos pos = BlockPos.of(cell.pos());
            BlockState st = l.getBlockState(pos);
            // A cell passes if it already matches its planned state, can be replaced, or is
            // scheduled to be cut; any other block fails the whole site.
            if (st.equals(cell.state())
                || st.canBeReplaced()
                || cuts.contains(cell.pos())) continue;
            return false;
        }
        return true;
    }
}
