package dev.allanex.colony;

import dev.allanex.Allanex;
import dev.allanex.config.AllanexConfig;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.Grid;
import dev.allanex.logistics.CableCarStationBlockEntity;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;
import dev.allanex.registry.AllanexTags;

import it.unimi.dsi.fastutil.longs.LongArrayList;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import net.minecraft.core.BlockPos;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.item.Item;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.Rotation;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.levelgen.Heightmap;
import net.nikdo53.tinymultiblocklib.block.BaseMultiblock;

import org.jspecify.annotations.Nullable;

/**
 * Plans and finishes a colony's outpost projects: outpost sites, HV pylon links and cable-car
 * lines, plus the outpost kit the Replicator Walker builds.
 */
public final class OutpostProjects {
  /** Project templates whose jobs count as {@link #longTrip long trips}. */
  private static final Set<String> FAR = Set.of("outpost", "hv_link", "cable_car");

  private OutpostProjects() {}

  /** True for HV link projects, which are built in order. */
  static boolean sequential(Project p) {
    return p.template.getPath().equals("hv_link");
  }

  /** True when a job sends its drone far: surveys, escorts, outpost founding, and jobs on
   * far project templates. */
  static boolean longTrip(Colony c, ColonyJob j) {
    if (
      j.type == ColonyJob.Type.SURVEY ||
      j.type == ColonyJob.Type.ESCORT ||
      j.type == ColonyJob.Type.FOUND_OUTPOST
    ) return true;
    // A job without a project counts as far only for the types above.
    var p = j.projectId == null ? null : c.project(j.projectId);
    return p != null && FAR.contains(p.template.getPath());
  }

  /** Horizontal distance between two positions. */
  public static double horizontal(BlockPos a, BlockPos b) {
    return Outposts.horizontal(a, b);
  }

  /** Does `p` lie in the colony's main domain around its core. */
  public static boolean inMain(Colony c, BlockPos p) {
    var h = ColonyTiers.domainHalf(c.tier);
    // The domain is an inclusive square: a half of 32 covers 65 by 65 columns.
    return Math.abs(p.getX() - c.corePos.getX()) <= h &&
           Math.abs(p.getZ() - c.corePos.getZ()) <= h;
  }

  /** The outpost of `c` whose domain contains `p`, or null. */
  public static Colony.@Nullable Outpost outpostAt(Colony c, BlockPos p) {
    var h = ColonyTiers.outpostHalf(c.tier);
    // If domains overlap, the first outpost in list order wins.
    for (var o : c.outposts)
      if (Math.abs(p.getX() - o.corePos.getX()) <= h &&
          Math.abs(p.getZ() - o.corePos.getZ()) <= h) return o;
    return null;
  }

  /** Does an open project of this template already start inside this outpost's domain? */
  private static boolean pending(Colony c, String template, Colony.Outpost o) {
    // Outposts are compared by identity. A project whose origin lies in no outpost domain matches
    // none.
    return c.openProjects().stream().anyMatch(
      p -> p.template.getPath().equals(template) && outpostAt(c, p.origin) == o);
  }

  /** Does this outpost already have an HV link? */
  private static boolean hasHv(Colony.Outpost o) {
    return o.link == Colony.Link.HV || o.link == Colony.Link.BOTH;
  }

  /**
   * The first outpost without an HV link and without a pending HV link project that a pylon route
   * can start from, or null.
   */
  public static Colony.@Nullable Outpost unlinked(Colony c, ServerLevel level) {
    for (var o : c.outposts)
      if (!hasHv(o) && !pending(c, "hv_link", o))
        if (PylonRoute.start(level, c, o, false) != null) return o;
    return null;
  }

  /** Highest load on an existing HV link across the colony's outposts. */
  public static double linkLoad(Colony c, ServerLevel level) {
    // With no HV-linked outposts the load is 0.
    var max = 0.0;
    for (var o : c.outposts) {
      var s = hasHv(o) ? PylonRoute.start(level, c, o, false) : null;
      if (s != null) max = Math.max(max, PylonRoute.load(level, c, s));
    }
    return max;
  }

