package dev.allanex.command;

import dev.allanex.Allanex;
import dev.allanex.colony.Colony;
import dev.allanex.energy.CableTier;
import dev.allanex.energy.Grid;
import dev.allanex.energy.GridNetwork;
import dev.allanex.energy.GyroHeartBlockEntity;
import dev.allanex.energy.IndustrialLampBlockEntity;
import dev.allanex.energy.PhaseLinks;
import dev.allanex.energy.SingularityCoreBlockEntity;
import dev.allanex.energy.Span;
import dev.allanex.registry.AllanexBlocks;
import dev.allanex.registry.AllanexItems;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.advancements.AdvancementHolder;
import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.projectile.hurtingprojectile.WitherSkull;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.common.util.FakePlayerFactory;

import org.jspecify.annotations.Nullable;

public final class TestM9Power {
  public static final int REFILL_FE = 500_000_000;
  public static final int CHAIN_Y = 20;

  // base of the online rig, so refill can find the core and the Gyro Heart
  private static final BlockPos[] BASE = new BlockPos[1];

  private TestM9Power() {}

  // M9 power: the phase link, the online rig, the Wither blast, then a last refill
  static void run(TestM9.Run r) {
    phaseLink(r);
    online(r);
    wither(r);
    // top the rig's buffers up once more
    r.t().then(TestM9Power::refill);
  }

  private static BlockPos core(BlockPos base) {
    return base.offset(130, 0, 30);
  }

  private static BlockPos gyro(BlockPos base) {
    return base.offset(150, 0, 20);
  }

  // phase node chain at CHAIN_Y: six nodes along z=40, then five along x=200
  private static List<BlockPos> chain(TestM9.Run r) {
    List<BlockPos> out = new ArrayList<>();
    for (int x : new int[] {110, 150, 190, 230, 270, 290}) out.add(r.at(x, CHAIN_Y, 40));
    for (int z : new int[] {40, 80, 120, 160, 190}) out.add(r.at(200, CHAIN_Y, z));
    return out;
  }

  // every phase link of the rig: core node to the chain, gyro node to the core node, the
  // z=40 nodes in order, a branch from the third node to the x=200 line, then that line in order
  private static List<BlockPos[]> links(TestM9.Run r) {
    List<BlockPos> c = chain(r);
    List<BlockPos[]> out = new ArrayList<>();
    out.add(new BlockPos[] {r.at(130, 5, 30), r.at(150, CHAIN_Y, 40)});
    out.add(new BlockPos[] {r.at(150, 3, 20), r.at(130, 5, 30)});
    // Nodes 0 to 5 are linked in pairs, giving five links along z=40.
    for (int i = 0; i + 1 < 6; i++) out.add(new BlockPos[] {c.get(i), c.get(i + 1)});
    // Node 2 (x=190) joins node 6 (x=200, z=40), 10 blocks apart; node 6 is not linked to its z=40
    // neighbours any other way.
    out.add(new BlockPos[] {c.get(2), c.get(6)});
    // Nodes 6 to 10 in pairs: four links along x=200.
    for (int i = 6; i + 1 < c.size(); i++) out.add(new BlockPos[] {c.get(i), c.get(i + 1)});
    return out;
  }

  private static @Nullable SingularityCoreBlockEntity coreAt(SelfTest t, BlockPos p) {
    return t.level.getBlockEntity(p) instanceof SingularityCoreBlockEntity c ? c : null;
  }

  private static @Nullable GyroHeartBlockEntity gyroAt(SelfTest t, BlockPos p) {
    return t.level.getBlockEntity(p) instanceof GyroHeartBlockEntity g ? g : null;
  }

  private static boolean advancement(ServerPlayer p, SelfTest t, String id) {
    AdvancementHolder h =
        t.level.getServer().getAdvancements().get(Allanex.id(id));
    // An advancement id that is not registered counts as not done.
    return h != null && p.getAdvancements().getOrStartProgress(h).isDone();
  }

