/*
 * Runs the seed launch self-test in two stages on the SelfTest of a TestM9.Run, queued as then,
 * waitTicks, repeat and check steps that execute later in tick order. The first stage builds a
 * stone hill, feeds and fills a Seed Matrix, loads three Pattern cards, packs a seed, throws it
 * and samples the landing and unpack every tick into a shared Watch. The second stage fills the
 * colony to six outposts, throws a second seed with the same packed contents and compares a block
 * snapshot taken before and after. The second stage depends on the first, because it reads the
 * contents of the seed recorded in the Watch.
 */
package dev.allanex.command;

import dev.allanex.Allanex;
import dev.allanex.colony.Builds;
import dev.allanex.colony.Colony;
import dev.allanex.colony.ColonyPlans;
import dev.allanex.colony.ColonySensors;
import dev.allanex.colony.OutpostCoreBlockEntity;
import dev.allanex.colony.Outposts;
import dev.allanex.colony.Pattern;
import dev.allanex.colony.RisingBlockEntity;
import dev.allanex.colony.SeedContents;
import dev.allanex.colony.SeedLanding;
import dev.allanex.colony.SeedLayout;
import dev.allanex.colony.SeedMatrixBlockEntity;
import dev.allanex.colony.SeedUnpack;
import dev.allanex.colony.SeedWorkers;
import dev.allanex.colony.ThrownAutarkySeed;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexComponents;
import dev.allanex.registry.AllanexItems;
import dev.allanex.worker.WorkerEntity;
import dev.allanex.worker.WorkerType;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.function.Function;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.resources.Identifier;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.common.util.FakePlayer;

import org.jspecify.annotations.Nullable;

/** W21: the launch. The Matrix packs a seed from three demo
  * Patterns; the seed is thrown through the item's own use method
  * and, once landed, levels the soil, raises the Pattern blocks as
  * RisingBlocks and unfolds the crew. The fail half proves a seed
  * thrown at the outpost cap changes nothing: it drops as an item
  * with the outpost.max message and no block around it changes. */
final class TestM9Seed {
  private TestM9Seed() {}

  /**
   * The top layer at y = 5 has a half width of 18 - 15 = 3, so the hill narrows to 7 blocks.
   */
  private static final int HILL_HALF = 18;   // 37-wide bottom layer
  private static final int HILL_LAYERS = 6;  // each layer 3 narrower

  /**
   * Each step looks the block entity up again at this position and does not keep a reference
   * across ticks.
   */
  private static BlockPos matrix(TestM9.Run r) { return r.at(230, 0, 170); }

  /**
   * The order is required because fail copies the seed contents that w21 stores in the Watch.
   */
  static void run(TestM9.Run r) {
    Watch w = new Watch();
    w21(r, w);
    fail(r, w);
  }

  // ---- W21: pack, throw, land, unfold --------------------------------------

  private static final class Watch {
    /**
     * A time of -1 means the event has not happened yet; feAdded totals only the energy that the
     * test itself pushed into the matrix.
     */
    long pressAt = -1, packedAt = -1, feAdded;
    ItemStack seed = ItemStack.EMPTY;
    double speed;
    int outpostsBefore;
    /**
     * landAt is set when the outpost count first rises, and finishAt when the core no longer
     * reports an unpack in progress.
     */
    long landAt = -1, finishAt = -1;
    BlockPos core;
    int maxAlive;
    /**
     * These values are copied from the running SeedUnpack on every tick, so they keep the last
     * values seen before it finished.
     */
    int riseStart = -1, maxEdits, edits;
    long fillMu;
    int spawned, blocks, soilFail, orderFail;
    /**
     * Starting at the lowest int means the first rising block can never count as out of order.
     */
    int maxY = Integer.MIN_VALUE;
    /**
     * Entity ids already checked, so each rising block is judged only once.
     */
    final Set<Integer> seen = new HashSet<>();
    String packState = "";
  }

