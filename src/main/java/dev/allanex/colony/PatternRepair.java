package dev.allanex.colony;

import dev.allanex.Allanex;
import dev.allanex.config.AllanexConfig;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.BlockTags;
import net.minecraft.util.ProblemReporter;
import net.minecraft.world.level.storage.TagValueInput;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.living.LivingDestroyBlockEvent;
import net.neoforged.neoforge.event.level.ExplosionEvent;
import net.neoforged.neoforge.event.level.block.BreakBlockEvent;

import org.jspecify.annotations.Nullable;

/**
 * Watches pattern instances and diffs their world blocks against the pattern design. Damage only schedules a
 * rescan; the scan itself runs in budgeted steps, and the missing cells of a finished scan become a repair project.
 * A break by a manager marks the cell off-pattern instead of having it repaired.
 */
public final class PatternRepair {
  private static final String PLAN_PREFIX = "instance/";

  private PatternRepair() {}

  /** Resumable per-instance diff state. */
  public static final class Scan {
    final UUID instance;
    final Pattern pattern;
    final Function<BlockPos, BlockPos> map;
    /**
     * cursor is the next design index to examine. The scan is complete once it reaches the pattern
     * volume.
     */
    int cursor;
    int conflicts;
    final List<Project.Cell> missing = new ArrayList<>();

    Scan(UUID instance, Pattern pattern, Function<BlockPos, BlockPos> map) {
      this.instance = instance;
      this.pattern = pattern;
      this.map = map;
    }
  }

  /** Wire the watchers: explosions and blocks destroyed by entities schedule a rescan of the colony whose instance
   *  contains them; a player break goes through broken(). */
  public static void register() {
    NeoForge.EVENT_BUS.addListener((ExplosionEvent.Detonate e) -> {
      if (e.getLevel() instanceof ServerLevel sl && Colonies.server() != null)
        e.getAffectedBlocks().forEach(p -> damaged(sl, p));
    });
    NeoForge.EVENT_BUS.addListener((LivingDestroyBlockEvent e) -> {
      if (e.getEntity().level() instanceof ServerLevel sl && Colonies.server() != null)
        damaged(sl, e.getPos());
    });
    NeoForge.EVENT_BUS.addListener((BreakBlockEvent e) -> {
      // Cancelled breaks are ignored, so they neither mask a cell nor schedule a scan.
      if (e.getLevel() instanceof ServerLevel sl && Colonies.server() != null && !e.isCanceled())
        broken(sl, e.getPos(), e.getPlayer().getUUID());
    });
  }

  /** Schedules a rescan shortly after a change inside a watched instance. */
  private static void damaged(ServerLevel sl, BlockPos pos) {
    Colony c = Colonies.at(sl, pos);
    if (c != null && c.instances.stream().anyMatch(in -> in.watched() && in.contains(pos))) {
      ColonyRuntime rt = ColonyRuntime.of(c);
      long at = sl.getGameTime() + 20;     // ~1s settle
      // Keeps the earliest pending time, with -1 meaning none, so later damage never pushes back a
      // scan that is already due.
      if (rt.repairScanAt < 0 || rt.repairScanAt > at) rt.repairScanAt = at;
    }
  }

  /** A manager's break inside a watched instance sets the cell's bit in the instance mask, so it is no longer
   *  repaired; anyone else's break counts as damage. */
  private static void broken(ServerLevel sl, BlockPos pos, UUID player) {
    Colony c = Colonies.at(sl, pos);
    if (c == null) return;
    if (!c.canManage(player)) { damaged(sl, pos); return; }
    for (int k = 0; k < c.instances.size(); k++) {
      Colony.Instance in = c.instances.get(k);
      if (!in.watched() || !in.contains(pos)) continue;
      Pattern p = Pattern.load(sl.getServer(), in.pattern());
      int idx = p == null ? -1 : indexOf(p, in, pos);
      if (idx < 0) continue;
      // Grows the mask only as far as the bit needs: idx=130 sets bit 2 of word 2, so the array
      // must be at least 3 long.
      long[] mask = Arrays.copyOf(in.mask(), Math.max(in.mask().length, idx / 64 + 1));
      mask[idx / 64] |= 1L << (idx % 64);
      // The instance is replaced, not mutated. The loop goes on, so every watched instance that
      // maps to this position gets its own bit.
      c.instances.set(k, new Colony.Instance(in.id(), in.pattern(), in.origin(), in.rotation(),
          in.size(), true, mask));
      Colonies.changed();
    }
  }

  /** Design index for a world position — inverse of the mapper, by scan. Returns -1 when no cell maps there. */
  private static int indexOf(Pattern p, Colony.Instance in, BlockPos world) {
    // This is a full scan of the design, applying the mapper once per cell on every manager break.
    Function<BlockPos, BlockPos> map = ColonyPlans.mapper(p.size(), in.origin(), in.rotation());
    for (int y = 0; y < p.size().getY(); y++) for (int z = 0; z < p.size().getZ(); z++) {
      for (int x = 0; x < p.size().getX(); x++) if (map.apply(new BlockPos(x, y, z)).equals(world))
          return p.index(x, y, z);
    }
    return -1;
  }