  /**
   * An outpost project at the best site near the deposit the frontier needs; null when there is
   * no such deposit or no site fits.
   */
  static @Nullable Project outpost(Colony c, ServerLevel level, String id, ColonyTemplate tpl) {
    var d = FrontierSignals.needDeposit(c, level, ColonyRuntime.of(c));
    if (d == null) return null;
    var plan = outpostPlan(level, c, tpl);
    var site = outpostSite(c, level, tpl, plan, d.pos());
    if (site == null) {
      ColonyRuntime.of(c).log(
        "No outpost site near the " + d.ore() + " deposit at " + d.pos().toShortString());
      return null;
    }
    return ProjectFactory.fromSite(c, level, id, tpl, plan, site);
  }

  /** The first enabled {@code OUTPOST} library pattern that yields a plan, else the template's
   * bundled plan. */
  private static ColonyPlans.Plan outpostPlan(
    ServerLevel level,
    Colony c,
    ColonyTemplate tpl
  ) {
    for (var e : c.library) {
      var pt = e.enabled() && e.role().equalsIgnoreCase("OUTPOST")
        ? Pattern.load(level.getServer(), e.pattern()) : null;
      var plan = pt == null ? null : patternPlan(pt);
      if (plan != null) return plan;
    }
    // This throws when no library pattern yields a plan and the template has none bundled.
    return ColonyPlans.plan(tpl.plan().orElseThrow());
  }

  /** A library pattern as an outpost plan anchored on its outpost core; null when it has no core. */
  private static ColonyPlans.@Nullable Plan patternPlan(Pattern pt) {
    // Cells whose index is listed in parts are left out of the plan.
    var parts = Set.copyOf(pt.parts());
    var cells = new ArrayList<ColonyPlans.Cell>();
    BlockPos anchor = null;
    for (var y = 0; y < pt.size().getY(); y++)
      for (var z = 0; z < pt.size().getZ(); z++)
        for (var x = 0; x < pt.size().getX(); x++) {
          var i = pt.index(x, y, z);
          var st = pt.state(i);
          if (st == null || st.isAir() || parts.contains(i)) continue;
          cells.add(new ColonyPlans.Cell(new BlockPos(x, y, z), st));
          // With several cores, the last one in y, z, x order becomes the anchor.
          if (st.is(AllanexBlocks.OUTPOST_CORE.get())) anchor = new BlockPos(x, y, z);
        }
    if (anchor == null) return null;
    var spans = pt.spans().stream()
      .map(s -> new ColonyPlans.SpanSpec(s.a(), s.b(), s.tier()))
      .toList();
    return new ColonyPlans.Plan(Allanex.id(Pattern.fileId(pt.id())),
      pt.size(), cells, spans, java.util.Optional.empty(),
      java.util.Optional.empty(), anchor, "none");
  }

  // -----------------------------------------------------------------------------------------
  // Replicator Walker kit: the walker uses the same outpost plan and site rule as a founding
  // drone.
  // -----------------------------------------------------------------------------------------

  /** Farthest horizontal distance between an outpost depot and a main storage for a cable car. */
  private static final int CAR_MAX_PATH = 128;

  /** Gondola count for a cable-car line. */
  private static final int GONDOLAS = 2;

  /** Where the walker's outpost core goes, and its block state. */
  public record WalkerSite(BlockPos core, BlockState coreState) {}

  /** The walker's work order: terrain cuts and fills, plan cells and spans. */
  public record Kit(
    List<BlockPos> cuts,
    List<BlockPos> fills,
    List<Project.Cell> cells,
    List<Project.SpanRec> spans
  ) {}