  private static void w21(TestM9.Run r, Watch w) {
    SelfTest t = r.t();
    List<Pattern> demo = new ArrayList<>();
    t.then(ctx -> {
      Colony c = TestM9.colony();
      // A stepped stone hill at the landing, so the leveling has
      // terrain to cut.
      for (int y = 0; y < HILL_LAYERS; y++) {
        // Each layer is 3 narrower on each side: y = 0 spans 382..418 (37 blocks) and y = 5 spans
        // 397..403.
        int h = HILL_HALF - 3 * y;
        TestM9.box(r, 400 - h, y, 100 - h, 400 + h, y, 100 + h,
          Blocks.STONE.defaultBlockState());
      }
      TestM1.placeBig(ctx, matrix(r), AllanexBlocks.SEED_MATRIX.get(),
        Direction.SOUTH);
      // The three demo Patterns of the showcase.
      demo.addAll(ShowcaseM9Seed.demoPatterns(ctx.level,
        TestM6Colony.owner(ctx).getUUID()));
      // The item bill: AI core, paste and the default workers.
      List<ItemStack> bill = new ArrayList<>(List.of(
        new ItemStack(AllanexItems.AI_CORE.get(), 1),
        new ItemStack(AllanexItems.NANITE_PASTE.get(), 16)));
      // The items for each default worker are passed through refund before they join the bill.
      for (Identifier id : SeedWorkers.DEFAULT)
        bill.addAll(SeedWorkers.refund(SeedWorkers.bill(ctx.level, id)));
      // Each stack is offered to up to four ports in a row.
      for (ItemStack s : bill) {
        // The bill stack is copied so it is not shrunk. Each port takes the amount that insertAt
        // returns, and the loop stops after four ports or once nothing is left.
        ItemStack rest = s.copy();
        for (int i = 0; i < 4 && !rest.isEmpty(); i++)
          rest.shrink(TestM1.insertAt(ctx.level, r.at(210 + i, 0, 150),
            rest));
      }
      ColonySensors.sample(c, ctx.level);
    });
    t.waitTicks(2);
    t.then(ctx -> {
      // A missing matrix is skipped quietly here; the next step records it as "no matrix" in
      // packState.
      if (!(ctx.level.getBlockEntity(matrix(r)) instanceof SeedMatrixBlockEntity m))
        return;
      // Cards go into slots 0 to 2 in the same order as the demo list.
      for (int i = 0; i < demo.size(); i++)
        m.inventory().put(i, ShowcaseM9Seed.card(demo.get(i)));
    });
    t.waitTicks(2);
    t.then(ctx -> {
      if (!(ctx.level.getBlockEntity(matrix(r)) instanceof SeedMatrixBlockEntity m)) {
        w.packState = "no matrix";
        return;
      }
      // Layout, free matter and a full energy buffer, then the pack button.
      m.layout(1, 21, 0, 0);
      m.layout(2, 0, 21, 0);
      TestM9.freeMatter(ctx, 1_000_000L);
      m.energy().fill(m.energy().room());
      m.menuButton(TestM6Colony.owner(ctx), 120);
      // packState holds the status right after the press, so the detail still shows where packing
      // stood if no seed ever appears.
      w.pressAt = ctx.level.getGameTime();
      w.packState = m.status().name();
    });
    // Keep the energy buffer full while packing; note when the seed
    // shows up in the output slot.
    t.repeat(1210, ctx -> {
      // Slot 8 is read as the output slot. The packedAt guard records only the first seed seen,
      // and the packing time is measured from pressAt.
      if (!(ctx.level.getBlockEntity(matrix(r)) instanceof SeedMatrixBlockEntity m)) return;
      w.feAdded += m.energy().fill(m.energy().room());
      ItemStack out = m.inventory().get(8);
      if (w.packedAt < 0 && out.is(AllanexItems.AUTARKY_SEED.get())) {
        w.packedAt = ctx.level.getGameTime();
        w.seed = out.copy();
        long[] mu = m.matter();
        w.packState = "packed in " + (w.packedAt - w.pressAt) + " ticks, FE "
          + m.feUsed() + ", matter " + mu[1] + "/" + mu[0] + " MU";
      }
    });
    t.then(ctx -> {
      // The seed is cleared from the matrix only after packing succeeded; the throw uses a copy of
      // w.seed.
      if (ctx.level.getBlockEntity(matrix(r)) instanceof SeedMatrixBlockEntity m
        && w.packedAt >= 0)
        m.inventory().put(8, ItemStack.EMPTY);
      // Thrown from above the hill crest.
      w.outpostsBefore = TestM9.colony().outposts.size();
      // The throw starts 18 above the base, well above the hill's top layer at y = 5.
      ThrownAutarkySeed seed = TestM9Seed.throwSeed(
        ctx, r.at(400, 18, 100), -90f, w.seed.copy());
      // When no seed entity is found the speed is 0, which fails the 1.5 speed check.
      w.speed = seed == null ? 0 : seed.getDeltaMovement().length();
    });
    // 1500 ticks leaves room for the flight plus the allowed unpack of up to 1300 ticks.
    t.repeat(1500, ctx -> TestM9Seed.watch(ctx, r, w));
    t.check("05 W21: the thrown seed (3 Patterns) unpacks on the "
      + "hill: ring, leveling, blocks rise from the soil in y order, "
      + "spans connect, the crew unfolds; 1,100 to 1,300 ticks, "
      + "never more than 512 rising blocks alive",
      () -> w21Pass(t, w), () -> w21Detail(t, w));
  }