  private static boolean masked(Colony.Instance in, int i) {
    // A word beyond the stored mask counts as unmasked, so a short or empty mask means every cell
    // is repaired.
    return i / 64 < in.mask().length && ((in.mask()[i / 64] >>> (i % 64)) & 1) != 0;
  }

  /** Plan id of an instance's repair project: `instance/<uuid>`. */
  public static Identifier planId(UUID instance) {
    return Allanex.id(PLAN_PREFIX + instance);
  }

  /** Tick hook: starts a pass when one is due (an explicit request or the per-colony stagger), steps the current
   *  scan within the per-tick cell budget, and turns each finished instance scan into a repair project. */
  public static void tick(Colony c, ServerLevel level) {
    if (c.tier < 3) return;                                            // repair needs tier 3
    ColonyRuntime rt = ColonyRuntime.of(c);
    long now = level.getGameTime();
    if (rt.repairScan == null) {
      int period = AllanexConfig.PATTERN_REPAIR_SCAN_PERIOD_TICKS.get();
      boolean due = (rt.repairScanAt >= 0 && now >= rt.repairScanAt)
          || Math.floorMod(now, period) == Math.floorMod(c.id.hashCode(), period);
      if (!due) return;
      // Cleared before the pass starts, so damage during the pass schedules a fresh pass
      // afterwards.
      rt.repairScanAt = -1;                // consumed
      rt.pendingInstances.clear();
      c.instances.stream().filter(Colony.Instance::watched)
          .forEach(in -> rt.pendingInstances.add(in.id()));
      next(c, level, rt);
    }
    int budget = AllanexConfig.PATTERN_REPAIR_SCAN_CELLS_PER_TICK.get();
    // One tick's budget is shared across instances. After a scan finishes, the next pending
    // instance starts in the same tick if budget is left.
    while (rt.repairScan != null && budget > 0) {
      budget -= step(c, level, rt.repairScan, budget);
      if (rt.repairScan.cursor >= rt.repairScan.pattern.volume()) {
        finish(c, level, rt, rt.repairScan);
        next(c, level, rt);
      }
    }
  }

  private static void next(Colony c, ServerLevel level, ColonyRuntime rt) {
    rt.repairScan = null;
    while (!rt.pendingInstances.isEmpty() && rt.repairScan == null) {
      UUID id = rt.pendingInstances.remove(0);
      Colony.Instance in = instance(c, id);
      Pattern p = in == null ? null : Pattern.load(level.getServer(), in.pattern());
      if (p != null) rt.repairScan = new Scan(id, p, ColonyPlans.mapper(p.size(), in.origin(), in.rotation()));
    }
  }

  private static Colony.@Nullable Instance instance(Colony c, UUID id) {
    for (Colony.Instance in : c.instances) if (in.id().equals(id)) return in;
    return null;
  }

  private static int step(Colony c, ServerLevel level, Scan s, int budget) {
    Colony.Instance in = instance(c, s.instance);
    // Charging one unit still shrinks the caller's budget when nothing is scanned, and moving the
    // cursor to the end makes the caller finish this scan.
    if (in == null || !in.watched()) { s.cursor = s.pattern.volume(); return 1; }   // gone or unwatched: end cheaply
    int sx = s.pattern.size().getX(), sz = s.pattern.size().getZ();
    int done = 0;
    while (done < budget && s.cursor < s.pattern.volume()) {
      int i = s.cursor++;
      done++;
      var want = s.pattern.state(i);
      // A null state is a cell outside the design, and a masked cell was removed by a manager.
      // Both still use up budget.
      if (want == null || masked(in, i)) continue;
      // Design indices run x fastest, then z, then y: with sx=4 and sz=3, i=17 decodes to x=1,
      // y=1, z=1, since 1 + 4*(1 + 3*1) = 17.
      BlockPos pos = s.map.apply(new BlockPos(i % sx, i / (sx * sz), (i / sx) % sz));
      // Unloaded or restoration-covered cells count as neither missing nor conflicting.
      if (!level.isLoaded(pos) || Restoration.covered(c, pos)) continue;
      var rotated = want.rotate(in.rotation());
      var have = level.getBlockState(pos);
      if (have.is(rotated.getBlock())) continue;  // right block, the state may differ
      // Only air, replaceable blocks, fluids and fire count as missing. Any other foreign block is
      // a conflict and is never queued for overwrite.
      if (!(have.isAir() || have.canBeReplaced() || !have.getFluidState().isEmpty()
          || have.is(BlockTags.FIRE))) { s.conflicts++; continue; }
      s.missing.add(new Project.Cell(pos.asLong(), rotated));
    }
    return done;
  }