  // builds the online rig: Singularity Core, Gyro Heart, lamps under the chain and the phase
  // nodes, links them all, then ignites the core
  public static void online(TestM9.Run r) {
    SelfTest t = r.t();
    BASE[0] = r.base();
    BlockPos core = core(r.base());
    BlockPos gyro = gyro(r.base());
    t.then(x -> {
      // A single & runs both placements even when the first fails, so the Gyro Heart is always
      // attempted.
      boolean ok = TestM1.placeBig(x, core, AllanexBlocks.SINGULARITY_CORE.get(), Direction.NORTH)
          & TestM1.placeBig(x, gyro, AllanexBlocks.GYRO_HEART.get(), Direction.NORTH);
      // lamps under the chain nodes, skipping the seventh node
      List<BlockPos> c = chain(r);
      for (int i = 0; i < 8; i++) {
        // Indices 0 to 5 take nodes 0 to 5. For i = 6 and 7 the lamps go under nodes 7 and 8 (z=80
        // and z=120), so nodes 6, 9 and 10 get no lamp.
        BlockPos lamp = i < 6 ? c.get(i).below() : c.get(i + 1).below();
        TestM1.place(x, lamp, AllanexBlocks.INDUSTRIAL_LAMP.get().defaultBlockState());
      }
      // the phase nodes of the core and the Gyro Heart
      for (BlockPos p : List.of(r.at(130, 5, 30), r.at(150, 3, 20)))
        TestM1.place(x, p, AllanexBlocks.PHASE_NODE.get().defaultBlockState());
      c.forEach(
          p -> TestM1.place(x, p, AllanexBlocks.PHASE_NODE.get().defaultBlockState()));
      Allanex.LOG.info("[TEST m9] power rig placed: {}", ok);
    });
    t.waitTicks(2);
    t.then(x -> {
      // link the rig; refused links are logged
      List<String> refused = new java.util.ArrayList<>();
      for (BlockPos[] l : links(r)) {
        Grid.SpanResult res = PhaseLinks.link(x.level, null, l[0], l[1]);
        if (res != Grid.SpanResult.OK)
          refused.add(l[0].toShortString() + "-" + l[1].toShortString() + " " + res);
      }
      GyroHeartBlockEntity g = gyroAt(x, gyro);
      // The Gyro Heart buffer is filled before the core is ignited 10 ticks later.
      if (g != null) g.buffer().fill(g.buffer().room());
      Allanex.LOG.info("[TEST m9] power rig links refused: {}", refused);
    });
    t.waitTicks(10);
    t.then(
        x -> {
          SingularityCoreBlockEntity c = coreAt(x, core);
          if (c != null) c.ignite();
        });
    t.waitTicks(140);
    t.then(TestM9Power::refill);
  }

  // reignites a core that is OFF, sets its buffer to REFILL_FE and fills the Gyro Heart;
  // reports a failure when either of them is missing
  public static void refill(SelfTest t) {
    // BASE is set only by online. Before that, both stay null and a failure is reported.
    SingularityCoreBlockEntity c = BASE[0] == null ? null : coreAt(t, core(BASE[0]));
    GyroHeartBlockEntity g = BASE[0] == null ? null : gyroAt(t, gyro(BASE[0]));
    if (c == null || g == null) {
      t.report("M9 power rig: the Singularity Core and Gyro Heart of the online rig stand", false,
          "core " + c + ", gyro " + g);
      return;
    }
    if (c.state() == SingularityCoreBlockEntity.State.OFF) {
      c.ignite();
      // A core reignited from OFF also gets its ignition buffer charged.
      c.ignitionBuffer().fill(100_000_000);
    }
    long now = c.stored();
    // Both casts stay exact only while the buffer lies between 0 and about 2.65 billion FE. For
    // example, a buffer of 320,000,000 gets 180,000,000 filled, and one of 600,000,000 gets
    // 100,000,000 drained, so it always ends at REFILL_FE.
    if (now < REFILL_FE) c.energy().fill((int) (REFILL_FE - now));
    else c.energy().drain((int) (now - REFILL_FE));
    g.buffer().fill(g.buffer().room());
  }