  /** A real throw, through the item's own use method with a
    * fixed position and view. */
  private static @Nullable ThrownAutarkySeed throwSeed(SelfTest t, BlockPos from,
      float yaw, ItemStack stack) {
    FakePlayer p = TestM6Colony.owner(t);
    // The player is centred on the block with pitch 90, the same pitch used for every throw here.
    p.snapTo(from.getX() + 0.5, from.getY(), from.getZ() + 0.5, yaw, 90f);
    p.setYRot(yaw);
    p.setItemInHand(InteractionHand.MAIN_HAND, stack);
    // The item's own use method runs with the fake player, so the throw takes the same path as a
    // real one.
    stack.getItem().use(t.level, p, InteractionHand.MAIN_HAND);
    // The first seed entity found within 4 blocks is returned, or null if there is none.
    List<ThrownAutarkySeed> got = t.level.getEntitiesOfClass(
      ThrownAutarkySeed.class, new AABB(from).inflate(4));
    return got.isEmpty() ? null : got.get(0);
  }

  private static void watch(SelfTest t, TestM9.Run r, Watch w) {
    Colony c = TestM9.colony();
    long now = t.level.getGameTime();
    // The peak is tracked from the very first tick, before the landing as well.
    w.maxAlive = Math.max(w.maxAlive, RisingBlockEntity.alive(t.level));
    // The newest outpost, which is the last in the list, is taken as the one the seed created.
    if (w.landAt < 0 && c.outposts.size() > w.outpostsBefore) {
      w.landAt = now;
      w.core = c.outposts.get(c.outposts.size() - 1).corePos;
    }
    if (w.landAt < 0 || w.finishAt >= 0) return;
    // While the core still holds a SeedUnpack its figures are copied; once it holds none, or the
    // core is gone, the unpack counts as finished.
    if (t.level.getBlockEntity(w.core)
      instanceof OutpostCoreBlockEntity core && core.seed() != null) {
      SeedUnpack s = core.seed();
      w.riseStart = s.riseStart();
      w.maxEdits = s.maxEditsPerTick();
      w.edits = s.levelEdits();
      w.fillMu = s.fillMatter();
      w.spawned = s.spawned();
      w.blocks = s.contents().blocks();
    } else {
      w.finishAt = now;
    }
    // Each new rising block must start three below its target, fly
    // 20 ticks, and come in y order.
    List<RisingBlockEntity> fresh = new ArrayList<>(
      t.level.getEntitiesOfClass(RisingBlockEntity.class,
        new AABB(w.core).inflate(48),
        e -> e.mode() == RisingBlockEntity.Mode.RISE
          && w.seen.add(e.getId())));
    // Sorting by entity id gives a fixed order to blocks that are found in the same tick.
    fresh.sort(Comparator.comparingInt(e -> e.getId()));
    for (RisingBlockEntity e : fresh) {
      int ty = e.target().getY();
      // The start height must be the target minus 3 within 0.01, so a target of y = 64 must start
      // at 61.0, and the flight must last exactly 20 ticks.
      if (Math.abs(e.getY() - (ty - 3)) > 0.01 || e.duration() != 20)
        w.soilFail++;
      // Any block whose target lies below a target seen earlier counts as out of order.
      if (ty < w.maxY) w.orderFail++;
      w.maxY = Math.max(w.maxY, ty);
    }
  }

  /** Counts the solid cells of the last three Patterns and how many
    * of them are not placed. */
  private static int[] cells(SelfTest t, Colony c) {
    // If the colony holds fewer than three instances, all of them are checked.
    int checked = 0, wrong = 0;
    for (int n = c.instances.size(), k = Math.max(0, n - 3); k < n; k++) {
      Colony.Instance in = c.instances.get(k);
      Pattern p = Pattern.load(t.level.getServer(), in.pattern());
      // A Pattern that cannot be loaded counts as one wrong cell, and its own cells are not
      // counted.
      if (p == null) { wrong++; continue; }
      Function<BlockPos, BlockPos> map = ColonyPlans.mapper(
        p.size(), in.origin(), in.rotation());
      for (int i = 0; i < p.volume(); i++) {
        BlockState want = p.state(i);
        if (want == null || want.isAir()
          || want.is(AllanexBlocks.OUTPOST_CORE.get())) continue;
        checked++;
        // Only the block is compared, not the full state, so a different rotation or other
        // property still passes.
        if (!t.level.getBlockState(map.apply(SeedLayout.rel(p, i)))
          .is(want.getBlock())) wrong++;
      }
    }
    // The result is {checked, wrong}.
    return new int[] { checked, wrong };
  }