  /**
   * The walker's outpost site near a deposit; null when no site is found or it overlaps another
   * colony.
   */
  public static @Nullable WalkerSite walkerSite(Colony c, ServerLevel level, BlockPos deposit) {
    var tpl = ColonyPlans.templates().get("outpost");
    // A missing template throws rather than returning null, so null here only means no usable
    // site.
    if (tpl == null)
      throw new IllegalStateException(
        "Colony template allanex:outpost is missing; the Replicator Walker uses its plan and site rule");
    var plan = outpostPlan(level, c, tpl);
    var site = outpostSite(c, level, tpl, plan, deposit);
    if (site == null) return null;
    var placed = ColonyPlans.place(plan, site.origin(), site.rotation());
    // Keep clear of other colonies' territory.
    if (Colonies.overlapsOther(
      level,
      c,
      placed.anchor().getX(),
      placed.anchor().getZ(),
      96
    )) return null;
    // The anchor is one of the plan's cells (patternPlan sets it from a core cell), so this finds
    // it.
    var core = placed.cells().stream()
      .filter(cl -> cl.rel().equals(placed.anchor()))
      .map(ColonyPlans.Cell::state)
      .findFirst()
      .orElseThrow();
    return new WalkerSite(placed.anchor(), core);
  }

  /**
   * Items the walker's outpost kit needs: every plan block except the core, plus cable for every
   * span that is not a phase span.
   */
  public static Map<Item, Integer> kitBill(Colony c, ServerLevel level) {
    var plan = outpostPlan(level, c,
      Objects.requireNonNull(ColonyPlans.templates().get("outpost"), "colony template allanex:outpost"));
    // Insertion order keeps items listed in the order the plan first uses them.
    var bill = new LinkedHashMap<Item, Integer>();
    for (var cell : plan.cells()) {
      // The core is left out, matching kit, which leaves it out of its cells.
      if (!cell.state().is(AllanexBlocks.OUTPOST_CORE.get()))
        bill.merge(Builds.itemFor(cell.state()), 1, Integer::sum);
    }
    for (var s : plan.spans()) {
      if (s.tier() == CableTier.PHASE) continue;
      // Cable length is the straight-line distance between span ends.
      var len = Math.sqrt(s.a().distSqr(s.b()));
      bill.merge(Grid.cableItem(s.tier()), s.tier().itemCost(len), Integer::sum);
    }
    return bill;
  }

  /**
   * The walker's work order for an outpost whose core stands at {@code core} with
   * {@code coreState}.
   */
  public static Kit kit(Colony c, ServerLevel level, BlockPos core, BlockState coreState) {
    var tpl = ColonyPlans.templates().get("outpost");
    var plan = outpostPlan(level, c, Objects.requireNonNull(tpl, "colony template allanex:outpost"));
    // Find the rotation that puts coreState on the plan's anchor.
    var rot = Rotation.NONE;
    BlockPos anchorAtZero = null;
    // The first rotation whose anchor cell equals coreState exactly, facing included, is used. The
    // plan is placed at zero to learn where its anchor lands.
    for (var r : ROTATIONS) {
      var placedAtZero = ColonyPlans.place(plan, BlockPos.ZERO, r);
      var a = placedAtZero.anchor();
      if (placedAtZero.cells().stream().anyMatch(
        cell -> cell.rel().equals(a) && cell.state().equals(coreState))) {
        rot = r;
        anchorAtZero = a;
        break;
      }
    }
    if (anchorAtZero == null)
      throw new IllegalStateException(
        "No rotation of plan " + plan.id() + " puts " + coreState + " on its anchor");
    // This shifts the plan so the anchor lands on core. An anchor at (2,0,3) with core at
    // (100,64,200) gives origin (98,64,197).
    var placed = ColonyPlans.place(plan, core.subtract(anchorAtZero), rot);
    var size = ColonyPlans.rotatedSize(plan.size(), rot);
    var o = placed.min();

    // Cuts: solid blocks in the footprint above the floor, except the core. Fills: replaceable
    // blocks from the surface up to the floor.
    var floor = o.getY() - 1;
    var cuts = new ArrayList<BlockPos>();
    var fills = new ArrayList<BlockPos>();
    for (var x = o.getX(); x < o.getX() + size.getX(); x++)
      for (var z = o.getZ(); z < o.getZ() + size.getZ(); z++) {
        // The core itself is already standing, so it is never cut.
        for (var y = floor + size.getY(); y > floor; y--) {
          var p = new BlockPos(x, y, z);
          var st = level.getBlockState(p);
          if (!st.isAir() && !st.canBeReplaced() && !st.is(AllanexBlocks.OUTPOST_CORE.get()))
            cuts.add(p);
        }
        // Filling starts at the first free block above the surface and stops at the floor. Columns
        // already at or above the floor get no fills.
        for (var y = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z); y <= floor; y++) {
          var p = new BlockPos(x, y, z);
          if (level.getBlockState(p).canBeReplaced()) fills.add(p);
        }
      }