  private static void wrench(ServerPlayer p, BlockPos clicked) {
    ItemStack stack = p.getMainHandItem();
    stack.useOn(new UseOnContext(p, InteractionHand.MAIN_HAND,
        new BlockHitResult(Vec3.atCenterOf(clicked), Direction.UP, clicked, false)));
  }

  // two phase nodes 40 blocks apart, linked with the wrench, carry FE with no loss or heat;
  // a block between them makes the link inactive and splits the network, removing it makes
  // the link active again
  private static void phaseLink(TestM9.Run r) {
    SelfTest t = r.t();
    BlockPos a = r.at(12, 1, 15);
    BlockPos b = r.at(52, 1, 15); // 40 blocks east
    BlockPos lamp = r.at(52, 0, 15); // lamp under the far node
    BlockPos wall = r.at(32, 1, 15); // midway between the nodes
    // m[0] and m[2] are the game times when the wall is placed and removed. m[1] and m[3] are the
    // ticks until the link goes inactive and active again. -1 means not seen yet.
    long[] m = {-1, -1, -1, -1};
    String[] s = {"", "", ""};
    boolean[] ok = new boolean[4];
    t.then(x -> {
      ServerPlayer courier = x.player != null ? x.player
          : FakePlayerFactory.getMinecraft(x.level);
      // phase_link must be earned by this run
      AdvancementHolder h =
          x.level.getServer().getAdvancements().get(Allanex.id("power/phase_link"));
      // Revoking first means the later check proves this run's wrench clicks earned it. With no
      // real player the fake courier is used and the advancement is not checked.
      if (h != null && x.player != null) x.player.getAdvancements().revoke(h, "done");
      TestM1.place(x, a, AllanexBlocks.PHASE_NODE.get().defaultBlockState());
      TestM1.place(x, b, AllanexBlocks.PHASE_NODE.get().defaultBlockState());
      TestM1.place(x, lamp, AllanexBlocks.INDUSTRIAL_LAMP.get().defaultBlockState());
      courier.setItemInHand(InteractionHand.MAIN_HAND, new ItemStack(AllanexItems.WRENCH.get()));
      // Clicking a and then b with the wrench makes the link between them.
      wrench(courier, a);
      wrench(courier, b);
      // The wrench is taken back so a real player's hand is left empty.
      courier.setItemInHand(InteractionHand.MAIN_HAND, ItemStack.EMPTY);
    });
    // 30 ticks of 1,000 FE pushes give the far lamp energy to light.
    t.repeat(30, x -> TestM1.pushEnergy(x, a, 1_000));
    t.then(
        x -> {
          Span span = TestM1.spanBetween(x, a, b);
          GridNetwork na = Grid.of(x.level).network(a.asLong());
          ok[0] =
              span != null
                  && span.tier == CableTier.PHASE
                  && Math.abs(span.length - 40f) < 0.001
                  && span.length <= CableTier.PHASE.maxSpan
                  && span.active
                  && na != null
                  && na == Grid.of(x.level).network(b.asLong())
                  && na.loss == 0 && span.heat == 0f
                  && CableTier.PHASE.sagFactor == 0
                  && x.level.getBlockEntity(lamp)
                      instanceof IndustrialLampBlockEntity l
                  && l.lit()
                  && (x.player == null || advancement(x.player, x, "power/phase_link"));
          s[0] =
              span == null
                  ? "no span"
                  : String.format(
                      Locale.ROOT,
                      "linked %.1f blocks, active %b, loss %.1f, heat %.2f, phase_link %b",
                      span.length,
                      span.active,
                      na == null ? -1.0 : na.loss,
                      span.heat,
                      x.player != null && advancement(x.player, x, "power/phase_link"));
          TestM1.place(x, wall, Blocks.STONE.defaultBlockState());
          m[0] = x.level.getGameTime();
        });
    t.repeat(45, x -> {
      Span span = TestM1.spanBetween(x, a, b);
      // Only the first tick that shows the span blocked and inactive is recorded, together with
      // whether both ends lost their network.
      if (m[1] < 0 && span != null && span.blocked && !span.active) {
        m[1] = x.level.getGameTime() - m[0];
        ok[1] =
            Grid.of(x.level).network(a.asLong()) == null
                && Grid.of(x.level).network(b.asLong()) == null;
      }
    });
    t.then(x -> {
      TestM1.place(x, wall, Blocks.AIR.defaultBlockState());
      m[2] = x.level.getGameTime();
    });
    t.repeat(
        45,
        x -> {
          Span span = TestM1.spanBetween(x, a, b);
          GridNetwork na = Grid.of(x.level).network(a.asLong());
          if (m[3] < 0
              && span != null
              && !span.blocked
              && span.active
              && na != null
              && na == Grid.of(x.level).network(b.asLong()))
            m[3] = x.level.getGameTime() - m[2];
          TestM1.pushEnergy(x, a, 1_000); // keep energy flowing
        });
    t.check(
        "02#18 two phase nodes 40 blocks apart, linked with the wrench (power/phase_link), "
            + "carry FE with no loss or heat; a block between them makes the link inactive within "
            + "40 ticks (network split), removing it makes it active again",
        () ->
            ok[0] && m[1] >= 1 && m[1] <= 40 && ok[1]
                && m[3] >= 1 && m[3] <= 41,
        () ->
            s[0]
                + "; inactive after "
                + m[1]
                + " ticks (split "
                + ok[1]
                + "), active again after "
                + m[3]
                + " ticks");
  }