  /**
   * Counts the Porters and Builder Drones of colony c within 24 blocks whose home is within one
   * block of three south of the core, returned as {porters, drones}.
   */
  private static int[] crew(SelfTest t, Colony c, BlockPos core) {
    int porters = 0, drones = 0;
    for (WorkerEntity e : t.level.getEntitiesOfClass(
        WorkerEntity.class, new AABB(core).inflate(24))) {
      if (e.colony() != c
        || e.home().distSqr(core.south(3)) > 1) continue;
      porters += e.workerType == WorkerType.PORTER ? 1 : 0;
      drones += e.workerType == WorkerType.BUILDER_DRONE ? 1 : 0;
    }
    return new int[] { porters, drones };
  }

  /**
   * Only the first span of the first instance that has spans is tested; the method returns false
   * if no instance has any.
   */
  private static boolean spanned(SelfTest t, Colony c) {
    for (Colony.Instance in : c.instances) {
      Pattern p = Pattern.load(t.level.getServer(), in.pattern());
      if (p == null || p.spans().isEmpty()) continue;
      Function<BlockPos, BlockPos> map = ColonyPlans.mapper(
        p.size(), in.origin(), in.rotation());
      Pattern.SpanRecord s = p.spans().get(0);
      return Builds.strung(t.level, map.apply(s.a()).asLong(),
        map.apply(s.b()).asLong());
    }
    return false;
  }

  /**
   * Returns false if the advancement is not registered.
   */
  private static boolean advancement(SelfTest t, String id) {
    AdvancementHolder adv = t.level.getServer().getAdvancements()
      .get(Allanex.id(id));
    return adv != null && t.player.getAdvancements()
      .getOrStartProgress(adv).isDone();
  }

  /**
   * A pass needs the pack, the landing and the finish all recorded. Example: a landing at tick
   * 5000 and a finish at 6200 give 1200, which is inside the 1100 to 1300 window. The placed cell
   * count must also equal the block count of the seed contents.
   */
  private static boolean w21Pass(SelfTest t, Watch w) {
    Colony c = TestM9.colony();
    if (w.packedAt < 0 || w.landAt < 0 || w.finishAt < 0) return false;
    long total = w.finishAt - w.landAt;
    int[] cells = cells(t, c);
    int[] crew = crew(t, c, w.core);
    return Math.abs(w.speed - 1.5) < 0.05
      && total >= 1100 && total <= 1300
      && w.maxAlive <= 512
      && w.riseStart >= 140
      && w.maxEdits <= 64 && w.edits > 0  // levelled
      && w.spawned == w.blocks && w.soilFail == 0 && w.orderFail == 0
      && cells[0] == w.blocks && cells[1] == 0
      && spanned(t, c) && crew[0] >= 2 && crew[1] >= 2
      && c.outposts.size() == w.outpostsBefore + 1
      && (t.player == null || advancement(t, "colony/instant_base"));
  }

  /**
   * The guards let this describe a run that never landed, returning zeros and "-" instead of
   * failing on a null core.
   */
  private static String w21Detail(SelfTest t, Watch w) {
    Colony c = TestM9.colony();
    int[] cells = w.landAt < 0 ? new int[] { 0, 0 } : cells(t, c);
    int[] crew = w.core == null ? new int[] { 0, 0 } : crew(t, c, w.core);
    return "pack: " + w.packState + " (test added " + w.feAdded
      + " FE); throw speed " + String.format(Locale.ROOT, "%.3f", w.speed)
      + "; landed " + (w.landAt >= 0) + " at core "
      + (w.core == null ? "-" : w.core.toShortString())
      + ", outposts " + w.outpostsBefore + " -> " + c.outposts.size()
      + "; unpack " + (w.finishAt < 0 || w.landAt < 0 ? "unfinished"
        : (w.finishAt - w.landAt) + " ticks")
      + "; leveling " + w.edits + " edits, max " + w.maxEdits
      + "/tick, " + w.fillMu + " MU for fills; rise from tick "
      + w.riseStart + ", " + w.spawned + "/" + w.blocks
      + " spawned, max " + w.maxAlive + " alive, " + w.soilFail
      + " not from y-3, " + w.orderFail + " out of y order; cells "
      + (cells[0] - cells[1]) + "/" + cells[0] + " placed; span "
      + (w.landAt >= 0 && spanned(t, c)) + "; crew " + crew[0] + " Porter, "
      + crew[1] + " Builder Drone; instant_base "
      + (t.player == null ? "no player"
        : advancement(t, "colony/instant_base"))
      + "; log " + SeedLanding.lastFailure();
  }