  private static void finish(Colony c, ServerLevel level, ColonyRuntime rt, Scan s) {
    Colony.Instance in = instance(c, s.instance);
    if (in == null || !in.watched()) return;
    List<Project.SpanRec> spans = new ArrayList<>();
    for (Pattern.SpanRecord sp : s.pattern.spans()) {
      BlockPos a = s.map.apply(sp.a()), b = s.map.apply(sp.b());
      if (!Builds.strung(level, a.asLong(), b.asLong()))   // a missing span needs repair as well
        spans.add(new Project.SpanRec(a.asLong(), b.asLong(), sp.tier()));
    }
    // Counts are recorded even when no project is created below.
    rt.patternMissing.put(in.id(), s.missing.size() + spans.size());
    rt.patternConflicts.put(in.id(), s.conflicts);
    if (s.missing.isEmpty() && spans.isEmpty()) return;
    ColonyTemplate tpl = ColonyPlans.templates().get("pattern_repair");
    Identifier plan = planId(in.id());
    // no repair without an enabled template, nor while a repair of this instance is still open
    if (tpl == null || !c.template("pattern_repair").enabled
        || c.projects.stream().anyMatch(pr -> pr.state.open() && pr.plan.equals(plan))) return;
    // The center comes from the instance size. Origin (10,64,10) with size (5,3,5) gives
    // (12.5,65.5,12.5).
    Vec3 center = Vec3.atLowerCornerOf(in.origin()).add(
        in.size().getX() / 2.0, in.size().getY() / 2.0, in.size().getZ() / 2.0);
    List<Project.Cell> cells = new ArrayList<>(s.missing);
    // lowest first, then nearest the instance center, then by position
    cells.sort(Comparator.comparingInt((Project.Cell cl) -> BlockPos.of(cl.pos()).getY())
        .thenComparingDouble(cl -> Vec3.atCenterOf(BlockPos.of(cl.pos()))
            .distanceToSqr(center))
        .thenComparingLong(Project.Cell::pos));
    Project pr = ProjectFactory.handlerProject(c, level, "pattern_repair", tpl, plan.getPath(),
        in.origin(), cells, spans, new long[0]);
    pr.cells.clear();
    pr.cells.addAll(cells);   // keep the sorted order
    // Repair projects cost half of what the factory computed.
    pr.cost *= 0.5;
    pr.reason = new Project.Reason("pattern_missing",
        List.of((double) (s.missing.size() + spans.size())));
    pr.priority = Planner.priority(c, "pattern_repair", tpl, pr);
    Planner.propose(c, pr);
    // Under manual autonomy the project stays proposed until someone approves it.
    if (c.autonomy != Colony.Autonomy.MANUAL) Planner.approve(c, pr, true);
    Allanex.LOG.info("[colony] {} repair of instance {}: {} cells, {} spans, {} conflicts",
        c.name, in.id(), s.missing.size(), spans.size(), s.conflicts);
  }

  /** Conflicting cells found by the last scan of an instance. */
  public static int conflicts(Colony c, UUID instance) {
    return ColonyRuntime.of(c).patternConflicts.getOrDefault(instance, 0);
  }

  // ========== pattern data restoration ==========

  /** Restores pattern data for a project whose plan is `instance/<uuid>`. */
  public static void restoreData(Colony c, ServerLevel level, Project p) {
    if (p.plan.getPath().startsWith(PLAN_PREFIX))
      restore(c, level, p, UUID.fromString(p.plan.getPath().substring(PLAN_PREFIX.length())));
  }

  /** Hands the saved NBT of each data cell of the instance to its block entity, for the cells this project owns. */
  public static void restore(Colony c, ServerLevel level, Project p, UUID instanceId) {
    Colony.Instance in = instance(c, instanceId);
    Pattern pat = in == null ? null : Pattern.load(level.getServer(), in.pattern());
    if (pat == null) return;
    Function<BlockPos, BlockPos> map = ColonyPlans.mapper(pat.size(), in.origin(), in.rotation());
    int sx = pat.size().getX(), sz = pat.size().getZ();
    for (Map.Entry<String, CompoundTag> e : pat.data().entrySet()) {
      // Data keys must be decimal design indices, or parseInt throws NumberFormatException.
      int i = Integer.parseInt(e.getKey());
      BlockPos pos = map.apply(new BlockPos(i % sx, i / (sx * sz), (i / sx) % sz));
      if (!p.cells.stream().anyMatch(cl -> cl.pos() == pos.asLong())) continue;   // another project's cell
      if (level.getBlockEntity(pos) instanceof PatternDataHolder h) {
        CompoundTag tag = e.getValue();
        h.readPatternData(TagValueInput.create(
            ProblemReporter.DISCARDING, level.registryAccess(), tag));
      }
    }
  }
}