  // the Wither spawn explosion (r 7) near the online core is absorbed: it adds FE to the
  // core, flashes the lamps and breaks no block, not even a stone ring around the hurt Wither
  private static void wither(TestM9.Run r) {
    SelfTest t = r.t();
    BlockPos spawn = r.at(155, 2, 60);
    List<BlockPos> witness = new ArrayList<>(); // stone blocks around the spawn
    // dx and dz run over -3, 0 and 3 without the centre, so there are 8 stones at y=0, plus one
    // beneath the spawn: 9 witnesses.
    for (int dx = -3; dx <= 3; dx += 3)
      for (int dz = -3; dz <= 3; dz += 3)
        if (dx != 0 || dz != 0) witness.add(r.at(155 + dx, 0, 60 + dz));
    witness.add(r.at(155, -1, 60)); // beneath the spawn
    List<BlockPos> cage = new ArrayList<>(); // stone ring around the Wither body
    WitherBoss[] boss = new WitherBoss[1];
    // m[4] and m[5] hold the explosion and absorbed counters from before the summon. -1 means the
    // core or colony was missing.
    long[] m = {-1, -1, -1, -1, 0, 0}; // gain, buffer delta, lamps, body hurt, counters before
    long[] prev = {0}; // core buffer last tick
    String[] s = {""};
    t.then(
        x -> {
          witness.forEach(p -> TestM1.place(x, p, Blocks.STONE.defaultBlockState()));
          // The core should be ONLINE with a known buffer before the blast.
          refill(x);
          SingularityCoreBlockEntity c = coreAt(x, core(r.base()));
          Colony col = TestM9.colony();
          m[4] = c == null ? -1 : c.explosions();
          m[5] = col == null ? -1 : col.stats.getOrDefault("absorbed", 0L);
          x.command(
              "summon minecraft:wither "
                  + spawn.getX()
                  + " "
                  + spawn.getY()
                  + " "
                  + spawn.getZ()
                  + " {Invul:220}");
          var found =
              x.level.getEntitiesOfClass(
                  WitherBoss.class,
                  new AABB(spawn).inflate(3));
          // Only the first Wither within 3 blocks of the spawn is tracked. When none is found, the
          // cage stays empty and the check fails.
          boss[0] = found.isEmpty() ? null : found.get(0);
          if (boss[0] != null) {
            // keep the Wither where it spawned
            boss[0].setPersistenceRequired();
            boss[0].getAttribute(Attributes.FLYING_SPEED)
                .setBaseValue(0);
            boss[0].getAttribute(Attributes.MOVEMENT_SPEED)
                .setBaseValue(0);
          }
        });
    t.repeat(
        250,
        x -> { // record the first absorption of an r 7 blast
          SingularityCoreBlockEntity c = coreAt(x, core(r.base()));
          if (c == null) return;
          // Requiring an absorption on this very tick with radius 7 skips older or smaller blasts.
          // m[0] < 0 keeps only the first one.
          if (m[0] < 0 && c.lastAbsorbAt() == x.level.getGameTime() && c.lastRadius() == 7f) {
            m[0] = c.lastGain();
            // The core's own output this tick is added back, so m[1] is only what the blast
            // brought. The check accepts it within 2000 of 2,450,000.
            m[1] = c.stored() - prev[0] - c.output();
            m[2] = c.lastLamps();
          }
          // This runs after the match, so on the blast tick prev still holds the buffer of the
          // tick before.
          prev[0] = c.stored();
        });
    t.then(
        x -> { // wall in the Wither body and hurt it
          var w = boss[0];
          if (w == null || w.isRemoved()) return;
          BlockPos at = w.blockPosition();
          // This is 8 columns around the body, 4 blocks high: 32 stones, with the centre column
          // left open for the Wither.
          for (int dx = -1; dx <= 1; dx++)
            for (int dz = -1; dz <= 1; dz++)
              for (int dy = 0; dy <= 3; dy++)
                if (dx != 0 || dz != 0) cage.add(at.offset(dx, dy, dz));
          cage.forEach(p -> TestM1.place(x, p, Blocks.STONE.defaultBlockState()));
          w.hurtServer(x.level, x.level.damageSources().generic(), 1f);
          // 1 only if the generic damage actually lowered its health.
          m[3] = w.getHealth() < w.getMaxHealth() ? 1 : 0;
        });
    t.waitTicks(30);
    t.check(
        "02#19 W23: the Wither spawn explosion (r 7) in the T6 domain adds 2,450,000 FE to the "
            + "ONLINE core, flashes the domain lamps and breaks no block (nor does the hurt Wither "
            + "body); stats.absorbed +1, power/drink_the_blast",
        () -> {
          SingularityCoreBlockEntity c = coreAt(t, core(r.base()));
          Colony col = TestM9.colony();
          long absorbed = col == null ? -1 : col.stats.getOrDefault("absorbed", 0L);
          boolean blocks =
              witness.stream().allMatch(p -> t.level.getBlockState(p).is(Blocks.STONE))
                  && !cage.isEmpty()
                  && cage.stream().allMatch(p -> t.level.getBlockState(p).is(Blocks.STONE));
          s[0] =
              String.format(
                  Locale.ROOT,
                  "wither %s, core %s, gain %d, buffer delta without base %d, lamps %d, "
                      + "explosions %d -> %d, absorbed %d -> %d, hurt %b, witnesses and %d cage "
                      + "blocks stand %b",
                  boss[0] == null ? "missing" : "spawned",
                  c == null ? "missing" : c.state(),
                  m[0],
                  m[1],
                  m[2],
                  m[4],
                  c == null ? -1 : c.explosions(),
                  m[5],
                  absorbed,
                  m[3] == 1,
                  cage.size(),
                  blocks);
          return c != null
              && c.state() == SingularityCoreBlockEntity.State.ONLINE
              && m[0] == 2_450_000L
              && Math.abs(m[1] - 2_450_000L) <= 2000
              && m[2] >= 8
              && c.explosions() > m[4]
              && absorbed > m[5]
              && m[3] == 1
              && blocks
              && (t.player == null || advancement(t.player, t, "power/drink_the_blast"));
        },
        () -> s[0]);
    // remove the Wither and its skulls
    t.then(
        x -> {
          if (boss[0] != null) boss[0].discard();
          // Skulls are cleared within this box around the spawn and the core.
          x.level
              .getEntitiesOfClass(
                  WitherSkull.class,
                  new AABB(
                      Vec3.atCenterOf(r.at(130, 0, 40)),
                      Vec3.atCenterOf(r.at(180, 24, 80))))
              .forEach(e -> e.discard());
        });
  }
}