    // Plan cells without the core, lowest layer first.
    var cells = new ArrayList<Project.Cell>();
    for (var cl : placed.cells())
      if (!cl.state().is(AllanexBlocks.OUTPOST_CORE.get()))
        cells.add(new Project.Cell(cl.rel().asLong(), cl.state()));
    // Sorting by height and then by packed position keeps the order fixed, and lower layers come
    // before the blocks resting on them.
    cells.sort(java.util.Comparator.comparingInt((Project.Cell cell) -> BlockPos.of(cell.pos()).getY())
      .thenComparingLong(Project.Cell::pos));
    var spans = placed.spans().stream()
      .map(s -> new Project.SpanRec(s.a().asLong(), s.b().asLong(), s.tier()))
      .toList();
    return new Kit(cuts, fills, cells, spans);
  }

  /** Candidate centres evaluated per site search, nearest rings first. */
  private static final int MAX_CANDIDATES = 256;

  /** The rotations each candidate is tried at. */
  private static final Rotation[] ROTATIONS = { Rotation.NONE, Rotation.CLOCKWISE_90,
      Rotation.CLOCKWISE_180, Rotation.COUNTERCLOCKWISE_90 };

  /**
   * The best outpost site within the template's site radius of the deposit: candidate centres on a
   * 2-block grid, each tried at every rotation. Null when none scores at least 0.2.
   */
  private static SiteSearch.@Nullable Result outpostSite(
    Colony c,
    ServerLevel level,
    ColonyTemplate tpl,
    ColonyPlans.Plan plan,
    BlockPos deposit
  ) {
    var r = tpl.site().radius();
    var cands = new ArrayList<int[]>();
    // Offsets step by 2 from -r, so they share r's parity. Radius 14 gives 15 by 15 = 225
    // candidates. From radius 16 (289) on, MAX_CANDIDATES cuts off part of the outer rings.
    for (var dx = -r; dx <= r; dx += 2)
      for (var dz = -r; dz <= r; dz += 2)
        cands.add(new int[] {
          Math.max(Math.abs(dx), Math.abs(dz)), deposit.getX() + dx,
          deposit.getZ() + dz });
    // The first key is the Chebyshev ring. x and z make the order fixed, so the cap below always
    // drops the same outer candidates.
    cands.sort(java.util.Comparator.comparingInt((int[] a) -> a[0])
      .thenComparingInt(a -> a[1]).thenComparingInt(a -> a[2])); // nearest rings first
    SiteSearch.Result best = null;
    for (var cand : cands.subList(0, Math.min(MAX_CANDIDATES, cands.size())))
      for (var rot : ROTATIONS) {
        var res = evaluate(c, level, tpl, plan, deposit, cand[1], cand[2], rot);
        // Only a strictly higher score replaces the best. Ties therefore go to the earlier
        // candidate: nearer ring, then lower x, lower z, then the rotation order.
        if (res != null && (best == null || res.score() > best.score() + 1e-9)) best = res;
      }
    return best == null || best.score() < 0.2 ? null : best;
  }

  /** Score one candidate base, or {@code null} if it is invalid. */
  private static SiteSearch.@Nullable Result evaluate(
    Colony c,
    ServerLevel level,
    ColonyTemplate tpl,
    ColonyPlans.Plan plan,
    BlockPos deposit,
    int cx,
    int cz,
    Rotation rot
  ) {
    var size = ColonyPlans.rotatedSize(plan.size(), rot);
    // The candidate is the footprint's centre. A 9-wide plan at cx 100 spans x 96 to 104.
    var x0 = cx - size.getX() / 2;
    var z0 = cz - size.getZ() / 2;
    var x1 = x0 + size.getX() - 1;
    var z1 = z0 + size.getZ() - 1;
    // Ground height of every column, loading its chunk first; the median is the floor.
    var h = new int[size.getX() * size.getZ()];
    var k = 0;
    for (var x = x0; x <= x1; x++)
      for (var z = z0; z <= z1; z++) {
        level.getChunk(x >> 4, z >> 4);
        // The heightmap gives the first free y above the column, so subtracting one yields the top
        // solid block.
        h[k++] = level.getHeight(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, x, z) - 1;
      }
    var sorted = h.clone();
    java.util.Arrays.sort(sorted);
    // With an even column count this takes the lower of the two middle heights; heights 62, 63,
    // 64, 70 give index 1, a floor of 63.
    var floor = sorted[(sorted.length - 1) / 2];
    var origin = new BlockPos(x0, floor + 1, z0);
    var placed = ColonyPlans.place(plan, origin, rot);
    // The footprint plus a one-block margin must fit in the outpost domain around the core.
    var core = placed.anchor();
    var half = ColonyTiers.outpostHalf(c.tier);
    // This is the farthest distance from the core to the footprint edge plus one block. For
    // example, core at x 100 with the footprint at 96 to 104 needs a half of at least 5.
    if (Math.max(
      Math.max(core.getX() - (x0 - 1), x1 + 1 - core.getX()),
      Math.max(core.getZ() - (z0 - 1), z1 + 1 - core.getZ())) > half) return null;
    if (Outposts.invalid(level, c, core) != null) return null;
    // The plan must place a depot in the core's chunk.
    if (placed.cells().stream().noneMatch(cl ->
      cl.state().is(AllanexBlocks.DEPOT.get())
        && (cl.rel().getX() >> 4) == (core.getX() >> 4)
        && (cl.rel().getZ() >> 4) == (core.getZ() >> 4)))
      return null;
    // Leveling: columns must stay within the tier's height difference of the floor, the columns
    // around the core must sit on it, and the cuts and fills must fit the tier's edit budget.
    var cuts = new LongArrayList();
    var fills = new LongArrayList();
    var edits = 0;
    k = 0;
    for (var x = x0; x <= x1; x++)
      for (var z = z0; z <= z1; z++) {
        var hc = h[k++];
        var coreColumn = Math.abs(x - core.getX()) <= 1
          && Math.abs(z - core.getZ()) <= 1;
        // The 3 by 3 columns around the core must sit exactly on the floor. The other columns may
        // differ by up to the tier limit.
        if (Math.abs(hc - floor) > ColonyTiers.maxColumnDiff(c.tier) ||
            (coreColumn && hc != floor)) return null;
        for (var y = floor + size.getY(); y >= floor + 1; y--) {
          var p = new BlockPos(x, y, z);
          var st = level.getBlockState(p);
          if (st.isAir() || st.canBeReplaced()) continue;
          // Solid blocks in the two layers above the core's floor reject the site instead of being
          // cut.
          if (coreColumn && y <= floor + 2) return null; // solid block just above the core's floor
          cuts.add(p.asLong());
          // Logs and leaves cost two edits each against the budget.
          edits += st.is(BlockTags.LOGS) || st.is(BlockTags.LEAVES) ? 2 : 1;
        }
        // Columns below the floor are filled from their top block up to the floor.
        for (var y = hc + 1; y <= floor; y++) {
          fills.add(new BlockPos(x, y, z).asLong());
          edits++;
        }
      }
    var maxEdits = ColonyTiers.maxLevelingEdits(c.tier);
    if (edits > maxEdits) return null;
    // The clearance box reaches one block past the footprint on each side and spans the floor up
    // to the plan's height.
    if (!free(c, level, x0 - 1, floor, z0 - 1, x1 + 1, floor + size.getY(), z1 + 1))
      return null;

    var d = Math.sqrt(Math.pow(cx - deposit.getX(), 2) + Math.pow(cz - deposit.getZ(), 2));
    var rule = Math.max(0.0, 1.0 - d / tpl.site().radius());
    // Distance from the footprint's edge to the deposit.
    var gap = Math.max(Math.max(x0 - deposit.getX(), deposit.getX() - x1),
      Math.max(z0 - deposit.getZ(), deposit.getZ() - z1));
    var w = tpl.site().weights();
    // The rule term falls from 1 at the deposit to 0 at the site radius. The gap term halves at a
    // 4-block gap and keeps its full weight when the deposit lies inside the footprint, where gap
    // is negative and clamped to 0.
    var score = w.get(0) * rule +
                w.get(1) * rule +
                w.get(2) * (1.0 - (double) edits / maxEdits) +
                w.get(3) / (1.0 + Math.max(0, gap) / 4.0);
    return new SiteSearch.Result(
      origin,
      rot,
      score,
      rule,
      floor,
      cuts.toLongArray(),
      fills.toLongArray(),
      edits, null, null, CableTier.ROPE, null, CableTier.ROPE);
  }

  /** No open project cell, other colony, block entity, protected block, fluid source or bedrock
   * in the box. */
  private static boolean free(
    Colony c,
    ServerLevel level,
    int x0,
    int y0,
    int z0,
    int x1,
    int y1,
    int z1
  ) {
    // Keep clear of cells that open projects will place.
    for (var p : c.openProjects())
      for (var cell : p.cells) {
        var b = BlockPos.of(cell.pos());
        if (
          b.getX() >= x0 &&
          b.getX() <= x1 &&
          b.getY() >= y0 &&
          b.getY() <= y1 &&
          b.getZ() >= z0 &&
          b.getZ() <= z1
        ) return false;
      }
    var p = new BlockPos.MutableBlockPos();
    for (var x = x0; x <= x1; x++)
      for (var z = z0; z <= z1; z++) {
        // Colony ownership is checked once per column at y 0.
        var other = Colonies.at(level, p.set(x, 0, z));
        if (other != null && other != c) return false; // another colony's territory
        for (var y = y0; y <= y1; y++) {
          var st = level.getBlockState(p.set(x, y, z));
          if (
            st.hasBlockEntity() ||
            st.is(AllanexTags.PLANNER_PROTECTED) ||
            st.getFluidState().isSource() ||
            st.is(Blocks.BEDROCK)
          )
            return false;
        }
      }
    return true;
  }

  // -----------------------------------------------------------------------------------------
  // Links between outposts and the main domain: HV pylon lines and cable cars.
  // -----------------------------------------------------------------------------------------

  /** An HV pylon line project for the first outpost without a pending one that a route reaches. */
  static @Nullable Project hvLink(
    Colony c,
    ServerLevel level,
    String id,
    ColonyTemplate tpl
  ) {
    for (var o : c.outposts) {
      if (pending(c, "hv_link", o)) continue;
      var start = PylonRoute.start(level, c, o, true);
      // An outpost that already has an HV link only gets a parallel line once the existing one is
      // loaded to at least 80%.
      var parallel = hasHv(o);
      // Outposts without an HV link always try. Linked ones need their current line at 80% load or
      // more.
      if (start != null && !(parallel && PylonRoute.load(level, c, start) < 0.80)) {
        // A parallel line runs three blocks to either side of the existing one.
        for (var lateral : parallel ? new int[] { 3, -3 } : new int[] { 0 }) {
          var route = PylonRoute.plan(level, c, start, lateral);
          if (route != null)
            return ProjectFactory.orderedProject(
              c,
              level,
              id,
              tpl,
              "hv_link",
              start,
              new ArrayList<>(route.cells()),
              new ArrayList<>(route.spans()),
              route.cuts()
            );
        }
        // This logs only after every lateral offset fails, with a 1-based outpost number. The
        // search then moves on to the next outpost.
        ColonyRuntime.of(c)
          .log("No pylon route from outpost " + (c.outposts.indexOf(o) + 1));
      }
    }
    return null;
  }

  /** The cable car's station pair — outpost first, main second. */
  public record CarRoute(
    BlockPos outpost,
    net.minecraft.world.level.block.state.BlockState outpostState,
    BlockPos main,
    net.minecraft.world.level.block.state.BlockState mainState
  ) {}

  static @Nullable Project cableCar(
    Colony c,
    ServerLevel level,
    String id,
    ColonyTemplate tpl
  ) {
    Colony.Outpost best = null;
    CarRoute route = null;
    for (var o : c.outposts)
      if (
        o.link != Colony.Link.CABLE_CAR &&
        o.link != Colony.Link.BOTH &&
        !pending(c, "cable_car", o) &&
        // The outpost with the highest flow gets the car first.
        (best == null || FrontierSignals.flow(c, o) > FrontierSignals.flow(c, best))
      ) {
        var r = cableCarRoute(c, level, o);
        if (r != null) {
          best = o;
          route = r;
        }
      }
    if (route == null) return null;
    // Both stations ride the project as cells; they are linked on completion.
    var cells = new ArrayList<Project.Cell>(List.of(
      new Project.Cell(route.outpost().asLong(), route.outpostState()),
      new Project.Cell(route.main().asLong(), route.mainState())));
    return ProjectFactory.orderedProject(
      c,
      level,
      id,
      tpl,
      "cable_car",
      route.outpost(),
      cells,
      new ArrayList<>(),
      new long[0]);
  }

  /** Station spots for a cable car between outpost `o`'s depot and the nearest main storage;
   * null if no storage is close enough, no spot fits, or the line would be invalid or blocked. */
  public static @Nullable CarRoute cableCarRoute(Colony c, ServerLevel level, Colony.Outpost o) {
    var depots = Outposts.depots(level, o);
    if (depots.isEmpty()) return null;
    // Only the first depot is used.
    var depot = depots.get(0).getBlockPos();
    // Among main-domain storages the nearest wins, and equal distances break by packed position.
    var store = ColonyRuntime.of(c).storages.stream()
      .filter(p -> inMain(c, p))
      .min(
        java.util.Comparator.comparingDouble((BlockPos p) -> horizontal(p, depot)).thenComparingLong(
          BlockPos::asLong
        )
      )
      .orElse(null);
    // The 128-block limit applies between depot and storage, before station spots are chosen.
    if (store == null || horizontal(store, depot) > CAR_MAX_PATH) return null;
    // These single-element arrays carry the chosen station state back out of stationSpot.
    var outState = new net.minecraft.world.level.block.state.BlockState[1];
    var mainState = new net.minecraft.world.level.block.state.BlockState[1];
    var a = stationSpot(level, depot, store, outState);
    var b = stationSpot(level, store, depot, mainState);
    if (a == null || b == null) return null;
    // Footprints of both stations at their chosen facings.
    var mb = (BaseMultiblock) AllanexBlocks.CABLE_CAR_STATION.get();
    var fa = mb.getMultiblockShape(level, a, outState[0]).getGlobalPositions();
    var fb = mb.getMultiblockShape(level, b, mainState[0]).getGlobalPositions();
    // The lower-keyed station owns the line, as in CableCarStationBlockEntity.link.
    var aOwns = a.asLong() < b.asLong();
    var geo = new dev.allanex.logistics.CableGeometry(
      dev.allanex.logistics.CableGeometry.anchor(aOwns ? fa : fb),
      dev.allanex.logistics.CableGeometry.anchor(aOwns ? fb : fa));
    // The line must run 16 blocks or more horizontally, up to the configured maximum, and rise no
    // more than 48 blocks.
    if (geo.horizontal < 16
      || geo.horizontal > AllanexConfig.CABLE_CAR_MAX_LENGTH.get()
      || Math.abs(geo.b.y - geo.a.y) > 48) return null;
    // The cable must not pass through terrain, except the stations themselves.
    if (geo.firstBlocked(level, s -> s.is(AllanexBlocks.CABLE_CAR_STATION.get())) != null)
      return null;
    return new CarRoute(a, outState[0], b, mainState[0]);
  }

  /** The spot within three blocks of `near` closest to `toward` where a station facing `toward`
   * fits: its footprint touches `near`, is replaceable and dry, and stands on sturdy ground. The
   * station's state is written to {@code state[0]}. */
  private static net.minecraft.core.@Nullable BlockPos stationSpot(
    ServerLevel level, BlockPos near, BlockPos toward,
    net.minecraft.world.level.block.state.BlockState[] state) {
    var facing = net.minecraft.core.Direction.getApproximateNearest(
      toward.getX() - near.getX(), 0.0F, toward.getZ() - near.getZ());
    var st = AllanexBlocks.CABLE_CAR_STATION.get().defaultBlockState()
      .setValue(BaseMultiblock.CENTER, true)
      .setValue(net.minecraft.world.level.block.HorizontalDirectionalBlock.FACING, facing);
    var mb = (BaseMultiblock) st.getBlock();
    net.minecraft.core.BlockPos best = null;
    // This tries 7 by 7 by 3 = 147 centres.
    for (var dx = -3; dx <= 3; dx++)
      for (var dz = -3; dz <= 3; dz++)
        for (var dy = -1; dy <= 1; dy++) {
          var center = near.offset(dx, dy, dz);
          // Distance ignores y, so once a column fits, its other dy values tie and are skipped.
          // The first fitting dy (lowest first) is kept.
          if (best != null && horizontal(center, toward) >= horizontal(best, toward))
            continue; // can't beat the current best — skip the footprint work
          var fp = mb.getMultiblockShape(level, center, st).getGlobalPositions();
          var bottom = fp.stream().mapToInt(net.minecraft.core.Vec3i::getY).min()
            .orElse(center.getY());
          // Some footprint block must be face-adjacent to near, and the footprint must not cover
          // near itself.
          var touches = fp.stream().anyMatch(p -> p.distManhattan(near) == 1);
          var ok = touches && !fp.contains(near) && fp.stream().allMatch(p -> {
            var s = level.getBlockState(p);
            return dev.allanex.colony.Builds.replaceable(s) && s.getFluidState().isEmpty()
              && (p.getY() != bottom
                || level.getBlockState(p.below()).isFaceSturdy(level, p.below(),
                  net.minecraft.core.Direction.UP));
          });
          if (ok) best = center;
        }
    // The state is written even when no spot fits.
    state[0] = st;
    return best;
  }

  /** An HV link or cable car project has been built: mark its outpost as linked. */
  static void finish(Colony c, ServerLevel level, Project p) {
    var o = outpostAt(c, p.origin);
    if (o == null) {
      Allanex.LOG.warn(
        "[colony] {} finished {} at {}, but no outpost holds its start",
        c.name, p.template.getPath(), p.origin.toShortString());
      return;
    }
    if (p.template.getPath().equals("hv_link")) {
      o.link = o.link.with(Colony.Link.HV);
      ColonyEvents.worker(c, "pylon_line_complete");
      ColonyRuntime.of(c).log("Outpost " + (c.outposts.indexOf(o) + 1) + " linked by HV");
      return;
    }
    // Cable car: the two stations are the project's only cells; link them, and leave the outpost
    // unlinked if that fails.
    var a = BlockPos.of(p.cells.get(0).pos());
    var b = BlockPos.of(p.cells.get(1).pos());
    var link = CableCarStationBlockEntity.link(level, a, b, false);
    // On failure the link field stays unchanged and no supply is queued.
    if (link.result() != CableCarStationBlockEntity.Result.OK) {
      ColonyRuntime.of(c).log("Cable car link failed: " + link.result().name().toLowerCase(java.util.Locale.ROOT)
        + (link.blocked() == null ? "" : " at " + link.blocked().toShortString()));
      return;
    }
    o.link = o.link.with(Colony.Link.CABLE_CAR);
    // The lower-keyed station owns the line.
    var owner = a.asLong() < b.asLong() ? a : b;
    if (level.getBlockEntity(owner) instanceof CableCarStationBlockEntity s
        && s.ownerLine() != null)
      s.ownerLine().setTarget(GONDOLAS);
    // Opening supply for the new line, delivered to the owning station.
    c.deliveries.add(new Colony.Delivery(owner, AllanexItems.STEEL_PLATE.get(), 8));
    c.deliveries.add(new Colony.Delivery(owner, net.minecraft.world.item.Items.IRON_CHAIN, 4));
    ColonyRuntime.of(c).log(
      "Outpost " + (c.outposts.indexOf(o) + 1) + " linked by cable car");
  }
}