  // ---- The fail half: a seed at the outpost cap changes nothing ------------

  private static void fail(TestM9.Run r, Watch w) {
    SelfTest t = r.t();
    // One-element and two-element arrays let the queued lambdas write values that the later check
    // reads.
    BlockState[][] before = new BlockState[1][];
    int[] outposts = new int[2];
    t.then(ctx -> {
      Colony c = TestM9.colony();
      // Plant outposts until the colony holds six.
      int[][] sites = { { 130, 240 }, { 200, 280 }, { 270, 240 },
        { 340, 280 }, { 430, 290 } };
      // Only five sites exist, so reaching six depends on outposts already present; if planting
      // falls short, the check fails on outposts[0].
      for (int i = 0; i < sites.length && c.outposts.size() < 6; i++)
        Outposts.plant(ctx.level, c, r.at(sites[i][0], 0, sites[i][1]),
          null, null);
      outposts[0] = c.outposts.size();
      // The snapshot is taken before the throw so that the check can compare it with a second one
      // afterwards.
      before[0] = snapshot(ctx, r);
      // A new seed with the packed contents, thrown at the cap.
      ItemStack seed = new ItemStack(AllanexItems.AUTARKY_SEED.get());
      // If w21 never packed a seed, w.seed is empty, this lookup yields null and the new seed
      // carries no contents.
      SeedContents contents = w.seed.get(AllanexComponents.SEED_CONTENTS.get());
      if (contents != null) seed.set(AllanexComponents.SEED_CONTENTS.get(), contents);
      // The throw point is the centre of the snapshot box, which spans 375..425 by 225..275.
      throwSeed(ctx, r.at(400, 12, 250), -90f, seed);
    });
    t.repeat(60, ctx -> {}); // let the seed fall and land
    t.check("05 W21 fail: with outposts 6/6 the thrown seed drops as "
      + "an item with a message and no block in its footprint changes",
      () -> {
        outposts[1] = TestM9.colony().outposts.size();
        // The count must stay at 6, the landing must report the outpost.max key, exactly one seed
        // item must lie there, and no block may differ.
        return outposts[0] == 6
          && outposts[1] == 6
          && "message.allanex.outpost.max".equals(SeedLanding.lastFailure())
          && drops(t, r) == 1
          && changed(t, r, before[0]) == 0;
      },
      () -> "outposts " + outposts[0] + " -> "
        + TestM9.colony().outposts.size() + " (outpost.max 6), reason "
        + SeedLanding.lastFailure()
        + ", seed items at the landing " + drops(t, r) + ", changed blocks "
        + changed(t, r, before[0]));
  }

  /**
   * Sums the stack counts of seed items within 4 blocks of the landing column.
   */
  private static int drops(SelfTest t, TestM9.Run r) {
    int n = 0;
    for (ItemEntity e : t.level.getEntitiesOfClass(ItemEntity.class,
        new AABB(r.at(400, 0, 250)).inflate(4))) {
      n += e.getItem().is(AllanexItems.AUTARKY_SEED.get())
        ? e.getItem().getCount() : 0;
    }
    return n;
  }

  /**
   * The box is 51 × 16 × 51, which gives 41,616 states, read in the same order on every call so
   * that indices line up.
   */
  private static BlockState[] snapshot(SelfTest t, TestM9.Run r) {
    List<BlockState> out = new ArrayList<>();
    for (BlockPos p : BlockPos.betweenClosed(r.at(375, -1, 225),
        r.at(425, 14, 275))) out.add(t.level.getBlockState(p));
    return out.toArray(BlockState[]::new);
  }

  private static int changed(SelfTest t, TestM9.Run r,
      BlockState @Nullable [] before) {
    // -1 stands for a missing snapshot, so the check's "== 0" fails.
    if (before == null) return -1;
    BlockState[] now = snapshot(t, r);
    int n = 0;
    for (int i = 0; i < now.length; i++)
      n += now[i] == before[i] ? 0 : 1;
    return n;
  }

}
